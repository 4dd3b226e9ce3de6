// Stand-in for json-simple's org.json.simple.JSONObject: an insertion-ordered map (raw, so the app can
// hand it on as a LinkedHashMap<String, String>) with the converting getters the app calls.
package org.json.simple;

import java.util.LinkedHashMap;
import java.util.Map;

@SuppressWarnings({"rawtypes", "unchecked"})
public class JSONObject extends LinkedHashMap {

    public JSONObject() {
    }

    public JSONObject(Map map) {
        super(map);
    }

    public boolean has(String key) {
        return containsKey(key);
    }

    /** The value as text: strings as they are, numbers and booleans as their text, objects and
     *  arrays as JSON; null when the key is missing or the value is null. */
    public String getString(String key) {
        Object v = get(key);
        return v == null ? null : v.toString();
    }

    /** Numbers and numeric strings; 0 when missing, null or not a number. */
    public int getInt(String key) {
        return (int) getLong(key);
    }

    public long getLong(String key) {
        Object v = get(key);
        if (v instanceof Number) return ((Number) v).longValue();
        if (v instanceof Boolean) return ((Boolean) v) ? 1 : 0;
        if (v instanceof String) {
            String s = ((String) v).trim();
            try {
                return Long.parseLong(s);
            } catch (NumberFormatException e) {
                try {
                    return (long) Double.parseDouble(s);
                } catch (NumberFormatException e2) {
                    return 0;
                }
            }
        }
        return 0;
    }

    /** Booleans, "true"/"false" (any case), numbers (non-zero is true) and numeric strings;
     *  false when missing or null. */
    public boolean getBoolean(String key) {
        Object v = get(key);
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).doubleValue() != 0;
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.equalsIgnoreCase("true")) return true;
            if (s.equalsIgnoreCase("false") || s.isEmpty()) return false;
            return getLong(key) != 0;
        }
        return false;
    }

    /** The nested object, or null when missing or not an object. */
    public JSONObject getJSONObject(String key) {
        return asObject(get(key));
    }

    /** The nested array, or null when missing or not an array. */
    public JSONArray getJSONArray(String key) {
        return JSONArray.asArray(get(key));
    }

    static JSONObject asObject(Object v) {
        if (v instanceof JSONObject) return (JSONObject) v;
        if (v instanceof Map) return new JSONObject((Map) v);
        return null;
    }

    public String toJSONString() {
        return JSONValue.toJSONString(this);
    }

    @Override
    public String toString() {
        return toJSONString();
    }

    /** Escapes text for use inside a JSON string literal (quotes not added). */
    public static String escape(String s) {
        return JSONValue.escape(s);
    }
}
