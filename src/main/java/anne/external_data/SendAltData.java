/*
 * Accepts an altdata request over the JSON API, validates it, and hands it to AltDataHandler on a
 * background thread for local handling or forwarding to peers. Parameters are checked in order
 * (type, subtype, payload). The payload must then parse to a JSON object with an adid that this
 * node has not yet recorded as a request. Routing happens only when the payload names
 * targetNodeNid. The caller gets JSON.good() as soon as the checks pass, before any send finishes.
 */
package anne.external_data;

import anne.net.NetworkParametersAnneBase;
import anne.peer.Peers;
import anne.utils.Conversions;

import brs.http.APIServlet;
import brs.http.APITag;
import brs.util.JSON;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

final public class SendAltData extends APIServlet.JsonRequestHandler 
{
    /**
     * These are request parameter names, except adid, which is read from inside the payload rather
     * than from the request.
     */
    static String ALTDATA_TYPE = "adtype";
    static String ALTDATA_SUBTYPE = "adsubtype";
    static String ALTDATA_PAYLOAD = "adpayload";
    static String ALTDATA_PAYLOAD_SIG = "adpayloadsig";
    static String ALTDATA_ADID = "adid";

    public SendAltData() 
    {
        // Registers under the ALTDATA tag with four parameters; the signature is listed but
        // processRequest treats it as optional.
        super(new APITag[] {APITag.ALTDATA}, 
            ALTDATA_TYPE,
            ALTDATA_SUBTYPE,
            ALTDATA_PAYLOAD,
            ALTDATA_PAYLOAD_SIG);
    }

    @Override
    protected JsonElement processRequest(HttpServletRequest req) 
    {
        NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();

        if (req.getParameter(ALTDATA_TYPE) == null)
        {
            npab.altdataLog("(SendAltData - req) error:missing adtype");
            return JSON.softErrorJSON("no adtype");
        }
        String adtype = req.getParameter(ALTDATA_TYPE);
        if (req.getParameter(ALTDATA_SUBTYPE) == null)
        {
            npab.altdataLog("(SendAltData - req) error:missing adsubtype");
            return JSON.softErrorJSON("no adsubtype");
        }
        String adsubtype = req.getParameter(ALTDATA_SUBTYPE);

        if (req.getParameter(ALTDATA_PAYLOAD) == null)
        {
            npab.altdataLog("(SendAltData - req) error:missing payload");
            return JSON.softErrorJSON("no payload");
        }
        String payloadstrng = req.getParameter(ALTDATA_PAYLOAD);
        Gson gson = new Gson();
        JsonObject payload;
        try
        {
            // Malformed text, or JSON that is not an object, throws and is answered with the parse
            // error below.
            payload = gson.fromJson(payloadstrng, JsonObject.class);        
        }
        catch (Exception e)
        {
            npab.altdataLog("(SendAltData - req) error:payload parse error");
            return JSON.softErrorJSON("no payload parse error");            
        }
        // an empty payload string parses to null
        if (payload == null)
        {
            npab.altdataLog("(SendAltData - req) error:payload parse error");
            return JSON.softErrorJSON("no payload parse error");
        }
        // A missing signature is passed on as an empty string, not null.
        String payloadsig = "";
        if (req.getParameter(ALTDATA_PAYLOAD_SIG) != null)
        {
            payloadsig = req.getParameter(ALTDATA_PAYLOAD_SIG);
        }

        // altdata must have this adid param as part of the json payload.. maybe
        if (payload.get(ALTDATA_ADID) == null)
        {
            npab.altdataLog("(SendAltData - req) error:payload must include adid");
            return JSON.softErrorJSON("payload must include an adid");
        }
        String adid = JSON.getAsString(payload.get(ALTDATA_ADID));

        // do we already have this adid requested
        if (Peers.selfPeer.hasAltData_requestADID(adid))
        {
            // Duplicates are checked against this node's record of request adids, so a resent adid
            // is refused before anything is routed.
            npab.altdataLog("(SendAltData - req) error:already handled ad_id:" + adid);
            
            return JSON.softErrorJSON("already handled adid:" + adid);
        }

        // zpropagate defaults to false when absent and is passed only to the local handler.
        Boolean bPROPOGATE_RESULT = false;
        if (payload.get("zpropagate") != null)
        {
            bPROPOGATE_RESULT = JSON.getAsBoolean(payload.get("zpropagate"));
        }
        // Final copies so the send lambda can capture them.
        final Boolean bPR = bPROPOGATE_RESULT;
        final String psig = payloadsig;
        if (payload.get("targetNodeNid") != null)
        {
            final Long targetNodeNid = Conversions.getAsLongFromJSON(payload, "targetNodeNid");
                        
            // The send runs on its own thread, so the API reply does not wait on peer I/O and
            // nothing that happens there changes the reply.
            Thread sendThread = new Thread(() -> 
            {
                // node nid
                if (NetworkParametersAnneBase.getInstance().annodeHasSeed(targetNodeNid))
                {
                    npab.altdataLog("(SendAltData - req) adid:" + adid + " targetNodeNid is us, handle it!");
                    // This node holds the target's seed, so it handles the request itself,
                    // starting from an empty route.
                    AltDataHandler.handleAltDataRequest(targetNodeNid, bPR, adtype, adsubtype,
                                payload, psig, new JsonArray());
                }
                else if (Peers.isPeerNid(targetNodeNid))
                {                                                
                    JsonArray routeJA = new JsonArray();                    
                    // The route begins with this node before the request goes directly to the
                    // target peer.
                    AltDataHandler.addSelfToRoute(routeJA);
                    npab.altdataLog("(SendAltData - req) adid:" + adid + " we have this peer, send direct to them."); 
                    AltDataHandler.sendReqToPeer(targetNodeNid, adtype, adsubtype,
                                payload, psig, adid, routeJA);
                }
                else
                {
                    JsonArray routeJA = new JsonArray(); 
                    AltDataHandler.addSelfToRoute(routeJA);
                    // targetNodeNid is null here only when the payload value converts to null;
                    // either way the request is broadcast.
                    if (targetNodeNid == null)
                    {
                        npab.altdataLog("(SendAltData - req) adid:" + adid + " send to all peers (targetNodeNid is null)."); 
                    }
                    else
                    {
                        npab.altdataLog("(SendAltData - req) adid:" + adid + " send to all peers (target " + targetNodeNid + " is not a peer)."); 
                    }
                    AltDataHandler.sendReqToAllPeers(adtype, adsubtype, payload, 
                        psig, adid, routeJA);            
                }
            });
            sendThread.start();            
        }
                
        // Also returned when the payload has no targetNodeNid, in which case nothing is sent.
        return JSON.good();
    }       
}
