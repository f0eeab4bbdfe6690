package server;

import java.math.BigDecimal;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the replacement server: turns rows into the JSON shapes that the client's parsers read
 * (BeanParser and the inline parsers of CloudMapsApiClient), with counts computed from the rows.
 * Media URLs are absolute: seed images under /images/, uploads under /files/.
 */
final class Views {
    private final Store store;
    private final String base;
    private final Offline offline;

    Views(Store store, String base, Offline offline) {
        this.store = store;
        this.base = base;
        this.offline = offline;
    }

    String image(String file) {
        return file == null || file.isEmpty() ? "" : base + "/images/" + file;
    }

    String upload(String name) {
        return name == null || name.isEmpty() ? "" : base + "/files/" + name;
    }

    /** A text field in the language asked for (name_en, rtext_jp, ...), else the Chinese one. */
    static String text(JSONObject row, String field, String lang) {
        String suffix = switch (lang == null ? "" : lang) {
            case "en" -> "_en";
            case "ja" -> "_jp";
            case "ko" -> "_kor";
            default -> "";
        };
        String value = row.optString(field + suffix, "");
        return value.isEmpty() ? row.optString(field, "") : value;
    }

    /** Prices without a trailing ".0". */
    static String money(double value) {
        return new BigDecimal(String.valueOf(value)).stripTrailingZeros().toPlainString();
    }

    /** One page (0-based) of a list; a count of 0 or less means the whole list. */
    static JSONArray page(Stream<JSONObject> rows, int page, int count, Function<JSONObject, JSONObject> view) {
        Stream<JSONObject> s = count > 0 ? rows.skip((long) Math.max(page, 0) * count).limit(count) : rows;
        return new JSONArray(s.map(view).collect(Collectors.toList()));
    }

    static JSONArray all(Stream<JSONObject> rows, Function<JSONObject, JSONObject> view) {
        return page(rows, 0, 0, view);
    }

    JSONArray photos(String owner, int ownerId) {
        JSONArray list = new JSONArray();
        for (JSONObject p : store.photos(owner, ownerId)) {
            String img = p.optString("img");
            list.put(new JSONObject().put("id", p.getInt("id")).put("name", p.optString("name"))
                    .put("img", image(img)).put("url", image(img))
                    .put("img_big", image("big/" + img)).put("img_thumb", image("thumb/" + img)));
        }
        return list;
    }

    /** The first photo of a facility, else of its scenery. */
    String facilityImage(JSONObject facility) {
        List<JSONObject> photos = store.photos("facility", facility.getInt("id"));
        if (photos.isEmpty()) {
            photos = store.photos("scenery", facility.optInt("mapsid"));
        }
        return photos.isEmpty() ? "" : image(photos.get(0).optString("img"));
    }

    String sceneryImage(JSONObject scenery) {
        List<JSONObject> photos = store.photos("scenery", scenery.getInt("id"));
        return photos.isEmpty() ? "" : image(photos.get(0).optString("img"));
    }

    /** The fields that sceneries and facilities share (SPoint). */
    private static JSONObject spot(JSONObject row, String lang) {
        return new JSONObject().put("id", row.getInt("id")).put("name", text(row, "name", lang))
                .put("lat", row.optDouble("lat")).put("lng", row.optDouble("lng"))
                .put("category", row.optInt("category")).put("level", row.optInt("level"))
                .put("radius", row.optInt("radius")).put("direction", row.optInt("direction"))
                .put("content", text(row, "content", lang)).put("address", row.optString("address"))
                .put("elevation", row.optInt("elevation")).put("contacts", row.optString("contacts"))
                .put("tel", row.optString("tel")).put("rtext", text(row, "rtext", lang));
    }

    JSONObject scenery(JSONObject s, String lang) {
        int id = s.getInt("id");
        int sold = store.rows("order").stream()
                .filter(o -> o.optString("kind").equals("ticket") && o.optInt("mapsid") == id)
                .mapToInt(o -> o.optInt("count")).sum();
        return spot(s, lang).put("hotel_linked", store.count("hotel", "mapsid", id))
                .put("ticket_linked", store.count("ticket", "mapsid", id)).put("sold", sold)
                .put("imgs", photos("scenery", id)).put("offline_info", offline.info(s));
    }

    JSONObject facility(JSONObject f, String lang) {
        return spot(f, lang).put("mapsid", f.optInt("mapsid")).put("imgs", photos("facility", f.getInt("id")));
    }

