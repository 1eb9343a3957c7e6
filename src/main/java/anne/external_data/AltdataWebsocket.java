/*
 * Jetty creates one AltdataWebsocket per connection from the class the service registers. On
 * connect, the instance adds its session to a static set shared by all instances, and on close it
 * removes that session. publishAltData wraps one altdata item in a {status,
 * subscription:onaltdata, data} envelope, serialises it once and writes it to every open session
 * in the set.
 */
package anne.external_data;

import anne.net.NetworkParametersAnneBase;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketClose;
import org.eclipse.jetty.websocket.api.annotations.OnWebSocketConnect;
import org.eclipse.jetty.websocket.api.annotations.WebSocket;
import org.eclipse.jetty.websocket.servlet.WebSocketServlet;
import org.eclipse.jetty.websocket.servlet.WebSocketServletFactory;

/**
 * Websocket feed of altdata: every open connection receives each altdata request for this node
 * and each response that the local altdata application sends out.
 */
@WebSocket
public class AltdataWebsocket {

    public static class AltdataWebsocketService extends WebSocketServlet {
        @Override
        public void configure(WebSocketServletFactory factory) {
            factory.getPolicy().setIdleTimeout(600000); //ten minutes
            factory.register(AltdataWebsocket.class);
        }
    }

    /**
     * A concurrent set, because connections open and close on Jetty threads while publishAltData
     * iterates over it.
     */
    private static final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    private static final Gson gson = new Gson();
    private Session session;

    @OnWebSocketConnect
    public void handleConnect(Session session) {
        this.session = session;
        sessions.add(session);
    }

    @OnWebSocketClose
    public void handleClose(int statusCode, String reason) {
        sessions.remove(session);
    }

    public static void publishAltData(String adid, String adtype, String adsubtype, JsonObject payload, int annode_mode, String retsig) {
        JsonObject sendJO = new JsonObject();
        sendJO.addProperty("status", "good");
        sendJO.addProperty("subscription", "onaltdata");
        JsonObject dataJO = new JsonObject();
        dataJO.addProperty("adid", adid);
        dataJO.addProperty("adtype", adtype);
        dataJO.addProperty("adsubtype", adsubtype);
        dataJO.add("adpayload", payload);
        dataJO.addProperty("annode_mode", annode_mode);
        dataJO.addProperty("retsig", retsig);
        sendJO.add("data", dataJO);
        String message = gson.toJson(sendJO);
        NetworkParametersAnneBase.getInstance().socketsLog("altdata :::" + message);
        for (Session session : sessions) {
            // A session that is closed but not yet removed is skipped rather than written to.
            if (session.isOpen()) {
                try {
                    // Locking the session stops two concurrent publishes from writing to the same
                    // connection at once.
                    synchronized (session) { session.getRemote().sendString(message); }
                } catch (IOException e) {
                    // A failed send is printed and the loop goes on to the other sessions.
                    e.printStackTrace();
                }
            }
        }
    }
}
