/*
 * Answers the /map.ashx types by reading and changing rows of the shared Store and shaping them
 * through Views. Main holds its lock on the store around handle, and turns a null result (an
 * unknown type) or any Store.Fail thrown here into an error reply. Position calls convert the
 * client's BD09 point to WGS84 and prefer a scenery whose radius holds it over the nearest one
 * within a limit: 3000 m for citysc and 50000 m for nearby. Registration and reset need an earlier
 * sms_code call, whose six-digit code replaces any earlier code for that phone, lasts 30 minutes
 * and is deleted once used. Favourite and SOS calls find the user from the token in the data JSON,
 * and reset changes the stored user row in place.
 */
package server;

import java.security.SecureRandom;
import java.util.Comparator;
import java.util.Set;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the replacement server: /map.ashx, the calls on sceneries, facilities, cities, search,
 * phone accounts and SMS codes, favourites and SOS reports. The SMS gateway is outside: each code
 * issued is printed on the server's output and kept, so a person trying the app can type it.
 */
final class MapApi {
    /** The types whose replies travel DES-encrypted. */
    static final Set<String> ENCRYPTED = Set.of("citysc", "getsc", "nearby", "allarea", "areainfo", "allpoint",
            "pointinfo", "getcityname_bypro", "search", "sms_code");
    private static final long SMS_LIFETIME = 30 * 60;

    private final Store store;
    private final Views views;
    private final SecureRandom random = new SecureRandom();

    MapApi(Store store, Views views) {
        this.store = store;
        this.views = views;
    }

    JSONObject handle(String type, Request r) throws Exception {
        String lang = r.param("lang");
        return switch (type) {
            case "citysc" -> citysc(r, lang);
            case "getsc" -> detail(store.need("scenery", r.num("id"), "景区不存在"), lang);
            case "nearby" -> nearby(r, lang);
            case "allarea" -> Main.ok().put("data", Views.all(sceneries(r.param("city")), s -> views.scenery(s, lang)));
            case "areainfo" -> Main.ok().put("data", new JSONObject().put("sc", new JSONArray()
                    .put(views.scenery(store.need("scenery", r.num("id"), "景区不存在"), lang))));
            case "allpoint" -> Main.ok().put("data", Views.all(sceneries(r.param("city"))
                    .flatMap(s -> store.where("facility", "mapsid", s.getInt("id"))), f -> views.facility(f, lang)));
            case "pointinfo" -> Main.ok().put("data", new JSONObject()
                    .put("sc", views.facility(store.need("facility", r.num("id"), "景点不存在"), lang)));
            case "getcityname_bypro" -> provinces();
            case "notice" -> notice(r.num("id"));
            case "search" -> search(r.param("key"), lang);
            case "sms_code" -> smsCode(r.param("mobile"));
            case "sms_reg" -> register(r.json("data"));
            case "sms_login" -> login(r.json("data"));
            case "sms_reset" -> reset(r.json("data"));
            case "sms_tag_add" -> addFav(r.json("data"));
            case "sms_tag_del" -> delFav(r.json("data"));
            case "sms_tag_list" -> favs(r.json("data"));
            case "map_sms_tag_list_lang" -> favDetails(r.json("data"));
            case "sms_gift_count" -> giftCount(phone(r.param("mobile")));
            case "location" -> sos(r.json("data"));
            default -> null;
        };
    }

    /** A city by its name, with or without the "市" that Baidu adds. */
    private JSONObject city(String name) {
        String plain = name.endsWith("市") ? name.substring(0, name.length() - 1) : name;
        return store.rows("city").stream().filter(c -> c.optString("name").equals(plain)).findFirst().orElse(null);
    }

    /** The sceneries of a city, higher level first. */
    private Stream<JSONObject> sceneries(String cityName) {
        JSONObject city = city(cityName);
        return city == null ? Stream.empty() : store.where("scenery", "city", city.getInt("id"))
                .sorted(Comparator.comparingInt((JSONObject s) -> -s.optInt("level")).thenComparingInt(s -> s.getInt("id")));
    }

    /**
     * The scenery a BD09 position lies in (within its radius), else the nearest one within limit
     * metres, else null.
     */
    private JSONObject nearest(double bdLat, double bdLng, double limit) {
        if (bdLat == 0 && bdLng == 0) {
            return null;
        }
        double[] p = Geo.bd09ToWgs84(bdLat, bdLng);
        JSONObject best = null;
        double bestScore = Double.MAX_VALUE;
        for (JSONObject s : store.rows("scenery")) {
            double d = Geo.distance(p[0], p[1], s.optDouble("lat"), s.optDouble("lng"));
            double score = d <= s.optInt("radius") ? d - 1e9 : d; // inside a scenery comes first
            if ((d <= s.optInt("radius") || d <= limit) && score < bestScore) {
                best = s;
                bestScore = score;
            }
        }
        return best;
    }

