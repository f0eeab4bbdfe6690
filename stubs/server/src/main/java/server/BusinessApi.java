package server;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.OptionalDouble;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Part of the replacement server: /interface/b2b.ashx, the scenery summary, hotels and rooms,
 * tickets, orders (counts and totals from the item's price), and the analytics reports that
 * com.zero.cloudmaps.CloudAnalytics posts to the same path on another host.
 */
final class BusinessApi {
    private final Store store;
    private final Views views;
    private final String analyticsSalt;

    BusinessApi(Store store, Views views, String analyticsSalt) {
        this.store = store;
        this.views = views;
        this.analyticsSalt = analyticsSalt;
    }

    JSONObject handle(String type, Request r) throws Exception {
        String lang = r.param("lang");
        return switch (type) {
            case "summary" -> summary(store.need("scenery", r.num("mapsid"), "景区不存在").getInt("id"));
            case "hotel" -> Main.ok().put("data", Views.all(store.where("hotel", "mapsid", r.num("mapsid")), h -> hotel(h, lang)));
            case "room" -> rooms(store.need("hotel", r.num("hotel_id"), "酒店不存在"), lang);
            case "ticket" -> Main.ok().put("data", Views.all(store.where("ticket", "mapsid", r.num("mapsid")), t -> ticket(t, lang)));
            case "ticketinfo" -> Main.ok().put("data", ticketInfo(store.need("ticket", r.num("ticket_id"), "门票不存在"), lang));
            case "buyticket" -> buyTicket(r);
            case "buyroom" -> buyRoom(r);
            case "GetMyOrder" -> myOrders(r);
            case "analytics" -> analytics(r);
            default -> null;
        };
    }

    private OptionalDouble roomPrice(int hotelId) {
        return store.where("room", "hotel", hotelId).mapToDouble(x -> x.optDouble("price")).min();
    }

    private static String price(OptionalDouble value) {
        return value.isPresent() ? Views.money(value.getAsDouble()) : "";
    }

    /** Items sold: the counts of the orders of one kind on one item. */
    private int sold(String kind, int item) {
        return store.rows("order").stream().filter(o -> o.optString("kind").equals(kind) && o.optInt("item") == item)
                .mapToInt(o -> o.optInt("count")).sum();
    }

    private JSONObject summary(int sid) {
        List<JSONObject> hotels = store.where("hotel", "mapsid", sid).collect(Collectors.toList());
        List<JSONObject> cars = store.where("car", "mapsid", sid).collect(Collectors.toList());
        OptionalDouble hotelPrice = hotels.stream().map(h -> roomPrice(h.getInt("id")))
                .filter(OptionalDouble::isPresent).mapToDouble(OptionalDouble::getAsDouble).min();
        return Main.ok().put("data", new JSONObject()
                .put("hotel", String.valueOf(hotels.size())).put("hotel_price", price(hotelPrice))
                .put("scenic", String.valueOf(store.count("ticket", "mapsid", sid)))
                .put("scenic_price", price(store.where("ticket", "mapsid", sid).mapToDouble(t -> t.optDouble("price1")).min()))
                .put("car", String.valueOf(cars.size()))
                .put("car_price", price(cars.stream().mapToDouble(c -> c.optDouble("price")).min()))
                .put("car_phone", cars.isEmpty() ? "" : cars.get(0).optString("phone")));
    }

    private JSONArray images(JSONObject row) {
        JSONArray list = new JSONArray();
        JSONArray imgs = row.optJSONArray("imgs");
        for (int i = 0; imgs != null && i < imgs.length(); i++) {
            list.put(views.image(imgs.optString(i)));
        }
        return list;
    }

    private JSONObject hotel(JSONObject h, String lang) {
        int id = h.getInt("id");
        int booked = store.where("room", "hotel", id).mapToInt(x -> sold("room", x.getInt("id"))).sum();
        return new JSONObject().put("id", id).put("name", Views.text(h, "name", lang))
                .put("address", h.optString("address")).put("phone", h.optString("phone"))
                .put("star", h.optInt("star")).put("round", h.optString("round"))
                .put("price", price(roomPrice(id))).put("content", Views.text(h, "content", lang))
                .put("img", images(h)).put("count", String.valueOf(booked));
    }

    private JSONObject rooms(JSONObject h, String lang) {
        JSONArray rooms = Views.all(store.where("room", "hotel", h.getInt("id"))
                .sorted(Comparator.comparingDouble(x -> x.optDouble("price"))), x -> new JSONObject()
                .put("id", x.getInt("id")).put("name", Views.text(x, "name", lang))
                .put("price", Views.money(x.optDouble("price"))).put("people", x.optString("people"))
                .put("area", x.optString("area")).put("floor", x.optString("floor"))
                .put("summary", x.optString("summary")).put("content", Views.text(x, "content", lang))
                .put("img", images(x)));
        return Main.ok().put("data", new JSONObject().put("hotel", hotel(h, lang)).put("room", rooms));
    }

    private JSONObject ticket(JSONObject t, String lang) {
        JSONArray imgs = images(t);
        return new JSONObject().put("id", t.getInt("id")).put("name", Views.text(t, "name", lang))
                .put("pic", imgs.length() > 0 ? imgs.getString(0) : "").put("price", Views.money(t.optDouble("price1")))
                .put("count", String.valueOf(sold("ticket", t.getInt("id"))));
    }

    private JSONObject ticketInfo(JSONObject t, String lang) {
        return ticket(t, lang).put("price1", Views.money(t.optDouble("price1")))
                .put("price2", Views.money(t.optDouble("price2"))).put("supplier", t.optString("supplier"))
                .put("remark", t.optString("remark")).put("feature", t.optString("feature"))
                .put("phone", t.optString("phone")).put("term", t.optString("term"))
                .put("howtogo", t.optString("howtogo")).put("img", images(t));
    }

    private JSONObject userByPhone(String phone) {
        return store.rows("user").stream().filter(u -> !phone.isEmpty() && u.optString("phone").equals(phone))
                .findFirst().orElse(null);
    }

    /** A new unpaid order for count items at the item's price. */
    private JSONObject order(String kind, JSONObject item, int mapsid, int count, JSONObject user, String phone,
                             String sellerPhone, String address) {
        if (count < 1) {
            throw new Store.Fail("数量错误");
        }
        if (phone.isEmpty()) {
            throw new Store.Fail("请输入手机号码");
        }
        double unit = kind.equals("ticket") ? item.optDouble("price1") : item.optDouble("price");
        JSONArray imgs = images(item);
        JSONObject o = store.insert("order", new JSONObject().put("kind", kind).put("item", item.getInt("id"))
                .put("mapsid", mapsid).put("name", item.optString("name")).put("count", count)
                .put("price", unit * count).put("phone", phone).put("uid", user == null ? 0 : user.getInt("id"))
                .put("seller_phone", sellerPhone).put("address", address)
                .put("pic", imgs.length() > 0 ? imgs.getString(0) : "").put("pay", 0).put("order_time", Main.now()));
        o.put("order_id", String.format("%tY%<tm%<td%06d", o.getLong("order_time") * 1000, o.getInt("id")));
        o.put("code", String.format("%08d", Math.floorMod(o.getString("order_id").hashCode(), 100_000_000)));
        return o;
    }

    private JSONObject buyTicket(Request r) {
        JSONObject t = store.need("ticket", r.num("ticket_id"), "门票不存在");
        JSONObject s = store.find("scenery", t.optInt("mapsid"));
        String phone = r.param("phone");
        JSONObject o = order("ticket", t, t.optInt("mapsid"), r.num("count"), userByPhone(phone), phone,
                t.optString("phone"), s == null ? "" : s.optString("address"));
        return Main.ok().put("data", new JSONObject().put("order_id", o.getString("order_id")).put("id", t.getInt("id"))
                .put("phone", phone).put("name", o.optString("name")).put("price", Views.money(o.optDouble("price")))
                .put("user_id", o.optInt("uid") == 0 ? "" : String.valueOf(o.optInt("uid"))).put("type", "ticket")
                .put("callback_url", "").put("pay_time", 0).put("order_time", o.getLong("order_time"))
                .put("count", String.valueOf(o.getInt("count"))));
    }

    /** The booking screen sends the user's uid in "phone"; a phone number is taken too. */
    private JSONObject buyRoom(Request r) {
        JSONObject room = store.need("room", r.num("room_id"), "房间不存在");
        JSONObject hotel = store.need("hotel", room.optInt("hotel"), "酒店不存在");
        String given = r.param("phone");
        JSONObject user = store.find("user", Request.toInt(given));
        if (user == null) {
            user = userByPhone(given);
        }
        String phone = user != null && !user.optString("phone").isEmpty() ? user.optString("phone") : given;
        order("room", room, hotel.optInt("mapsid"), r.num("count"), user, phone, hotel.optString("phone"),
                hotel.optString("address"));
        return Main.ok().put("msg", "预订成功");
    }

    private JSONObject myOrders(Request r) {
        JSONObject user = store.user(r.param("uid"));
        int uid = user.getInt("id");
        String phone = user.optString("phone");
        JSONArray list = Views.page(store.rows("order").stream()
                .filter(o -> o.optInt("uid") == uid || (!phone.isEmpty() && o.optString("phone").equals(phone)))
                .sorted(Comparator.comparingInt((JSONObject o) -> -o.getInt("id"))), r.num("page"), r.num("count"),
                o -> new JSONObject().put("order_id", o.getString("order_id")).put("name", o.optString("name"))
                        .put("price", Views.money(o.optDouble("price"))).put("seller_phone", o.optString("seller_phone"))
                        .put("address", o.optString("address")).put("count", String.valueOf(o.optInt("count")))
                        .put("pic_url", o.optString("pic")).put("type", o.optString("kind")).put("pay", o.optInt("pay"))
                        .put("code_pic_url", views.image("code/" + o.optString("code") + ".png"))
                        .put("code_value", o.optString("code")).put("order_time", o.optLong("order_time")));
        return Main.ok().put("Order", list);
    }

    /** A device report: abc must be the MD5 (hex) of token, channel and the salt. */
    private JSONObject analytics(Request r) throws Exception {
        String token = r.param("token");
        String channel = r.param("name");
        byte[] md5 = MessageDigest.getInstance("MD5").digest((token + channel + analyticsSalt).getBytes(StandardCharsets.UTF_8));
        if (token.isEmpty() || !HexFormat.of().formatHex(md5).equalsIgnoreCase(r.param("abc"))) {
            throw new Store.Fail("校验失败");
        }
        store.insert("analytics", new JSONObject().put("channel", channel).put("token", token).put("time", Main.now()));
        System.out.println("analytics report from device " + token + " (" + channel + ")");
        return Main.ok();
    }
}
