/*
 * Drives the /chaindata websocket through TestNode clients and the static publish methods of
 * ChaindataWebsocket, and tests Subscription's filter rules directly. One node serves every test,
 * and each client reads its messages in arrival order through next(). Each test therefore asserts
 * on messages in the order it expects them to arrive. Sessions opened by one test can stay open
 * during later ones, so the tests compare session counts and queues against their own clients
 * only.
 */
package anne.external_data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import anne.ALEXANNDRIA.AnneFileNDE;
import anne.TestNode;
import anne.TestNode.Client;

import brs.Transaction;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.http.WebSocket;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ChaindataWebsocketTest {

    @BeforeAll
    static void startNode() throws Exception {
        TestNode.start("node.annodeMode=0");
    }

    private static JsonObject json(String text) {
        return JsonParser.parseString(text).getAsJsonObject();
    }

    /**
     * Sends a subscribe request and returns the answer's status and its message (or reason).
     */
    private static String answer(Client client, String request) throws InterruptedException {
        client.send(request);
        JsonObject answer = json(client.next());
        // An answer carries either message or reason; whichever is present follows the status,
        // giving text such as "bad: missing subscribe".
        String text = answer.has("message") ? answer.get("message").getAsString() : answer.get("reason").getAsString();
        return answer.get("status").getAsString() + ": " + text;
    }

    private static JsonObject nextData(Client client) throws InterruptedException {
        // Publishes arrive as an object whose data member holds the payload and whose subscription
        // member names the channel.
        return json(client.next()).getAsJsonObject("data");
    }

    @Test
    void subscribeRequestsAreAnswered() throws Exception {
        Client client = new Client("/chaindata");
        assertEquals("good: subscription to onblock accepted", answer(client, "{\"subscribe\":\"onblock\",\"annode_mode\":0}"));
        assertEquals("good: subscription to onannex accepted",
                answer(client, "{\"subscribe\":\"onannex\",\"filter_nid\":\"7\",\"filter_nid_prop\":\"asset_nid\"}"));
        assertEquals("good: subscription to onboosties accepted", answer(client, "{\"subscribe\":\"onboosties\"}"));
        // The first onantor, with no filter_nid, is answered as capturing nid null; the next
        // onantor, with nid 42, is added to the existing list, so the wording tells a channel's
        // first subscription from later ones.
        assertEquals("good: subscription to transactions with nid null captured", answer(client, "{\"subscribe\":\"onantor\"}"));
        assertEquals("good: subscription to transactions with nid 42 added to existing list",
                answer(client, "{\"subscribe\":\"onantor\",\"filter_nid\":\"42\",\"filter_nid_prop\":\"nid\",\"elid\":\"e\"}"));
        // filter_nid is accepted both as a JSON number (123 here) and as a string ("124" next).
        assertEquals("good: subscription to transactions with nid 123 captured",
                answer(client, "{\"subscribe\":\"ontransaction\",\"filter_nid\":123,\"filter_nid_prop\":\"sender\"}"));
        assertEquals("good: subscription to transactions with nid 124 added to existing list",
                answer(client, "{\"subscribe\":\"ontransaction\",\"filter_nid\":\"124\",\"filter_nid_prop\":\"sender\"}"));
        assertEquals("good: subscription to transactions with nid 9 captured",
                answer(client, "{\"subscribe\":\"onmempool\",\"filter_nid\":\"9\",\"filter_nid_prop\":\"recipient\"}"));
        assertEquals("bad: missing subscribe", answer(client, "{\"hello\":1}"));
        assertEquals("bad: unhandled subscribe onweather", answer(client, "{\"subscribe\":\"onweather\"}"));
        // filter_nid without filter_nid_prop is rejected, and the answer uses the ontransaction
        // wording even for onmempool.
        assertEquals("bad: must supply filter_nid if using ontransaction",
                answer(client, "{\"subscribe\":\"onmempool\",\"filter_nid\":\"9\"}"));
    }

    @Test
    void randomtestSendsARandomNumberEveryFiveSeconds() throws Exception {
        Client client = new Client("/chaindata");
        assertEquals("good: random service started!", answer(client, "{\"subscribe\":\"randomtest\"}"));
        // A request answered while the randomtest task sends on the same connection.
        client.send("{\"subscribe\":\"onblock\"}");
        long first = 0;
        int randoms = 0;
        // Loops until two random messages have come, skipping the onblock answer wherever it falls
        // among them; the clock starts at the first random message.
        while (randoms < 2) {
            String message = json(client.next()).get("message").getAsString();
            if (message.startsWith("random ")) {
                // substring(7) drops the 7-character "random " prefix, leaving the number, which
                // must lie in 1..99.
                int n = Integer.parseInt(message.substring(7));
                assertTrue(n >= 1 && n <= 99, message);
                if (randoms++ == 0) {
                    first = System.nanoTime();
                }
            }
        }
        // More than four seconds between the first and second random message shows the five-second
        // period, allowing a second of slack.
        assertTrue(System.nanoTime() - first > 4_000_000_000L);

        // The task's thread ends with the connection.
        long threads = randomtestThreads();
        client.socket.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        // Polls up to 50 times at 100 ms, so the thread has about five seconds to end once the
        // close is sent.
        for (int i = 0; i < 50 && randomtestThreads() == threads; i++) {
            Thread.sleep(100);
        }
        assertEquals(threads - 1, randomtestThreads());
    }

    private static long randomtestThreads() {
        // Counts every thread whose name starts with pool-, so no other such thread may start or
        // end while the test waits.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("pool-")).count();
    }

    @Test
    void publishReachesExactlyTheSubscribersWhoseModeAndFiltersPass() throws Exception {
        // Counted relative to the earlier value, because clients from other tests may still be
        // connected.
        int sessionsBefore = ChaindataWebsocket.getSessionCnt();
        Client a = new Client("/chaindata");
        Client b = new Client("/chaindata");
        answer(a, "{\"subscribe\":\"onblock\"}");
        answer(a, "{\"subscribe\":\"ontransaction\",\"filter_nid\":\"123\",\"filter_nid_prop\":\"sender\"}");
        answer(a, "{\"subscribe\":\"onmempool\",\"filter_nid\":\"9\",\"filter_nid_prop\":\"recipient\"}");
        answer(a, "{\"subscribe\":\"onantor\",\"filter_nid\":\"42\",\"filter_nid_prop\":\"nid\",\"elid\":\"e42\"}");
        answer(a, "{\"subscribe\":\"onannex\"}");
        answer(a, "{\"subscribe\":\"onboosties\",\"filter_nid\":\"7\",\"filter_nid_prop\":\"asset_nid\"}");
        answer(b, "{\"subscribe\":\"onblock\",\"annode_mode\":1}");
        assertEquals(sessionsBefore + 2, ChaindataWebsocket.getSessionCnt());

        // Each publish that a client must not receive comes before one it must receive next.
        ChaindataWebsocket.publishBlock(-1L, 10, 2L, 3, 0);
        JsonObject block = nextData(a);
        // Block id -1 is shown unsigned: its 64-bit pattern read as unsigned is 2^64-1 =
        // 18446744073709551615.
        assertEquals("18446744073709551615", block.get("block_id").getAsString());
        assertEquals(10, block.get("block_height").getAsInt());
        // b subscribed with annode_mode 1 and skipped the height-10 block, so this block must be
        // the first b gets; a gave no annode_mode and takes both.
        ChaindataWebsocket.publishBlock(1L, 11, 2L, 3, 1);
        assertEquals(11, nextData(a).get("block_height").getAsInt());
        assertEquals(11, nextData(b).get("block_height").getAsInt());

        // Sender 124 fails a's ontransaction filter of 123, so a's next message must be the n=2
        // transaction, with annode_mode 0 added to its data.
        ChaindataWebsocket.publishTX(new Transaction(json("{\"sender\":\"124\",\"n\":1}")));
        ChaindataWebsocket.publishTX(new Transaction(json("{\"sender\":\"123\",\"n\":2}")));
        JsonObject tx = json(a.next());
        assertEquals("ontransaction", tx.get("subscription").getAsString());
        assertEquals(2, tx.getAsJsonObject("data").get("n").getAsInt());
        assertEquals(0, tx.getAsJsonObject("data").get("annode_mode").getAsInt());

        // Recipient 8 fails a's onmempool filter of 9; the numeric 9 that follows matches the
        // filter, which was given as the string "9".
        ChaindataWebsocket.publishMEMPOOLTX(new Transaction(json("{\"recipient\":8}")));
        ChaindataWebsocket.publishMEMPOOLTX(new Transaction(json("{\"recipient\":9}")));
        JsonObject mempool = json(a.next());
        assertEquals("onmempool", mempool.get("subscription").getAsString());
        assertEquals(9, mempool.getAsJsonObject("data").get("recipient").getAsInt());

        // nid 41 fails a's onantor filter of 42; the data for 42 gives the file name without its
        // folders, plus a's elid as helper_string.
        ChaindataWebsocket.publishANTOR(new AnneFileNDE(41L, "files/f41.png"));
        ChaindataWebsocket.publishANTOR(new AnneFileNDE(42L, "files/f42.png"));
        JsonObject antor = nextData(a);
        assertEquals("f42.png", antor.get("name").getAsString());
        assertEquals("e42", antor.get("helper_string").getAsString());
        // Sessions come in no set order, so a session without an elid meets one with it first in
        // some of these rounds, and must still get no helper_string.
        for (int round = 0; round < 10; round++) {
            Client withElid = new Client("/chaindata");
            Client without = new Client("/chaindata");
            answer(withElid, "{\"subscribe\":\"onantor\",\"filter_nid\":\"42\",\"filter_nid_prop\":\"nid\",\"elid\":\"e" + round + "\"}");
            answer(without, "{\"subscribe\":\"onantor\"}");
            ChaindataWebsocket.publishANTOR(new AnneFileNDE(42L, "files/f42.png"));
            assertEquals("e" + round, nextData(withElid).get("helper_string").getAsString());
            assertFalse(nextData(without).has("helper_string"));
            // abort ends each round's sessions at once; a, still subscribed, must get its own elid
            // e42 on every round's publish.
            withElid.socket.abort();
            without.socket.abort();
            assertEquals("e42", nextData(a).get("helper_string").getAsString());
        }

        ChaindataWebsocket.publishANNEX(5L, "open", 1, 7L, null, 3L, 12, 100L);
        // The second, identical open event must not reach a: a's next data is the open event, then
        // the closed one, and a's queue is empty at the end.
        ChaindataWebsocket.publishANNEX(5L, "open", 1, 7L, null, 3L, 12, 100L);
        assertEquals("open", nextData(a).get("state").getAsString());
        ChaindataWebsocket.publishANNEX(5L, "closed", 1, 7L, 3L, 4L, 13, 100L);
        JsonObject annex = nextData(a);
        assertEquals("closed", annex.get("state").getAsString());
        // The fifth publishANNEX argument comes back as old_sponsor_nid, written as the string
        // "3".
        assertEquals("3", annex.get("old_sponsor_nid").getAsString());

        // Asset 8 fails a's onboosties filter of asset_nid 7; only the asset-7 publish that
        // follows reaches a.
        ChaindataWebsocket.publishBoosties(6L, "boost", 8L, 50L, 14, 3L, 2);
        ChaindataWebsocket.publishBoosties(6L, "boost", 7L, 50L, 14, 3L, 2);
        JsonObject boost = json(a.next());
        assertEquals("onboosties", boost.get("subscription").getAsString());
        assertEquals("7", boost.getAsJsonObject("data").get("asset_nid").getAsString());

        // broadcastMessage sends the bare text, not a JSON envelope, to every session whatever it
        // subscribed to.
        ChaindataWebsocket.broadcastMessage("to everyone");
        assertEquals("to everyone", a.next());
        assertEquals("to everyone", b.next());
        // Empty queues show that no publish reached a or b beyond the messages already read.
        assertTrue(a.received.isEmpty() && b.received.isEmpty());
    }

    @Test
    void publishesCloseTogetherAllArrive() throws Exception {
        Client client = new Client("/chaindata");
        answer(client, "{\"subscribe\":\"onblock\"}");
        for (int height = 0; height < 30; height++) {
            ChaindataWebsocket.publishBlock(1L, height, 2L, 0, 0);
        }
        // Each of the 30 quickly repeated publishes must be read back; none may be lost.
        for (int height = 0; height < 30; height++) {
            assertNotNull(client.next());
        }
    }

    @Test
    void subscriptionModeAndFilterRules() {
        Subscription sub = new Subscription("ontransaction");
        // A fresh subscription accepts both modes tried here, and passes any data while no filter
        // is set.
        assertTrue(sub.validMode(0) && sub.validMode(3));
        assertTrue(sub.filterPass(json("{}")));
        sub.setAnnodeMode(1);
        assertTrue(sub.validMode(1));
        assertFalse(sub.validMode(0));

        // nid -2 is matched in its unsigned string form, 2^64-2 = 18446744073709551614, and only
        // the sender property is checked, so a match on recipient fails.
        sub.setNidFilter("sender", -2L);
        assertTrue(sub.filterPass(json("{\"sender\":\"18446744073709551614\"}")));
        assertFalse(sub.filterPass(json("{\"recipient\":\"18446744073709551614\"}")));
        // addFilterNid adds recipient 5 as a further property to check, and a numeric 5 passes.
        sub.addFilterNid("recipient", 5L);
        assertTrue(sub.filterPass(json("{\"recipient\":5}")));
        // After setNidFilter to recipient 6, the earlier sender match no longer passes, and
        // neither does a non-numeric recipient.
        sub.setNidFilter("recipient", 6L);
        assertFalse(sub.filterPass(json("{\"sender\":\"18446744073709551614\"}")));
        assertFalse(sub.filterPass(json("{\"recipient\":\"x\"}")));
    }
}
