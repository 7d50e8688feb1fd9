package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

/**
 * Stand-in for the app's web portal, on loopback. It serves POST /ip/, where a phone reports its
 * ip, port, user and password digest: type=register adds a new user, type=change replaces the user
 * given by oldUser and oldPassword, and no type logs a known user in. It keeps its users in memory
 * and answers 200 where the report holds, else 406 with an "error" header. Started from main, it
 * also does the portal web page's part: it connects to the phone's WebSocket server on the port
 * reported last (always at 127.0.0.1), sends the welcome, then sends each JSON line typed on
 * standard input and prints each message that comes back.
 */
public class PortalStub implements HttpHandler {

    /** user name to {password digest, the phone's last port} */
    public final Map<String, String[]> users = new HashMap<>();
    private final boolean isWebPage;
    private volatile WebSocketClient webPage;
    private volatile int reports;

    public PortalStub(boolean isWebPage) {
        this.isWebPage = isWebPage;
    }

    public static HttpServer start(int port, PortalStub portal) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/ip/", portal);
        server.start();
        return server;
    }

    @Override
    public synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            form.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                    keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
        }
        String error = report(form);
        if (error != null) {
            exchange.getResponseHeaders().add("error", error);
        }
        exchange.sendResponseHeaders(error == null ? 200 : 406, -1);
        exchange.close();
        if (error == null && isWebPage) {
            openWebPage(form.get("port"), ++reports);
        }
    }

    /** Applies a phone's report; returns the error text, or null where the report holds. */
    private String report(Map<String, String> form) {
        String user = form.get("user");
        String password = form.get("password");
        String type = form.get("type");
        if ("register".equals(type)) {
            if (users.containsKey(user)) {
                return "The user name " + user + " is taken.";
            }
        } else if ("change".equals(type)) {
            String[] old = users.get(form.get("oldUser"));
            if (old == null || !old[0].equals(form.get("oldPassword"))) {
                return "The old user name or password is wrong.";
            }
            users.remove(form.get("oldUser"));
        } else if (!users.containsKey(user) || !users.get(user)[0].equals(password)) {
            return "Unknown user name or wrong password.";
        }
        users.put(user, new String[] {password, form.get("port")});
        return null;
    }

    /**
     * Connects as the web page, in the background, unless a later report comes; a refused
     * connection is tried again, 25 times at the most.
     */
    private void openWebPage(String port, int report) {
        new Thread(() -> {
            for (int tries = 0; tries < 25 && report == reports; tries++) {
                WebSocketClient page = new WebSocketClient(URI.create("ws://127.0.0.1:" + port + "/contactedit")) {
                    @Override
                    public void onOpen(ServerHandshake handshake) {
                        System.out.println("connected to the phone on port " + port);
                        send("{\"event\":\"welcome\",\"value\":\"remoteedit\"}");
                    }

                    @Override
                    public void onMessage(String message) {
                        System.out.println(message);
                    }

                    @Override
                    public void onClose(int code, String reason, boolean remote) {
                        if (code != CloseFrame.NEVER_CONNECTED) {
                            System.out.println("closed: " + code + " " + reason);
                        }
                    }

                    @Override
                    public void onError(Exception ex) {
                    }
                };
                try {
                    if (page.connectBlocking()) {
                        WebSocketClient old = webPage;
                        webPage = page;
                        if (old != null) {
                            old.close();
                        }
                        return;
                    }
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }).start();
    }

    /** Arguments: the port to listen on. */
    public static void main(String[] args) throws IOException {
        PortalStub portal = new PortalStub(true);
        start(Integer.parseInt(args[0]), portal);
        System.out.println("portal stand-in on http://127.0.0.1:" + args[0] + "; type JSON events to send to the phone");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (portal.webPage == null || !portal.webPage.getConnection().isOpen()) {
                System.out.println("no phone connected");
            } else if (!line.isBlank()) {
                portal.webPage.send(line);
            }
        }
        System.exit(0);
    }
}
