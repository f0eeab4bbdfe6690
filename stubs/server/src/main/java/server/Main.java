package server;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Replacement of the app's own server, which cannot be had here: a small HTTP server (the JDK's)
 * that answers every call of the client (service.CloudMapsApiClient, CloudAnalytics) from rows it
 * stores, seeded from seed.json, and serves the media it hands out. Paths are matched without
 * regard to case; the host names of the client resolve here through the hosts file setting.
 * Also the plain stand-in for Google's spoken clips (/translate_tts on any host).
 *
 * Settings, a system property else an environment variable, and the default: port (SERVER_PORT,
 * 80), bind (SERVER_BIND, 127.0.0.1), des.key (SERVER_DES_KEY, YOUR_DES_KEY), seed (SERVER_SEED,
 * seed.json), files (SERVER_FILES, files: where uploads are kept), media.host (SERVER_MEDIA_HOST,
 * media.example: the host of the media URLs it hands out), analytics.salt (SERVER_ANALYTICS_SALT,
 * SALT_PLACEHOLDER: the client's salt of the analytics check).
 */
public final class Main {
    private static final Set<String> API_PATHS = Set.of("/map.ashx", "/interface/b2b.ashx",
            "/sdk201503/newcloud.aspx", "/activityhandler.ashx", "/myhandler.ashx");

    private final Store store;
    private final MapApi mapApi;
    private final BusinessApi businessApi;
    private final CloudApi cloudApi;
    private final Views views;
    private final Offline offline;
    private final String desKey;

    private Main(Store store, String base, String desKey, String salt) {
        this.store = store;
        this.desKey = desKey;
        this.offline = new Offline(store, base);
        this.views = new Views(store, base, offline);
        this.mapApi = new MapApi(store, views);
        this.businessApi = new BusinessApi(store, views, salt);
        this.cloudApi = new CloudApi(store, views, mapApi);
    }

    static String setting(String name, String fallback) {
        String value = System.getProperty(name);
        if (value == null) {
            value = System.getenv("SERVER_" + name.toUpperCase(Locale.ROOT).replace('.', '_'));
        }
        return value == null || value.isEmpty() ? fallback : value;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static JSONObject ok() {
        return new JSONObject().put("type", "success");
    }

    static JSONObject error(String msg) {
        return new JSONObject().put("type", "error").put("msg", msg);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        int port = Integer.parseInt(setting("port", "80"));
        String bind = setting("bind", "127.0.0.1");
        String host = setting("media.host", "media.example");
        String base = "http://" + host + (port == 80 ? "" : ":" + port);
        Store store = new Store(Path.of(setting("seed", "seed.json")), Path.of(setting("files", "files")));
        Main main = new Main(store, base, setting("des.key", "YOUR_DES_KEY"), setting("analytics.salt", "SALT_PLACEHOLDER"));

        HttpServer server = HttpServer.create(new InetSocketAddress(bind, port), 0);
        server.createContext("/", main::serve);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("Server listening on http://" + bind + ":" + port + ", media at " + base);
    }

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().toLowerCase(Locale.ROOT);
            if (path.equals("/translate_tts")) {
                Request r = new Request(ex);
                send(ex, 200, "audio/wav", Media.tone(r.param("q")));
            } else if (path.startsWith("/images/")) {
                send(ex, 200, "image/png", Media.placeholder(ex.getRequestURI().getPath()));
            } else if (path.startsWith("/files/")) {
                byte[] data = store.readFile(ex.getRequestURI().getPath().substring("/files/".length()));
                send(ex, data == null ? 404 : 200, "application/octet-stream", data == null ? new byte[0] : data);
            } else if (path.matches("/offline/\\d+\\.zip")) {
                byte[] zip;
                synchronized (store) {
                    zip = offline.zip(Request.toInt(path.replaceAll("\\D", "")));
                }
                send(ex, zip == null ? 404 : 200, "application/zip", zip == null ? new byte[0] : zip);
            } else {
                api(ex, path);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** The five paths of the client's calls. Every answer is HTTP 200 with a JSON body. */
    private void api(HttpExchange ex, String path) throws Exception {
        if (!API_PATHS.contains(path)) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        Request r = new Request(ex);
        String type = r.param("type");
        JSONObject reply;
        synchronized (store) {
            try {
                reply = switch (path) {
                    case "/map.ashx" -> mapApi.handle(type, r);
                    case "/interface/b2b.ashx" -> businessApi.handle(type, r);
                    case "/sdk201503/newcloud.aspx" -> cloudApi.handle(type, r);
                    case "/activityhandler.ashx" -> type.equals("currentactivity") ? banners() : null;
                    default -> type.equals("tosharevoice") ? share(r) : null;
                };
                if (reply == null) {
                    reply = error("未知的请求类型: " + type);
                }
            } catch (Store.Fail f) {
                reply = error(f.getMessage());
            }
        }
        System.out.println(ex.getRequestMethod() + " " + path + " type=" + type + " -> "
                + reply.optString("type") + (reply.has("msg") ? " " + reply.optString("msg") : ""));
        if (path.equals("/map.ashx") && MapApi.ENCRYPTED.contains(type)) {
            send(ex, 200, "text/plain; charset=utf-8", Crypto.encrypt(reply.toString(), desKey).getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The home carousel: the banners running now. */
    private JSONObject banners() {
        long now = now();
        return ok().put("data", Views.all(store.rows("banner").stream()
                .filter(b -> b.optLong("from") <= now && (b.optLong("to") == 0 || now <= b.optLong("to"))), b -> new JSONObject()
                .put("Title", b.optString("title")).put("PicUrl", views.image(b.optString("pic")))
                .put("LittlePicUrl", views.image(b.optString("little_pic"))).put("LinkUrl", b.optString("link"))));
    }

    /** Counts a share of a voice. */
    private JSONObject share(Request r) {
        JSONObject voice = store.need("voice", r.num("id"), "讲解不存在");
        voice.put("shares", voice.optInt("shares") + 1);
        store.insert("share", new JSONObject().put("voice", voice.getInt("id")).put("time", now()));
        return ok();
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
