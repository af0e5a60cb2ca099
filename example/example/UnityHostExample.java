/*
 * Runs a Unity-style game session from the command line. main joins the arguments into a system
 * property, runs the Game test through JUnit under Robolectric, prints each failure's trace and
 * exits with 0 on success or 1 otherwise. Game splits that property into server settings and
 * PIDWrapper calls and starts IdentityServer with those settings. It then initializes PinkfongID
 * for the host's game activity and makes each call in order, waiting for a new Unity message
 * before the next call.
 */
package example;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kr.co.sysavan.pinkfongid.PinkfongID;
import kr.co.sysavan.unitywrapper.PIDWrapper;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import standin.IdentityServer;

/**
 * The Unity host example: does the game's part for the Unity wrapper under Robolectric, Android's
 * host here. Its arguments are the PIDWrapper calls to make as call:identifier (login, signup,
 * profile, logout, fetchUserInfo, performActionWithFreshTokens, checkGeoIP) and the stand-in
 * identity server's settings as key=value (user_id, email, available, country, legacy_tokens).
 */
public class UnityHostExample {

    public static void main(String[] args) {
        // A system property carries the arguments because JUnit builds Game itself and nothing can
        // be passed to it directly.
        System.setProperty("example.input", String.join(" ", args));
        Result result = new JUnitCore().run(Game.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Game {
        @Test
        public void run() throws Exception {
            Map<String, String> settings = new HashMap<>();
            List<String[]> calls = new ArrayList<>();
            // Words containing = are settings, split at the first =, so a value may itself contain
            // =; other non-empty words are calls split at the first colon, so a call word needs a
            // colon to have an identifier.
            for (String word : System.getProperty("example.input").trim().split("\\s+")) {
                if (word.contains("=")) {
                    settings.put(word.substring(0, word.indexOf('=')), word.substring(word.indexOf('=') + 1));
                } else if (!word.isEmpty()) {
                    calls.add(word.split(":", 2));
                }
            }
            IdentityServer server = new IdentityServer("localhost", 0, settings).start();
            try {
                AndroidHost host = new AndroidHost();
                PinkfongID.getInstance(host.unity).initialize(AndroidHost.config(server));
                for (String[] call : calls) {
                    System.out.println("game: PIDWrapper." + call[0] + "(activity, \"" + call[1] + "\")");
                    // Counting messages before the call lets runUntil wait for one new message,
                    // even when earlier calls left messages in the shared list.
                    int before = AndroidHost.UNITY_MESSAGES.size();
                    // Each call is looked up by name as a static PIDWrapper method that takes an
                    // activity and a string.
                    PIDWrapper.class.getMethod(call[0], Activity.class, String.class).invoke(null, host.unity, call[1]);
                    host.runUntil(() -> AndroidHost.UNITY_MESSAGES.size() > before);
                }
            } finally {
                // The server stops even when a call throws or times out.
                server.stop();
            }
        }
    }
}
