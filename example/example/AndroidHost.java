/*
 * Plays the Android system and a browser for the SDK's activities under Robolectric, starting from
 * one plain activity that stands for the game. A static hook on System.out records each printed
 * UnitySendMessage line, and callers use these lines to learn that an SDK call has answered.
 * runUntil calls step repeatedly. Each step idles the main looper, closes finishing activities and
 * delivers their results through onActivityResult, then launches each start that the game
 * activity's shadow recorded. It then resumes the top, and browse fetches the url that a top
 * FinestWebViewActivity's WebView loaded. The stack list is the shared state: its last entry is
 * the top, and launch, close and step all read and rewrite it.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.thefinestartist.finestwebview.FinestWebViewActivity;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import kr.co.sysavan.pinkfongid.PinkfongIDConfig;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.browser.AnyBrowserMatcher;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import standin.IdentityServer;

/**
 * The Android system's part for the activities the SDK starts, run under Robolectric: it starts each
 * started activity (implicit intents resolved through the manifest), delivers new intents to running
 * singleTop/singleTask activities, hands each finished activity's result to the activity that started
 * it for a result, resumes the new top, and plays the browser for the in-app FinestWebView screen.
 */
public class AndroidHost {
    public static final String REDIRECT_URI = "oauth2-washhands:/callback";
    /** Each message that reached UnityPlayer.UnitySendMessage, as the stand-in printed it. */
    public static final List<String> UNITY_MESSAGES = Collections.synchronizedList(new ArrayList<>());

    static {
        // Replaces System.out once, when the class loads, with an autoflushing stream that still
        // prints every line and also records lines starting with the UnitySendMessage prefix; only
        // println(String) is overridden, so text printed through other overloads is not recorded.
        System.setOut(new PrintStream(System.out, true) {
            @Override
            public void println(String line) {
                if (line != null && line.startsWith("UnitySendMessage ")) {
                    UNITY_MESSAGES.add(line);
                }
                super.println(line);
            }
        });
    }

    /**
     * One activity on the host's stack: its controller, the entry that was top when it was started
     * (null for the game's activity) and the start request, whose requestCode decides in close
     * whether a result is delivered; started and resumed record which lifecycle steps close still
     * has to undo.
     */
    private static class Running {
        final ActivityController<Activity> controller;
        final Running caller;
        final IntentForResult start;
        boolean started, resumed;

        Running(ActivityController<Activity> controller, Running caller, IntentForResult start) {
            this.controller = controller;
            this.caller = caller;
            this.start = start;
        }
    }

    /**
     * Activities from bottom to top; the last element is the top that step resumes and that launch
     * takes as the caller.
     */
    private final List<Running> stack = new ArrayList<>();
    /** Each url the browser loaded. */
    public final List<String> browsed = new ArrayList<>();
    /** Each intent the host handed to an activity, started or as a new intent. */
    public final List<Intent> launched = new ArrayList<>();
    /** The last activity result handed to the game's activity. */
    public Integer resultCode;
    /**
     * Data of that same result, set together with resultCode in close.
     */
    public Intent resultData;
    /**
     * The last url browse handled for each WebView, so a url is fetched once until the WebView
     * loads another.
     */
    private final Map<WebView, String> loaded = new HashMap<>();
    /** The plain activity standing for the game's. */
    public final Activity unity;

    public AndroidHost() {
        // setup drives the plain activity through create, start and resume, so it enters the stack
        // already started and resumed, with no caller and no start request.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        unity = controller.get();
        Running running = new Running(controller, null, null);
        running.started = running.resumed = true;
        stack.add(running);
        // an installed app has a signing certificate
        Signature signature = new Signature(new byte[] {0x30, 0x01, 0x02});
        // Both the older signatures array and signingInfo get the same certificate, so code
        // reading either API finds one signer for the app's own package.
        shadowOf(unity.getPackageManager()).getInternalMutablePackageInfo(unity.getPackageName()).signatures = new Signature[] {signature};
        shadowOf(unity.getPackageManager()).getInternalMutablePackageInfo(unity.getPackageName()).signingInfo = signingInfo(signature);
    }

    /** A SigningInfo of one signer, as a package installed with that certificate has. */
    public static SigningInfo signingInfo(Signature signature) {
        SigningInfo info = new SigningInfo();
        // The shadow sets the signers, since the SigningInfo is built empty.
        shadowOf(info).setSignatures(new Signature[] {signature});
        return info;
    }

