/*
 * Shortcuts for building JSON. put catches the JSONException that Android raises for a null key or
 * a NaN or infinite number and only prints it, so the caller never sees the failure.
 */
package net.garrimex.core.net.json;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {
    public static JSONObject getJsonObject() {
        return new JSONObject();
    }

    public static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
