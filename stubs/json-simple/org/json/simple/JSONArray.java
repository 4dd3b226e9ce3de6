// Stand-in for json-simple's org.json.simple.JSONArray: a list with the typed getter the app calls.
package org.json.simple;

import java.util.ArrayList;
import java.util.Collection;

public class JSONArray extends ArrayList<Object> {

    public JSONArray() {
    }

    public JSONArray(Collection<?> c) {
        super(c);
    }

    /** The object at index i, or null when it is null or not an object. */
    public JSONObject getJSONObject(int i) {
        return JSONObject.asObject(get(i));
    }

    static JSONArray asArray(Object v) {
        if (v instanceof JSONArray) return (JSONArray) v;
        if (v instanceof Collection) return new JSONArray((Collection<?>) v);
        return null;
    }

    public String toJSONString() {
        return JSONValue.toJSONString(this);
    }

    @Override
    public String toString() {
        return toJSONString();
    }
}
