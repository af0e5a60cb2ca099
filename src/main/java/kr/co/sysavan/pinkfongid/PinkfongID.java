/*
 * Manages one shared OpenID Connect session for the app on top of the AppAuth library. The current
 * AuthState is cached in memory and serialized to private SharedPreferences. It is reconciled with
 * values exchanged through PIDAuthStateShareProvider, so the refresh token, user id and email
 * follow whichever copy has the newer update time. initialize must be called before login, token
 * or endpoint calls because they read mConfiguration. Token refreshes all go through
 * performActionWithFreshTokens, which merges concurrent refreshes into one request and feeds the
 * response through updateAfterTokenResponse and sync. Blocking work runs on a single background
 * executor, and callbacks are delivered through MAIN_THREAD_EXECUTOR.
 */
package kr.co.sysavan.pinkfongid;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.browser.customtabs.CustomTabsIntent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import net.openid.appauth.AppAuthConfiguration;
import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.AuthorizationServiceCreator;
import net.openid.appauth.GrantTypeValues;
import net.openid.appauth.NoClientAuthentication;
import net.openid.appauth.Preconditions;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;
import net.openid.appauth.browser.BrowserDescriptor;
import net.openid.appauth.connectivity.DefaultConnectionBuilder;
import net.openid.appauth.internal.UriUtil;

import org.json.JSONObject;

public class PinkfongID {
    public static final String TAG = "PID";

    private static final String STORE_NAME = "AuthState";
    private static final String KEY_STATE = "state";
    /**
     * Created lazily by getInstance; tryGetInstance returns null until then.
     */
    private static PinkfongID sInstance = null;
    /**
     * Always the application context, so an Activity passed to getInstance is not retained by the
     * singleton.
     */
    private final Context mContext;
    private final SharedPreferences mPrefs;

    private static final String KEYNAME_USER_EMAIL = "EMAIL";
    private static final String KEYNAME_USER_ID = "USERID";
    private static final String KEYNAME_REFRESH_TOKEN = "REFRESH_TOKEN";
    /**
     * Preference keys for the last successfully parsed geo IP answer, used as the fallback when a
     * later check fails.
     */
    private static final String KEYNAME_CHECKGEOIP_AVAILABLE = "local_checkgeoip_available";
    private static final String KEYNAME_CHECKGEOIP_COUNTRYCODE = "local_checkgeoip_countrycode";


    /**
     * Serializes reads and writes of KEY_STATE in mPrefs; the in-memory copy is guarded separately
     * by mCurrentAuthState.
     */
    private final ReentrantLock mPrefsLock;
    /**
     * Cached AuthState; null means not loaded yet, and getAuthState then reloads it from
     * preferences, which replaceAuthState(null) uses to force a reload.
     */
    private final AtomicReference<AuthState> mCurrentAuthState;
    private final Object mPendingActionsSyncObject = new Object();
    /**
     * Non-null only while a refresh-token request is in flight; holds every callback waiting on
     * that one request.
     */
    private List<PinkfongIDCallback> mPendingActions;

    private AuthorizationService mAuthService;
    private PinkfongIDConfig mConfiguration;
    /**
     * Cached successful geo IP result; it stays null after failures so the next checkGeoIP
     * retries, and initialize clears it.
     */
    private PinkfongIDCheckGeoIPCallbackResult mCheckGeoIPResult;
    /**
     * Mirror of the shared user id and email, refreshed by syncFromSharedValue; 0 and empty mean
     * no user is known.
     */
    private long mUserID = 0;
    private String mUserEmail = "";
    /**
     * Single thread, so login starts, logout and user info calls, profile page launches and geo IP
     * checks run one at a time in submission order.
     */
    private ExecutorService mExecutor;

    public static final Executor MAIN_THREAD_EXECUTOR = new Utils.MainThreadExecutor();

    /**
     * Wall-clock time of the last authorization launch; 0 lets the next launch through at once.
     */
    private long mAuthStartFlowTime = 0; // to prevent duplicated auth starts

    /**
     * Example: a launch at 10000 ms blocks another until 12000 ms, so a second tap at 11500 ms is
     * dropped.
     */
    private static final long PREVENT_DOUBLE_AUTH_START_TIMEMILLS = 2000;

