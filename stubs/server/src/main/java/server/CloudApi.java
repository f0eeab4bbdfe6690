package server;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the replacement server: /SDK201503/NewCloud.aspx, the social calls. Users (third-party
 * and phone logins, profiles, follows), voice commentaries (uploads, rankings, likes,
 * collections), footprint lines and their points, and comments on points, sceneries, facilities
 * and voices.
 */
final class CloudApi {
    /** Comment kinds as the client numbers them, with the key that names the target. */
    private static final String[] COMMENT_KEYS = {null, "footmark_point_id", "mapsid", "spotsid", "commentary_id"};
    private static final String[] COMMENT_TABLES = {null, "point", "scenery", "facility", "voice"};

    private final Store store;
    private final Views views;
    private final MapApi mapApi;
    private final Random random = new Random();

    CloudApi(Store store, Views views, MapApi mapApi) {
        this.store = store;
        this.views = views;
        this.mapApi = mapApi;
    }

    JSONObject handle(String type, Request r) throws Exception {
        return switch (type) {
            case "ThirdLogin" -> thirdLogin(r.json("Json"));
            case "UpdateUser" -> updateUser(r.json("json"), r.file("img"));
            case "QueryUser" -> Main.ok().put("data", views.user(store.user(r.json("json").optString("uid")), 0));
            case "AddAttention" -> follow(r.json("json"));
            case "CancelAttention" -> unfollow(r.json("json"));
            case "QueryAttention" -> Main.ok().put("query", views.follows(uid(r.json("json"), "uid"),
                    uid(r.json("json"), "attention_uid")) ? 1 : 0);
            case "GetAttention" -> following(r.json("json"));
            case "GetFans" -> fans(r.json("json"));
            case "AddCommentary" -> addVoice(r);
            case "GetCommentariesNew" -> topVoices(r.json("json"));
            case "GetCommentariesNewById" -> voiceById(r.json("json"));
            case "GetCommentariesByMapsid" -> voicesBy(r.json("json"), "mapsid");
            case "GetCommentariesBySpotsid" -> voicesBy(r.json("json"), "spotsid");
            case "GetCommentariesByUid" -> voicesOfUser(r.json("json"));
            case "GetCommentaryCollection" -> collectedVoices(r.json("json"));
            case "GetCommentariesNewSpotById" -> pkers(r.json("json"));
            case "RandomPKCommentary" -> randomSpot();
            case "AddCommentaryPointLikes" -> mark("voice_like", "voice", voiceId(r.json("json")), r.json("json"), "点赞成功", "已经赞过了");
            case "CancelCommentaryPointLikes" -> unmark("voice_like", "voice", voiceId(r.json("json")), r.json("json"), "还没有赞过");
            case "AddCommentaryCollection" -> mark("voice_fav", "voice", voiceId(r.json("json")), r.json("json"), "收藏成功", "已经收藏过了");
            case "CancelCommentaryCollection" -> unmark("voice_fav", "voice", voiceId(r.json("json")), r.json("json"), "还没有收藏");
            case "DelCommentary" -> deleteVoice(r);
            case "addline" -> addLine(r);
            case "addpoint" -> addPoint(r);
            case "getlines" -> lines(r.json("json"), store.rows("track").stream(), 0);
            case "getpoints" -> points(r.json("json"));
            case "GetLinesByUid" -> linesOfUser(r.json("json"));
            case "GetLineCollection" -> collectedLines(r.json("json"));
            case "GetLinesByMapsid" -> linesOfScenery(r.json("json"));
            case "AddLineCollection" -> mark("line_fav", "track", lineId(r), form(r), "收藏成功", "已经收藏过了");
            case "CancelLineCollection" -> unmark("line_fav", "track", lineId(r), form(r), "还没有收藏");
            case "AddPointPointLikes" -> mark("point_like", "point",
                    store.need("point", r.num("footmark_point_id"), "足迹点不存在").getInt("id"), form(r), "点赞成功", "已经赞过了");
            case "delline" -> deleteLine(r);
            case "GetPointComments" -> comments(1, r.json("json"));
            case "GetMapsComments" -> comments(2, r.json("json"));
            case "GetSpotsComments" -> comments(3, r.json("json"));
            case "GetCommentaryComment" -> comments(4, r.json("json"));
            case "AddPointComment" -> addComment(1, r);
            case "AddMapsComment" -> addComment(2, r);
            case "AddSpotsComment" -> addComment(3, r);
            case "UploadCommentaryComment" -> addComment(4, r);
            default -> null;
        };
    }

