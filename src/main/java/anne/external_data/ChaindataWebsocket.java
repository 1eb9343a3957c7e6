package anne.external_data;

import anne.ALEXANNDRIA.AnneFileNDE;
import anne.ANNE;
import anne.BlockchainProcessorImpl;
import anne.net.NetworkParametersAnneBase;
import anne.utils.CDEBUG;
import anne.utils.Conversions;

import brs.Transaction;
import brs.util.JSON;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.jetty.websocket.api.CloseException;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketError;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketMessage;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * Websocket
 *    annode treats incoming websocket connection like pig.js.  They get subscribe messages and are added to subscription map
 *    when chaindata is generated, we check for subscribers who matches the message and data and
 *    we send them an update via the socket for that type of data.
 *
 *    socket registry and subscription map.  registry is of live websockets.
 */

@WebSocket
public class ChaindataWebsocket {

    /**
     * Jetty builds a new ChaindataWebsocket for every upgraded connection, so the instance fields
     * (session, waiting_on_data, executor) belong to one client, while the static fields are
     * shared by all clients and all publish calls.
     */
    public static class ChainDataWebsocketService extends WebSocketServlet {
        @Override
        public void configure(WebSocketServletFactory factory) {
            // 600000 ms is ten minutes. A connection with no traffic in either direction for that
            // long is closed by Jetty.
            factory.getPolicy().setIdleTimeout(600000); //ten minutes
            factory.register(ChaindataWebsocket.class);
        }
    }

    /**
     * Concurrent set, because the static publish methods iterate it from other threads while
     * connect and close add and remove sessions.
     */
    private static final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    /**
     * Each session maps to that connection's own waiting_on_data object, not a copy. Puts into
     * waiting_on_data are therefore already visible to the publish methods, and the repeated
     * userSessionMap.put calls below only store the same reference again.
     */
    private static final Map<Session, HashMap<String, Subscription>> userSessionMap = new ConcurrentHashMap<>();
    /**
     * Counts every registered session, including ones that are no longer open but whose close
     * callback has not run yet.
     */
    public static final int getSessionCnt(){
        return(sessions.size());
    }
    private Session session;
    private ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
    private static final Gson gson = new Gson();
    private static ArrayList<String> subscribes = new ArrayList<>(Arrays.asList("randomtest", "onantor","onblock", "onmempool", "ontransaction", "onboosties","onannex"));
    /**
     * Keyed by subscription name, with at most one Subscription per name for this connection.
     */
    private HashMap<String, Subscription> waiting_on_data = new HashMap<>();
    /**
     * Shared dedupe list of txid+state keys for publishANNEX. It is bounded: once it holds more
     * than 1000 entries, the oldest 500 are dropped before the add. For example, 1001 entries
     * become 501 after trimming, then 502 after the add.
     */
    private static ArrayList<String> txidstate =new ArrayList<>();


    @OnWebSocketConnect
    public void handleConnect(Session session) {
        this.session = session;
        // The map entry comes first, so a publish never finds a listed session without one.
        userSessionMap.put(this.session, waiting_on_data);
        sessions.add(session);
    }

    @OnWebSocketClose
    public void handleClose(int statusCode, String reason) {
        CDEBUG.printf(CDEBUG.GREEN, "Connection closed with statusCode=" + statusCode);
        sessions.remove(session);
        // The two-argument remove only deletes the entry if it still maps to this connection's
        // map.
        userSessionMap.remove(this.session, waiting_on_data);
        // Ends the randomtest task and its thread with the connection.
        executor.shutdownNow();
    }


