package app.core;

import java.util.Date;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Checks properties handed in by the app before they are stored.
 */
public abstract class JsonValidator {
    /**
     * Valid when every key is a non-blank string and every value a String, Number, Boolean, Date,
     * JSONObject or JSONArray.
     */
    public static boolean isValid(JSONObject props) {
        Iterator<String> keys = props.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (StringUtils.isBlank(key)) {
                return false;
            }
            Object value = props.opt(key);
            if (!(value instanceof String || value instanceof Number || value instanceof Boolean
                    || value instanceof Date || value instanceof JSONObject || value instanceof JSONArray)) {
                return false;
            }
        }
        return true;
    }
}
