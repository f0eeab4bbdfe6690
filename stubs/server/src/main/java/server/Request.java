package server;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

/**
 * Part of the replacement server: one call's parameters, from the query string, a form body
 * (UTF-8) or a multipart body (text parts and files), all in one map.
 */
final class Request {
    private final Map<String, String> params = new HashMap<>();
    private final Map<String, Multipart.Part> files = new HashMap<>();

    Request(HttpExchange exchange) throws IOException {
        readPairs(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (body.length == 0) {
            return;
        }
        String lower = contentType == null ? "" : contentType.toLowerCase();
        if (lower.startsWith("multipart/form-data")) {
            for (Multipart.Part part : Multipart.parse(body, Multipart.boundary(contentType))) {
                if (part.filename != null) {
                    files.put(part.name, part);
                } else {
                    params.put(part.name, part.text());
                }
            }
        } else if (lower.isEmpty() || lower.startsWith("application/x-www-form-urlencoded")) {
            readPairs(new String(body, StandardCharsets.UTF_8));
        }
    }

    private void readPairs(String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(name), decode(value));
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s; // a value the client did not encode and that holds a stray '%'
        }
    }

    String param(String name) {
        return params.getOrDefault(name, "").trim();
    }

    int num(String name) {
        return toInt(param(name));
    }

    double dbl(String name) {
        try {
            return Double.parseDouble(param(name));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** A field that holds a JSON object (data, json, Json). */
    JSONObject json(String name) {
        try {
            return new JSONObject(params.getOrDefault(name, ""));
        } catch (JSONException e) {
            throw new Store.Fail("参数错误");
        }
    }

    Multipart.Part file(String name) {
        Multipart.Part part = files.get(name);
        return part == null || part.data.length == 0 ? null : part;
    }

    static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException | NullPointerException e) {
            return 0;
        }
    }
}