    /** The id of a user named in a JSON field (0 when absent or unknown). */
    private int uid(JSONObject j, String field) {
        JSONObject u = store.find("user", Request.toInt(j.optString(field)));
        return u == null ? 0 : u.getInt("id");
    }

    private static JSONObject form(Request r) {
        return new JSONObject().put("uid", r.param("uid"));
    }

    // ---- users

    private JSONObject thirdLogin(JSONObject j) {
        int mode = j.optInt("mode", -1);
        String id = j.optString("uid");
        if (mode == 0) {
            return mapApi.loginByPhone(id, j.optString("pwd"));
        }
        if (mode < 1 || mode > 3 || id.isEmpty()) {
            throw new Store.Fail("登录方式错误");
        }
        JSONObject user = store.rows("user").stream()
                .filter(u -> u.optInt("mode") == mode && u.optString("openid").equals(id)).findFirst().orElse(null);
        if (user == null) {
            user = store.insert("user", new JSONObject().put("mode", mode).put("openid", id).put("phone", "")
                    .put("sex", 0).put("sign", "").put("head", "").put("isupdated", 0).put("created", Main.now()));
            user.put("nickname", "用户" + user.getInt("id"));
        }
        return Main.ok().put("data", views.token(user, store.newToken(user, mode), mode));
    }

    /** Profile change by token; an empty phone keeps the old one. */
    private JSONObject updateUser(JSONObject j, Multipart.Part img) throws Exception {
        JSONObject user = store.userByToken(j.optString("token"));
        String phone = j.optString("phone").trim();
        if (!phone.isEmpty() && !phone.equals(user.optString("phone"))) {
            if (!phone.matches("1\\d{10}")) {
                throw new Store.Fail("手机号码格式错误");
            }
            if (store.rows("user").stream().anyMatch(u -> u.optString("phone").equals(phone))) {
                throw new Store.Fail("该手机号已被绑定");
            }
            user.put("phone", phone);
        }
        if (!j.optString("nikeName").trim().isEmpty()) {
            user.put("nickname", j.optString("nikeName").trim());
        }
        if (j.has("sex")) {
            user.put("sex", j.optInt("sex"));
        }
        if (j.has("sign")) {
            user.put("sign", j.optString("sign"));
        }
        if (img != null) {
            user.put("head", store.saveFile("head", img.filename, img.data));
        }
        user.put("isupdated", 1);
        return Main.ok().put("data", views.user(user, 0));
    }

    private JSONObject follow(JSONObject j) {
        int me = store.user(j.optString("uid")).getInt("id");
        int other = store.user(j.optString("attention_uid")).getInt("id");
        if (me == other) {
            throw new Store.Fail("不能关注自己");
        }
        if (views.follows(me, other)) {
            throw new Store.Fail("已经关注过了");
        }
        store.insert("follow", new JSONObject().put("uid", me).put("attention_uid", other).put("time", Main.now()));
        return Main.ok().put("attention_uid", String.valueOf(other));
    }

    private JSONObject unfollow(JSONObject j) {
        int me = store.user(j.optString("uid")).getInt("id");
        int other = Request.toInt(j.optString("attention_uid"));
        if (!views.follows(me, other)) {
            throw new Store.Fail("还没有关注");
        }
        store.delete("follow", f -> f.optInt("uid") == me && f.optInt("attention_uid") == other);
        return Main.ok();
    }

    private JSONObject following(JSONObject j) {
        int uid = store.user(j.optString("uid")).getInt("id");
        return Main.ok().put("data", Views.all(store.where("follow", "uid", uid)
                .map(f -> store.find("user", f.optInt("attention_uid"))), u -> views.user(u, uid)));
    }

    private JSONObject fans(JSONObject j) {
        int uid = store.user(j.optString("uid")).getInt("id");
        int me = uid(j, "me_uid");
        return Main.ok().put("data", Views.all(store.where("follow", "attention_uid", uid)
                .map(f -> store.find("user", f.optInt("uid"))), u -> views.user(u, me)));
    }

    // ---- voice commentaries

    /** Most liked first, then the earlier. */
    private Comparator<JSONObject> ranking() {
        return Comparator.comparingInt((JSONObject v) -> -views.likes(v)).thenComparingInt(v -> v.getInt("id"));
    }

    private static Comparator<JSONObject> newest() {
        return Comparator.comparingInt((JSONObject v) -> -v.getInt("id"));
    }

    private int voiceId(JSONObject j) {
        return store.need("voice", Request.toInt(j.optString("id")), "讲解不存在").getInt("id");
    }