    /** The configuration an app makes for the stand-in identity server. */
    public static PinkfongIDConfig config(IdentityServer server) {
        // The four further endpoints come from the server's URIs for its paths, the redirect is
        // REDIRECT_URI, and AnyBrowserMatcher lets AppAuth accept any browser.
        return new PinkfongIDConfig(
                new AuthorizationServiceConfiguration(Uri.parse(server.uri(IdentityServer.AUTHORIZE)), Uri.parse(server.uri(IdentityServer.TOKEN))),
                "example-client", Uri.parse(REDIRECT_URI), AnyBrowserMatcher.INSTANCE,
                Uri.parse(server.uri(IdentityServer.LOGOUT)), Uri.parse(server.uri(IdentityServer.USER_INFO)),
                Uri.parse(server.uri(IdentityServer.PROFILE)), Uri.parse(server.uri(IdentityServer.GEO_IP)));
    }

    public Activity top() {
        // Throws IndexOutOfBoundsException if every entry has been closed.
        return stack.get(stack.size() - 1).controller.get();
    }

    /** Runs the main looper, the activities and the browser until done is true. */
    public void runUntil(BooleanSupplier done) {
        // The deadline counts from the start of the call, but only idle rounds check it: a round
        // in which step changed something never times out, and a done check that is already true
        // returns at once without stepping.
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            // Sleeping 10 ms only when nothing changed gives work on other threads, such as the
            // server's answers, time to arrive before the next poll.
            if (!step()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out; top activity: " + top());
                }
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

    /** The user presses back on the top activity. */
    public void back() {
        // Only calls onBackPressed; if the activity finishes, the next step closes it.
        top().onBackPressed();
    }

    private boolean step() {
        // Runs every task already posted to the main looper first, so callbacks posted by
        // executors land before the stack is inspected.
        shadowOf(Looper.getMainLooper()).idle();
        boolean changed = false;
        // Iterates over a copy because close removes entries from stack; every finishing entry is
        // closed, not only the top.
        for (Running running : new ArrayList<>(stack)) {
            if (running.controller.get().isFinishing()) {
                close(running);
                changed = true;
            }
        }
        IntentForResult start;
        // Drains, in order, every start the game activity's shadow recorded since the last round;
        // each launch may push a new top.
        while ((start = shadowOf(unity).getNextStartedActivityForResult()) != null) {
            launch(start);
            changed = true;
        }
        // Only the top is resumed, and only once; an entry paused by launch or newIntent is
        // resumed here on a later round, and a finishing top is left for the next round's close.
        Running top = stack.get(stack.size() - 1);
        if (!top.resumed && !top.controller.get().isFinishing()) {
            top.controller.resume();
            top.resumed = true;
            changed = true;
        }
        // The non-short-circuit | makes browse run even when something has already changed.
        return changed | browse(top.controller.get());
    }

    /**
     * Starts one recorded start the way the system would. It resolves the component and records
     * the intent in launched. It honours singleTask, singleTop and the CLEAR_TOP and SINGLE_TOP
     * flags against an entry already on the stack. Otherwise it pauses the caller and pushes a new
     * entry taken through create, start and postCreate.
     */
    @SuppressWarnings("unchecked")
    private void launch(IntentForResult start) {
        PackageManager pm = unity.getPackageManager();
        // Copies the intent so that setting the component leaves the recorded start unchanged.
        Intent intent = new Intent(start.intent);
        ComponentName component = intent.getComponent();
        if (component == null) {
            // An implicit intent is resolved through the manifest; with no match the start is
            // dropped with a log line and nothing is recorded in launched.
            ResolveInfo resolved = pm.resolveActivity(intent, 0);
            if (resolved == null) {
                System.out.println("host: no activity for " + intent);
                return;
            }
            component = new ComponentName(resolved.activityInfo.packageName, resolved.activityInfo.name);
            intent.setComponent(component);
        }
        launched.add(intent);
        ActivityInfo info;
        try {
            // A resolved intent is already in launched even if this lookup then fails.
            info = pm.getActivityInfo(component, 0);
        } catch (PackageManager.NameNotFoundException e) {
            System.out.println("host: no activity for " + intent);
            return;
        }
        // The top at the moment of launch becomes the new entry's caller, which receives its
        // result.
        Running caller = stack.get(stack.size() - 1);
        Running existing = null;
        // Scans the whole stack, so the highest entry of the same class that is not finishing
        // wins.
        for (Running running : stack) {
            if (running.controller.get().getClass().getName().equals(component.getClassName()) && !running.controller.get().isFinishing()) {
                existing = running;
            }
        }
        boolean singleTask = info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK;
        // For singleTask or CLEAR_TOP, every entry above the existing one is finished and closed
        // first, so their results are delivered before the existing one sees the intent.
        if (existing != null && (singleTask || (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0)) {
            while (stack.get(stack.size() - 1) != existing) {
                Running above = stack.get(stack.size() - 1);
                above.controller.get().finish();
                close(above);
            }
        }
        // When the existing entry is now the top and the mode or flags allow reuse, it is paused
        // and gets onNewIntent, no new entry is made, and step resumes it later; with CLEAR_TOP
        // alone, the entries above are cleared but a new instance is still pushed above the
        // existing one.
        if (existing != null && existing == stack.get(stack.size() - 1) && (singleTask
                || info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP || (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0)) {
            if (existing.resumed) {
                existing.controller.pause();
                existing.resumed = false;
            }
            existing.controller.newIntent(intent);
            return;
        }
        // The caller is paused before the new activity is created and stays unresumed until it is
        // top again.
        if (caller.resumed) {
            caller.controller.pause();
            caller.resumed = false;
        }
        Class<Activity> type;
        try {
            type = (Class<Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // The entry keeps the original start, whose requestCode close checks.
        Running running = new Running(Robolectric.buildActivity(type, intent), caller, start);
        stack.add(running);
        // An activity that finishes in onCreate skips start and postCreate; started stays false,
        // so close does not stop it.
        running.controller.create();
        if (!running.controller.get().isFinishing()) {
            running.controller.start().postCreate(null);
            running.started = true;
        }
    }

    /**
     * Removes the entry, then undoes its lifecycle: it pauses the entry if resumed, stops it if
     * started, then destroys it. If the entry was started for a result and its caller is still on
     * the stack, it reads the result the activity set. It then calls the caller's protected
     * onActivityResult through reflection, and keeps the result in resultCode and resultData when
     * the caller is the game's activity. Because entries are removed first, an entry whose caller
     * was already closed delivers nothing.
     */
    private void close(Running running) {
        stack.remove(running);
        if (running.resumed) {
            running.controller.pause();
        }
        if (running.started) {
            running.controller.stop();
        }
        running.controller.destroy();
        Activity activity = running.controller.get();
        // The root entry has no caller, so its null start is never read; a negative requestCode,
        // which a plain startActivity gets, delivers nothing.
        if (running.caller != null && running.start.requestCode >= 0 && stack.contains(running.caller)) {
            int code = shadowOf(activity).getResultCode();
            Intent data = shadowOf(activity).getResultIntent();
            if (running.caller.controller.get() == unity) {
                resultCode = code;
                resultData = data;
            }
            try {
                Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                onActivityResult.setAccessible(true);
                onActivityResult.invoke(running.caller.controller.get(), running.start.requestCode, code, data);
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The browser's part: fetch the url the WebView loads; on a redirect, ask the WebView's client. */
    private boolean browse(Activity top) {
        // Only a live FinestWebViewActivity on top is browsed; the WebView is taken as the first
        // child of the content view, and the return value tells step whether a url was handled.
        if (!(top instanceof FinestWebViewActivity) || top.isFinishing()) {
            return false;
        }
        WebView webView = (WebView) ((ViewGroup) top.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(webView).getLastLoadedUrl();
        // Returns false when there is no url or the last loaded url was already fetched, so each
        // load is fetched once.
        if (url == null || url.equals(loaded.get(webView))) {
            return false;
        }
        loaded.put(webView, url);
        browsed.add(url);
        System.out.println("browser: " + url);
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Redirects are not followed, so the host sees each Location and can offer it to the
            // WebView's client first, the way a browser would.
            connection.setInstanceFollowRedirects(false);
            int status = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            System.out.println("browser: " + status + (location != null ? " -> " + location : ""));
            // Only a 3xx with a Location counts (302 / 100 == 3). If shouldOverrideUrlLoading
            // returns false, the WebView loads the location and the next round fetches it. If it
            // returns true, the client has taken the url and nothing more is loaded.
            if (status / 100 == 3 && location != null && !shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, location)) {
                webView.loadUrl(location);
            }
        } catch (IOException e) {
            // A failed fetch is only logged, and it still counts as a change.
            System.out.println("browser: can't load " + url + ": " + e);
        }
        return true;
    }
}
