/*
 * Runs one authorization flow. It loads an AuthorizationRequest from the launch intent or from
 * saved state and starts the browser through AuthorizationManagementActivity on the first
 * onResume. The browser outcome arrives as a new intent carrying EXTRA_RESULT_SUCC. A response
 * with a code is exchanged for tokens through PinkfongID, and the activity finishes with RESULT_OK
 * and the access token, or with RESULT_CANCELED and an exception intent. mAuthorizationStarted is
 * saved and restored so that a recreated activity waits for the result instead of opening the
 * browser again.
 */
package kr.co.sysavan.pinkfongid;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.browser.customtabs.CustomTabsIntent;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationException.AuthorizationRequestErrors;
import net.openid.appauth.AuthorizationException.GeneralErrors;
import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.NoClientAuthentication;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;
import net.openid.appauth.internal.Logger;

public class PIDManagementActivity extends Activity {
    private static final String TAG = "PID";

    /**
     * Only activity results carrying this request code are passed to handleResultFromBrowser.
     */
    private static final int RC_AUTH = 100;

    /**
     * 브라우저 결과 Intent 에 결과 여부를 담는 extra 이름.
     */
    static final String EXTRA_RESULT_SUCC = "extrafailed";

    /*
     * 액티비티 상태 저장/복구에 사용되는 키
     */
    static final String KEY_AUTHORIZATION_STARTED = "authStarted";
    /**
     * Serves as both the launch-intent extra and the saved-state key, so extractState reads either
     * bundle the same way.
     */
    static final String KEY_AUTH_REQUEST = "authRequest";

    /**
     * PIDManagementActivity 를 실행하기 위한 Intent 를 만든다.
     * @param authRequest 로그인을 위해 설정한 AuthorizationRequest.
     * @return  액티비티를 실행하기 위한 intent.
     */
    public static Intent createStartForResultIntent(Context context, AuthorizationRequest authRequest) {
        Intent result = new Intent(context,PIDManagementActivity.class);
        // The request travels as a JSON string, which extractState turns back into an object with
        // jsonDeserialize.
        result.putExtra(KEY_AUTH_REQUEST,authRequest.jsonSerializeString());
        return result;
    }

    /**
     * 로그인 액티비티 실행을 위해 기록할 AuthorizationRequest.
     */
    private AuthorizationRequest mAuthRequest;

    /**
     * Whether an authorization flow is in progress.
     */
    private boolean mAuthorizationStarted = false;