    private JSONObject addVoice(Request r) throws Exception {
        int uid = store.user(r.param("uid")).getInt("id");
        int spot = store.need("facility", r.num("spotsid"), "景点不存在").getInt("id");
        Multipart.Part voice = r.file("voice");
        if (voice == null) {
            throw new Store.Fail("没有收到语音文件");
        }
        store.insert("voice", new JSONObject().put("uid", uid).put("spot", spot).put("length", r.num("voice_length"))
                .put("file", store.saveFile("voice", voice.filename, voice.data)).put("created", Main.now()).put("shares", 0));
        return Main.ok();
    }

    /** Type 1 the most liked, 2 the newest, 3 the nearest to lat/lng (BD09). */
    private JSONObject topVoices(JSONObject j) {
        int me = uid(j, "uid");
        Comparator<JSONObject> order;
        switch (j.optInt("type")) {
            case 1 -> order = ranking();
            case 2 -> order = newest();
            case 3 -> {
                double[] p = Geo.bd09ToWgs84(j.optDouble("lat", 0), j.optDouble("lng", 0));
                order = Comparator.comparingDouble(v -> {
                    JSONObject f = store.find("facility", v.optInt("spot"));
                    return f == null ? Double.MAX_VALUE : Geo.distance(p[0], p[1], f.optDouble("lat"), f.optDouble("lng"));
                });
            }
            default -> throw new Store.Fail("参数错误");
        }
        return Main.ok().put("data", Views.page(store.rows("voice").stream().sorted(order),
                j.optInt("page"), j.optInt("count"), v -> views.voice(v, me)));
    }

    private JSONObject voiceById(JSONObject j) {
        JSONObject v = store.need("voice", Request.toInt(j.optString("commentary_id")), "讲解不存在");
        JSONObject spot = store.find("facility", v.optInt("spot"));
        return Main.ok().put("data", views.voice(v, uid(j, "uid")).put("spot_rtext", spot == null ? "" : spot.optString("rtext")));
    }

    /** The voices on one scenery (mapsid) or one facility (spotsid), of one sex when sex is 1 or 2. */
    private JSONObject voicesBy(JSONObject j, String key) {
        int id = j.optInt(key);
        int sex = j.optInt("sex");
        Stream<JSONObject> voices = store.rows("voice").stream().filter(v -> {
            JSONObject f = store.find("facility", v.optInt("spot"));
            JSONObject author = store.find("user", v.optInt("uid"));
            boolean place = f != null && (key.equals("mapsid") ? f.optInt("mapsid") == id : f.getInt("id") == id);
            return place && (sex == 0 || (author != null && author.optInt("sex") == sex));
        });
        return Main.ok().put("data", Views.page(voices.sorted(ranking()), j.optInt("page"), j.optInt("count"),
                v -> views.voice(v, 0)));
    }

    /** A user's voices grouped by scenery, the scenery of the newest voice first. */
    private JSONObject voicesOfUser(JSONObject j) {
        int uid = store.user(j.optString("uid")).getInt("id");
        Map<Integer, List<JSONObject>> groups = new LinkedHashMap<>();
        store.where("voice", "uid", uid).sorted(newest()).forEach(v -> {
            JSONObject f = store.find("facility", v.optInt("spot"));
            if (f != null) {
                groups.computeIfAbsent(f.optInt("mapsid"), k -> new ArrayList<>()).add(v);
            }
        });
        List<JSONObject> rows = new ArrayList<>();
        groups.forEach((sid, voices) -> {
            JSONObject s = store.find("scenery", sid);
            JSONArray spots = new JSONArray();
            for (JSONObject v : voices) {
                JSONObject f = store.find("facility", v.optInt("spot"));
                spots.put(new JSONObject().put("voiceid", v.getInt("id")).put("spotsid", f.getInt("id"))
                        .put("name", f.optString("name")).put("voice", views.upload(v.optString("file")))
                        .put("voice_length", v.optInt("length")).put("point_likes", views.likes(v))
                        .put("collection", store.count("voice_fav", "voice", v.getInt("id"))));
            }
            rows.add(new JSONObject().put("mapsid", sid).put("name", s == null ? "" : s.optString("name"))
                    .put("address", s == null ? "" : s.optString("address"))
                    .put("img", s == null ? "" : views.sceneryImage(s)).put("spot_data", spots));
        });
        return Main.ok().put("data", Views.page(rows.stream(), j.optInt("page"), j.optInt("count"), g -> g));
    }

