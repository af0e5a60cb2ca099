/*
 * Short-lived activity that runs a single PinkfongID login, signup or profile request and relays
 * its result to Unity. The static starters put the identifier and a request code into the intent.
 * onCreate reads them from the intent, or from the bundle onSaveInstanceState wrote if the
 * activity was recreated. onResume launches the matching PinkfongID screen. onActivityResult turns
 * the outcome into a CallbackPayload with the stored identifier, sends it and finishes.
 */
package kr.co.sysavan.unitywrapper;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import kr.co.sysavan.pinkfongid.PinkfongID;
import kr.co.sysavan.pinkfongid.PinkfongIDCallbackResult;

public class PIDWrapperActivity extends Activity {

    private static final String KEY_IDENTIFIER = "identifier";
    private static final String KEY_REQUEST_CODE = "request_code";

    /**
     * One code serves as the intent extra and as the request code given to PinkfongID, so
     * onActivityResult can match the returning result.
     */
    private static final int REQUEST_LOGIN = 100;
    private static final int REQUEST_SIGN_UP = 101;
    private static final int REQUEST_PROFILE = 102;

    /**
     * -1, and 0 (what getInt returns for a missing key), match no request, so startPIDActivity
     * then just finishes.
     */
    private int requestCode = -1;
    private String identifier;

    public static void startActivityForLogin(Activity activity, String identifier) {
        startActivityWithIdentifier(activity, identifier, REQUEST_LOGIN);
    }

    public static void startActivityForSignup(Activity activity, String identifier) {
        startActivityWithIdentifier(activity, identifier, REQUEST_SIGN_UP);
    }

    public static void startActivityForProfile(Activity activity, String identifier) {
        startActivityWithIdentifier(activity, identifier, REQUEST_PROFILE);
    }

    private static void startActivityWithIdentifier(Activity context, String identifier, int requestCode) {
        // The application context only names the target class; startActivity is still called on
        // the caller's activity.
        Intent intent = new Intent(context.getApplicationContext(), PIDWrapperActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        intent.putExtra(KEY_IDENTIFIER, identifier);
        intent.putExtra(KEY_REQUEST_CODE, requestCode);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null saved state means a fresh start, so the values come from the intent extras;
        // otherwise they come from the bundle written in onSaveInstanceState.
        if (savedInstanceState == null) {
            extractState(getIntent().getExtras());
        } else {
            extractState(savedInstanceState);
        }
    }

    private void extractState(Bundle savedInstanceState) {
        // With no extras at all there is nothing to run, so the activity finishes without sending
        // anything to Unity.
        if (savedInstanceState == null) {
            finish();
            return;
        }

        identifier = savedInstanceState.getString(KEY_IDENTIFIER);
        requestCode = savedInstanceState.getInt(KEY_REQUEST_CODE);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(KEY_IDENTIFIER, identifier);
        outState.putInt(KEY_REQUEST_CODE, requestCode);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so the request starts again each time this activity comes
        // back to the foreground before it has finished.
        startPIDActivity();
    }

    private void startPIDActivity() {
        // Each case posts its PinkfongID call to the UI thread and passes this activity with its
        // own request code.
        switch (requestCode) {
            case REQUEST_LOGIN:
               runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PinkfongID.getInstance(PIDWrapperActivity.this).login(PIDWrapperActivity.this, REQUEST_LOGIN);
                    }
               });
                break;

            case REQUEST_SIGN_UP:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PinkfongID.getInstance(PIDWrapperActivity.this).signup(PIDWrapperActivity.this, REQUEST_SIGN_UP);
                    }
               });
                break;

            case REQUEST_PROFILE:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        PinkfongID.getInstance(PIDWrapperActivity.this).showProfilePage(PIDWrapperActivity.this, REQUEST_PROFILE);
                    }
               });
                break;

            // An unknown code sends no message to Unity; the activity just closes.
            default:
                finish();
                break;

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // This switches on the parameter, which hides the field. Results under any other code send
        // nothing but still reach finish().
        switch (requestCode) {
            case REQUEST_LOGIN:
            case REQUEST_SIGN_UP:
            case REQUEST_PROFILE:
                // The identifier comes from the field, which is restored from saved state if the
                // activity was recreated while the PinkfongID screen was open.
                PinkfongIDCallbackResult result = PinkfongIDCallbackResult.fromOnActivityResult(resultCode, data);
                CallbackPayload callback = new CallbackPayload(this.identifier, result);
                callback.SendMessage();
                break;
        }

        // Finishing on every result means each instance serves exactly one request.
        finish();
    }


}