    private JSONObject citysc(Request r, String lang) {
        JSONObject data = new JSONObject().put("sc", Views.page(sceneries(r.param("city")), r.num("page"), r.num("count"),
                s -> views.scenery(s, lang)));
        JSONObject near = nearest(r.dbl("lat"), r.dbl("lng"), 3000);
        if (near != null) {
            data.put("nearby", views.scenery(near, lang));
        }
        return Main.ok().put("data", data);
    }

    private JSONObject nearby(Request r, String lang) {
        JSONObject s = nearest(r.dbl("lat"), r.dbl("lng"), 50000);
        if (s == null) {
            throw new Store.Fail("附近没有景区");
        }
        return detail(s, lang);
    }

    /** getsc and nearby: the scenery, its facilities (markers) and routes (lines). */
    private JSONObject detail(JSONObject s, String lang) {
        int id = s.getInt("id");
        return Main.ok().put("data", new JSONObject().put("sc", views.scenery(s, lang))
                .put("markers", Views.all(store.where("facility", "mapsid", id), f -> views.facility(f, lang)))
                .put("lines", Views.all(store.where("route", "mapsid", id), x -> views.route(x, lang))));
    }

    private JSONObject provinces() {
        JSONArray list = new JSONArray();
        for (JSONObject p : store.rows("province")) {
            JSONArray cities = new JSONArray();
            store.where("city", "province", p.getInt("id")).forEach(c -> cities.put(c.optString("name")));
            list.put(new JSONObject().put("name", p.optString("name")).put("citys", cities));
        }
        return Main.ok().put("provinces", list);
    }

    /** The scenery's notice that runs longest, or null. */
    private JSONObject currentNotice(int sid) {
        return store.where("notice", "mapsid", sid).max(Comparator.comparingLong(n -> n.optLong("expiry"))).orElse(null);
    }

    private JSONObject notice(int sid) {
        store.need("scenery", sid, "景区不存在");
        JSONObject n = currentNotice(sid);
        if (n == null) {
            throw new Store.Fail("暂无公告");
        }
        return Main.ok().put("data", views.announcement(n));
    }

    /**
     * Users whose nickname holds the key, and sceneries whose name, address, text or city holds it.
     */
    private JSONObject search(String key, String lang) {
        if (key.isEmpty()) {
            throw new Store.Fail("请输入关键字");
        }
        JSONArray areas = Views.all(store.rows("scenery").stream().filter(s -> {
            JSONObject city = store.find("city", s.optInt("city"));
            return Views.text(s, "name", lang).contains(key) || s.optString("name").contains(key)
                    || s.optString("address").contains(key) || s.optString("rtext").contains(key)
                    || (city != null && city.optString("name").contains(key));
        }), s -> views.scenery(s, lang));
        JSONArray users = Views.all(store.rows("user").stream().filter(u -> u.optString("nickname").contains(key)),
                u -> new JSONObject().put("uid", String.valueOf(u.getInt("id"))).put("nickname", u.optString("nickname")));
        return Main.ok().put("data", new JSONObject().put("data_user", users).put("data_area", areas));
    }

    private static String phone(String mobile) {
        if (!mobile.matches("1\\d{10}")) {
            throw new Store.Fail("手机号码格式错误");
        }
        return mobile;
    }

    private JSONObject smsCode(String mobile) {
        String phone = phone(mobile);
        String code = String.format("%06d", random.nextInt(1_000_000));
        store.delete("sms", s -> s.optString("phone").equals(phone));
        store.insert("sms", new JSONObject().put("phone", phone).put("code", code).put("time", Main.now()));
        System.out.println("SMS code for " + phone + ": " + code);
        return Main.ok().put("data", new JSONObject());
    }

    /** Checks and uses up the code last sent to phone. */
    private void useCode(String phone, String code) {
        long now = Main.now();
        boolean ok = store.rows("sms").stream().anyMatch(s -> s.optString("phone").equals(phone)
                && s.optString("code").equals(code) && now - s.optLong("time") <= SMS_LIFETIME);
        if (!ok) {
            throw new Store.Fail("验证码错误");
        }
        store.delete("sms", s -> s.optString("phone").equals(phone));
    }

    private JSONObject userByPhone(String phone) {
        return store.rows("user").stream().filter(u -> u.optString("phone").equals(phone)).findFirst().orElse(null);
    }

    private static String password(JSONObject data) {
        String pwd = data.optString("password");
        if (pwd.isEmpty()) {
            throw new Store.Fail("密码不能为空");
        }
        return pwd;
    }