    private JSONObject collectedVoices(JSONObject j) {
        int uid = store.user(j.optString("uid")).getInt("id");
        return Main.ok().put("data", Views.page(store.where("voice_fav", "uid", uid).sorted(newest())
                .map(f -> store.find("voice", f.optInt("voice"))), j.optInt("page"), j.optInt("count"), v -> views.voice(v, uid)));
    }

    /** The ranked voices of one facility with their rank (rowno); "me" holds the user's own, on page 0. */
    private JSONObject pkers(JSONObject j) {
        int spot = store.need("facility", Request.toInt(j.optString("spot_id")), "景点不存在").getInt("id");
        int me = uid(j, "uid");
        List<JSONObject> ranked = store.where("voice", "spot", spot).sorted(ranking()).collect(Collectors.toList());
        List<JSONObject> rows = new ArrayList<>();
        for (int i = 0; i < ranked.size(); i++) {
            rows.add(views.voice(ranked.get(i), me).put("rowno", String.valueOf(i + 1)));
        }
        JSONArray mine = new JSONArray();
        if (j.optInt("page") == 0 && me != 0) {
            rows.stream().filter(v -> v.optString("uid").equals(String.valueOf(me))).forEach(mine::put);
        }
        return Main.ok().put("total", ranked.size()).put("me", mine)
                .put("data", Views.page(rows.stream(), j.optInt("page"), j.optInt("count"), v -> v));
    }

    /** A random commentary point (category 4) to record a voice for. */
    private JSONObject randomSpot() {
        List<JSONObject> spots = store.where("facility", "category", 4).collect(Collectors.toList());
        if (spots.isEmpty()) {
            throw new Store.Fail("暂无讲解点");
        }
        JSONObject f = spots.get(random.nextInt(spots.size()));
        return Main.ok().put("data", new JSONObject().put("map_id", f.optInt("mapsid")).put("spot_id", f.getInt("id"))
                .put("name", f.optString("name")).put("rtext", f.optString("rtext")).put("spot_img", views.facilityImage(f)));
    }

    /** A like or a collection of user j.uid on target; the reply names the target in "id". */
    private JSONObject mark(String table, String field, int target, JSONObject j, String done, String twice) {
        int uid = store.user(j.optString("uid")).getInt("id");
        if (views.marked(table, field, target, uid)) {
            throw new Store.Fail(twice);
        }
        store.insert(table, new JSONObject().put(field, target).put("uid", uid).put("time", Main.now()));
        return Main.ok().put("id", target).put("msg", done);
    }

    private JSONObject unmark(String table, String field, int target, JSONObject j, String missing) {
        int uid = store.user(j.optString("uid")).getInt("id");
        if (!views.marked(table, field, target, uid)) {
            throw new Store.Fail(missing);
        }
        store.delete(table, x -> x.optInt(field) == target && x.optInt("uid") == uid);
        return Main.ok().put("id", target);
    }

    /** Only the author deletes; likes, collections and comments go with the voice. */
    private JSONObject deleteVoice(Request r) {
        JSONObject v = store.need("voice", r.num("id"), "讲解不存在");
        int id = v.getInt("id");
        if (v.optInt("uid") != store.user(r.param("uid")).getInt("id")) {
            throw new Store.Fail("只能删除自己的讲解");
        }
        store.delete("voice", x -> x.getInt("id") == id);
        store.delete("voice_like", x -> x.optInt("voice") == id);
        store.delete("voice_fav", x -> x.optInt("voice") == id);
        store.delete("comment", c -> c.optInt("kind") == 4 && c.optInt("target") == id);
        return Main.ok().put("id", id);
    }

    // ---- footprint lines and points

    private int lineId(Request r) {
        return store.need("track", r.num("footmark_Line_id"), "足迹不存在").getInt("id");
    }

    private JSONObject addLine(Request r) throws Exception {
        int uid = store.user(r.param("uid")).getInt("id");
        Multipart.Part pic = r.file("pic");
        long postTime = r.param("post_time").isEmpty() ? Main.now() : (long) r.dbl("post_time");
        JSONObject t = store.insert("track", new JSONObject().put("uid", uid).put("title", r.param("title"))
                .put("cover", pic == null ? "" : store.saveFile("cover", pic.filename, pic.data)).put("post_time", postTime));
        return Main.ok().put("parent_id", t.getInt("id"));
    }

