// Stand-in for the emotion-recognition API, which can't be had here: on 127.0.0.1 it checks a
// request's sign as Emokit makes it, with the app key that Emokit holds, and answers result
// {rc_main, rc_minor} from the heart rates in checkdata by a plain rule of its own: the mean rate
// gives rc_main, the spread of the rates rc_minor. A bad sign gets an answer without result.
package server;

import com.ks.android.util.MD5;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

import org.json.JSONObject;

public class EmotionServer {
    private final String appKey;
    private HttpServer server;

    public EmotionServer(String appKey) {
        this.appKey = appKey;
    }

    public EmotionServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/emo/api", this::serve);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/emo/api";
    }

    private void serve(HttpExchange exchange) throws IOException {
        TreeMap<String, String> params = new TreeMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        String sign = params.remove("sign");
        StringBuilder signed = new StringBuilder();
        params.forEach((k, v) -> signed.append(k).append(v));
        JSONObject answer = new JSONObject();
        try {
            if (!MD5.encode(signed + appKey).equals(sign)) {
                answer.put("code", 401).put("msg", "bad sign");
            } else {
                int n = 0, sum = 0, min = Integer.MAX_VALUE, max = 0;
                for (String rate : params.getOrDefault("checkdata", "").split(",")) {
                    if (rate.isEmpty()) continue;
                    int r = Integer.parseInt(rate.trim());
                    n++;
                    sum += r;
                    min = Math.min(min, r);
                    max = Math.max(max, r);
                }
                int mean = n == 0 ? 0 : sum / n;
                String main = mean < 60 ? "KP+" : mean <= 90 ? "YC+" : mean <= 110 ? "KA-" : "WC-";
                String minor = n == 0 || max - min <= 10 ? "YL+" : "YL-";
                answer.put("code", 200).put("result", new JSONObject().put("rc_main", main).put("rc_minor", minor));
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
