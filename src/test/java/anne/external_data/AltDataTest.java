/*
 * Tests the altdata path end to end against one node started for the whole class. Requests go in
 * over HTTP on /anne, and what the node publishes locally comes back over the single /altdata
 * websocket client. What it sends to a peer is found in the lines it prints. All tests share that
 * node, which remembers each handled adid and each stored route. So each test uses its own adids
 * (q, e, w) and reads every altdata message it causes.
 */
package anne.external_data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anne.TestNode;
import anne.TestNode.Client;

import brs.http.APIServlet;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.jetty.server.LocalConnector;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * This node is 1000 (and holds a seed for 0); its peers are 2000 and 3000.
 */
class AltDataTest {
    private static Client altdata;

    @BeforeAll
    static void startNode() throws Exception {
        // sender_nid 1000 is accepted because it has a seed, while 0 shows a seeded sender that
        // still fails. Peers 2000 and 3000 are the ones that a send to all peers reaches.
        TestNode.start("node.seeds=1000:pass,0:zero", "node.peers=2000,3000");
        altdata = new Client("/altdata");
    }

    /**
     * Names go in as given and values URL-encoded, in pairs: api("sendAltData", "adtype", "t")
     * asks for /anne?requestType=sendAltData&adtype=t.
     */
    private static String api(String requestType, String... namesAndValues) throws Exception {
        StringBuilder query = new StringBuilder("/anne?requestType=" + requestType);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            query.append('&').append(namesAndValues[i]).append('=')
                    .append(URLEncoder.encode(namesAndValues[i + 1], StandardCharsets.UTF_8));
        }
        return TestNode.get(query.toString()).body();
    }

    private static String request(String payload) throws Exception {
        return api("sendAltData", "adtype", "t", "adsubtype", "s", "adpayload", payload);
    }

    private static String response(String adid, String payload) throws Exception {
        return api("sendAltDataLocalhostAdmin", "sender_nid", "1000", "adtype", "t", "adsubtype", "s", "adid", adid,
                "adpayload", payload);
    }

    /**
     * When no message comes within ten seconds, parsing the null throws and the test fails.
     */
    private static JsonObject nextAltData() throws InterruptedException {
        JsonObject message = JsonParser.parseString(altdata.next()).getAsJsonObject();
        assertEquals("onaltdata", message.get("subscription").getAsString());
        return message.getAsJsonObject("data");
    }

    /**
     * Whether the node wrote the line of a message to that peer, the payload aside.
     */
    private static boolean sent(String peer, String kind, String adid, String route) {
        for (String line : TestNode.printed().split("\n")) {
            // Only the start and the end of the line are matched. The node writes requestType
            // first and adid and route last, so the payload between them is ignored.
            if (line.contains("to peer " + peer + ": {\"requestType\":\"" + kind + "\"")
                    && line.endsWith("\"adid\":\"" + adid + "\",\"route\":" + route + "}")) {
                return true;
            }
        }
        return false;
    }

    private static boolean sentSoon(String peer, String kind, String adid, String route) throws InterruptedException {
        for (int i = 0; i < 50 && !sent(peer, kind, adid, route); i++) {
            Thread.sleep(100);
        }
        return sent(peer, kind, adid, route);
    }

    @Test
    void sendAltDataGoesToThisNodeToAPeerOrToEveryPeer() throws Exception {
        // The checks fail in this order: adtype, adsubtype, payload presence, a payload that is
        // not a JSON object, then a missing adid.
        assertEquals("{\"status\":\"bad\",\"error\":\"no adtype\"}", api("sendAltData", "adsubtype", "s", "adpayload", "{}"));
        assertEquals("{\"status\":\"bad\",\"error\":\"no adsubtype\"}", api("sendAltData", "adtype", "t", "adpayload", "{}"));
        assertEquals("{\"status\":\"bad\",\"error\":\"no payload\"}", api("sendAltData", "adtype", "t", "adsubtype", "s"));
        assertEquals("{\"status\":\"bad\",\"error\":\"no payload parse error\"}", request("[1]"));
        assertEquals("{\"status\":\"bad\",\"error\":\"no payload parse error\"}", request(""));
        assertEquals("{\"status\":\"bad\",\"error\":\"payload must include an adid\"}", request("{\"targetNodeNid\":\"1000\"}"));

        // Target 1000 is this node, so the request is published on the websocket.
        assertEquals("{\"status\":\"good\"}", request("{\"adid\":\"q1\",\"targetNodeNid\":\"1000\"}"));
        assertEquals("q1", nextAltData().get("adid").getAsString());

        assertEquals("{\"status\":\"good\"}", request("{\"adid\":\"q2\",\"targetNodeNid\":2000}"));
        // A numeric target works like a string one; the request goes only to peer 2000, with a
        // route holding this node.
        assertTrue(sentSoon("2000", "altDataRequest", "q2", "[\"1000\"]"));

        // 5555 is not a peer, so the request goes to every peer.
        assertEquals("{\"status\":\"good\"}", request("{\"adid\":\"q3\",\"targetNodeNid\":\"5555\"}"));
        assertTrue(sentSoon("2000", "altDataRequest", "q3", "[\"1000\"]"));
        assertTrue(sentSoon("3000", "altDataRequest", "q3", "[\"1000\"]"));
        assertFalse(sent("3000", "altDataRequest", "q2", "[\"1000\"]"));

        // Each adid is accepted once; a repeat is rejected even with a different target.
        for (String adid : new String[] {"q1", "q2", "q3"}) {
            assertEquals("{\"status\":\"bad\",\"error\":\"already handled adid:" + adid + "\"}",
                    request("{\"adid\":\"" + adid + "\",\"targetNodeNid\":\"5555\"}"));
        }
    }

    @Test
    void sendAltDataLocalhostAdminAnswersErrors() throws Exception {
        // These errors put error before status, unlike those that softErrorJSON builds.
        assertEquals("{\"error\":\"no sender_nid specified\",\"status\":\"bad\"}",
                api("sendAltDataLocalhostAdmin", "adtype", "t", "adsubtype", "s", "adid", "e1", "adpayload", "{}"));
        assertEquals("{\"admin_error\":\"sender nid not in passphrases\"}",
                api("sendAltDataLocalhostAdmin", "sender_nid", "5", "adtype", "t", "adsubtype", "s", "adid", "e1", "adpayload", "{}"));
        // 0 has a seed but is still refused as a sender.
        assertEquals("{\"error\":\"problem with sender_nid\",\"status\":\"bad\"}",
                api("sendAltDataLocalhostAdmin", "sender_nid", "0", "adtype", "t", "adsubtype", "s", "adid", "e1", "adpayload", "{}"));
        assertEquals("{\"status\":\"bad\",\"error\":\"no payload parse error\"}", response("e1", "{"));
        assertEquals("{\"status\":\"bad\",\"error\":\"no payload parse error\"}", response("e1", ""));
        // A response with a target is published here and sent to that peer with an empty route.
        assertEquals("{\"status\":\"good\"}", response("e1", "{\"targetNodeNid\":\"2000\"}"));
        nextAltData();
        assertTrue(sentSoon("2000", "altDataResponse", "e1", "[]"));
        assertEquals("{\"status\":\"bad\",\"error\":\"already handled adid:e1\"}", response("e1", "{}"));
    }

    @Test
    void sendAltDataLocalhostAdminSendsTheResponseBack() throws Exception {
        // With zzret_sig set, the published retsig is 64 lowercase hex digits.
        assertEquals("{\"status\":\"good\"}", response("w1", "{\"targetNodeNid\":\"2000\",\"zzret_sig\":true}"));
        JsonObject published = nextAltData();
        assertEquals("w1", published.get("adid").getAsString());
        assertTrue(published.get("retsig").getAsString().matches("[0-9a-f]{64}"));
        assertTrue(sentSoon("2000", "altDataResponse", "w1", "[]"));

        // A request that came along 5 and peer 3000 for user 77: the response goes back that way.
        JsonArray route = new JsonArray();
        route.add("5");
        route.add("3000");
        JsonObject requestPayload = JsonParser.parseString("{\"adid\":\"w2\",\"user_nid\":\"77\"}").getAsJsonObject();
        // This stores the route under adtype t and user 77, as a received request would.
        AltDataHandler.handleAltDataRequest(1000L, false, "t", "s", requestPayload, "", route);
        assertEquals("w2", nextAltData().get("adid").getAsString());
        // A response for user 77 takes the stored route. Its last hop, 3000, is peeled off, and
        // the message goes there carrying the rest, ["5"].
        response("w3", "{\"user_nid\":\"77\"}");
        assertTrue(sentSoon("3000", "altDataResponse", "w3", "[\"5\"]"));
        // A numeric user_nid finds the same route, because both forms become the key t:77.
        response("w4", "{\"user_nid\":77}");
        assertTrue(sentSoon("3000", "altDataResponse", "w4", "[\"5\"]"));

        // User 78 has no stored route, and w6 has zpropagate and no target. So both responses go
        // to every peer with an empty route.
        response("w5", "{\"user_nid\":\"78\"}");
        assertTrue(sentSoon("2000", "altDataResponse", "w5", "[]"));
        assertTrue(sentSoon("3000", "altDataResponse", "w5", "[]"));
        response("w6", "{\"zpropagate\":true}");
        assertTrue(sentSoon("2000", "altDataResponse", "w6", "[]"));
        assertTrue(sentSoon("3000", "altDataResponse", "w6", "[]"));

        // A target of this node is published but sent to no peer; the node prints a line saying
        // so.
        response("w7", "{\"targetNodeNid\":\"1000\"}");
        assertTrue(TestNode.printedSoon("end of line, not target, or target is us."));
        Set<String> publishedAdids = new HashSet<>();
        // The adids are compared as a set, so the check does not depend on the order the messages
        // arrive in.
        for (int i = 3; i <= 7; i++) {
            publishedAdids.add(nextAltData().get("adid").getAsString());
        }
        assertEquals(Set.of("w3", "w4", "w5", "w6", "w7"), publishedAdids);
        assertFalse(sent("2000", "altDataResponse", "w7", "[]") || sent("3000", "altDataResponse", "w7", "[]"));
    }

    @Test
    void theAdminRequestIsUnknownToAnyoneButLocalhost() throws Exception {
        // A separate server holds only APIServlet and is reached through a LocalConnector whose
        // remote address is not loopback. There, the admin request is answered as unknown.
        Server server = new Server();
        LocalConnector notLoopback = new LocalConnector(server);
        server.addConnector(notLoopback);
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(APIServlet.class, "/anne");
        server.setHandler(context);
        server.start();
        String answer = notLoopback.getResponse("GET /anne?requestType=sendAltDataLocalhostAdmin&sender_nid=1000 HTTP/1.1\r\nHost: x\r\n\r\n");
        server.stop();
        assertTrue(answer.endsWith("{\"status\":\"bad\",\"error\":\"unknown requestType sendAltDataLocalhostAdmin\"}"), answer);
    }
}