    private JSONObject addPoint(Request r) throws Exception {
        JSONObject t = store.need("track", r.num("parent_id"), "足迹不存在");
        int uid = store.user(r.param("uid")).getInt("id");
        if (t.optInt("uid") != uid) {
            throw new Store.Fail("只能给自己的足迹添加足迹点");
        }
        Multipart.Part pic = r.file("pic");
        Multipart.Part voice = r.file("voice");
        store.insert("point", new JSONObject().put("track", t.getInt("id")).put("uid", uid)
                .put("lat", r.dbl("lat")).put("lng", r.dbl("lng")).put("travel_time", (long) r.dbl("travel_time"))
                .put("mark", r.param("mark")).put("must", r.num("must")).put("voice_length", r.num("voice_length"))
                .put("pic", pic == null ? "" : store.saveFile("pic", pic.filename, pic.data))
                .put("voice", voice == null ? "" : store.saveFile("voice", voice.filename, voice.data)));
        return Main.ok();
    }

    /** A page of lines, the latest first; iscollection is for user me. */
    private JSONObject lines(JSONObject j, Stream<JSONObject> tracks, int me) {
        return Main.ok().put("data", Views.page(tracks.sorted(Comparator.comparingLong((JSONObject t) -> -t.optLong("post_time"))
                .thenComparing(newest())), j.optInt("page"), j.optInt("count"), t -> views.track(t, me)));
    }

    private JSONObject points(JSONObject j) {
        JSONObject t = store.need("track", Request.toInt(j.optString("parent_id")), "足迹不存在");
        return Main.ok().put("line", views.track(t, uid(j, "uid"))).put("data", Views.page(
                store.where("point", "track", t.getInt("id")).sorted(Comparator.comparingLong((JSONObject p) -> p.optLong("travel_time"))
                        .thenComparingInt(p -> p.getInt("id"))), j.optInt("page"), j.optInt("count"), views::trackPoint));
    }

    private JSONObject linesOfUser(JSONObject j) {
        int uid = store.user(j.optString("uid")).getInt("id");
        return lines(j, store.where("track", "uid", uid), uid);
    }

    private JSONObject collectedLines(JSONObject j) {
        int uid = store.user(j.optString("uid")).getInt("id");
        return lines(j, store.where("line_fav", "uid", uid).map(f -> store.find("track", f.optInt("track"))), uid);
    }

    /** Lines with a point (BD09) inside the scenery's radius. */
    private JSONObject linesOfScenery(JSONObject j) {
        JSONObject s = store.need("scenery", j.optInt("mapsid"), "景区不存在");
        return lines(j, store.rows("track").stream().filter(t -> store.where("point", "track", t.getInt("id")).anyMatch(p -> {
            double[] w = Geo.bd09ToWgs84(p.optDouble("lat"), p.optDouble("lng"));
            return Geo.distance(w[0], w[1], s.optDouble("lat"), s.optDouble("lng")) <= s.optInt("radius");
        })), 0);
    }

    /** Only the author deletes; points, their likes and comments, and collections go with it. */
    private JSONObject deleteLine(Request r) {
        JSONObject t = store.need("track", r.num("id"), "足迹不存在");
        int id = t.getInt("id");
        if (t.optInt("uid") != store.user(r.param("uid")).getInt("id")) {
            throw new Store.Fail("只能删除自己的足迹");
        }
        List<Integer> points = store.where("point", "track", id).map(p -> p.getInt("id")).collect(Collectors.toList());
        store.delete("point_like", x -> points.contains(x.optInt("point")));
        store.delete("comment", c -> c.optInt("kind") == 1 && points.contains(c.optInt("target")));
        store.delete("point", p -> p.optInt("track") == id);
        store.delete("line_fav", x -> x.optInt("track") == id);
        store.delete("track", x -> x.getInt("id") == id);
        return Main.ok().put("id", id);
    }

    // ---- comments

    private JSONObject comments(int kind, JSONObject j) {
        int target = Request.toInt(j.optString(COMMENT_KEYS[kind]));
        return Main.ok().put("data", Views.page(store.where("comment", "kind", kind).filter(c -> c.optInt("target") == target)
                .sorted(newest()), j.optInt("page"), j.optInt("count"), views::comment));
    }

    private JSONObject addComment(int kind, Request r) {
        int uid = store.user(r.param("uid")).getInt("id");
        int target = store.need(COMMENT_TABLES[kind], r.num(COMMENT_KEYS[kind]), "评论对象不存在").getInt("id");
        if (r.param("mark").isEmpty()) {
            throw new Store.Fail("评论内容不能为空");
        }
        store.insert("comment", new JSONObject().put("kind", kind).put("target", target).put("uid", uid)
                .put("to_uid", r.num("to_uid")).put("mark", r.param("mark")).put("post_time", Main.now()));
        return Main.ok();
    }
}
