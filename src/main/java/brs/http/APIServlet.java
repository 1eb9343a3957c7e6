package brs.http;

import anne.external_data.SendAltData;
import anne.external_data.SendAltDataLocalhostAdmin;

import brs.util.JSON;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The node's API: hands a GET or POST to the handler named by its requestType parameter and
 * writes the JSON that the handler returns.
 */
public class APIServlet extends HttpServlet {

    public abstract static class JsonRequestHandler {
        /**
         * The tags and parameter names describe the handler; the servlet dispatches by requestType
         * alone.
         */
        protected JsonRequestHandler(APITag[] apiTags, String... parameters) {
        }

        protected abstract JsonElement processRequest(HttpServletRequest req);
    }

    private static final Gson gson = new Gson();
    private final Map<String, JsonRequestHandler> apiRequestHandlers = Map.of(
            "sendAltData", new SendAltData(),
            "sendAltDataLocalhostAdmin", new SendAltDataLocalhostAdmin());

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        process(req, resp);
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        process(req, resp);
    }

    private void process(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String requestType = req.getParameter("requestType");
        JsonRequestHandler handler = requestType == null ? null : apiRequestHandlers.get(requestType);
        // The admin handler is for localhost only; to anyone else it does not exist.
        if (handler instanceof SendAltDataLocalhostAdmin
                && !InetAddress.getByName(req.getRemoteAddr()).isLoopbackAddress()) {
            handler = null;
        }
        JsonElement answer = handler == null
                ? JSON.softErrorJSON("unknown requestType " + requestType)
                : handler.processRequest(req);
        resp.setContentType("application/json; charset=UTF-8");
        resp.getWriter().write(gson.toJson(answer));
    }
}