    @OnWebSocketMessage
    public void handleMessage(String message) {
        JsonObject dataJO = null;
        try {
            dataJO = gson.fromJson(message, JsonObject.class);
        } catch (JsonParseException e) {
            // Text that is not a JSON object gets the same reply as a request without subscribe.
        }
        System.out.println(dataJO);
        // A request without a subscribe field gets an error reply. The connection stays open.
        if (dataJO == null || dataJO.get("subscribe") == null) {
            JsonObject joERROR = new JsonObject();
            joERROR.addProperty("status", "bad");
            joERROR.addProperty("reason", "missing subscribe");
            send(joERROR);
            return;
        }

        // The list holds lowercase names, so a name is taken in any case and kept in lowercase.
        String subscribe = JSON.getAsString(dataJO.get("subscribe")).trim().toLowerCase();
        if(!subscribes.contains(subscribe)){
            System.out.println(subscribes);
            JsonObject joERROR = new JsonObject();
            joERROR.addProperty("status", "bad");
            joERROR.addProperty("subscription", subscribe);
            joERROR.addProperty("message", "unhandled subscribe " + subscribe);
            send(joERROR);
            return;
        }


        Subscription sub=null;
        Long filter_nid=null;
        String filter_nid_prop=null;
        // A nid filter needs both filter_nid and filter_nid_prop. If either is missing, both stay
        // null, and ontransaction and onmempool are then rejected below.
        if(dataJO.get("filter_nid") != null && dataJO.get("filter_nid_prop") != null){
            filter_nid =Conversions.getAsLongFromJSON(dataJO, "filter_nid");
            filter_nid_prop = JSON.getAsString(dataJO.get("filter_nid_prop"));
        }



        // first is handling filters.
        if(!subscribe.equals("ontransaction") && !subscribe.equals("onmempool")){
            // this is transaction filters...other subs here assume filter and processing downstream
            if(subscribe.equals("onblock")){
                System.out.println("onblock test");
                Integer annode_mode=null;
                if(dataJO.get("annode_mode") != null){
                     annode_mode = JSON.getAsInt(dataJO.get("annode_mode"));
                }
                sub = new Subscription(subscribe);
                if(annode_mode != null){
                        sub.setAnnodeMode(annode_mode);
                }
                // Replaces any earlier subscription of the same name. A repeated onblock request
                // therefore resets annode_mode to what this request carries, or to the
                // Subscription default when it is absent.
                waiting_on_data.put(subscribe,sub);
                userSessionMap.put(this.session, waiting_on_data);
                JsonObject joGood = new JsonObject();
                joGood.addProperty("status", "good");
                joGood.addProperty("subscription",subscribe);
                joGood.addProperty("message", "subscription to " + subscribe + " accepted");
                send(joGood);
                return;
            }else if(subscribe.equals("onannex")){
                System.out.println("onannex test");
                Integer annode_mode=null;
                if(dataJO.get("annode_mode") != null){
                    annode_mode = JSON.getAsInt(dataJO.get("annode_mode"));
                }
                sub = new Subscription(subscribe);
                if(annode_mode != null){
                    sub.setAnnodeMode(annode_mode);
                }
                // Only applied when both filter fields were supplied, since filter_nid is left
                // null otherwise.
                if(filter_nid != null){
                    sub.addFilterNid(filter_nid_prop, filter_nid);
                }
                waiting_on_data.put(subscribe,sub);
                userSessionMap.put(this.session, waiting_on_data);
                JsonObject joGood = new JsonObject();
                joGood.addProperty("status", "good");
                joGood.addProperty("subscription",subscribe);
                joGood.addProperty("message", "subscription to " + subscribe + " accepted");
                send(joGood);
                return;

            }else if(subscribe.equals("onboosties")){
                System.out.println("onboosties test");
                Integer annode_mode=null;
                if(dataJO.get("annode_mode") != null){
                    annode_mode = JSON.getAsInt(dataJO.get("annode_mode"));
                }
                sub = new Subscription(subscribe);
                if(annode_mode != null){
                    sub.setAnnodeMode(annode_mode);
                }
                if(filter_nid != null){
                    sub.addFilterNid(filter_nid_prop, filter_nid);
                }
                waiting_on_data.put(subscribe,sub);
                userSessionMap.put(this.session, waiting_on_data);
                JsonObject joGood = new JsonObject();
                joGood.addProperty("status", "good");
                joGood.addProperty("subscription",subscribe);
                joGood.addProperty("message", "subscription to " + subscribe + " accepted");
                send(joGood);
                return;

            }else if(subscribe.equals("onantor")){
                // onantor keeps one Subscription per session and adds filters to it. Unlike
                // onblock, onannex and onboosties, a second request does not replace the first.
                Subscription sub_existing = waiting_on_data.get(subscribe);
                if(sub_existing != null){
                    //there is a subscription to onantor already.  it is only perm for the session so it's not like
                    // we are waiting on annodes and are worried about timing.  it is just a list of filters in
                    // Subscription.  if there already is one, we add this filter to the list and start
                    // listening for processedAnnode to get with the lazy
                    if(filter_nid != null && filter_nid_prop != null) {
                        sub_existing.addFilterNid(filter_nid_prop, filter_nid);
                        String el_id=null;
                        if(dataJO.get("elid") != null){
                            el_id = JSON.getAsString(dataJO.get("elid"));
                            // elid is stored against the nid so publishANTOR can return it as
                            // helper_string for files with that nid.
                            sub_existing.addHelperReturnData(filter_nid, el_id);
                        }
                    }
                    JsonObject joGood = new JsonObject();
                    joGood.addProperty("status", "good");
                    joGood.addProperty("subscription",subscribe);
                    joGood.addProperty("message", "subscription to transactions with nid " + filter_nid + " added to existing list");
                    send(joGood);
                    return;

                }else{
                    // new onantor listen to all, set filter if we need to, return
                    JsonObject joGood = new JsonObject();
                    joGood.addProperty("status", "good");
                    joGood.addProperty("subscription",subscribe);
                    joGood.addProperty("message", "subscription to transactions with nid " + filter_nid + " captured");
                    sub = new Subscription(subscribe);
                    if(filter_nid != null && filter_nid_prop != null) {
                        sub.setNidFilter(filter_nid_prop, filter_nid);
                        String el_id=null;
                        if(dataJO.get("elid") != null){
                            el_id = JSON.getAsString(dataJO.get("elid"));
                            sub.addHelperReturnData(filter_nid, el_id);
                        }
                    }
                    waiting_on_data.put(subscribe,sub);
                    userSessionMap.put(this.session, waiting_on_data);
                    // Answered once stored, so a publish right after the answer reaches it.
                    send(joGood);
                    return;
                }
            }else {
                // With the names in the list, only randomtest reaches this branch.
                sub = new Subscription(subscribe);
                waiting_on_data.put(subscribe, sub);
                if ("randomtest".equals(subscribe)) {
                    JsonObject joGood = new JsonObject();
                    joGood.addProperty("status", "good");
                    joGood.addProperty("subscription", "randomtest");
                    joGood.addProperty("message", "random service started!");
                    send(joGood);
                    Runnable runnable = new Runnable() {
                        public void run() {
                            JsonObject joGood = new JsonObject();
                            Random random = new Random();
                            int min = 1;
                            int max = 100;
                            // nextInt(99) returns 0 to 98, so the values sent are 1 to 99.
                            int randomInt = random.nextInt(max - min) + min;
                            joGood.addProperty("status", "good");
                            joGood.addProperty("subscription", "randomtest");
                            joGood.addProperty("message", "random " + randomInt);
                            send(joGood);
                        }
                    };
                    // Starts immediately and repeats every 5 seconds on this connection's
                    // single-thread executor. Each randomtest request schedules another task
                    // alongside any already running.
                    executor.scheduleAtFixedRate(runnable, 0, 5, TimeUnit.SECONDS);
                } else {
                    JsonObject joGood = new JsonObject();
                    joGood.addProperty("status", "good");
                    joGood.addProperty("subscription", subscribe);
                    joGood.addProperty("message", "subscription to " + subscribe + " accepted");
                    send(joGood);
                }
                return;
            }

        }

        //SPECIAL EXTERNAL CHAINDATA ONTRANSACTION SUBSCRIPTIONS //...need specific filter
        // this is for external data back when your websocket subscriis for a larger set of trasnactions is too
        // significant for a tiny baby block to communicate.  server only notifies client if big unit of
        // chaindata (eg, large asset or new blocktimestamp) has happened and the data therein (FileIDs and NIDs
        // will be stored by whoever subscribed with counters of lazy objects, which, when they change, will
        // query annode for the lazy object to update the .../text from jetty

        if(filter_nid ==null){
            JsonObject joERROR = new JsonObject();
            joERROR.addProperty("status", "bad");
            joERROR.addProperty("subscription", subscribe);
            joERROR.addProperty("message", "must supply filter_nid if using ontransaction");
            send(joERROR);
            return;
        }
        //TODO going to be changin filter_nid to nid_filters
        Subscription sub_existing = waiting_on_data.get(subscribe);
        if(sub_existing != null){
            //there is a subscription to ontransaction already.  it is only perm for the session so it's not like
            // we are waiting on transactions and are worried about timing.  it is just a list of filters in
            // Subscription.  if there already is one, we add this filter to the list and start
            // listening for transactions to get with the lazy
            sub_existing.addFilterNid(filter_nid_prop, filter_nid);
            JsonObject joGood = new JsonObject();
            joGood.addProperty("status", "good");
            joGood.addProperty("subscription",subscribe);
            joGood.addProperty("message", "subscription to transactions with nid " + filter_nid + " added to existing list");
            send(joGood);
            return;

        }else{
            // new ontransaction
            JsonObject joGood = new JsonObject();
            joGood.addProperty("status", "good");
            joGood.addProperty("subscription",subscribe);
            joGood.addProperty("message", "subscription to transactions with nid " + filter_nid + " captured");
            sub = new Subscription(subscribe);
            // The first request sets the filter. Later requests for the same name go through
            // addFilterNid on the stored Subscription instead.
            sub.setNidFilter(filter_nid_prop, filter_nid);
            waiting_on_data.put(subscribe,sub);
            userSessionMap.put(this.session, waiting_on_data);
            send(joGood);

        }




        //TODO going to return the special chaindata filter object in Subscription.  If it's not null that means
        // we are in pig.processedAnnode and want to do some additional stuff.
    }

