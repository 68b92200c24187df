// Stand-in for the health server, which can't be had here: serves xhr2.do on 127.0.0.1 and keeps,
// for each user, the records that mcHealthService/save brings, so that a run can read what arrived.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class HealthServer {
    private final Map<String, JSONArray> records = new ConcurrentHashMap<>();
    private HttpServer server;

    public HealthServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/xhr2.do", this::serve);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The host that init takes: the plug-in adds "xhr2.do". */
    public String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** What arrived for the user: an empty array when nothing did. */
    public JSONArray received(String userId) {
        return records.getOrDefault(userId, new JSONArray());
    }

    /** Takes {"service": "mcHealthService/save", "args": [userId, [record, …]]}. */
    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject answer;
        try {
            JSONObject call = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!"mcHealthService/save".equals(call.getString("service")))
                throw new IllegalArgumentException("unknown service " + call.getString("service"));
            JSONArray args = call.getJSONArray("args");
            String userId = args.getString(0);
            JSONArray data = args.getJSONArray(1);
            if (userId.isEmpty()) throw new IllegalArgumentException("no user id");
            JSONArray kept = records.computeIfAbsent(userId, k -> new JSONArray());
            synchronized (kept) {
                for (int i = 0; i < data.length(); i++) kept.put(data.getJSONObject(i));
            }
            answer = new JSONObject(Map.of("saved", data.length()));
        } catch (Exception e) {
            status = 400;
            answer = new JSONObject(Map.of("error", String.valueOf(e.getMessage())));
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
