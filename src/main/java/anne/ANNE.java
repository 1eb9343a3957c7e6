/*
 * Runs the node: main loads the settings into a static PropertyService and creates the
 * BlockchainProcessorImpl, and only then starts Jetty. Request handlers reach both through the
 * static getters, which return null until main has set them. One servlet context maps fixed paths
 * to the websocket, API and file servlets, and every .php path to a single configured PhpServlet.
 * main then blocks until the server stops.
 */
package anne;

import anne.external_data.AltdataWebsocket;
import anne.external_data.ChaindataWebsocket;
import anne.external_data.FileServlet;
import anne.external_data.PhpServlet;

import brs.http.APIServlet;
import brs.props.PropertyService;
import brs.props.Props;

import java.net.InetSocketAddress;
import java.util.HashMap;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

/**
 * Starts the node's external data service: loads the settings (conf/node.properties, or the file
 * named by the first argument) and serves the websocket feeds, the altdata API, files and PHP
 * pages on web.host:web.port until it is stopped.
 */
public final class ANNE {
    private static PropertyService propertyService;
    private static BlockchainProcessorImpl blockchainProcessor;

    private ANNE() {
    }

    public static PropertyService getPropertyService() {
        return propertyService;
    }

    public static BlockchainProcessorImpl getBlockchainProcessor() {
        return blockchainProcessor;
    }

    public static void main(String[] args) throws Exception {
        propertyService = new PropertyService(args.length > 0 ? args[0] : "conf/node.properties");
        blockchainProcessor = new BlockchainProcessorImpl();

        String host = propertyService.getString(Props.WEB_HOST);
        int port = propertyService.getInt(Props.WEB_PORT);
        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        context.setContextPath("/");
        context.addServlet(ChaindataWebsocket.ChainDataWebsocketService.class, "/chaindata");
        context.addServlet(AltdataWebsocket.AltdataWebsocketService.class, "/altdata");
        context.addServlet(APIServlet.class, "/anne");
        context.addServlet(FileServlet.class, "/a2a/*");

        PhpServlet phpServlet = new PhpServlet();
        HashMap<String, String> folderAliases = new HashMap<>();
        // Aliases are comma-separated prefix=folder pairs: " a=x, b = y=z" gives a→x and b→y=z,
        // because only the first '=' splits. An entry without '=' is skipped, so the empty default
        // yields no aliases.
        for (String alias : propertyService.getString(Props.PHP_FOLDER_ALIASES).split(",")) {
            String[] prefixAndFolder = alias.split("=", 2);
            if (prefixAndFolder.length == 2) {
                folderAliases.put(prefixAndFolder[0].trim(), prefixAndFolder[1].trim());
            }
        }
        phpServlet.setFolderAliases(folderAliases);
        // The holder wraps this already configured instance, so the aliases set above are the ones
        // in use; the two init parameters reach it through its servlet config.
        ServletHolder phpHolder = new ServletHolder(phpServlet);
        phpHolder.setInitParameter("resourcePath", propertyService.getString(Props.PHP_RESOURCE_PATH));
        phpHolder.setInitParameter("phpPath", propertyService.getString(Props.PHP_PATH));
        context.addServlet(phpHolder, "*.php");

        Server server = new Server(new InetSocketAddress(host, port));
        server.setHandler(context);
        server.start();
        System.out.println("ANNE external data service listening on http://" + host + ":" + port);
        // join blocks the calling thread until the server stops, so main does not return while the
        // server runs.
        server.join();
    }
}