    @OnWebSocketError
    public void handleError(Throwable error) {
        // Timeouts and closes are expected during normal disconnects and get a one-line log.
        // Anything else prints its stack trace.
        if (error instanceof TimeoutException) {
            System.out.println("socket TimeoutException.");
        }  else if (error instanceof CloseException) {
            System.out.println("CloseException.");
        } else {
            error.printStackTrace();
        }
    }

    /**
     * Sends synchronously on the caller's thread. Nothing is sent to a closed session, and an
     * IOException is only logged, so callers never see a send failure. Every send holds the
     * session's lock: Jetty refuses a blocking send while another is pending on the same session,
     * which ended the randomtest task and dropped publishes that came close together.
     */
    private void send(JsonObject messageJO) {
        String message = gson.toJson(messageJO);
        try {
            if(this.session.isOpen()){
                synchronized (this.session) { this.session.getRemote().sendString(message); }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Disconnects without a close handshake.
     */
    private void stop() {
        try {
            this.session.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * A miner has just mined a new block.  block accepted to blockhain has cascading effect to call functions for onnewblock.
     * @param block_id
     * @param block_height
     * @param miner_id
     * @param transaction_cnt
     * @param annode_mode
     */

    public static void publishBlock(Long block_id, int block_height, Long miner_id, int transaction_cnt, int annode_mode){
        //id instead of block!
        //use the annode related sender info in annode_nonces  ?  hmmm  or too much baby block lol
        //TODO annode nonces to get or maintain a list of message wallet re non repeating of message
        CDEBUG.printf(CDEBUG.CYAN, "(publishBlock) h:" + block_height);

        JsonObject sendJO = new JsonObject();
        sendJO.addProperty("status", "good");
        sendJO.addProperty("subscription", "onblock");
        JsonObject dataJO = new JsonObject();
        // Ids go out as strings, so clients that parse JSON numbers as doubles still get all 64
        // bits.
        dataJO.addProperty("block_id", Conversions.getUnsignedString(block_id));
        dataJO.addProperty("block_height", block_height);
        dataJO.addProperty("block_miner_id", Conversions.getUnsignedString(miner_id));
        dataJO.addProperty("block_tx_cnt", transaction_cnt);
        dataJO.addProperty("annode_mode", annode_mode);
        sendJO.add("data", dataJO);
        // Serialized once and the same string is sent to every matching session.
        String message = gson.toJson(sendJO);
        for (Session session : sessions) {
            if(!session.isOpen()){
                    CDEBUG.printf(CDEBUG.CYAN, "(skipping closed session)");

            }else {
                HashMap<String, Subscription> waiting_on_data = userSessionMap.get(session);
                Subscription sub = waiting_on_data.get("onblock");
                // onblock subscribers are checked only by annode mode. No nid filter is applied to
                // blocks.
                if(sub == null || !sub.validMode(annode_mode)){
                    continue;
                }else{
                    // Sending on the common pool keeps a slow client from holding up the
                    // block-accept path that calls this. Delivery order across successive
                    // publishes is therefore not guaranteed.
                    CompletableFuture.runAsync(() -> {
                        try {
                            synchronized (session) { session.getRemote().sendString(message); }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    });
                }
            }
        }

    }

    public static void publishTX(Transaction transaction){
        BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();
        int annode_mode = BPI.getANNODEMODE();
        JsonObject sendJO = new JsonObject();
        sendJO.addProperty("status", "good");
        sendJO.addProperty("subscription", "ontransaction");
        JsonObject dataJO = transaction.getScatJsonObject();
        dataJO.addProperty("annode_mode", annode_mode);
        sendJO.add("data", dataJO);
        String message = gson.toJson(sendJO);
        for (Session session : sessions) {
            if(session.isOpen()){
                HashMap<String, Subscription> waiting_on_data = userSessionMap.get(session);
                Subscription sub = waiting_on_data.get("ontransaction");
                if(sub ==null || !sub.validMode(annode_mode)){
                    continue;
                }else {
                    // ontransaction subscribers receive only transactions that pass their nid
                    // filters.
                    if(sub.filterPass(dataJO)){
                        CompletableFuture.runAsync(() -> {
                            try {
                                synchronized (session) { session.getRemote().sendString(message); }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        });
                    }
                }
            }
        }
    }

    public static void publishANTOR(AnneFileNDE file){
        BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();
        int annode_mode = BPI.getANNODEMODE();
        JsonObject sendJO = new JsonObject();
        sendJO.addProperty("status", "good");
        sendJO.addProperty("subscription", "onantor");
        JsonObject dataJO = file.getJOForSocket();
        dataJO.addProperty("annode_mode", annode_mode);
        sendJO.add("data", dataJO);
        String message = gson.toJson(sendJO);

        for (Session session : sessions) {
            if(session.isOpen()){
                HashMap<String, Subscription> waiting_on_data = userSessionMap.get(session);
                Subscription sub = waiting_on_data.get("onantor");
                if(sub == null || !sub.validMode(annode_mode)){
                    continue;
                }else {
                    // dataJO and sendJO are reused for every session in this loop, so the
                    // helper_string of an earlier session is removed before this session's own.
                    dataJO.remove("helper_string");
                    message = gson.toJson(sendJO);
                    if(sub.getHelperString(file.getNid()) != null){
                        String helper_string = sub.getHelperString(file.getNid());
                        dataJO.addProperty("helper_string",helper_string);
                        sendJO.add("data", dataJO);
                        message = gson.toJson(sendJO);
                    }
                    if(!sub.filterPass(dataJO)){
                        continue;
                    }
                    // the lambda needs an effectively final copy of the message
                    String msg2 = message;
                    CompletableFuture.runAsync(() -> {
                        try {
                            synchronized (session) { session.getRemote().sendString(msg2); }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    });
                }
            }
        }

    }

    public static void publishMEMPOOLTX(Transaction transaction){
        BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();
        int annode_mode = BPI.getANNODEMODE();
        JsonObject sendJO = new JsonObject();
        sendJO.addProperty("status", "good");
        sendJO.addProperty("subscription", "onmempool");
        JsonObject dataJO = transaction.getScatJsonObject();
        dataJO.addProperty("annode_mode", annode_mode);
        sendJO.add("data", dataJO);
        String message = gson.toJson(sendJO);
        for (Session session : sessions) {
            if(session.isOpen()){
                HashMap<String, Subscription> waiting_on_data = userSessionMap.get(session);
                Subscription sub = waiting_on_data.get("onmempool");
                if(sub ==null || !sub.validMode(annode_mode)){
                    continue;
                }else {
                    // Mempool transactions are filtered the same way as confirmed ones, under the
                    // onmempool key.
                    if (sub.filterPass(dataJO)) {
                        CompletableFuture.runAsync(() -> {
                            try {
                                synchronized (session) { session.getRemote().sendString(message); }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        });
                    }
                }
            }
        }
    }

    public static void publishANNEX(Long txid, String state, int price_lvl,Long asset_nid, Long old_sponsor, Long new_sponsor, int block_height, Long annies){
        //just update asset nid copies everyone.  does not ride blocktime.  its asset nid to asset nid...so likely is applied to subscribed pig.js
        if(txidstate.indexOf(Conversions.getUnsignedString(txid) + state) != -1){
            return;
        }
        if (txidstate.size()>1000){
            for(int i=0; i<500;i++){
                txidstate.remove(0);
            }
        }
        txidstate.add(Conversions.getUnsignedString(txid) + state);
            CDEBUG.printf(CDEBUG.CYAN, "(publishAnnex) h:" + block_height);

            JsonObject sendJO = new JsonObject();
            sendJO.addProperty("status", "good");
            sendJO.addProperty("subscription", "onannex");
            JsonObject dataJO = new JsonObject();
            dataJO.addProperty("txid", Conversions.getUnsignedString(txid));
            dataJO.addProperty("state", state);
            dataJO.addProperty("price_lvl", price_lvl);
            dataJO.addProperty("asset_nid", Conversions.getUnsignedString(asset_nid));
            if(old_sponsor == null){
                // A missing old sponsor is sent as an empty string so the field is always present.
                dataJO.addProperty("old_sponsor_nid", "");
            }else {
                dataJO.addProperty("old_sponsor_nid", Conversions.getUnsignedString(old_sponsor));
            }
            dataJO.addProperty("new_sponsor_nid", Conversions.getUnsignedString(new_sponsor));
            dataJO.addProperty("block_height", block_height);
            dataJO.addProperty("annies", Conversions.getUnsignedString(annies));
            BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();
            int annode_mode =  BPI.getANNODEMODE();
            dataJO.addProperty("annode_mode", annode_mode);
            sendJO.add("data", dataJO);
            String message = gson.toJson(sendJO);
            for (Session session : sessions) {
                if (!session.isOpen()){
                    CDEBUG.printf(CDEBUG.CYAN, "(skipping closed session)");
                }else{
                    HashMap<String, Subscription> waiting_on_data = userSessionMap.get(session);
                    Subscription sub = waiting_on_data.get("onannex");
                    if(sub == null || !sub.validMode(annode_mode)){
                        continue;
                    }else {
                        if (sub.filterPass(dataJO)) {
                            CompletableFuture.runAsync(() -> {
                                try {
                                    synchronized (session) { session.getRemote().sendString(message); }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            });
                        }
                    }
                }
            }


    }

    /**
     * Unlike publishANNEX, there is no txid+state dedupe here, so repeated calls are all
     * delivered.
     */
    public static void publishBoosties(Long txid, String state, Long asset_nid, Long annies, int block_height, Long senderNid, int price_lvl){
        //just update asset nid copies everyone.  does not ride blocktime.  its asset nid to asset nid...so likely is applied to subscribed pig.js
        CDEBUG.printf(CDEBUG.CYAN, "(publishAnnex) h:" + block_height);
            JsonObject sendJO = new JsonObject();
            sendJO.addProperty("status", "good");
            sendJO.addProperty("subscription", "onboosties");
            JsonObject dataJO = new JsonObject();
            dataJO.addProperty("txid", Conversions.getUnsignedString(txid));
            dataJO.addProperty("state", state);
            dataJO.addProperty("asset_nid", Conversions.getUnsignedString(asset_nid));
            dataJO.addProperty("annies", Conversions.getUnsignedString(annies));
            dataJO.addProperty("block_height", block_height);
            dataJO.addProperty("sponsored_by", Conversions.getUnsignedString(senderNid));
            dataJO.addProperty("price_lvl", price_lvl);
            BlockchainProcessorImpl BPI = ANNE.getBlockchainProcessor();
            int annode_mode =  BPI.getANNODEMODE();
            dataJO.addProperty("annode_mode", annode_mode);
            sendJO.add("data", dataJO);
            String message = gson.toJson(sendJO);
            for (Session session : sessions) {
                if (!session.isOpen()){
                    CDEBUG.printf(CDEBUG.CYAN, "(skipping closed session)");
                }else {
                    HashMap<String, Subscription> waiting_on_data = userSessionMap.get(session);
                    // Only sessions holding an onboosties subscription that passes mode and filter
                    // receive this.
                    Subscription sub = waiting_on_data.get("onboosties");
                    if (sub == null || !sub.validMode(annode_mode)) {
                        continue;
                    } else {
                        if (sub.filterPass(dataJO)) {
                            CompletableFuture.runAsync(() -> {
                                try {
                                    synchronized (session) { session.getRemote().sendString(message); }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            });
                        }
                    }
                }
            }


        }

    /**
     * Goes to every open session whatever it has subscribed to. The string is sent as given,
     * synchronously on the caller's thread, one session after another.
     */
    public static void broadcastMessage(String message) {
        NetworkParametersAnneBase.getInstance().socketsLog("chaindata :::" + message);
        for (Session session : sessions) {
            if(session.isOpen()){
                try {
                    synchronized (session) { session.getRemote().sendString(message); }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
