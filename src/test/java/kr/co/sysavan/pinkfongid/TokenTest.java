/*
 * Covers the SDK's token lifecycle against the IdentityServer held in server. Tests cover serving
 * cached tokens without the network, forced and blocking refreshes, exchanging legacy refresh
 * tokens, remote and local logout, user info, and geo-IP lookups with their in-memory and stored
 * fallbacks. updateAfterTokenResponse is also fed hand-built TokenResponses to check how it reads
 * user_id and email claims from a JWT access token. The refresh helper posts directly to the token
 * endpoint, so a test can tell from the HTTP status whether the server still accepts a given
 * refresh token.
 */
package kr.co.sysavan.pinkfongid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import kr.co.sysavan.unitywrapper.PIDWrapper;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import org.junit.Test;

import standin.IdentityServer;

public class TokenTest extends SdkHost {

    @Test
    public void freshTokensAfterLoginComeFromTheCacheWithoutNetwork() {
        login();
        String token = pid.getAuthState().getAccessToken();
        // The token was issued with expires_in 3600, so it is still fresh. With the server
        // stopped, a successful result can only come from the cached AuthState.
        server.stop();
        String message = unityMessage(() -> PIDWrapper.performActionWithFreshTokens(host.unity, "f"));
        assertTrue(message, message.contains("{\\\"success\\\":true,\\\"accessToken\\\":\\\"" + token + "\\\""));
    }

    @Test
    public void concurrentForcedRefreshesShareOneRequest() {
        login();
        String old = pid.getAuthState().getAccessToken();
        List<PinkfongIDCallbackResult> results = new ArrayList<>();
        // The three forced refreshes are all started before any of them completes. Each result
        // must then carry the single final token held by the AuthState, not three different
        // tokens.
        for (int i = 0; i < 3; i++) {
            pid.performActionWithFreshTokens(true, null, results::add);
        }
        host.runUntil(() -> results.size() == 3);
        String fresh = pid.getAuthState().getAccessToken();
        assertNotEquals(old, fresh);
        for (PinkfongIDCallbackResult result : results) {
            assertTrue(result.success);
            assertEquals(fresh, result.accessToken);
        }
    }

    @Test
    public void refreshAccessTokenGetsANewTokenFromTheServer() {
        login();
        String old = pid.getAuthState().getAccessToken();
        // The argument-less refreshAccessToken blocks, so it runs on its own thread while
        // host.runUntil waits for that thread to finish.
        Thread blocking = new Thread(pid::refreshAccessToken);
        blocking.start();
        host.runUntil(() -> !blocking.isAlive());
        String refreshed = pid.getAuthState().getAccessToken();
        assertNotEquals(old, refreshed);
        // The callback form refreshes again, so its token differs from the first refresh and
        // becomes the AuthState's current token.
        PinkfongIDCallbackResult result = awaitResult(pid::refreshAccessToken);
        assertNotEquals(refreshed, result.accessToken);
        assertEquals(pid.getAuthState().getAccessToken(), result.accessToken);
    }

    @Test
    public void withoutSessionTokenCallsFail() {
        // With no session, both the fresh-token call and the user-info call report failure, and
        // the user-info call also carries an error.
        assertFalse(awaitResult(pid::performActionWithFreshTokens).success);
        PinkfongIDCallbackResult userInfo = awaitResult(pid::fetchUserInfo);
        assertFalse(userInfo.success);
        assertNotNull(userInfo.error);
    }

    @Test
    public void legacyTokenGivesASession() {
        PinkfongIDCallbackResult result = awaitResult(callback -> pid.loginWithLegacyToken("legacy-1", callback));
        assertTrue(result.success);
        assertTrue(pid.isAuthorized());
        // The server drops a legacy token on first use and issues a new UUID refresh token, so the
        // stored refresh token must differ from legacy-1.
        assertNotEquals("legacy-1", pid.getRefreshToken());
        assertEquals(1001, pid.getUserID());
        assertEquals("kid@example.com", pid.getUserEmail());
    }

    @Test
    public void refusedLegacyTokenGivesAnError() {
        PinkfongIDCallbackResult result = awaitResult(callback -> pid.loginWithLegacyToken("unknown", callback));
        assertFalse(result.success);
        // "unknown" is neither an issued nor a legacy token, so the server answers 400
        // invalid_grant, which surfaces as result.error.error. The user fields stay at their
        // signed-out values, 0 and "".
        assertEquals("invalid_grant", result.error.error);
        assertEquals(0, pid.getUserID());
        assertEquals("", pid.getUserEmail());
    }

    @Test
    public void legacyTokenWhileLoggedInKeepsTheSession() throws Exception {
        login();
        String refreshToken = pid.getRefreshToken();
        // With false as the third argument, the current session's refresh token stays in place.
        assertTrue(awaitResult(callback -> pid.loginWithLegacyToken("legacy-1", callback, false)).success);
        assertEquals(refreshToken, pid.getRefreshToken());
        // The server removes a legacy token on its first exchange and never adds it to
        // refreshTokens. A 200 here therefore shows legacy-1 had not yet been sent to the token
        // endpoint.
        assertEquals(200, refresh("legacy-1"));
    }

