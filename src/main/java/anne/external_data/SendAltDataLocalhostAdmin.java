/*
 * Lets a local admin send an altdata response as one of this node's accounts, named by a
 * sender_nid whose seed the node holds. Once the checks pass, a background thread may publish the
 * response to the altdata websocket. It then routes the response directly to a target peer, along
 * the best recorded route, or to all peers. Payload flags steer this: zpropagate forces a
 * broadcast, zreq_sig signs what goes to peers, zzret_sig signs what is published, and
 * targetNodeNid or user_nid names the target.
 */
package anne.external_data;

import anne.ANNE;
import anne.net.NetworkParametersAnneBase;
import anne.peer.Peers;
import anne.utils.Conversions;

import brs.http.APIServlet;
import brs.http.APITag;
import brs.props.Props;
import brs.util.Convert;
import brs.util.JSON;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import javax.servlet.http.HttpServletRequest;

/*
This is an admin option for altdata and matrix stuff

Please realize that this stuff is only available via localhost admin
*/
final public class SendAltDataLocalhostAdmin extends APIServlet.JsonRequestHandler 
{
    /**
     * Unlike SendAltData, adid is a request parameter of its own here, and sender_nid is also read
     * from the request.
     */
    static String ALTDATA_TYPE = "adtype";
    static String ALTDATA_SUBTYPE = "adsubtype";
    static String ALTDATA_PAYLOAD = "adpayload";
    static String ALTDATA_ADID = "adid";

    public SendAltDataLocalhostAdmin() 
    {
        // Registers sender_nid and adid alongside type, subtype and payload.
        super(new APITag[] {APITag.ALTDATA}, 
            "sender_nid",
            ALTDATA_TYPE,
            ALTDATA_SUBTYPE,
            ALTDATA_PAYLOAD,
            ALTDATA_ADID);
    }

