/*
 * Sends one POST per call to the URL given at construction and returns the reply body as UTF-8
 * text. XHR builds a JSON body from a service name and the arguments collected by addArg. POST
 * form-encodes the map given to setParam, which must be set before POST runs. Both go through
 * post, which writes the body, turns status 400 and up into an IOException, and always
 * disconnects.
 */
package com.ks.android.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Requests to a server: XHR posts a service call as JSON, POST posts form parameters. Both give
 * back the answer's body and throw when the server can't be reached or answers an error.
 */
public class HttpUtil {
    private final String url;
    /**
     * Arguments pile up and are never cleared, so a second XHR on the same object sends the
     * earlier arguments again.
     */
    private final JSONArray args = new JSONArray();
    private Map<?, ?> params;

    public HttpUtil(String url) {
        this.url = url;
    }

    public HttpUtil addArg(Object value) {
        args.put(value);
        return this;
    }

    public HttpUtil setParam(Map params) {
        this.params = params;
        return this;
    }

    /**
     * Posts {"service": service, "args": [the arguments in the order added]}.
     */
    public String XHR(String service) throws IOException, JSONException {
        JSONObject body = new JSONObject().put("service", service).put("args", args);
        return post("application/json", body.toString());
    }

    /**
     * Lombok's SneakyThrows lets the checked exceptions of URLEncoder and post leave this method
     * without being declared.
     */
    @SneakyThrows
    public String POST() {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<?, ?> e : params.entrySet()) {
            if (form.length() > 0) form.append('&');
            // Keys and values are URL-encoded and joined in the map's iteration order. A map
            // holding q = "a b" gives "q=a+b".
            form.append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8")).append('=')
                    .append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
        }
        return post("application/x-www-form-urlencoded", form.toString());
    }

    private String post(String contentType, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType + "; charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            // A status of 400 or more throws before any body is read, so an error page never
            // reaches the caller.
            if (code >= 400) throw new IOException("HTTP " + code + " from " + url);
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream answer = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                // Copies in 4 KB chunks until read returns -1 at the end of the stream.
                for (int n; (n = in.read(buffer)) > 0; ) answer.write(buffer, 0, n);
                return answer.toString("UTF-8");
            }
        } finally {
            connection.disconnect();
        }
    }
}