    @Test
    public void logoutClearsTheSessionAndRevokesTheToken() throws Exception {
        login();
        String refreshToken = pid.getRefreshToken();
        String message = unityMessage(() -> PIDWrapper.logout(host.unity, "o"));
        assertTrue(message, message.contains("logged_out"));
        assertFalse(pid.isAuthorized());
        assertEquals(0, pid.getUserID());
        // The shared REFRESH_TOKEN value must read as "" rather than the default "?".
        assertEquals("", PIDAuthStateShareProvider.getSharedValue(host.unity, "REFRESH_TOKEN", "?"));
        // The server's logout handler removes the refresh token it is given, so refreshing with it
        // afterwards returns 400.
        assertEquals(400, refresh(refreshToken));
    }

    @Test
    public void localLogoutSendsNothing() throws Exception {
        login();
        String refreshToken = pid.getRefreshToken();
        // Passing false logs out only locally: there is no server response, and the old refresh
        // token is still accepted with 200.
        PinkfongIDCallbackResult result = awaitResult(callback -> pid.logout(callback, false));
        assertTrue(result.success);
        assertNull(result.response);
        assertFalse(pid.isAuthorized());
        assertEquals(200, refresh(refreshToken));
    }

    @Test
    public void fetchUserInfoGetsTheAccount() {
        login();
        String message = unityMessage(() -> PIDWrapper.fetchUserInfo(host.unity, "u"));
        // The user-info body is a JSON string inside the result JSON, which is itself inside the
        // Unity message, so its quotes are escaped twice. For example, "user_id":1001 from the
        // server shows up as \\\"user_id\\\":1001 in the message.
        assertTrue(message, message.contains("\\\"response\\\":\\\"{\\\\\\\"user_id\\\\\\\":1001,"));
    }

    @Test
    public void geoIpIsCachedAndFallsBackToStoredValues() throws Exception {
        String message = unityMessage(() -> PIDWrapper.checkGeoIP(host.unity, "g"));
        // The server answers with a "country" key, while the SDK reports it as countryCode inside
        // an escaped value string.
        assertTrue(message, message.endsWith("OnPIDCheckGeoIPCallback {\"identifier\":\"g\",\"value\":\"{\\\"available\\\":true,\\\"countryCode\\\":\\\"US\\\",\\\"error\\\":null}\"}"));
        server.stop();
        // With the server stopped, the same instance still answers without error, so the result
        // comes from memory.
        PinkfongIDCheckGeoIPCallbackResult cached = this.<PinkfongIDCheckGeoIPCallbackResult>await(done -> pid.checkGeoIP(done::accept));
        assertNull(cached.error);
        PinkfongID next = freshInstance();
        // A new instance has nothing in memory, so its request fails and sets error, yet available
        // and countryCode still come from the stored earlier answer.
        PinkfongIDCheckGeoIPCallbackResult stored = this.<PinkfongIDCheckGeoIPCallbackResult>await(done -> next.checkGeoIP(done::accept));
        assertNotNull(stored.error);
        assertTrue(stored.available);
        assertEquals("US", stored.countryCode);
    }

    @Test
    public void tokenResponseClaimsSetUserIdAndEmail() {
        pid.updateAfterTokenResponse(tokenResponse("h." + Base64.encodeToString(
                "{\"user_id\":42,\"email\":\"a@b.c\"}".getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING) + ".s"), null);
        assertEquals(42, pid.getUserID());
        pid.updateAfterTokenResponse(tokenResponse("opaque"), null);
        assertEquals(42, pid.getUserID());
        assertEquals("a@b.c", pid.getUserEmail());
        assertEquals("rt", pid.getRefreshToken());
    }

    private TokenResponse tokenResponse(String accessToken) {
        // Builds a refresh_token grant for client example-client on the SDK's own auth config, so
        // updateAfterTokenResponse can be fed a response without any network call.
        TokenRequest request = new TokenRequest.Builder(pid.getPIDConfiguration().getAuthConfig(), "example-client")
                .setGrantType("refresh_token").setRefreshToken("rt").build();
        return new TokenResponse.Builder(request).setAccessToken(accessToken).setRefreshToken("rt").setTokenType("bearer").build();
    }

    /** The status the stand-in answers a refresh_token grant with. */
    private int refresh(String refreshToken) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.uri(IdentityServer.TOKEN)).openConnection();
        // setDoOutput turns the request into a POST, which is the only case in which the server
        // reads the form body. getResponseCode returns a 400 status without throwing, which is how
        // refused tokens show up.
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(("grant_type=refresh_token&refresh_token=" + refreshToken).getBytes(StandardCharsets.UTF_8));
        }
        return connection.getResponseCode();
    }
}
