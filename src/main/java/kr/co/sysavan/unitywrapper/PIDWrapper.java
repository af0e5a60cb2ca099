/*
 * Static entry points that start PinkfongID actions and report each result back to Unity through
 * CallbackPayload. Login, signup and profile are handed to PIDWrapperActivity, which sends its
 * result from onActivityResult; logout, user info, fresh tokens and GeoIP call the PinkfongID
 * singleton directly with a callback. Every payload carries the identifier the caller passed in.
 */
package kr.co.sysavan.unitywrapper;

import android.app.Activity;

import kr.co.sysavan.pinkfongid.PinkfongID;
import kr.co.sysavan.pinkfongid.PinkfongIDCallback;
import kr.co.sysavan.pinkfongid.PinkfongIDCallbackResult;
import kr.co.sysavan.pinkfongid.PinkfongIDCheckGeoIPCallback;
import kr.co.sysavan.pinkfongid.PinkfongIDCheckGeoIPCallbackResult;

public class PIDWrapper {

    /**
     * These three go through PIDWrapperActivity because the PinkfongID call needs an Activity
     * whose onActivityResult gets the outcome; nothing is sent from here.
     */
    public static void login(final Activity activity, final String identifier) {
        PIDWrapperActivity.startActivityForLogin(activity, identifier);
    }

    public static void signup(final Activity activity, final String identifier) {
        PIDWrapperActivity.startActivityForSignup(activity, identifier);
    }

    public static void logout(final Activity activity, final String identifier) {
        // The anonymous callback captures the final identifier, so the result is sent with the
        // same identifier to the OnPIDCallback method.
        PinkfongID.getInstance(activity).logout(new PinkfongIDCallback() {
            
            @Override
            public void execute(PinkfongIDCallbackResult result) {
                CallbackPayload callback = new CallbackPayload(identifier, result);
                callback.SendMessage();
            }
        });
    }

    public static void profile(final Activity activity, final String identifier) {
        PIDWrapperActivity.startActivityForProfile(activity, identifier);
    }

    public static void fetchUserInfo(final Activity activity, final String identifier) {
        PinkfongID.getInstance(activity).fetchUserInfo(new PinkfongIDCallback() {
            
            @Override
            public void execute(PinkfongIDCallbackResult result) {
                CallbackPayload callback = new CallbackPayload(identifier, result);
                callback.SendMessage();
            }
        });
    }

    public static void performActionWithFreshTokens(final Activity activity, final String identifier) {
        PinkfongID.getInstance(activity).performActionWithFreshTokens(new PinkfongIDCallback() {
            
            @Override
            public void execute(PinkfongIDCallbackResult result) {
                CallbackPayload callback = new CallbackPayload(identifier, result);
                callback.SendMessage();
            }
        });
    }

    /**
     * GeoIP uses its own callback and result types and SendMessageGeoIP, so its result reaches a
     * separate Unity method, OnPIDCheckGeoIPCallback.
     */
    public static void checkGeoIP(final Activity activity, final String identifier) {
        PinkfongID.getInstance(activity).checkGeoIP(new PinkfongIDCheckGeoIPCallback() {

            @Override
            public void execute(PinkfongIDCheckGeoIPCallbackResult result) {
                CallbackPayload callback = new CallbackPayload(identifier, result);
                callback.SendMessageGeoIP();
            }
        });
    }
}