    private JSONObject register(JSONObject data) {
        String phone = phone(data.optString("mobile"));
        String pwd = password(data);
        if (userByPhone(phone) != null) {
            throw new Store.Fail("该手机号已注册");
        }
        useCode(phone, data.optString("sms_code"));
        JSONObject user = store.insert("user", new JSONObject().put("phone", phone).put("pwd", pwd)
                .put("nickname", phone.substring(0, 3) + "****" + phone.substring(7)).put("sex", 0).put("sign", "")
                .put("head", "").put("inviter", data.optString("inviter")).put("mode", 0).put("isupdated", 0)
                .put("created", Main.now()));
        return Main.ok().put("data", views.token(user, store.newToken(user, 0), 0));
    }

    /** Phone and password login, shared with ThirdLogin mode 0. */
    JSONObject loginByPhone(String phone, String pwd) {
        JSONObject user = userByPhone(phone);
        if (user == null) {
            throw new Store.Fail("用户不存在");
        }
        if (!user.optString("pwd").equalsIgnoreCase(pwd)) {
            throw new Store.Fail("密码错误");
        }
        return Main.ok().put("data", views.token(user, store.newToken(user, 0), 0));
    }

    private JSONObject login(JSONObject data) {
        return loginByPhone(phone(data.optString("mobile")), password(data));
    }

    private JSONObject reset(JSONObject data) {
        String phone = phone(data.optString("mobile"));
        String pwd = password(data);
        JSONObject user = userByPhone(phone);
        if (user == null) {
            throw new Store.Fail("用户不存在");
        }
        useCode(phone, data.optString("sms_code"));
        user.put("pwd", pwd);
        return Main.ok().put("data", views.token(user, store.newToken(user, 0), 0));
    }

    /** Adds a favourite; the scenery's notice, while it runs, comes back as data. */
    private JSONObject addFav(JSONObject data) {
        int uid = store.userByToken(data.optString("token")).getInt("id");
        int sid = store.need("scenery", data.optInt("mapsid"), "景区不存在").getInt("id");
        if (store.where("fav", "uid", uid).noneMatch(f -> f.optInt("mapsid") == sid)) {
            store.insert("fav", new JSONObject().put("uid", uid).put("mapsid", sid).put("time", Main.now()));
        }
        JSONObject reply = Main.ok();
        JSONObject notice = currentNotice(sid);
        if (notice != null && notice.optLong("expiry") > Main.now()) {
            reply.put("data", views.announcement(notice));
        }
        return reply;
    }

    private JSONObject delFav(JSONObject data) {
        int uid = store.userByToken(data.optString("token")).getInt("id");
        int sid = data.optInt("mapsid");
        store.delete("fav", f -> f.optInt("uid") == uid && f.optInt("mapsid") == sid);
        return Main.ok();
    }

    private JSONObject favs(JSONObject data) {
        int uid = store.userByToken(data.optString("token")).getInt("id");
        JSONArray list = new JSONArray();
        store.where("fav", "uid", uid).forEach(f -> list.put(String.valueOf(f.optInt("mapsid"))));
        return Main.ok().put("data", list);
    }

    private JSONObject favDetails(JSONObject data) {
        int uid = store.userByToken(data.optString("token")).getInt("id");
        String lang = data.optString("lang");
        JSONArray list = new JSONArray();
        store.where("fav", "uid", uid).forEach(f -> {
            JSONObject s = store.find("scenery", f.optInt("mapsid"));
            if (s != null) {
                list.put(new JSONObject().put("id", s.getInt("id")).put("name", Views.text(s, "name", lang))
                        .put("img", views.sceneryImage(s)).put("rtext", Views.text(s, "rtext", lang))
                        .put("lat", s.optDouble("lat")).put("lng", s.optDouble("lng")));
            }
        });
        return Main.ok().put("data", list);
    }

    /** The users who registered with this phone as their inviter. */
    private JSONObject giftCount(String phone) {
        long count = store.rows("user").stream().filter(u -> u.optString("inviter").equals(phone)).count();
        return Main.ok().put("data", new JSONObject().put("count", count));
    }

    private JSONObject sos(JSONObject data) {
        JSONObject user = store.userByToken(data.optString("token"));
        store.insert("sos", new JSONObject().put("uid", user.getInt("id")).put("lat", data.optDouble("lat"))
                .put("lng", data.optDouble("lng")).put("coord", data.optString("type")).put("time", Main.now()));
        System.out.println("SOS from user " + user.getInt("id") + " (" + user.optString("phone") + ") at "
                + data.optDouble("lat") + "," + data.optDouble("lng") + " (" + data.optString("type") + ")");
        return Main.ok();
    }
}
