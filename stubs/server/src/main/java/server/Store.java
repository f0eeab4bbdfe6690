package server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the replacement server: the rows it answers from, kept in memory. Tables come from the
 * seed file (provinces, cities, sceneries, facilities, photos, routes, notices, hotels, rooms,
 * tickets, cars, banners); the app's calls add the rest (users, tokens, SMS codes, favourites,
 * follows, voices, likes, collections, tracks and points, comments, orders, SOS reports, shares,
 * analytics reports). Uploaded files are kept in the files folder.
 */
final class Store {
    /** A failed call: its message goes back as {"type":"error","msg":...}. */
    static final class Fail extends RuntimeException {
        Fail(String msg) {
            super(msg);
        }
    }

    private final Map<String, List<JSONObject>> tables = new HashMap<>();
    private final Map<String, Integer> lastIds = new HashMap<>();
    private final Path files;
    private long fileCounter;

    Store(Path seed, Path files) throws IOException {
        this.files = files.toAbsolutePath().normalize();
        Files.createDirectories(this.files);
        JSONObject json = new JSONObject(Files.readString(seed, StandardCharsets.UTF_8));
        for (String table : json.keySet()) {
            JSONArray rows = json.optJSONArray(table);
            if (rows == null) {
                continue; // "about": what the file is
            }
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                rows(table).add(row);
                lastIds.merge(table, row.optInt("id"), Math::max);
            }
        }
        lastIds.putIfAbsent("user", 10000);
    }

    List<JSONObject> rows(String table) {
        return tables.computeIfAbsent(table, t -> new ArrayList<>());
    }

    Stream<JSONObject> where(String table, String field, int value) {
        return rows(table).stream().filter(r -> r.optInt(field) == value);
    }

    int count(String table, String field, int value) {
        return (int) where(table, field, value).count();
    }

    JSONObject find(String table, int id) {
        return where(table, "id", id).findFirst().orElse(null);
    }

    /** The row with that id, or a failed call with msg. */
    JSONObject need(String table, int id, String msg) {
        JSONObject row = find(table, id);
        if (row == null) {
            throw new Fail(msg);
        }
        return row;
    }

    JSONObject insert(String table, JSONObject row) {
        row.put("id", lastIds.merge(table, 1, Integer::sum));
        rows(table).add(row);
        return row;
    }

    void delete(String table, Predicate<JSONObject> which) {
        rows(table).removeIf(which);
    }

    /** The gallery of a scenery or facility (owner "scenery" or "facility"), in sequence. */
    List<JSONObject> photos(String owner, int ownerId) {
        return rows("photo").stream()
                .filter(p -> p.optString("owner").equals(owner) && p.optInt("owner_id") == ownerId)
                .sorted(Comparator.comparingInt(p -> p.optInt("sequence"))).collect(Collectors.toList());
    }

    /** The user of a uid as the client sends it (a string), or a failed call. */
    JSONObject user(String uid) {
        return need("user", Request.toInt(uid), "用户不存在");
    }

    /** The user a token was issued to, or the client's own "token无效" failure. */
    JSONObject userByToken(String token) {
        JSONObject row = rows("token").stream().filter(t -> t.optString("token").equals(token))
                .findFirst().orElseThrow(() -> new Fail("token无效"));
        return need("user", row.optInt("uid"), "token无效");
    }

    /** A new token for a login; earlier tokens of the user stay valid. */
    String newToken(JSONObject user, int mode) {
        String token = UUID.randomUUID().toString().replace("-", "");
        insert("token", new JSONObject().put("token", token).put("uid", user.getInt("id"))
                .put("mode", mode).put("time", Main.now()));
        return token;
    }

    /** Stores an upload under a new name that keeps its extension, and returns that name. */
    String saveFile(String kind, String filename, byte[] data) throws IOException {
        String ext = filename != null && filename.lastIndexOf('.') > 0
                ? filename.substring(filename.lastIndexOf('.')).replaceAll("[^.A-Za-z0-9]", "") : "";
        String name = kind + "_" + System.currentTimeMillis() + "_" + (++fileCounter) + ext;
        Files.write(files.resolve(name), data);
        return name;
    }

    /** An uploaded file, or null when there is none of that name. */
    byte[] readFile(String name) throws IOException {
        Path path = files.resolve(name).normalize();
        if (!path.startsWith(files) || !Files.isRegularFile(path)) {
            return null;
        }
        return Files.readAllBytes(path);
    }
}
