package cn.jiguang.commons.location;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Generic validity check for fetched data.
 */
public final class DataValidator {

    private DataValidator() {
    }

    /**
     * Non-null, and a String, collection, JSONObject or JSONArray that is not empty.
     */
    public static boolean isValid(Object data) {
        if (data == null) return false;
        // A string of only spaces is not empty, so it passes.
        if (data instanceof String) return !((String) data).isEmpty();
        if (data instanceof Collection) return !((Collection<?>) data).isEmpty();
        if (data instanceof JSONObject) return ((JSONObject) data).length() > 0;
        if (data instanceof JSONArray) return ((JSONArray) data).length() > 0;
        // Any other type, such as a number or a Boolean, counts as valid.
        return true;
    }
}
