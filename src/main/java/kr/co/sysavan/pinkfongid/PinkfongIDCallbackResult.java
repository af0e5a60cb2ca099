package kr.co.sysavan.pinkfongid;

import android.app.Activity;
import android.content.Intent;

import net.openid.appauth.AuthorizationException;

/**
 * PinkfongID 작업의 결과.
 */
public class PinkfongIDCallbackResult {
    public final boolean success;
    public final String accessToken;
    /**
     * Body of the server's answer, when the operation got one.
     */
    public final String response;
    public final AuthorizationException error;

    private PinkfongIDCallbackResult(boolean success, String accessToken, String response, AuthorizationException error) {
        this.success = success;
        this.accessToken = accessToken;
        this.response = response;
        this.error = error;
    }

    public static PinkfongIDCallbackResult result(boolean success, String accessToken, String response, AuthorizationException error) {
        return new PinkfongIDCallbackResult(success, accessToken, response, error);
    }

    public static PinkfongIDCallbackResult error(AuthorizationException error) {
        return result(false, null, null, error);
    }

    public static PinkfongIDCallbackResult success(String accessToken) {
        return result(true, accessToken, null, null);
    }

    /**
     * Result of a login, signup or profile activity: RESULT_OK carries the access_token extra set by
     * PIDManagementActivity; anything else is a failure with the exception the intent holds, if any.
     */
    public static PinkfongIDCallbackResult fromOnActivityResult(int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            return success(data == null ? null : data.getStringExtra("access_token"));
        }
        return error(data == null ? null : AuthorizationException.fromIntent(data));
    }
}
