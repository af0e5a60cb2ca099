/*
 * Turns a PinkfongIDCallbackResult into a Gson JsonObject with one member per field, for the Unity
 * side.
 */
package kr.co.sysavan.unitywrapper;

import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import kr.co.sysavan.pinkfongid.PinkfongIDCallbackResult;

/**
 * Each field of the result as a key; the error as the JSON AppAuth makes of it.
 */
public class PIDCallbackSerializer implements JsonSerializer<PinkfongIDCallbackResult> {
    @Override
    public JsonElement serialize(PinkfongIDCallbackResult src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.addProperty("success", src.success);
        // A null accessToken or response becomes a JSON null member, and whether it is printed
        // depends on the Gson instance's null handling.
        json.addProperty("accessToken", src.accessToken);
        json.addProperty("response", src.response);
        // The error is parsed again from AppAuth's JSON string so that it nests as an object
        // rather than a quoted string; no error gives an explicit JSON null.
        json.add("error", src.error == null ? JsonNull.INSTANCE : JsonParser.parseString(src.error.toJsonString()));
        return json;
    }
}
