package brs;

import com.google.gson.JsonObject;

/**
 * Stand-in for the chain's transaction, which is not part of this program: it holds the JSON that
 * the chain would make of a transaction.
 */
public class Transaction {
    private final JsonObject scatJsonObject;

    public Transaction(JsonObject scatJsonObject) {
        this.scatJsonObject = scatJsonObject;
    }

    public JsonObject getScatJsonObject() {
        return scatJsonObject.deepCopy();
    }
}
