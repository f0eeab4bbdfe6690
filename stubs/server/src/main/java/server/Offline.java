package server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * Part of the replacement server: the offline package of a scenery, built from the stored rows.
 * A zip whose root holds db_<sid>.db (SQLite: dy_maps, dy_spots, dy_mapsgallery, dy_spotsgallery,
 * with the columns the client's db.SceneryManager and db.FacilityManager read) and the gallery
 * images under img_area/{original,big,thumb}/ and img_spot/{original,big,thumb}/.
 */
final class Offline {
    private static final String[] LANGS = {"", "_en", "_jp", "_kor"};
    private static final String[] LANG_CODES = {"zh", "en", "ja", "ko"};
    private static final String[] SIZES = {"original", "big", "thumb"};

    private final Store store;
    private final String base;
    private final Map<Integer, byte[]> zips = new HashMap<>();

    Offline(Store store, String base) {
        this.store = store;
        this.base = base;
    }

    /** Scenery.offline_info: where the package is, its size in bytes, its time and city. */
    JSONObject info(JSONObject scenery) {
        int sid = scenery.getInt("id");
        JSONObject city = store.find("city", scenery.optInt("city"));
        return new JSONObject().put("url", base + "/offline/" + sid + ".zip").put("size", zip(sid).length)
                .put("timestamp", scenery.optLong("updated")).put("city", city == null ? "" : city.optString("name"));
    }

    /** The package of scenery sid, or null when there is no such scenery. */
    byte[] zip(int sid) {
        return zips.computeIfAbsent(sid, id -> {
            JSONObject scenery = store.find("scenery", id);
            try {
                return scenery == null ? null : build(scenery);
            } catch (Exception e) {
                throw new IllegalStateException("offline package " + id, e);
            }
        });
    }

    private byte[] build(JSONObject scenery) throws Exception {
        int sid = scenery.getInt("id");
        List<JSONObject> facilities = store.where("facility", "mapsid", sid).collect(Collectors.toList());
        Path db = Files.createTempFile("db_" + sid, ".db");
        Files.delete(db);
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + db)) {
            try (Statement st = c.createStatement()) {
                String texts = "name TEXT, rtext TEXT, name_en TEXT, rtext_en TEXT, name_jp TEXT, rtext_jp TEXT, "
                        + "name_kor TEXT, rtext_kor TEXT, category INTEGER, lat REAL, lng REAL, radius INTEGER";
                st.execute("CREATE TABLE dy_maps (id INTEGER PRIMARY KEY, " + texts + ", citysid INTEGER)");
                st.execute("CREATE TABLE dy_spots (id INTEGER PRIMARY KEY, mapsid INTEGER, " + texts + ")");
                st.execute("CREATE TABLE dy_mapsgallery (id INTEGER PRIMARY KEY, mapsid INTEGER, img TEXT, imgdesc TEXT, sequence INTEGER)");
                st.execute("CREATE TABLE dy_spotsgallery (id INTEGER PRIMARY KEY, spotsid INTEGER, img TEXT, imgdesc TEXT, sequence INTEGER)");
            }
            insertSpot(c, "INSERT INTO dy_maps (id, citysid, name, rtext, name_en, rtext_en, name_jp, rtext_jp, name_kor, rtext_kor, "
                    + "category, lat, lng, radius) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", scenery, scenery.optInt("city"));
            for (JSONObject f : facilities) {
                insertSpot(c, "INSERT INTO dy_spots (id, mapsid, name, rtext, name_en, rtext_en, name_jp, rtext_jp, name_kor, rtext_kor, "
                        + "category, lat, lng, radius) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", f, sid);
            }
            insertPhotos(c, "INSERT INTO dy_mapsgallery (id, mapsid, img, imgdesc, sequence) VALUES (?, ?, ?, ?, ?)", "scenery", sid);
            for (JSONObject f : facilities) {
                insertPhotos(c, "INSERT INTO dy_spotsgallery (id, spotsid, img, imgdesc, sequence) VALUES (?, ?, ?, ?, ?)",
                        "facility", f.getInt("id"));
            }
        }
        byte[] dbBytes = Files.readAllBytes(db);
        Files.delete(db);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            put(zip, "db_" + sid + ".db", dbBytes);
            writeImages(zip, "img_area", store.photos("scenery", sid));
            writeImages(zip, "img_spot", facilities.stream().flatMap(f -> store.photos("facility", f.getInt("id")).stream())
                    .collect(Collectors.toList()));
        }
        return out.toByteArray();
    }

    private void insertSpot(Connection c, String sql, JSONObject row, int parent) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setInt(1, row.getInt("id"));
            ps.setInt(2, parent);
            for (int i = 0; i < LANGS.length; i++) {
                ps.setString(3 + 2 * i, Views.text(row, "name", LANG_CODES[i]));
                ps.setString(4 + 2 * i, Views.text(row, "rtext", LANG_CODES[i]));
            }
            ps.setInt(11, row.optInt("category"));
            ps.setDouble(12, row.optDouble("lat"));
            ps.setDouble(13, row.optDouble("lng"));
            ps.setInt(14, row.optInt("radius"));
            ps.executeUpdate();
        }
    }

    private void insertPhotos(Connection c, String sql, String owner, int ownerId) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (JSONObject p : store.photos(owner, ownerId)) {
                ps.setInt(1, p.getInt("id"));
                ps.setInt(2, ownerId);
                ps.setString(3, p.optString("img"));
                ps.setString(4, p.optString("name"));
                ps.setInt(5, p.optInt("sequence"));
                ps.executeUpdate();
            }
        }
    }

    private static void writeImages(ZipOutputStream zip, String folder, List<JSONObject> photos) throws IOException {
        put(zip, folder + "/", null);
        for (String size : SIZES) {
            put(zip, folder + "/" + size + "/", null);
            for (JSONObject p : photos) {
                String img = p.optString("img");
                put(zip, folder + "/" + size + "/" + img, Media.placeholder("/" + size + "/" + img));
            }
        }
    }

    /** One entry; a name ending in "/" is a folder. Fixed times keep the size the same. */
    private static void put(ZipOutputStream zip, String name, byte[] data) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setTime(0);
        zip.putNextEntry(entry);
        if (data != null) {
            zip.write(data);
        }
        zip.closeEntry();
    }
}
