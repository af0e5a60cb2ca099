/*
 * Base for the SDK's Robolectric tests. Before each test it starts IdentityServer with the
 * settings map, builds an AndroidHost and initializes a PinkfongID against that server, and after
 * each test it stops the server. Subclasses drive the SDK through await, awaitResult, unityMessage
 * and login. Each helper makes a call and then runs the host until that call's answer arrives.
 */
package kr.co.sysavan.pinkfongid;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import example.AndroidHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.IdentityServer;

/**
 * A fresh PinkfongID, initialized against a running stand-in identity server, with the example's
 * Android-system part as host.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkHost {
    /**
     * Server settings for each test, in a mutable map; its user_id 1001 is the id ShareTest
     * expects after login.
     */
    protected final Map<String, String> settings = new HashMap<>(Map.of("user_id", "1001", "email", "kid@example.com",
            "available", "true", "country", "US", "legacy_tokens", "legacy-1"));
    protected IdentityServer server;
    protected AndroidHost host;
    protected PinkfongID pid;

    @Before
    public void startHost() throws Exception {
        server = new IdentityServer("localhost", 0, settings).start();
        host = new AndroidHost();
        pid = freshInstance();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A new PinkfongID, as in a new run of the app. */
    protected PinkfongID freshInstance() throws Exception {
        // Clears the private static sInstance by reflection so that getInstance builds a new
        // object, as a new run of the app would; values stored through PIDAuthStateShareProvider
        // survive, as SetupTest relies on.
        Field instance = PinkfongID.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        PinkfongID fresh = PinkfongID.getInstance(host.unity);
        fresh.initialize(AndroidHost.config(server));
        return fresh;
    }

    protected <T> T await(Consumer<Consumer<T>> call) {
        AtomicReference<T> result = new AtomicReference<>();
        // The call gets a setter as its callback; a callback that never fires, or fires with null,
        // never ends the wait, so runUntil fails after its 30 seconds.
        call.accept(result::set);
        host.runUntil(() -> result.get() != null);
        return result.get();
    }

    protected PinkfongIDCallbackResult awaitResult(Consumer<PinkfongIDCallback> call) {
        // Adapts the SDK's PinkfongIDCallback to a Consumer through a method reference.
        return this.<PinkfongIDCallbackResult>await(done -> call.accept(done::accept));
    }

    /** What the next Unity message says, once the call made it. */
    protected String unityMessage(Runnable call) {
        int before = AndroidHost.UNITY_MESSAGES.size();
        call.run();
        host.runUntil(() -> AndroidHost.UNITY_MESSAGES.size() > before);
        // Returns the first message after the call, even if several arrived.
        return AndroidHost.UNITY_MESSAGES.get(before);
    }

    protected void login() {
        // Request code 1 makes the host deliver the login activity's result, and resultCode is set
        // only for results to the game's activity, so the wait ends when login returns.
        pid.login(host.unity, 1);
        host.runUntil(() -> host.resultCode != null);
    }
}
