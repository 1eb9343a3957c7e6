package anne.net;

import anne.ANNE;
import anne.utils.Conversions;

import brs.props.Props;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

/**
 * Stand-in for the node's network parameters, which are not part of this program: its logs print
 * one tagged line each, and the account seeds that this node holds come from the setting
 * node.seeds, comma-separated nid:passphrase pairs.
 */
public class NetworkParametersAnneBase {
    private static NetworkParametersAnneBase instance;
    /**
     * Passphrase by nid, as the nid is written in the setting; the first one is this node's.
     */
    private final Map<String, String> seeds = new LinkedHashMap<>();

    private NetworkParametersAnneBase() {
        for (String pair : ANNE.getPropertyService().getString(Props.NODE_SEEDS).split(",")) {
            String[] nidAndPassphrase = pair.split(":", 2);
            if (nidAndPassphrase.length == 2) {
                seeds.put(nidAndPassphrase[0].trim(), nidAndPassphrase[1].trim());
            }
        }
    }

    public static synchronized NetworkParametersAnneBase getInstance() {
        if (instance == null) {
            instance = new NetworkParametersAnneBase();
        }
        return instance;
    }

    public void socketsLog(String text) {
        System.out.println("[sockets] " + text);
    }

    public void scatLog(String text) {
        System.out.println("[scat] " + text);
    }

    public void altdataLog(String text) {
        System.out.println("[altdata] " + text);
    }

    public boolean annodeHasSeed(Long nid) {
        return nid != null && annodeHasSeed(Conversions.getUnsignedString(nid));
    }

    public boolean annodeHasSeed(String nidlongstr) {
        return seeds.containsKey(nidlongstr);
    }

    public Long getNodeAccountId() {
        return seeds.isEmpty() ? null : Conversions.getSignedLong(seeds.keySet().iterator().next());
    }

    /**
     * The hex HMAC-SHA256 of the payload's JSON text, keyed by the passphrase of nid; null when
     * this node holds no seed for it.
     */
    public String getReturnSig(JsonObject payload, String nidlongstr) {
        String passphrase = seeds.get(nidlongstr);
        if (passphrase == null) {
            return null;
        }
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(passphrase.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(new Gson().toJson(payload).getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