    /**
     * Whether the result from the browser is being handled.
     */
    private boolean mHandleResultFromBrowserStarted = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On first launch KEY_AUTHORIZATION_STARTED is absent from the extras, so the flow begins
        // not started. After recreation both values come from onSaveInstanceState.
        if (savedInstanceState == null) {
            extractState(getIntent().getExtras());
        } else {
            extractState(savedInstanceState);
        }
    }

    /**
     * Creates an intent to open the specified authorization request in a browser.
     */
    @SuppressWarnings("WeakerAccess")
    @NonNull
    private Intent prepareAuthorizationRequestIntent(
            @NonNull AuthorizationRequest authorizationRequest,
            @NonNull CustomTabsIntent customTabsIntent) {

        AuthorizationService authorizationService = PinkfongID.getInstance(this).getAuthService();
        Uri requestUri = authorizationRequest.toUri();
        Intent intent;
        // With a custom tab the builder's intent is reused with the request URI as its data;
        // otherwise a plain ACTION_VIEW intent is used. Either way it is pinned to the browser
        // package chosen by AuthorizationService.
        if (authorizationService.getBrowserDescriptor().useCustomTab) {
            intent = customTabsIntent.intent;
            intent.setData(requestUri);
        } else {
            intent = new Intent(Intent.ACTION_VIEW, requestUri);
        }

        intent.setPackage(authorizationService.getBrowserDescriptor().packageName);

        Logger.debug("Using %s as browser for auth, custom tab = %s",
                intent.getPackage(),
                authorizationService.getBrowserDescriptor().useCustomTab);

        Logger.debug("Initiating authorization request to %s",
                authorizationRequest.configuration.authorizationEndpoint);
        return intent;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The first resume launches the flow. Later resumes, such as the one after returning from
        // the browser, go to the else branch.
        if (!mAuthorizationStarted) {
            Intent cancelIntent = new Intent(this, PIDManagementActivity.class);
            Intent completionIntent = new Intent(this, PIDManagementActivity.class);
            completionIntent.putExtra(EXTRA_RESULT_SUCC,true);
            // 결과를 기존 PIDManagementActivity 인스턴스로 전달한다.
            completionIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            cancelIntent.putExtra(EXTRA_RESULT_SUCC,false);
            cancelIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            CustomTabsIntent.Builder customTabsIntentBuilder = PinkfongID.getInstance(this).getAuthService().createCustomTabsIntentBuilder(mAuthRequest.toUri());
            customTabsIntentBuilder.setShowTitle(true);

            int mutableFlag = 0;
            // The completion intent must stay mutable so the sender can add the response extras
            // that handleResultFromBrowser reads. Android S and later require the mutability to be
            // stated; on older versions 0 leaves the PendingIntent mutable.
            if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ) {
                mutableFlag = PendingIntent.FLAG_MUTABLE;
            }
            startActivity(AuthorizationManagementActivity.createStartIntent(this, mAuthRequest,
                    prepareAuthorizationRequestIntent(mAuthRequest,customTabsIntentBuilder.build()),
                    PendingIntent.getActivity(this,0,completionIntent,mutableFlag),
                    PendingIntent.getActivity(this,1,cancelIntent,mutableFlag)));

            // Set only after the launch, so the next resume looks for a result instead of starting
            // the flow again.
            mAuthorizationStarted = true;
        } else {
            // onNewIntent replaces getIntent(), so this extra appears only once a completion or
            // cancel intent has arrived.
            if ( getIntent().hasExtra(EXTRA_RESULT_SUCC) ) {
                handleResultFromBrowser(getIntent().getBooleanExtra(EXTRA_RESULT_SUCC,false), getIntent());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back is ignored once a browser result is being processed, so the activity stays open
        // until a completion or cancel handler finishes it.
        if ( mHandleResultFromBrowserStarted ) {
            // nothing..
        } else {
            super.onBackPressed();
        }
    }

    protected void handleResultFromBrowser(boolean succ, Intent data) {
        // Cancellation, a missing intent and an intent without extras are all reported as
        // USER_CANCELED_AUTH_FLOW.
        if ( !succ || (data == null) || (data.getExtras() == null) ) {
            // user canceled?
            Logger.debug("Authorization flow canceled by user");
            AuthorizationException authEx = AuthorizationException.fromTemplate(GeneralErrors.USER_CANCELED_AUTH_FLOW, null);
            handleAuthorizationCanceled( authEx.toIntent() );
        } else {
            mHandleResultFromBrowserStarted = true;
            AuthorizationResponse response = AuthorizationResponse.fromIntent(data);
            AuthorizationException ex = AuthorizationException.fromIntent(data);
            if ( (response!= null) || (ex != null) ) {
                PinkfongID.getInstance(this).updateAfterAuthorization(response,ex);
            }
            // Only a response that carries an authorization code goes on to the token exchange.
            // Without one, an exception is passed on as it is; with no exception either, an OTHER
            // error is reported.
            if ( response != null && response.authorizationCode != null ) {
                PinkfongID.getInstance(this).updateAfterAuthorization(response,ex);
                exchangeAuthorizationCode(response);
            } else {
                if ( ex != null ) {
                    Logger.error("Authorization flow failed: " + ex.getMessage());
                    handleAuthorizationCanceled(ex);
                } else {
                    Logger.error("No authorization state retained - reauthorization required");
                    handleAuthorizationCanceled( AuthorizationException.fromTemplate(AuthorizationRequestErrors.OTHER, null).toIntent() );
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if ( requestCode == RC_AUTH ) {
            // Any result code other than RESULT_CANCELED counts as success.
            handleResultFromBrowser((resultCode != RESULT_CANCELED),data);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, onResume would keep reading the original launch intent and never see
        // EXTRA_RESULT_SUCC.
        setIntent(intent);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_AUTHORIZATION_STARTED, mAuthorizationStarted);
        // These two values are what extractState reads back when the activity is recreated.
        outState.putString(KEY_AUTH_REQUEST, mAuthRequest.jsonSerializeString());
    }

    /**
     * Kicks off the authorization code exchange by building the token exchange request
     * and dispatching to the AuthorizationService.
     */
    @SuppressWarnings("WeakerAccess")
    @MainThread
    private void exchangeAuthorizationCode(AuthorizationResponse authorizationResponse) {
        Logger.debug("Exchanging authorization code");
        // The exchange runs asynchronously, and its result comes back through
        // handleCodeExchangeResponse.
        performTokenRequest(
                authorizationResponse.createTokenExchangeRequest(),
                this::handleCodeExchangeResponse);
    }

    /**
     * Dispatches a {@link TokenRequest} to the auth service without client authentication.
     */
    @SuppressWarnings("WeakerAccess")
    @MainThread
    private void performTokenRequest(
            TokenRequest request,
            AuthorizationService.TokenResponseCallback tokenResponseCallback) {
        // No client credentials are attached to the token request.
        PinkfongID.getInstance(this).getAuthService()
                .performTokenRequest(
                        request,
                        NoClientAuthentication.INSTANCE,
                        tokenResponseCallback);
    }

    /**
     * Handles the code exchange result, updating the {@link net.openid.appauth.AuthState}
     * kept by PinkfongID and finishing the activity.
     */
    private void handleCodeExchangeResponse(TokenResponse tokenResponse, AuthorizationException authException) {
        PinkfongID manager = PinkfongID.getInstance(this);
        manager.updateAfterTokenResponse(tokenResponse, authException);
        // Success is judged by PinkfongID's state after the update, not by whether tokenResponse
        // is null.
        if (!manager.isAuthorized()) {
            Logger.error("Authorization Code exchange failed" +
                    ((authException != null)
                            ? authException.error
                            : ""));
            if ( authException != null ) {
                handleAuthorizationCanceled(authException);
            } else {
                handleAuthorizationCanceled( AuthorizationException.fromTemplate(AuthorizationRequestErrors.OTHER, null) );
            }
        } else {
            handleAuthorizationComplete();
        }
    }

    // 로그인 완료에 대한 처리
    private void handleAuthorizationComplete() {
        Intent intent = new Intent();
        AuthState authState = PinkfongID.getInstance(this).getAuthState();
        if ( authState != null ) {
            // The extra is added only when a state exists, and its value can itself be null.
            intent.putExtra("access_token", authState.getAccessToken());
        }
        setResult(RESULT_OK, intent);
        finish();

        // finish() does not end this method, so disposal and the flow-time reset still run after
        // the result is set.
        PinkfongID.getInstance(this).disposeAuthService();
        PinkfongID.getInstance(this).resetAuthStartFlowTime();
    }

    private void handleAuthorizationCanceled(AuthorizationException authEx) {
        // Wraps the exception's template into a new exception with no root cause, and returns it
        // as the result intent.
        setResult(RESULT_CANCELED, AuthorizationException.fromTemplate(authEx,null).toIntent() );
        finish();
        // 로그인 중단 되었을 때 상태
        PinkfongID.getInstance(this).disposeAuthService();
        PinkfongID.getInstance(this).resetAuthStartFlowTime();
    }

    /**
     * Unlike the exception overload, this one leaves the auth service in place and only resets the
     * flow time.
     */
    private void handleAuthorizationCanceled(Intent intent) {
        setResult(RESULT_CANCELED,intent);
        finish();
        PinkfongID.getInstance(this).resetAuthStartFlowTime();
    }

    // 액티비티 프로세스 재실행 복구 여부에 따라서 intent 내 데이터 처리
    private void extractState(Bundle extras) {
        if ( extras == null ) {
            Logger.warn("No stored state - unable to handle response");
            // Finishing without calling setResult returns RESULT_CANCELED to the caller.
            finish();
            return;
        }

        try {
            // A missing or malformed JSON string also finishes the activity, leaving mAuthRequest
            // null.
            mAuthRequest = AuthorizationRequest.jsonDeserialize(extras.getString(KEY_AUTH_REQUEST));
        } catch (Exception ignored) {
            finish();
            return;
        }

        // Defaults to false, which is the first-launch case.
        mAuthorizationStarted = extras.getBoolean(KEY_AUTHORIZATION_STARTED, false);
    }

}
