package com.lorvenia.dotgethersport.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

public class JsonUtils {

    /**
     * Turns a JSON object into a map of strings. A list value (a field's errors) gives its first
     * item. Text that is no JSON object gives an empty map.
     */
    public static HashMap<String, String> parseMap(String json) {
        HashMap<String, String> map = new HashMap<>();
        try {
            JSONObject object = new JSONObject(json);
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = object.get(key);
                if (value instanceof JSONArray) {
                    JSONArray array = (JSONArray) value;
                    map.put(key, array.length() > 0 ? array.optString(0) : "");
                } else if (value == JSONObject.NULL) {
                    map.put(key, null);
                } else {
                    map.put(key, String.valueOf(value));
                }
            }
        } catch (JSONException | NullPointerException e) {
            Logger.log(e);
        }
        return map;
    }
}
