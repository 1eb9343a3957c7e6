package anne.external_data;

import anne.ANNE;
import anne.net.NetworkParametersAnneBase;
import anne.peer.Peers;
import anne.utils.Conversions;

import brs.props.Props;
import brs.util.JSON;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Moves altdata between this node, its local altdata application (through AltdataWebsocket) and
 * its peers. A route is the list of nids, as unsigned strings, that a request passed through, the
 * first one where it started and the last one the hop nearest the node that holds the route.
 */
public final class AltDataHandler {
    /**
     * The route of the latest request, kept by adtype and the requesting user's nid, so that the
     * response can go back the way the request came.
     */
    private static final Map<String, JsonArray> routes = new ConcurrentHashMap<>();

    private AltDataHandler() {
    }

    public static void handleAltDataRequest(Long targetNodeNid, Boolean propagate, String adtype, String adsubtype,
                                            JsonObject payload, String sig, JsonArray route) {
        String adid = JSON.getAsString(payload.get("adid"));
        Peers.selfPeer.addAltData_requestADID(adid);
        Long user_nid = Conversions.getAsLongFromJSON(payload, "user_nid");
        if (route != null && route.size() > 0 && user_nid != null) {
            routes.put(adtype + ":" + Conversions.getUnsignedString(user_nid), route.deepCopy());
        }
        if (ANNE.getPropertyService().getBoolean(Props.AD_WEBSOCKET)) {
            AltdataWebsocket.publishAltData(adid, adtype, adsubtype, payload, ANNE.getBlockchainProcessor().getANNODEMODE(), sig);
        }
    }

    public static void addSelfToRoute(JsonArray route) {
        route.add(Conversions.getUnsignedString(NetworkParametersAnneBase.getInstance().getNodeAccountId()));
    }

    public static void sendReqToPeer(Long peerNid, String adtype, String adsubtype, JsonObject payload, String sig,
                                     String adid, JsonArray route) {
        Peers.selfPeer.addAltData_requestADID(adid);
        Peers.sendToPeer(peerNid, message("altDataRequest", adtype, adsubtype, payload, sig, adid, route));
    }

    public static void sendReqToAllPeers(String adtype, String adsubtype, JsonObject payload, String sig,
                                         String adid, JsonArray route) {
        Peers.selfPeer.addAltData_requestADID(adid);
        Peers.sendToAllPeers(message("altDataRequest", adtype, adsubtype, payload, sig, adid, route));
    }

    public static void sendBackRespToPeer(Long peerNid, String adtype, String adsubtype, JsonObject payload, String sig,
                                          String adid, JsonArray route) {
        Peers.selfPeer.addAltData_responseADID(adid);
        Peers.sendToPeer(peerNid, message("altDataResponse", adtype, adsubtype, payload, sig, adid, route));
    }

    public static void sendBackRespToAllPeers(String adtype, String adsubtype, JsonObject payload, String sig,
                                              String adid, JsonArray route) {
        Peers.selfPeer.addAltData_responseADID(adid);
        Peers.sendToAllPeers(message("altDataResponse", adtype, adsubtype, payload, sig, adid, route));
    }

    /**
     * A copy of the route kept for adtype and the user's nid, or null.
     */
    public static JsonArray getBestRoute(String adtype, String user_nidlongstr) {
        JsonArray route = routes.get(adtype + ":" + user_nidlongstr);
        return route == null ? null : route.deepCopy();
    }

    /**
     * Removes the route's last nid, the hop nearest this node, and returns it.
     */
    public static Long peelRoute(JsonArray route) {
        return Conversions.getSignedLong(route.remove(route.size() - 1).getAsString());
    }

    private static JsonObject message(String requestType, String adtype, String adsubtype, JsonObject payload,
                                      String sig, String adid, JsonArray route) {
        JsonObject jo = new JsonObject();
        jo.addProperty("requestType", requestType);
        jo.addProperty("adtype", adtype);
        jo.addProperty("adsubtype", adsubtype);
        jo.add("adpayload", payload);
        jo.addProperty("adpayloadsig", sig);
        jo.addProperty("adid", adid);
        jo.add("route", route);
        return jo;
    }
}
