package kr.co.sysavan.unitywrapper;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.unity3d.player.UnityPlayer;

import kr.co.sysavan.pinkfongid.PinkfongIDCallbackResult;
import kr.co.sysavan.pinkfongid.PinkfongIDCheckGeoIPCallbackResult;

/**
 * Payload handed to Unity; new Gson().toJson(this) serializes the field names identifier and
 * value, so the C# side must parse those names.
 */
public class CallbackPayload   {
    private static final String UNITY_FUNCTION_NAME = "OnPIDCallback";
    private static final String UNITY_FUNCTION_NAME_GEOIP = "OnPIDCheckGeoIPCallback";
    private static final String UNITY_GAME_OBJECT = "PinkfongID";

    private String identifier;
    private String value;

    public CallbackPayload(String identifier, String value) {
        this.identifier = identifier;

        // The result is carried as a JSON string.
        this.value = value;
    }

    /**
     * convert the PinkfongID login/signup/profile result info a string.
     * @param result PinkfongID login/signup/profile result
     */
    public CallbackPayload(String identifier, PinkfongIDCallbackResult result) {
        // The result is turned into JSON first, so value carries nested JSON as an escaped string
        // inside the outer payload.
        this(identifier, convertJson(result));
    }




    /**
     * convert the GeoIP info a string.
     * @param result GeoIP result
     */
    public CallbackPayload(String identifier, PinkfongIDCheckGeoIPCallbackResult result) {
        this(identifier, convertJson(result));
    }

    // PinkfongIDCallbackResult (Login, Signup, Profile)
    private static String convertJson(PinkfongIDCallbackResult result) {
        // serializeNulls keeps null fields as explicit JSON nulls, so the Unity side sees every
        // key even when a result field is missing.
        Gson g = new GsonBuilder().registerTypeAdapter(PinkfongIDCallbackResult.class, new PIDCallbackSerializer()).serializeNulls().create();
        return g.toJson(result);
    }

    // GeoIP
    private static String convertJson(PinkfongIDCheckGeoIPCallbackResult result) {
        Log.d("[Debug]","converJson GeoIP enter");
        Gson g = new GsonBuilder().registerTypeAdapter(PinkfongIDCheckGeoIPCallbackResult.class, new PIDGeoIPCallbackSerializer()).serializeNulls().create();
        // result.toString() throws on a null result, so this constructor needs a non-null GeoIP
        // result.
        Log.d("[Debug]","converJson GeoIP : " + result.toString());
        return g.toJson(result);
    }

    /**
     * send the PinkfongID login/signup/profile result info a string.
     */
    public void SendMessage() {
        /*
         * Sends the payload as a message to the specific Unity GameObject.
         */
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_FUNCTION_NAME, new Gson().toJson(this));
    }

    /**
     * send the PinkfongID checkGeoIP result info a string.
     */
    public void SendMessageGeoIP(){
        // Same payload shape as SendMessage, but sent to the GeoIP handler on the same GameObject.
        UnityPlayer.UnitySendMessage(UNITY_GAME_OBJECT, UNITY_FUNCTION_NAME_GEOIP, new Gson().toJson(this));
    }
}
