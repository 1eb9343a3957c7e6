package anne.ANTOR;

import anne.ALEXANNDRIA.AnneFileNDE;
import anne.ANNE;
import anne.peer.Peers;

import brs.props.Props;

import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the node's peer-to-peer file transfer (antor), which is not part of this program:
 * it gives the working folders from the settings, and a transfer is held in memory and asked of
 * every peer through Peers.
 */
public class ANTORUS {
    private static final ANTORUS instance = new ANTORUS();
    private final Map<Long, AnneFileNDE> inMemAntors = new ConcurrentHashMap<>();

    public static ANTORUS getInstance() {
        return instance;
    }

    public static String getA2ANeuronWorkingDir() {
        return ANNE.getPropertyService().getString(Props.A2A_NEURON_DIR);
    }

    public static String getA2ACacheWorkingDir() {
        return ANNE.getPropertyService().getString(Props.A2A_CACHE_DIR);
    }

    public static boolean isWindows() {
        return System.getProperty("os.name").toLowerCase().startsWith("windows");
    }

    /**
     * null when the transfer was started, else the reason it could not be.
     */
    public String requestFileFromPeers(AnneFileNDE file, int chunkSize) {
        if (Peers.getPeerNids().isEmpty()) {
            return "no peers to ask for nid " + file.getNidLongstr();
        }
        if (inMemAntors.putIfAbsent(file.getNid(), file) != null) {
            return "antor for nid " + file.getNidLongstr() + " is already running";
        }
        JsonObject request = new JsonObject();
        request.addProperty("requestType", "antorRequest");
        request.addProperty("nid", file.getNidLongstr());
        request.addProperty("chunkSize", chunkSize);
        Peers.sendToAllPeers(request);
        return null;
    }

    public AnneFileNDE getInMemAntorByNid(Long nid) {
        return inMemAntors.get(nid);
    }
}
