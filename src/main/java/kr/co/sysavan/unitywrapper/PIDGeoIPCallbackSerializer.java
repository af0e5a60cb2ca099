/*
 * Turns a PinkfongIDCheckGeoIPCallbackResult into a flat Gson JsonObject with one member per
 * field.
 */
package kr.co.sysavan.unitywrapper;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

import kr.co.sysavan.pinkfongid.PinkfongIDCheckGeoIPCallbackResult;

/**
 * Each field of the result as a key; the error as its description.
 */
public class PIDGeoIPCallbackSerializer implements JsonSerializer<PinkfongIDCheckGeoIPCallbackResult> {
    @Override
    public JsonElement serialize(PinkfongIDCheckGeoIPCallbackResult src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject json = new JsonObject();
        json.addProperty("available", src.available);
        json.addProperty("countryCode", src.countryCode);
        // The error becomes its toString text (class name and message), not a nested object as in
        // PIDCallbackSerializer; with no error, the member is null.
        json.addProperty("error", src.error == null ? null : src.error.toString());
        return json;
    }
}