    @Override
    protected JsonElement processRequest(HttpServletRequest req) 
    {
        NetworkParametersAnneBase npab = NetworkParametersAnneBase.getInstance();

        if (req.getParameter(ALTDATA_TYPE) == null)
        {
            npab.altdataLog("(S3ndAtlDataLocalhostAdmin) no adtype");
            return JSON.softErrorJSON("no adtype");
        }
        final String adtype = req.getParameter(ALTDATA_TYPE);
        if (req.getParameter(ALTDATA_SUBTYPE) == null)
        {
            npab.altdataLog("(S3ndAtlDataLocalhostAdmin) no adsubtype");
            return JSON.softErrorJSON("no adsubtype");
        }
        final String adsubtype = req.getParameter(ALTDATA_SUBTYPE);

        if (req.getParameter(ALTDATA_PAYLOAD) == null)
        {
            npab.altdataLog("(S3ndAtlDataLocalhostAdmin) no payload");
            return JSON.softErrorJSON("no payload");
        }
        String payloadstrng = req.getParameter(ALTDATA_PAYLOAD);
        Gson gson = new Gson();
        final JsonObject adpayload;
        try
        {
            // An empty payload string yields null without throwing; that case is rejected only
            // later, after the sender and duplicate checks.
            adpayload = gson.fromJson(payloadstrng, JsonObject.class);        
        }
        catch (Exception e)
        {
            npab.altdataLog("(S3ndAtlDataLocalhostAdmin) no payload parse error");
            return JSON.softErrorJSON("no payload parse error");            
        }

        // altdata must have this adid param as part of the json payload.. maybe
        if (req.getParameter(ALTDATA_ADID) == null)
        {
            npab.altdataLog("(S3ndAtlDataLocalhostAdmin) payload must include an adid");
            return JSON.softErrorJSON("payload must include an adid");
        }
        // adid may NOT ever get changed from this value
        String adid = req.getParameter(ALTDATA_ADID);
        // THIS should never happen.. should not have to be done, but we see some stuff in 
        // logs that makes us want to keep this here for now..
        if ((adid == null || adid.length() == 0) && 
            adpayload != null && adpayload.get("adid") != null)
        {
            // payload has APID - sometimes with no header adid...
            adid = JSON.getAsString(adpayload.get("adid"));
            // Reached only when adid is present but empty, since a missing one has already
            // returned; for example adid= with payload {"adid":"a1"} gives "a1".
            npab.altdataLog("(S3ndAtlDataLocalhostAdmin) adid fix extract from payload.. WHY????");
        }

        // handle the sender_nid

        String senderNidlongstr = req.getParameter("sender_nid");
        // The sender failures use their own JSON shapes: error plus status here and below, and a
        // lone admin_error when this node holds no seed for the sender.
        if (senderNidlongstr == null)
        {
            JsonObject jo = new JsonObject();
            jo.addProperty("error", "no sender_nid specified");
            jo.addProperty("status", "bad");
            npab.altdataLog("(S3ndAtlDataLocalhostAdmin) no sender_nid specified");
            return jo;
        }
        if (!npab.annodeHasSeed(senderNidlongstr))
        {
            JsonObject jo = new JsonObject();
            jo.addProperty("admin_error", "sender nid not in passphrases");
            npab.altdataLog("(S3ndAtlDataLocalhostAdmin) sender nid not in passphrases");
            return jo;
        }
        // A conversion that yields null or 0 is refused even though the seed check above passed.
        Long sender_nid = Conversions.getSignedLong(senderNidlongstr);
        if (sender_nid == null || sender_nid.equals(0L))
        {
            JsonObject jo = new JsonObject();
            jo.addProperty("error", "problem with sender_nid");
            jo.addProperty("status", "bad");
            npab.altdataLog("(S3ndAtlDataLocalhostAdmin) problem with sender_nid");
            return jo;
        }

        // we may have handled this
        if (Peers.selfPeer.hasAltData_responseADID(adid))
        {
            // Duplicates are checked against this node's response adids, a separate record from
            // the request adids SendAltData checks.
            npab.altdataLog("(S3ndAtlDataLocalhostAdmin) we already handled (sent out) adid:" + adid);
            return JSON.softErrorJSON("already handled adid:" + adid);
        }

        // an empty payload string parses to null
        if (adpayload == null)
        {
            npab.altdataLog("(S3ndAtlDataLocalhostAdmin) no payload parse error");
            return JSON.softErrorJSON("no payload parse error");
        }

        // zpropagate defaults to false; when true it skips the direct-to-peer send and, with no
        // target, causes a broadcast.
        Boolean bPROPOGATE_RESULT = false;
        if (adpayload.get("zpropagate") != null)
        {
            bPROPOGATE_RESULT = JSON.getAsBoolean(adpayload.get("zpropagate"));
        }
        final Boolean bPR = bPROPOGATE_RESULT;
        // psig travels to peers with the response; it is built for the sender account only when
        // zreq_sig is true and is null otherwise.
        final String psig;
        if (adpayload.get("zreq_sig") != null)
        {
            Boolean bReqSig = JSON.getAsBoolean(adpayload.get("zreq_sig"));
            if (bReqSig)
            {
                psig = npab.getReturnSig(adpayload, senderNidlongstr);
            }
            else 
            {
                psig = null;
            }
        }
        else psig = null;
        // targetNodeNid takes precedence over user_nid; with neither, the target is null and only
        // propagation can send anything.
        final Long targetNodeNid;        
        if (adpayload.get("targetNodeNid") != null)
        {
            targetNodeNid = Conversions.getAsLongFromJSON(adpayload, "targetNodeNid");
        }
        else
        {
            if (adpayload.get("user_nid") != null)
            {
                targetNodeNid = Conversions.getAsLongFromJSON(adpayload, "user_nid");
            }
            else
            {
                targetNodeNid = null;
            }
        }
        // A final copy so the send lambda can capture it.
        final String adid2 = adid;

        // Publishing and routing run on this thread, so the reply never reflects their outcome.
        Thread sendThread = new Thread(() -> 
        {            
            // zzret_sig is separate from zreq_sig: it signs only what goes to the websocket, using
            // the unsigned string form of sender_nid, and an absent or false flag leaves retsig
            // null.
            final Boolean zzret_sig = JSON.getAsBoolean(adpayload.get("zzret_sig"));
            String retsig = null;
            if (zzret_sig != null && zzret_sig)
            {
                retsig = NetworkParametersAnneBase.getInstance().getReturnSig(adpayload, Convert.toUnsignedLong(sender_nid));
                // Publishing needs the AD_WEBSOCKET property; with zzret_sig set and the property
                // off, nothing is published or logged.
                if (ANNE.getPropertyService().getBoolean(Props.AD_WEBSOCKET))
                {
                    npab.altdataLog("(S3ndAtlDataLocalhostAdmin) publish data with sig");
                    AltdataWebsocket.publishAltData(adid2, adtype, adsubtype, adpayload, ANNE.getBlockchainProcessor().getANNODEMODE(), retsig);                                    
                }
            }
            else
            {
                if (ANNE.getPropertyService().getBoolean(Props.AD_WEBSOCKET))
                {
                    npab.altdataLog("(S3ndAtlDataLocalhostAdmin) publish data");
                    AltdataWebsocket.publishAltData(adid2, adtype, adsubtype, adpayload, ANNE.getBlockchainProcessor().getANNODEMODE(), retsig);                                    
                }            
                else
                {
                    npab.altdataLog("(S3ndAtlDataLocalhostAdmin) ad socket config not on");
                }
            }
            
            // done early, it is a response after all
            if ((targetNodeNid != null) && targetNodeNid.equals(npab.getNodeAccountId()))
            {
                // endline
                npab.altdataLog("(S3ndAtlDataLocalhostAdmin) end of line, not target, or target is us.");
            }
            // end early
            else
            {       
                // A non-propagating response to a known peer goes straight to it with an empty
                // route.
                if (!bPR && (targetNodeNid != null) && Peers.isPeerNid(targetNodeNid))
                {                                                    
                    JsonArray routeJA = new JsonArray(); 
                    npab.altdataLog("(S3ndAtlDataLocalhostAdmin) " + adid2 + " send back response to peers (targetNodeNid:" + targetNodeNid + " is a peer");
                    AltDataHandler.sendBackRespToPeer(targetNodeNid, adtype, adsubtype,
                                adpayload, psig, adid2, routeJA);            
                }
                else
                {
                    // Otherwise a known target is reached through the best route recorded for this
                    // adtype and the target's unsigned nid string.
                    JsonArray finalRoute = null;
                    if (targetNodeNid != null)
                    {
                        String user_nidlongstr = Conversions.getUnsignedString(targetNodeNid);
                        JsonArray bestRoute = AltDataHandler.getBestRoute(adtype, user_nidlongstr);
                        if (bestRoute != null && bestRoute.size() > 0)
                        {
                            finalRoute = bestRoute;
                            // peelRoute yields the nid the response is sent to, and finalRoute
                            // goes along with it.
                            Long targetnodenid_optimized = AltDataHandler.peelRoute(finalRoute);
                            npab.altdataLog("(S3ndAtlDataLocalhostAdmin) " + adid2 + " send back response to peer " + targetnodenid_optimized);
                            AltDataHandler.sendBackRespToPeer(targetnodenid_optimized, adtype, adsubtype,
                                        adpayload, psig, adid2, finalRoute);
                        }
                        else
                        {
                            // With no recorded route, the response goes to all peers with an empty
                            // route.
                            npab.altdataLog("(S3ndAtlDataLocalhostAdmin) " + adid2 + " (no route to targetNodeNid:" + targetNodeNid + " " + Conversions.getUnsignedString(targetNodeNid) + "), send to all");
                            JsonArray routeJA = new JsonArray();                        
                            AltDataHandler.sendBackRespToAllPeers(adtype, adsubtype,
                                adpayload, psig, adid2, routeJA);
                        }
                    }
                    else if  (bPR)
                    {
                        // No target but propagation on: the response is broadcast to all peers.
                        npab.altdataLog("(S3ndAtlDataLocalhostAdmin) " + adid2 + " send back to all");
                        JsonArray routeJA = new JsonArray();                        
                        AltDataHandler.sendBackRespToAllPeers(adtype, adsubtype,
                            adpayload, psig, adid2, routeJA);                                    
                    }
                    else
                    {
                        // No target and no propagation: only the websocket publish above, if
                        // enabled, has happened.
                        npab.altdataLog("(S3ndAtlDataLocalhostAdmin) DOING NOTHING (???).");
                    }
                }
            }
        });  
        sendThread.start();            
        // Returned right after the thread starts, regardless of what it later sends.
        return JSON.good();
    }       
}
