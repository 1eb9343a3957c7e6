/*
 * Gson readers that tolerate missing elements, and builders for the status objects that API
 * answers start from.
 */
package brs.util;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class JSON {
    private JSON() {
    }

    public static String getAsString(JsonElement element) {
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }

    public static int getAsInt(JsonElement element) {
        // Unlike the other readers, this one expects a present element and does not check for
        // null.
        return element.getAsInt();
    }

    /**
     * A missing element is not true.
     */
    public static Boolean getAsBoolean(JsonElement element) {
        return element != null && !element.isJsonNull() && element.getAsBoolean();
    }

    public static JsonObject softErrorJSON(String error) {
        JsonObject jo = new JsonObject();
        // Status comes before error; tests compare the serialised text exactly, so this order
        // matters.
        jo.addProperty("status", "bad");
        jo.addProperty("error", error);
        return jo;
    }

    public static JsonObject good() {
        JsonObject jo = new JsonObject();
        jo.addProperty("status", "good");
        return jo;
    }
}
