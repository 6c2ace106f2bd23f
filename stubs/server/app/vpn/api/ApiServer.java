// Stand-in for the app's API server (signup, login, server list) and for a VPN server, which can't
// be had: a small working replacement that the start and the tests run in-process on this machine.
// The VPN endpoint is a plain TCP listener that holds each connection open until it is dropped.
package app.vpn.api;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.simple.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

@SuppressWarnings("unchecked")
public class ApiServer {

    /** The chance of the share and rate prompts that login hands out; 0 keeps them off. */
    public volatile String promptProb = "0";

    private final HttpServer http;
    private final ServerSocket vpn = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
    private final Set<String> users = ConcurrentHashMap.newKeySet();
    private final List<Socket> tunnels = new CopyOnWriteArrayList<>();

    public ApiServer(int port) throws IOException {
        Thread acceptor = new Thread(() -> {
            try {
                while (true) {
                    tunnels.add(vpn.accept());
                }
            } catch (IOException stopped) {
            }
        });
        acceptor.setDaemon(true);
        acceptor.start();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/signup", exchange -> {
            String username = UUID.randomUUID().toString().replace("-", "");
            users.add(username);
            JSONObject info = new JSONObject();
            info.put("username", username);
            reply(exchange, "OK", info);
        });
        http.createContext("/login", exchange -> {
            String body = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
            if (users.contains(URLDecoder.decode(body.replaceFirst("^username=", ""), "UTF-8"))) {
                reply(exchange, "OK", loginInfo());
            } else {
                reply(exchange, "UNKNOWN_USER", new JSONObject());
            }
        });
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    private JSONObject loginInfo() {
        JSONObject info = new JSONObject();
        String[][] fields = {
            {"protocol", "serverPort"}, {"sslHeader", ""}, {"serverPort", String.valueOf(vpn.getLocalPort())},
            {"ip0", "127.0.0.1"}, {"ip1", "127.0.0.1"}, {"ip2", "127.0.0.1"},
            {"sap", "0"}, {"sdpi", "0"}, {"sudp", "0"}, {"sport", "443"},
            {"adi", "0"}, {"adil", "0"}, {"adir", "0"}, {"adb", "0"}, {"mi", "180"}, {"timeout", "30"},
            {"group", "free"}, {"rate", "0"}, {"endD", "0"}, {"ads", "0"}, {"url0", url()}};
        for (String[] field : fields) {
            info.put(field[0], field[1]);
        }
        JSONObject data = new JSONObject();
        String[][] probs = {
            {"connectAdProb", "100"}, {"resumeAdProb", "100"}, {"launchAdProb", "100"}, {"bannerProb", "100"},
            {"launchIntId", "stand-in-launch-unit"}, {"shareProb", promptProb}, {"rateProb", promptProb}};
        for (String[] prob : probs) {
            data.put(prob[0], prob[1]);
        }
        info.put("data", data);
        return info;
    }

    private static void reply(HttpExchange exchange, String status, JSONObject info) throws IOException {
        JSONObject reply = new JSONObject();
        reply.put("status", status);
        reply.put("info", info);
        byte[] body = reply.toJSONString().getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Drops every VPN connection, as a VPN server that restarts does. */
    public void drop() throws IOException {
        for (Socket tunnel : tunnels) {
            tunnel.close();
        }
        tunnels.clear();
    }

    public void close() throws IOException {
        http.stop(0);
        vpn.close();
        drop();
    }
}