    JSONObject route(JSONObject r, String lang) {
        JSONArray nodes = new JSONArray();
        JSONArray ids = r.optJSONArray("nodes");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject f = store.find("facility", ids.optInt(i));
            if (f != null) {
                nodes.put(facility(f, lang));
            }
        }
        return new JSONObject().put("id", r.getInt("id")).put("name", text(r, "name", lang))
                .put("level", r.optInt("level")).put("content", text(r, "content", lang)).put("nodes", nodes);
    }

    JSONObject announcement(JSONObject n) {
        return new JSONObject().put("name", n.optString("name")).put("rtext", n.optString("rtext"))
                .put("expiry", n.optLong("expiry")).put("img_notice", image(n.optString("img")));
    }

    /** A user with counts; fans_is_attention says whether user me follows this one. */
    JSONObject user(JSONObject u, int me) {
        int uid = u.getInt("id");
        int voiceLikes = store.where("voice", "uid", uid)
                .mapToInt(v -> store.count("voice_like", "voice", v.getInt("id"))).sum();
        int pointLikes = store.where("point", "uid", uid)
                .mapToInt(p -> store.count("point_like", "point", p.getInt("id"))).sum();
        return new JSONObject().put("uid", String.valueOf(uid)).put("nikeName", u.optString("nickname"))
                .put("sex", u.optInt("sex")).put("sign", u.optString("sign"))
                .put("headImg", upload(u.optString("head"))).put("phone", u.optString("phone"))
                .put("fans_is_attention", follows(me, uid) ? 1 : 0)
                .put("fans", store.count("follow", "attention_uid", uid))
                .put("attention", store.count("follow", "uid", uid))
                .put("commentary_point_likes", voiceLikes).put("footmark_line_point_likes", pointLikes);
    }

    boolean follows(int uid, int other) {
        return store.where("follow", "uid", uid).anyMatch(f -> f.optInt("attention_uid") == other);
    }

    /** A login: the token, its mode and isupdated, beside the user's own keys. */
    JSONObject token(JSONObject u, String token, int mode) {
        return user(u, 0).put("token", token).put("mode", mode).put("isupdated", u.optInt("isupdated"));
    }

    boolean marked(String table, String field, int id, int uid) {
        return store.where(table, field, id).anyMatch(r -> r.optInt("uid") == uid);
    }

    /** A voice commentary; is_collection and is_point_likes are for user me. */
    JSONObject voice(JSONObject v, int me) {
        int id = v.getInt("id");
        JSONObject spot = store.find("facility", v.optInt("spot"));
        JSONObject author = store.find("user", v.optInt("uid"));
        JSONObject o = new JSONObject().put("id", id).put("voice", upload(v.optString("file")))
                .put("voice_length", v.optInt("length")).put("spot_id", v.optInt("spot"))
                .put("spot_name", spot == null ? "" : spot.optString("name"))
                .put("spot_img", spot == null ? "" : facilityImage(spot))
                .put("collection", store.count("voice_fav", "voice", id))
                .put("point_likes", store.count("voice_like", "voice", id))
                .put("is_collection", marked("voice_fav", "voice", id, me) ? 1 : 0)
                .put("is_point_likes", marked("voice_like", "voice", id, me) ? 1 : 0)
                .put("uid", String.valueOf(v.optInt("uid")));
        if (author != null) {
            o.put("nickname", author.optString("nickname")).put("headimg", upload(author.optString("head")))
                    .put("sex", author.optInt("sex")).put("sign", author.optString("sign"));
        }
        return o;
    }

    int likes(JSONObject voice) {
        return store.count("voice_like", "voice", voice.getInt("id"));
    }

    /** A footprint line; iscollection is for user me. */
    JSONObject track(JSONObject t, int me) {
        int id = t.getInt("id");
        List<JSONObject> points = store.where("point", "track", id).collect(Collectors.toList());
        JSONObject author = store.find("user", t.optInt("uid"));
        String cover = upload(t.optString("cover"));
        if (cover.isEmpty()) {
            cover = points.stream().map(p -> upload(p.optString("pic"))).filter(s -> !s.isEmpty())
                    .findFirst().orElse("");
        }
        return new JSONObject().put("id", id).put("title", t.optString("title")).put("img", cover)
                .put("post_time", t.optLong("post_time")).put("uid", String.valueOf(t.optInt("uid")))
                .put("nickname", author == null ? "" : author.optString("nickname"))
                .put("headimg", author == null ? "" : upload(author.optString("head")))
                .put("comments", points.stream().mapToInt(p -> comments(1, p.getInt("id"))).sum())
                .put("collection", store.count("line_fav", "track", id))
                .put("point_likes", points.stream().mapToInt(p -> store.count("point_like", "point", p.getInt("id"))).sum())
                .put("img_count", points.stream().filter(p -> !p.optString("pic").isEmpty()).count())
                .put("iscollection", marked("line_fav", "track", id, me) ? 1 : 0);
    }

    JSONObject trackPoint(JSONObject p) {
        int id = p.getInt("id");
        return new JSONObject().put("id", id).put("mark", p.optString("mark"))
                .put("pic", upload(p.optString("pic"))).put("voice", upload(p.optString("voice")))
                .put("voice_length", p.optInt("voice_length")).put("lat", p.optDouble("lat"))
                .put("lng", p.optDouble("lng")).put("travel_time", p.optLong("travel_time"))
                .put("must", p.optInt("must")).put("comments", comments(1, id))
                .put("point_likes", store.count("point_like", "point", id));
    }

    int comments(int kind, int target) {
        return (int) store.where("comment", "kind", kind).filter(c -> c.optInt("target") == target).count();
    }

    JSONObject comment(JSONObject c) {
        JSONObject poster = store.find("user", c.optInt("uid"));
        JSONObject to = store.find("user", c.optInt("to_uid"));
        JSONObject o = new JSONObject().put("uid", String.valueOf(c.optInt("uid"))).put("mark", c.optString("mark"))
                .put("post_time", c.optLong("post_time")).put("to_uid_nickname", to == null ? "" : to.optString("nickname"));
        if (poster != null) {
            o.put("nickname", poster.optString("nickname")).put("head_img", upload(poster.optString("head")))
                    .put("sex", poster.optInt("sex"));
        }
        return o;
    }
}
