package anne.peer;

import anne.ANNE;
import anne.net.NetworkParametersAnneBase;
import anne.utils.Conversions;

import brs.props.Props;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the node's peer network, which is not part of this program. The peers are the nids
 * of the setting node.peers (comma-separated); a message sent to a peer is written as one altdata
 * log line per peer instead of going over the network.
 */
public final class Peers {

    /**
     * This node as a peer: the altdata ids that it has requested and responded to.
     */
    public static final class SelfPeer {
        private final Set<String> requestADIDs = ConcurrentHashMap.newKeySet();
        private final Set<String> responseADIDs = ConcurrentHashMap.newKeySet();

        public boolean hasAltData_requestADID(String adid) {
            return requestADIDs.contains(adid);
        }

        public boolean hasAltData_responseADID(String adid) {
            return responseADIDs.contains(adid);
        }

        public void addAltData_requestADID(String adid) {
            requestADIDs.add(adid);
        }

        public void addAltData_responseADID(String adid) {
            responseADIDs.add(adid);
        }
    }

    public static final SelfPeer selfPeer = new SelfPeer();

    private Peers() {
    }

    public static List<Long> getPeerNids() {
        List<Long> nids = new ArrayList<>();
        for (String nid : ANNE.getPropertyService().getString(Props.NODE_PEERS).split(",")) {
            Long peer = Conversions.getSignedLong(nid);
            if (peer != null) {
                nids.add(peer);
            }
        }
        return nids;
    }

    public static boolean isPeerNid(Long nid) {
        return getPeerNids().contains(nid);
    }

    public static void sendToPeer(Long nid, JsonObject message) {
        NetworkParametersAnneBase.getInstance().altdataLog("to peer " + Conversions.getUnsignedString(nid) + ": " + message);
    }

    public static void sendToAllPeers(JsonObject message) {
        for (Long nid : getPeerNids()) {
            sendToPeer(nid, message);
        }
    }
}
