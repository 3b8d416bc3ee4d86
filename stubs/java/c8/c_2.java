/* Adapter for a JSON object, on Android's org.json.JSONObject. */
package c8;

import org.json.JSONException;
import org.json.JSONObject;

public final class c_2 extends JSONObject {
    public c_2() {
    }

    public c_2(String json) throws JSONException {
        super(json);
    }

    public static c_2 of(JSONObject object) {
        try {
            return new c_2(object.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void w(Object value, String key) {
        try {
            put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void x(String key, double value) {
        w(value, key);
    }

    public void y(String key, boolean value) {
        w(value, key);
    }

    public c_2 r(String key) {
        JSONObject object = optJSONObject(key);
        return object == null ? null : of(object);
    }

    public int p(String key) {
        return optInt(key);
    }

    public String t(String key, String fallback) {
        return optString(key, fallback);
    }

    public double o(String key, double fallback) {
        return optDouble(key, fallback);
    }
}
