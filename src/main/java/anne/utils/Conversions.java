package anne.utils;

import brs.util.Convert;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Ids are 64-bit values held in a long and written as unsigned decimal, as clients send them.
 */
public final class Conversions {
    private Conversions() {
    }

    public static String getUnsignedString(Long id) {
        return Convert.toUnsignedLong(id);
    }

    /**
     * The long that holds the 64 bits of an unsigned decimal id, or null when it does not parse.
     */
    public static Long getSignedLong(String unsignedId) {
        try {
            return Long.parseUnsignedLong(unsignedId.trim());
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * The same for a member that is a JSON string or number; null when it is missing or no number.
     */
    public static Long getAsLongFromJSON(JsonObject jo, String name) {
        JsonElement element = jo.get(name);
        if (element == null || !element.isJsonPrimitive()) {
            return null;
        }
        return getSignedLong(element.getAsString());
    }
}
