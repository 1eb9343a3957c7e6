package anne;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Starts the node as its users do, through ANNE.main with a settings file, once per test JVM, and
 * talks to it through HTTP and websocket clients. What the node prints is kept, so that tests can
 * see the lines that the peer network stand-in writes in place of sending.
 */
public final class TestNode {
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private static final HttpClient http = HttpClient.newHttpClient();
    private static int port;

    private TestNode() {
    }

    public static void start(String... settings) throws Exception {
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        Path props = Files.createTempFile("node", ".properties");
        Files.writeString(props, "web.port=" + port + "\n" + String.join("\n", settings) + "\n");
        PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                printed.write(b);
                console.write(b);
            }
        }, true));
        Thread node = new Thread(() -> {
            try {
                ANNE.main(new String[] {props.toString()});
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        node.setDaemon(true);
        node.start();
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("the node did not start");
    }

    public static HttpResponse<String> get(String pathAndQuery) throws Exception {
        return http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + pathAndQuery)).build(),
                HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Waits up to five seconds for the node to print a line holding text.
     */
    public static boolean printedSoon(String text) throws InterruptedException {
        for (int i = 0; i < 50; i++) {
            if (printed().contains(text)) {
                return true;
            }
            Thread.sleep(100);
        }
        return false;
    }

    public static String printed() {
        return printed.toString();
    }

    /**
     * A websocket client that keeps each message it receives.
     */
    public static final class Client implements WebSocket.Listener {
        public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        public final WebSocket socket;
        private final StringBuilder part = new StringBuilder();

        public Client(String path) {
            socket = http.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + port + path), this).join();
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            part.append(data);
            if (last) {
                received.add(part.toString());
                part.setLength(0);
            }
            webSocket.request(1);
            return null;
        }

        public void send(String message) {
            socket.sendText(message, true).join();
        }

        /**
         * The next message, waiting up to ten seconds; null when none came.
         */
        public String next() throws InterruptedException {
            return received.poll(10, TimeUnit.SECONDS);
        }
    }
}
