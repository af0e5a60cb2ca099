/*
 * Runs sign-in scenarios of the SDK under Robolectric against the local IdentityServer held in
 * server. Each test calls PinkfongID (pid) directly or goes through the static PIDWrapper entry
 * points, then checks what reaches the Unity side, the host activity and the browser. Messages for
 * Unity are read back as the printed "UnitySendMessage object method message" line, so assertions
 * match its text, with the quotes of nested JSON escaped. host.browsed lists the pages opened in
 * order, which lets a test tell the authorization page apart from later ones. The last test checks
 * which browser package the AppAuth service picks once fake browsers are registered with the
 * shadow package manager.
 */
package kr.co.sysavan.pinkfongid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.webkit.WebView;

import kr.co.sysavan.unitywrapper.PIDWrapper;
import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthorizationServiceCreator;

import org.junit.Test;

import standin.IdentityServer;

public class SignInTest extends SdkHost {

    @Test
    public void loginRunsTheCodeFlowAndReadsTheTokens() {
        login();
        // The host activity's result must carry the same access token that the AuthState now
        // holds. The user id and email asserted next are the account the server issues its tokens
        // for.
        assertEquals(Activity.RESULT_OK, (int) host.resultCode);
        assertEquals(pid.getAuthState().getAccessToken(), host.resultData.getStringExtra("access_token"));
        assertTrue(pid.isAuthorized());
        assertEquals(1001, pid.getUserID());
        assertEquals("kid@example.com", pid.getUserEmail());
        // A plain login must open the authorization page without the go_signup flag, unlike the
        // signup test below.
        assertFalse(host.browsed.get(0).contains("go_signup"));
    }

    @Test
    public void signupThroughTheWrapperReachesUnity() {
        String message = unityMessage(() -> PIDWrapper.signup(host.unity, "s"));
        assertTrue(host.browsed.get(0).contains("go_signup=true"));
        // The payload is a JSON object whose result value is itself a JSON string, so inner quotes
        // arrive as \" (written \\\" in the Java literal). For example, "accessToken":"<token>"
        // appears as \"accessToken\":\"<token>\".
        assertTrue(message, message.startsWith("UnitySendMessage PinkfongID OnPIDCallback {\"identifier\":\"s\""));
        assertTrue(message, message.contains("\\\"accessToken\\\":\\\"" + pid.getAuthState().getAccessToken() + "\\\""));
        assertEquals(1001, pid.getUserID());
    }

    @Test
    public void cancelReachesUnityAsUserCanceled() {
        // With the server stopped, no token request can succeed, so the only way the flow ends is
        // the back press on the authorization page.
        server.stop();
        PIDWrapper.login(host.unity, "c");
        host.runUntil(() -> host.browsed.size() == 1);
        String message = unityMessage(host::back);
        assertTrue(message, message.contains("\\\"success\\\":false"));
        // The type 0, code 1 error pair is what this test expects for a user cancellation.
        assertTrue(message, message.contains("{\\\"type\\\":0,\\\"code\\\":1,"));
        assertFalse(pid.isAuthorized());
        Intent cancel = null;
        // The last launched intent that carries EXTRA_RESULT_SUCC is kept. getBooleanExtra
        // defaults to true, so an intent without a false value fails the assertion.
        for (Intent intent : host.launched) {
            if (intent.hasExtra(PIDManagementActivity.EXTRA_RESULT_SUCC)) {
                cancel = intent;
            }
        }
        assertFalse(cancel.getBooleanExtra(PIDManagementActivity.EXTRA_RESULT_SUCC, true));
    }

    @Test
    public void profileOpensThePageWithTheToken() {
        login();
        String message = unityMessage(() -> PIDWrapper.profile(host.unity, "p"));
        // browsed[0] is the login authorization page and browsed[1] is the profile page, so the
        // test waits for the second entry.
        host.runUntil(() -> host.browsed.size() == 2);
        String page = host.browsed.get(1);
        assertTrue(page, page.startsWith(server.uri(IdentityServer.PROFILE) + "?"));
        assertTrue(page, page.contains("token=" + pid.getAuthState().getAccessToken()));
        assertTrue(page, page.contains("client_id=example-client"));
        assertTrue(message, message.contains("{\"identifier\":\"p\""));
    }

    @Test
    public void profileWithoutSessionGivesTheFailedResult() {
        String message = unityMessage(() -> PIDWrapper.profile(host.unity, "p"));
        assertTrue(message, message.contains("\\\"success\\\":false"));
        // Without a session the SDK reports failure and must not open any page.
        assertTrue(host.browsed.isEmpty());
    }

    @Test
    public void inAppBrowserShowsTheUriAndHandsOauthRedirectsBack() {
        // The VIEW intent is restricted to the app's own package, so it resolves to the SDK's
        // in-app browser screen rather than an outside browser; the top activity is then cast to
        // PIDLocalWebBrowserImpl.
        host.unity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(server.uri("/geoip"))).setPackage(host.unity.getPackageName()));
        host.runUntil(() -> host.browsed.size() == 1);
        PIDLocalWebBrowser.PIDLocalWebBrowserImpl screen = (PIDLocalWebBrowser.PIDLocalWebBrowserImpl) host.top();
        WebView view = new WebView(screen);
        // Ordinary https pages load inside the WebView (false). A URL with the oauth2-washhands
        // redirect scheme is intercepted (true) and sent on as a new intent.
        assertFalse(screen.shouldOverrideUrlLoading(view, server.uri("/profile")));
        assertTrue(screen.shouldOverrideUrlLoading(view, "oauth2-washhands:/callback?code=1"));
        Intent redirect = shadowOf(host.unity).getNextStartedActivity();
        assertEquals("oauth2-washhands:/callback?code=1", redirect.getDataString());
        assertEquals(host.unity.getPackageName(), redirect.getPackage());
    }

    @Test
    public void browserChoiceSkipsTheWebViewShell() {
        // When the webview shell is the only installed browser it is skipped, and the descriptor
        // falls back to the host's own package. Once Chrome is added it is chosen instead.
        installBrowser("org.chromium.webview_shell");
        assertEquals(host.unity.getPackageName(), chosenBrowser());
        installBrowser("com.android.chrome");
        assertEquals("com.android.chrome", chosenBrowser());
    }

    private String chosenBrowser() {
        // Builds an authorization service with a default AppAuth configuration and returns the
        // package of the browser it selected.
        return AuthorizationServiceCreator.newAuthorizationService(host.unity, new AppAuthConfiguration.Builder().build())
                .getBrowserDescriptor().packageName;
    }

    private void installBrowser(String packageName) {
        // The package gets a one-byte signature so that browser lookups reading package signatures
        // find one.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.signatures = new Signature[] {new Signature(new byte[] {1})};
        shadowOf(host.unity.getPackageManager()).installPackage(info);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = packageName;
        browser.activityInfo.name = packageName + ".Browser";
        // A VIEW filter with category BROWSABLE and the http and https schemes makes the package
        // match web-link queries. The entry is registered for an http example.com intent at the
        // end.
        browser.filter = new IntentFilter(Intent.ACTION_VIEW);
        browser.filter.addCategory(Intent.CATEGORY_BROWSABLE);
        browser.filter.addDataScheme("http");
        browser.filter.addDataScheme("https");
        shadowOf(host.unity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com")), browser);
    }
}