    private PinkfongID(Context context) {
        mPrefsLock = new ReentrantLock();
        mCurrentAuthState = new AtomicReference<>();
        mContext = context.getApplicationContext();
        mExecutor = Executors.newSingleThreadExecutor();
        mPrefs = context.getSharedPreferences(STORE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * return singleton instance of PinkfongID class
     *
     * @param context application's context
     */
    public static PinkfongID getInstance(Context context) {
        // The first context passed creates the instance; contexts passed to later calls are
        // ignored.
        if (sInstance == null) {
            sInstance = new PinkfongID(context.getApplicationContext());
        }

        return sInstance;
    }

    /**
     * @return singleton instance of PinkfongID class
     */
    static PinkfongID tryGetInstance() {
        return sInstance;
    }

    /**
     * Initialize PinkfongID with configuration.
     * <p>
     * If the stored auth state has no service configuration, `authConfig` of the configuration is used
     *
     * @param configuration configuration pinkfong id
     */
    public void initialize(PinkfongIDConfig configuration) {
        // Must be set before sync, because sync can rebuild the AuthState through createAuthState
        // and readAuthState, which both read the configuration.
        mConfiguration = configuration;

        // try sync with all products
        sync();

        // use authConfig from configuration when the stored auth state has none
        AuthState authState = getAuthState();
        // A state restored from preferences keeps its own service configuration; only a state
        // without one is replaced by a fresh state built from the configured endpoints.
        AuthorizationServiceConfiguration config = authState.getAuthorizationServiceConfiguration();
        if (config == null) {
            config = mConfiguration.getAuthConfig();
            authState = new AuthState(config);
            replaceAuthState(authState);
        }

        // forceNew so a service built for a previous configuration is disposed and rebuilt with
        // the current browser matcher.
        createAuthServiceAndRequest(true);
        // Clears the cached geo IP answer so the next checkGeoIP queries the endpoint again.
        mCheckGeoIPResult = null;
    }

    /**
     * return current user id
     */
    public long getUserID() {
        return mUserID;
    }

    /**
     * return user email
     */
    public String getUserEmail() {
        return mUserEmail;
    }

    /**
     * Integrate with open id connect. Show login page.
     */
    public void login(Activity fromActivity, int requestCode) {
        // Reuses the current service if one exists; the request itself is built and launched on
        // mExecutor.
        createAuthServiceAndRequest(false);
        mExecutor.submit(() -> doLoginWithActivityForResult(fromActivity, false, requestCode));
    }

    /**
     * Login with refresh token of old api server
     *
     * @param oldToken refresh token of old api server
     * @param callback callback result
     */
    public void loginWithLegacyToken(String oldToken, PinkfongIDCallback callback) {
        loginWithLegacyToken(oldToken, callback, false);
    }

    /**
     * Login with refresh token of old api server
     *
     * @param oldToken        refresh token of old api server
     * @param callback        callback result
     * @param force_overiting force override old token to new token
     */
    public void loginWithLegacyToken(String oldToken, PinkfongIDCallback callback, boolean force_overiting) {
        // An existing session wins unless forced: the legacy token is then ignored and the current
        // refresh token is used instead.
        if (isAuthorized() && !force_overiting) {
            // do request access token by refresh token
            performActionWithFreshTokens(result -> {
                if (callback != null) {
                    callback.execute(result);
                }
            });
        } else {
            // store old token to prefs
            ContentValues values = PIDAuthStateShareProvider.getSharedValues(mContext);
            // The legacy token becomes the shared refresh token and user id and email are blanked;
            // updateAfterTokenResponse fills them in again once the exchange returns an access
            // token.
            values.put(KEYNAME_REFRESH_TOKEN, oldToken);
            values.put(KEYNAME_USER_ID, 0L);
            values.put(KEYNAME_USER_EMAIL, "");
            PIDAuthStateShareProvider.setSharedValue(mContext, values, true);

            // replace null auth state and try sync again for create new auth state
            replaceAuthState(null);
            // Clearing the cache just before makes getAuthState reload from preferences, whose
            // state entry was just removed, so the comparison inside sees the legacy token as new
            // and builds an AuthState holding only that refresh token.
            syncFromSharedValue();

            // That rebuilt state has no access token, so this performs a refresh grant with the
            // legacy token.
            performActionWithFreshTokens(result -> {
                if (callback != null) {
                    callback.execute(result);
                }
            });
        }
    }

    /**
     * Integrate with open id connect. Show signup page.
     */
    public void signup(Activity fromActivity, int requestCode) {
        // Same path as login, with go_signup added to the request parameters.
        createAuthServiceAndRequest(false);
        mExecutor.submit(() -> doLoginWithActivityForResult(fromActivity, true, requestCode));
    }

    /**
     * Lets the next login or signup start immediately, since the time elapsed since 0 is far past
     * the 2000 ms window.
     */
    void resetAuthStartFlowTime() {
        mAuthStartFlowTime = 0;
    }

    private void doLoginWithActivityForResult(final Activity fromActivity, boolean goSignup, int requestCode) {
        //prevent duplicated auth starts
        if ((System.currentTimeMillis() - mAuthStartFlowTime) < PREVENT_DOUBLE_AUTH_START_TIMEMILLS) {
            // Launches inside the window are dropped silently, so the caller receives no activity
            // result for them.
            return;
        }

        // generate authentication request
        AuthorizationRequest.Builder builder = new AuthorizationRequest.Builder(mConfiguration.getAuthConfig(), mConfiguration.getClientId(), ResponseTypeValues.CODE, mConfiguration.getRedirectUri());
        // Extra query parameters: package name, app version and utm values, plus go_signup for
        // signup.
        Map<String, String> params = new HashMap<>();
        fillAppInfoToParameters(params);
        fillUTMInfoToParameters(params);
        if (goSignup) {
            params.put("go_signup", "true");
        }
        builder.setAdditionalParameters(params);
        AuthorizationRequest request = builder.build();

        // start fllow
        mAuthStartFlowTime = System.currentTimeMillis();
        // The time is stamped before launching so a second call already queued on mExecutor is
        // rejected by the check above.
        fromActivity.startActivityForResult(PIDManagementActivity.createStartForResultIntent(mContext, request), requestCode);
    }

    AuthorizationService getAuthService() {
        return mAuthService;
    }

    /**
     * Nulling the field makes the next createAuthServiceAndRequest(false) build a fresh service.
     */
    void disposeAuthService() {
        if (mAuthService != null) {
            mAuthService.dispose();
            mAuthService = null;
        }
    }

    /**
     * Disposes the old service before replacing it; DefaultConnectionBuilder and the configured
     * browser matcher decide how requests are sent and which browser is used.
     */
    private void createAuthServiceAndRequest(boolean forceNew) {
        if (mAuthService == null || forceNew) {
            disposeAuthService();
            AppAuthConfiguration.Builder builder = new AppAuthConfiguration.Builder();
            builder.setBrowserMatcher(mConfiguration.getBrowserMatcher());
            builder.setConnectionBuilder(DefaultConnectionBuilder.INSTANCE);
            mAuthService = AuthorizationServiceCreator.newAuthorizationService(mContext, builder.build());
        }
    }

    /**
     * is user logged in or not
     */
    public boolean isAuthorized() {
        // Only the refresh token counts; an expired or missing access token still reports
        // authorized.
        return !TextUtils.isEmpty(getRefreshToken());
    }

    /**
     * return refresh token of current user
     */
    public String getRefreshToken() {
        return getAuthState().getRefreshToken();
    }

    /**
     * Missing timestamps count as 0, so a copy without __UPDATE_TIME__ loses to any copy with a
     * positive timestamp.
     */
    private static long longOrZero(Long value) {
        if (value != null) {
            return value.longValue();

        }
        return 0;
    }

    /**
     * Sync auth state between apps, in case local auth state not equal or older than shared auth state
     */
    public void sync() {
        ContentValues sharedValues = PIDAuthStateShareProvider.getSharedValues(mContext);
        ContentValues localValues = PIDAuthStateShareProvider.queryPrefer(mContext);
        if (localValues == null) {
            localValues = new ContentValues();
        }

        // Example: local 100 and shared 200 pushes the shared values everywhere via updateToAll;
        // local 300 and shared 200 writes the local values as shared; equal times change nothing.
        long localUpdateTimeMillis = longOrZero(localValues.getAsLong("__UPDATE_TIME__"));
        long sharedUpdateTimeMillis = longOrZero(sharedValues.getAsLong("__UPDATE_TIME__"));

        if (sharedUpdateTimeMillis > localUpdateTimeMillis) {
            PIDAuthStateShareProvider.updateToAll(mContext, sharedValues);
        } else if (sharedUpdateTimeMillis < localUpdateTimeMillis) {
            PIDAuthStateShareProvider.setSharedValue(mContext, localValues, false);
        }

        // Runs in every case, so the in-memory AuthState and user fields match the shared values
        // even when the timestamps were equal.
        syncFromSharedValue();
    }

    void syncFromSharedValue() {
        String localRefreshToken = getAuthState().getRefreshToken();
        String sharedRefreshToken = PIDAuthStateShareProvider.getSharedValue(mContext, KEYNAME_REFRESH_TOKEN, "");
        // TextUtils.equals treats null and empty as different, so a local null token against a
        // shared empty one still rebuilds the state, which then holds no refresh token.
        if (!TextUtils.equals(sharedRefreshToken, localRefreshToken)) {
            Log.i(TAG, "sync - new refresh token found");
            replaceAuthState(createAuthState(sharedRefreshToken));
        }
        // Fall back to 0 and empty when the shared values lack these keys.
        mUserID = PIDAuthStateShareProvider.getSharedValue(mContext, KEYNAME_USER_ID, 0L);
        mUserEmail = PIDAuthStateShareProvider.getSharedValue(mContext, KEYNAME_USER_EMAIL, "");
    }

    /**
     * logout current user
     */
    public void logout(PinkfongIDCallback callback) {
        // Defaults to also calling the logout endpoint.
        logout(callback, true);
    }

    /**
     * Logout from identity server
     *
     * @param callEndPoint call logout endpoint of identity server, false only remove information client side
     */
    public void logout(PinkfongIDCallback callback, final boolean callEndPoint) {
        // Obtains a usable access token first, refreshing if needed, because the logout endpoint
        // is called with it as a Bearer token; the local clearing below happens whether or not
        // that succeeds.
        performActionWithFreshTokens(false, null, result -> {
            // Captured before clearing, since the values below blank the refresh token and sync
            // then rebuilds the AuthState without it.
            String refreshTokenToLogout = getRefreshToken();
            // remove all local information
            ContentValues values = PIDAuthStateShareProvider.getSharedValues(mContext);
            values.put(KEYNAME_REFRESH_TOKEN, "");
            values.put(KEYNAME_USER_ID, 0L);
            values.put(KEYNAME_USER_EMAIL, "");
            PIDAuthStateShareProvider.setSharedValue(mContext, values, true);

            // Propagates the cleared values and, through syncFromSharedValue, replaces the
            // AuthState with one holding no refresh token.
            sync();

            if (result.success && callEndPoint) {
                // call logout endpoint
                mExecutor.submit(() -> {
                    String response = null;
                    AuthorizationException error = null;
                    InputStream responseStream = null;
                    try {
                        URL url = new URL(mConfiguration.getLogoutEndpointUri().toString());
                        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                        conn.setRequestProperty("Authorization", "Bearer " + result.accessToken);
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                        conn.setDoOutput(true);

                        Map<String, String> params = new HashMap<>();
                        params.put("client_id", mConfiguration.getClientId());
                        params.put("refresh_token", refreshTokenToLogout);
                        fillAppInfoToParameters(params);
                        // Body carries client_id, refresh_token, package name and app version,
                        // form-url-encoded.
                        String postData = UriUtil.formUrlEncode(params);

                        conn.setRequestProperty("Content-Length", String.valueOf(postData.length()));
                        OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream());
                        out.write(postData);
                        out.flush();

                        // A non-2xx status is not treated as an error here: the error stream body
                        // is returned and success stays true, since only exceptions set error.
                        if (conn.getResponseCode() >= 200 && conn.getResponseCode() < 300) {
                            responseStream = conn.getInputStream();
                        } else {
                            responseStream = conn.getErrorStream();
                        }

                        response = Utils.readInputStream(responseStream);
                        Log.i(TAG, ""+response);
                    } catch (MalformedURLException e) {
                        Log.e(TAG, "Failed to parse l response");
                        error = AuthorizationException.AuthorizationRequestErrors.INVALID_REQUEST;
                    } catch (IOException e) {
                        Log.e(TAG, "Network error when request logout endpoint", e);
                        error = AuthorizationException.GeneralErrors.NETWORK_ERROR;
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                        error = AuthorizationException.AuthorizationRequestErrors.OTHER;
                    } finally {
                        Utils.closeQuietly(responseStream);
                    }

                    if (callback != null) {
                        // No access token is passed back; response is the raw body, or null when
                        // an exception occurred before it was read.
                        PinkfongIDCallbackResult logoutResult = PinkfongIDCallbackResult.result(error == null, null, response, error);
                        MAIN_THREAD_EXECUTOR.execute(() -> callback.execute(logoutResult));
                    }
                });

            } else {
                // Without an endpoint call, or when no token could be obtained, the caller gets
                // the token result itself, after local data has already been cleared.
                if (callback != null) {
                    MAIN_THREAD_EXECUTOR.execute(() -> callback.execute(result));
                }
            }
        });
    }

    /**
     * A failed package lookup leaves app_version null in the map.
     */
    private void fillAppInfoToParameters(Map<String, String> parameters) {
        String version = null;
        try {
            version = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        parameters.put("app_bundle_or_pkg", mContext.getPackageName());
        parameters.put("app_version", version);
    }

    private void fillUTMInfoToParameters(Map<String, String> parameters) {
        String pkgName = mContext.getPackageName();
        parameters.put("utm_source", Utils.getUTMSource(pkgName));
        parameters.put("utm_medium", Utils.getUTMMeidum(pkgName));
    }

    /**
     * Get current auth state. The auth state is singleton and thread-safely
     *
     * @return auth state of client
     */
    public AuthState getAuthState() {
        // Fast path: an already loaded state is returned without touching preferences.
        if (mCurrentAuthState.get() != null) {
            return mCurrentAuthState.get();
        }

        AuthState state = readAuthState();
        // Two threads may both read preferences; only the first stored state is kept and the other
        // caller returns that one, so all callers share one object.
        if (mCurrentAuthState.compareAndSet(null, state)) {
            return state;
        }

        return mCurrentAuthState.get();
    }

    /**
     * Writes preferences before publishing in memory; a null clears both, forcing the next
     * getAuthState to reload.
     */
    private AuthState replaceAuthState(AuthState authState) {
        writeState(authState);
        mCurrentAuthState.set(authState);
        return authState;
    }

    /**
     * Mutates the shared cached object in place, then persists it.
     */
    AuthState updateAfterAuthorization(AuthorizationResponse resp, AuthorizationException ex) {
        AuthState authState = getAuthState();
        authState.update(resp, ex);
        return replaceAuthState(authState);
    }

    AuthState updateAfterTokenResponse(TokenResponse resp, AuthorizationException ex) {
        AuthState authState = getAuthState();
        authState.update(resp, ex);
        replaceAuthState(authState);

        // sync user id/email
        ContentValues current = PIDAuthStateShareProvider.getSharedValues(mContext);
        // A copy, so the equals check below can tell whether anything changed.
        ContentValues updatedValues = new ContentValues(current);

        if (resp != null) {
            updatedValues.put(KEYNAME_REFRESH_TOKEN, resp.refreshToken);

            if (!TextUtils.isEmpty(resp.accessToken)) {
                // Example: an access token aaa.bbb.ccc splits into three parts and the user claims
                // are read from bbb, the JWT payload section.
                String[] tokens = resp.accessToken.split("\\.");
                // parse user_id and email from access token
                if (tokens.length > 1) {
                    try {
                        JSONObject userData = Utils.parseJwtSection(tokens[1]);
                        // Missing claims keep the current mUserID and mUserEmail; a parse failure
                        // leaves the copied values untouched.
                        updatedValues.put(KEYNAME_USER_ID, userData.optLong("user_id", mUserID));
                        updatedValues.put(KEYNAME_USER_EMAIL, userData.optString("email", mUserEmail));
                    } catch (Exception e) {
                        Log.e(TAG, "", e);
                    }
                }
            }
        }

        // Shared values are written only on change, so a null resp, which adds nothing, leaves
        // them as they were.
        if (!updatedValues.equals(current)) {
            PIDAuthStateShareProvider.setSharedValue(mContext, updatedValues, true);
        }

        // Pulls the written values back into mUserID, mUserEmail and, if the refresh token was
        // changed elsewhere, the AuthState.
        sync();
        return authState;
    }

    private AuthState readAuthState() {
        mPrefsLock.lock();
        try {
            String currentState = mPrefs.getString(KEY_STATE, null);

            // Any exception while deserializing falls back to an empty state for the configured
            // endpoints, which requires mConfiguration to be set.
            try {
                return AuthState.jsonDeserialize(currentState);
            } catch (Exception ex) {
                Log.w(TAG, "Failed to deserialize stored auth state - discarding");
                return new AuthState(mConfiguration.getAuthConfig());
            }
        } finally {
            mPrefsLock.unlock();
        }
    }

    private void writeState(AuthState authState) {
        mPrefsLock.lock();
        try {
            SharedPreferences.Editor editor = mPrefs.edit();
            // null removes the entry so a later read starts from an empty state.
            if (authState == null) {
                editor.remove(KEY_STATE);
            } else {
                editor.putString(KEY_STATE, authState.jsonSerializeString());
            }

            // apply writes asynchronously; the in-memory AuthState set right after this is what
            // callers see.
            editor.apply();
        } finally {
            mPrefsLock.unlock();
        }
    }

    /**
     * Builds a state from a bare refresh token by feeding AuthState a synthetic bearer
     * TokenResponse with no access token; an empty token gives a state holding only the service
     * configuration.
     */
    private AuthState createAuthState(String refreshToken) {
        AuthState state = new AuthState(mConfiguration.getAuthConfig());
        if (!TextUtils.isEmpty(refreshToken)) {
            TokenRequest request = new TokenRequest.Builder(mConfiguration.getAuthConfig(), mConfiguration.getClientId())
                    .setGrantType(GrantTypeValues.REFRESH_TOKEN)
                    .setRefreshToken(refreshToken)
                    .build();

            TokenResponse.Builder builder = new TokenResponse.Builder(request);
            builder.setRefreshToken(refreshToken);
            builder.setTokenType("bearer");
            state.update(builder.build(), null);
        }

        return state;
    }

    public PinkfongIDConfig getPIDConfiguration() {
        return mConfiguration;
    }

    /**
     * Refresh access token. BLOCKING call not use from ui thread
     */
    public void refreshAccessToken() {
        // The callback is delivered through MAIN_THREAD_EXECUTOR, so calling this on the thread
        // that executor runs on would block the thread the countdown needs and never return.
        CountDownLatch lock = new CountDownLatch(1);
        performActionWithFreshTokens(true, null, result -> {
            lock.countDown();
        });
        try {
            // Interruption is only logged; the method then returns even though the refresh may not
            // have finished.
            lock.await();
        } catch (Exception ex) {
            Log.e(TAG, "", ex);
        }
    }

    /**
     * Refresh access token.
     */
    public void refreshAccessToken(PinkfongIDCallback callback) {
        // forceRefresh requests a new token even when the current one is still considered valid.
        performActionWithFreshTokens(true, null, result -> {
            if (callback != null) {
                callback.execute(result);
            }
        });
    }

    /**
     * Show user information page
     */
    public void showProfilePage(Activity fromActivity, int requestCode) {
        createAuthServiceAndRequest(false);
        performActionWithFreshTokens(result -> {
            // On failure Utils.TemoFailAcitivty is started with the same request code, so the
            // caller still receives an activity result.
            if (!result.success) {
                fromActivity.startActivityForResult(new Intent(fromActivity, Utils.TemoFailAcitivty.class), requestCode);
                return;
            }
            mExecutor.submit(() -> {
                Map<String, String> params = new HashMap<>();
                fillAppInfoToParameters(params);
                fillUTMInfoToParameters(params);
                params.put("client_id", mConfiguration.getClientId());
                params.put("token", result.accessToken);

                List<String> query = new ArrayList<>();
                // HashMap iteration order is unspecified, so the parameter order in the URL can
                // vary; values are inserted as-is into key=value pairs.
                for (String key : params.keySet()) {
                    query.add(String.format(Locale.US, "%s=%s", key, params.get(key)));
                }

                Uri profilePageUri = Uri.parse(String.format(Locale.US, "%s?%s", mConfiguration.getProfilePageEndpointUri(), TextUtils.join("&", query)));

                CustomTabsIntent.Builder intentBuilder = mAuthService.createCustomTabsIntentBuilder(profilePageUri);
                intentBuilder.setShowTitle(true);
                CustomTabsIntent builtIntent = intentBuilder.build();

                BrowserDescriptor descriptor = mAuthService.getBrowserDescriptor();

                Intent intent;
                // Uses the Custom Tabs intent when the chosen browser supports it, otherwise a
                // plain ACTION_VIEW; either way setPackage pins it to the browser AppAuth
                // selected.
                if (descriptor.useCustomTab) {
                    intent = builtIntent.intent;
                } else {
                    intent = new Intent(Intent.ACTION_VIEW);
                }

                intent.setPackage(descriptor.packageName);
                intent.setData(profilePageUri);
                fromActivity.startActivityForResult(intent, requestCode);
            });

        });
    }


    /**
     * fetch information user from user info endpoint of identity server
     *
     * @param callback callback result
     */
    public void fetchUserInfo(PinkfongIDCallback callback) {
        performActionWithFreshTokens(result -> {
            // Token failures are forwarded unchanged, without calling the endpoint.
            if (!result.success) {
                MAIN_THREAD_EXECUTOR.execute(() -> callback.execute(result));
                return;
            }
            mExecutor.submit(() -> {
                String response = null;
                AuthorizationException error = null;
                InputStream responseStream = null;
                try {
                    URL url = new URL(mConfiguration.getUserInfoEndpointUri().toString());
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestProperty("Authorization", "Bearer " + result.accessToken);

                    if (conn.getResponseCode() >= 200 && conn.getResponseCode() < 300) {
                        responseStream = conn.getInputStream();
                    } else {
                        responseStream = conn.getErrorStream();
                    }

                    response = Utils.readInputStream(responseStream);
                    Log.i(TAG, ""+response);
                } catch (MalformedURLException e) {
                    error = AuthorizationException.AuthorizationRequestErrors.INVALID_REQUEST;
                } catch (IOException e) {
                    Log.e(TAG, "Network error when request logout endpoint", e);
                    error = AuthorizationException.GeneralErrors.NETWORK_ERROR;
                } catch (Exception e) {
                    Log.e(TAG, "", e);
                    error = AuthorizationException.AuthorizationRequestErrors.OTHER;
                } finally {
                    Utils.closeQuietly(responseStream);
                }

                if (callback != null) {
                    // Unlike logout, the result carries the access token used for the request
                    // alongside the raw response.
                    PinkfongIDCallbackResult userInfoResult = PinkfongIDCallbackResult.result(error == null, result.accessToken, response, error);
                    MAIN_THREAD_EXECUTOR.execute(() -> callback.execute(userInfoResult));
                }
            });
        });
    }

    public void performActionWithFreshTokens(PinkfongIDCallback callback) {
        performActionWithFreshTokens(false, null, callback);
    }

    /**
     * Get access token from identity server
     *
     * @param forceRefresh refresh from server
     * @param extraParams  additional parameters of the token request
     */
    public void performActionWithFreshTokens(boolean forceRefresh, Map<String, String> extraParams, PinkfongIDCallback callback) {
        // Captured once so the no-refresh branch returns exactly this state's access token.
        AuthState authState = getAuthState();
        // getNeedsTokenRefresh is true when AppAuth considers the access token missing or expired;
        // forceRefresh skips that check.
        if (forceRefresh || getAuthState().getNeedsTokenRefresh()) {
            // request auth endpoint for new token
            createAuthServiceAndRequest(false);

            // is refresh token available?
            if (getRefreshToken() == null) {
                // No refresh grant is possible without a refresh token, so the caller gets a
                // CLIENT_ERROR result instead of a request.
                final AuthorizationException error = AuthorizationException.fromTemplate(
                        AuthorizationException.AuthorizationRequestErrors.CLIENT_ERROR,
                        new IllegalStateException("No refresh token available and token have expired"));

                MAIN_THREAD_EXECUTOR.execute(() -> callback.execute(PinkfongIDCallbackResult.error(error)));
                return;
            }

            // add callback to a list until response was received
            Preconditions.checkNotNull(mPendingActionsSyncObject, "pending actions sync object cannot be null");
            synchronized (mPendingActionsSyncObject) {
                // A request is already in flight: this callback is queued for its result instead
                // of sending a second request.
                if (mPendingActions != null) {
                    mPendingActions.add(callback);
                    return;
                }

                // if no action pending, create a list
                // and add the first callback
                mPendingActions = new ArrayList<>();
                mPendingActions.add(callback);
            }

            // generate token request
            Map<String, String> requestParameters = new HashMap<>();
            fillAppInfoToParameters(requestParameters);
            if (extraParams != null) {
                requestParameters.putAll(extraParams);
            }
            TokenRequest request = new TokenRequest.Builder(mConfiguration.getAuthConfig(), mConfiguration.getClientId()).setGrantType(GrantTypeValues.REFRESH_TOKEN)
                    .setRefreshToken(getRefreshToken())
                    .setAdditionalParameters(requestParameters)
                    .build();

            // perform token request
            getAuthService().performTokenRequest(
                    request,
                    NoClientAuthentication.INSTANCE,
                    (tokenResponse, authException) -> {
                        // The response is merged into the AuthState and shared values before any
                        // callback runs, so callbacks see the new token.
                        updateAfterTokenResponse(tokenResponse, authException);
                        List<PinkfongIDCallback> actions;
                        synchronized (mPendingActionsSyncObject) {
                            // Swapping the list out under the lock ends the in-flight period; a
                            // request after this point starts a new refresh.
                            actions = mPendingActions;
                            mPendingActions = null;
                        }

                        // read latest state
                        AuthState latestState = getAuthState();
                        // Every queued callback gets the same result: success when there is no
                        // exception, the latest access token, and the serialized token response or
                        // null.
                        for (PinkfongIDCallback action : actions) {
                            if (action != null) {
                                MAIN_THREAD_EXECUTOR.execute(() -> {
                                    action.execute(PinkfongIDCallbackResult.result(authException == null, latestState.getAccessToken(), tokenResponse != null ? tokenResponse.jsonSerializeString() : null, authException));
                                });
                            }
                        }


                    });
        } else {
            // return the current authState value directly
            MAIN_THREAD_EXECUTOR.execute(() -> callback.execute(PinkfongIDCallbackResult.success(authState.getAccessToken())));
        }
    }

    /**
     * Check availability by geo IP and retrieve country code
     *
     * @param callback call back with result
     */
    public void checkGeoIP(PinkfongIDCheckGeoIPCallback callback) {
        mExecutor.submit(() -> {
            // A cached success is answered without a network call; this check runs on mExecutor,
            // the same thread that sets the cache.
            if (mCheckGeoIPResult != null) {
                if (callback != null) {
                    MAIN_THREAD_EXECUTOR.execute(() -> callback.execute(mCheckGeoIPResult));
                }
                return;
            }

            String response = null;
            Exception error = null;
            InputStream responseStream = null;
            try {
                URL url = new URL(mConfiguration.getCheckGeoIPEndpointUri().toString());
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                // Only the connect timeout is set, at 5000 ms.
                conn.setConnectTimeout(5000);

                if (conn.getResponseCode() >= 200 && conn.getResponseCode() < 300) {
                    responseStream = conn.getInputStream();
                } else {
                    responseStream = conn.getErrorStream();
                }

                response = Utils.readInputStream(responseStream);
                Log.i(TAG, ""+response);
            } catch (IOException e) {
                Log.e(TAG, "Network error when request check geoip endpoint", e);
                error = e;
            } catch (Exception e) {
                Log.e(TAG, "", e);
                error = e;
            } finally {
                Utils.closeQuietly(responseStream);
            }

            boolean availability;
            String countryCode;

            // Network errors or an empty body fall back to the last stored answer, defaulting to
            // unavailable and a null country code, and pass the error along.
            if (TextUtils.isEmpty(response) || error != null) {
                availability = mPrefs.getBoolean(KEYNAME_CHECKGEOIP_AVAILABLE, false);
                countryCode = mPrefs.getString(KEYNAME_CHECKGEOIP_COUNTRYCODE, null);
            } else {
                try {
                    JSONObject parser = new JSONObject(response);
                    availability = parser.optBoolean("available", false);
                    countryCode = parser.optString("country");

                    // Persisted so later failed checks can fall back to this answer.
                    SharedPreferences.Editor editor = mPrefs.edit();
                    editor.putBoolean(KEYNAME_CHECKGEOIP_AVAILABLE, availability);
                    editor.putString(KEYNAME_CHECKGEOIP_COUNTRYCODE, countryCode);
                    editor.apply();

                    // Only a parsed answer is cached in memory; fallback results are not, so the
                    // next call retries the endpoint.
                    mCheckGeoIPResult = PinkfongIDCheckGeoIPCallbackResult.result(availability, countryCode, null);
                    if (callback != null) {
                        MAIN_THREAD_EXECUTOR.execute(() -> {
                            callback.execute(mCheckGeoIPResult);
                        });
                    }
                    return;

                } catch (Exception e) {
                    // A body that is not valid JSON falls back to the stored answer, the same as a
                    // network failure.
                    error = e;
                    availability = mPrefs.getBoolean(KEYNAME_CHECKGEOIP_AVAILABLE, false);
                    countryCode = mPrefs.getString(KEYNAME_CHECKGEOIP_COUNTRYCODE, null);
                }
            }

            PinkfongIDCheckGeoIPCallbackResult result = PinkfongIDCheckGeoIPCallbackResult.result(availability, countryCode, error);
            if (callback != null) {
                MAIN_THREAD_EXECUTOR.execute(() -> {
                    callback.execute(result);
                });
            }
        });
    }
}
