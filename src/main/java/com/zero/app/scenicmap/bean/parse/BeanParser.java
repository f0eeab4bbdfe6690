/*
 * Converts org.json objects and arrays into the app's bean objects by copying named JSON fields
 * into bean fields or setters. Every method is static and keeps no state, so callers may use them
 * in any order. The list parsers walk an array, skip elements that are not JSON objects, and hand
 * each object to a single-item parser. Nested data takes the same path: parseRoute calls
 * parseFacility for each node, and parseFacility and parseScenery call parsePhoto for each image.
 * Fields are read with opt* accessors, so a missing key gives 0, an empty string or NaN for
 * doubles instead of throwing, and a partly filled response still produces a bean.
 */
package com.zero.app.scenicmap.bean.parse;

import com.zero.app.scenicmap.bean.Announcement;
import com.zero.app.scenicmap.bean.Banner;
import com.zero.app.scenicmap.bean.Comment;
import com.zero.app.scenicmap.bean.Facility;
import com.zero.app.scenicmap.bean.OfflineInfo;
import com.zero.app.scenicmap.bean.Photo;
import com.zero.app.scenicmap.bean.Route;
import com.zero.app.scenicmap.bean.Scenery;
import com.zero.app.scenicmap.bean.SceneryVoice;
import com.zero.app.scenicmap.bean.Token;
import com.zero.app.scenicmap.bean.Track;
import com.zero.app.scenicmap.bean.TrackPoint;
import com.zero.app.scenicmap.bean.User;
import com.zero.app.scenicmap.bean.Voice;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class BeanParser {

    /**
     * 解析路线列表
     */
    public static ArrayList<Route> parseRouteList(JSONArray jsarray) {
        // The array itself must be non-null because length() is called on it directly; only its
        // elements are null-checked, so an element that is not an object is dropped and the result
        // can be shorter than the input.
        int size = jsarray.length();
        ArrayList<Route> routes = new ArrayList<Route>();
        for (int i = 0; i < size; i++) {
            JSONObject jobj = jsarray.optJSONObject(i);
            if (jobj != null) {
                Route route = parseRoute(jobj);
                routes.add(route);
            }
        }
        return routes;
    }

    /**
     * 解析单个音频
     */
    public static Voice parseVoice(JSONObject data) {
        Voice voice = new Voice();
        // The speaker's profile is read from the voice's own top-level fields, not from a nested
        // object. The keys here ("headimg", "nickname") differ from those parseUser reads
        // ("headImg", "nikeName"), so parseUser cannot be reused for this.
        User spearker = new User();

        spearker.head = data.optString("headimg");
        spearker.sex = data.optInt("sex");
        spearker.remark = data.optString("sign");
        spearker.nickname = data.optString("nickname");
        spearker.uid = data.optString("uid");
        voice.speaker = spearker;
        voice.voiceId = data.optInt("id");
        // The flag is true only when the value is exactly 1. A missing key gives optInt's 0, and
        // any other number such as 2 also gives false.
        voice.isCollected = (data.optInt("is_collection") == 1);
        voice.isLike = (data.optInt("is_point_likes") == 1);
        voice.cover = data.optString("spot_img");
        voice.collection = data.optInt("collection");
        voice.likeCount = data.optInt("point_likes");
        voice.facilityId = data.optInt("spot_id");
        voice.facilityName = data.optString("spot_name");
        voice.voiceLength = data.optInt("voice_length");
        voice.url = data.optString("voice");
        voice.rowno = data.optString("rowno");
        return voice;
    }

    /**
     * 解析景区音频列表
     */
    public static SceneryVoice parseSceneryVoice(JSONObject data) {
        SceneryVoice voice = new SceneryVoice();
        voice.scId = data.optInt("mapsid");
        voice.scName = data.optString("name");
        voice.address = data.optString("address");
        voice.img = data.optString("img");

        // Entries here use different keys from parseVoice ("spotsid" and "voiceid" instead of
        // "spot_id" and "id") and carry no speaker, so each Voice is filled inline rather than
        // through parseVoice.
        JSONArray array = data.optJSONArray("spot_data");
        if (array != null) {
            int size = array.length();
            for (int i = 0; i < size; i++) {
                JSONObject j = array.optJSONObject(i);
                if (j != null) {
                    Voice fv = new Voice();
                    fv.voiceLength = j.optInt("voice_length");
                    fv.facilityId = j.optInt("spotsid");
                    fv.voiceId = j.optInt("voiceid");
                    fv.url = j.optString("voice");
                    fv.facilityName = j.optString("name");
                    fv.likeCount = j.optInt("point_likes");
                    fv.collection = j.optInt("collection");
                    // This method appends to the voices list of the new SceneryVoice but never
                    // creates that list, so the list must already exist when SceneryVoice is
                    // constructed.
                    voice.voices.add(fv);
                }
            }
        }
        return voice;
    }

    /**
     * 转换单个足迹
     */
    public static Track parseTrack(JSONObject jobj) {
        Track track = new Track();
        // Unlike Voice.isCollected, the collection flag is kept as the raw int rather than being
        // turned into a boolean, so callers must compare it themselves.
        track.isCollected = jobj.optInt("iscollection");
        track.title = jobj.optString("title");
        track.author = jobj.optString("nickname");
        track.authorId = jobj.optString("uid");
        track.authorHead = jobj.optString("headimg");
        track.cover = jobj.optString("img");
        track.id = jobj.optInt("id");
        // Times are copied as the raw long from "post_time" with no unit conversion; a missing key
        // gives 0.
        track.triptime = jobj.optLong("post_time");
        track.commentCount = jobj.optInt("comments");
        track.collectCount = jobj.optInt("collection");
        track.likeCount = jobj.optInt("point_likes");
        track.imgCount = jobj.optInt("img_count");
        return track;
    }

    /**
     * 转换banner对象
     */
    public static Banner parseBanner(JSONObject jobj) {
        Banner banner = new Banner();
        banner.img = jobj.optString("PicUrl");
        banner.title = jobj.optString("Title");
        banner.url = jobj.optString("LinkUrl");
        banner.icon = jobj.optString("LittlePicUrl");
        return banner;
    }

    /**
     * 转换单条评论
     */
    public static Comment parseComment(JSONObject jobj, int type) {
        Comment comment = new Comment();
        comment.type = type;
        User poster = new User();
        poster.uid = jobj.optString("uid");
        poster.nickname = jobj.optString("nickname");
        // The poster's avatar uses the key "head_img", which differs from the "headimg" key in
        // parseVoice and parseTrack.
        poster.head = jobj.optString("head_img");
        poster.sex = jobj.optInt("sex");
        comment.content = jobj.optString("mark");
        comment.time = jobj.optLong("post_time");
        comment.poster = poster;
        comment.toNickname = jobj.optString("to_uid_nickname");
        return comment;
    }

    /**
     * 单个足迹点
     */
    public static TrackPoint parseTrackPoint(JSONObject jobj) {
        TrackPoint point = new TrackPoint();
        point.id = jobj.optInt("id");
        point.voice = jobj.optString("voice");
        point.voiceDuration = jobj.optInt("voice_length");
        point.content = jobj.optString("mark");
        point.image = jobj.optString("pic");
        // optDouble returns NaN, not 0, when "lat" or "lng" is missing, so code that uses these
        // coordinates should check for NaN before plotting the point.
        point.lat = jobj.optDouble("lat");
        point.commentCount = jobj.optInt("comments");
        point.likeCount = jobj.optInt("point_likes");
        point.lng = jobj.optDouble("lng");
        // The point counts as recommended only when "must" is exactly 1.
        point.recommend = (jobj.optInt("must") == 1);
        point.timestamp = jobj.optLong("travel_time");
        return point;
    }

    /**
     * 标签列表
     */
    public static ArrayList<String> parseTags(JSONArray jsarray) {
        // Every element is kept, including ones that are not strings, which optString turns into
        // text; nothing is filtered, so the result has the same size as the array.
        int size = jsarray.length();
        ArrayList<String> tags = new ArrayList<String>();
        for (int i = 0; i < size; i++) {
            tags.add(jsarray.optString(i));
        }
        return tags;
    }

    /**
     * 转换单条路线
     */
    public static Route parseRoute(JSONObject jsonObj) {
        Route route = new Route();
        route.setContent(jsonObj.optString("content"));
        route.setId(jsonObj.optInt("id"));
        route.setLevel(jsonObj.optInt("level"));
        route.setName(jsonObj.optString("name"));

        // Route nodes have the same shape as facilities, so each node goes through parseFacility
        // and keeps its images too. If the "nodes" key is missing or is not an array, the route
        // keeps whatever the Route constructor put in its node list.
        JSONArray nodes = jsonObj.optJSONArray("nodes");
        if (nodes != null) {
            int nodSize = nodes.length();
            for (int j = 0; j < nodSize; j++) {
                JSONObject nodObj = nodes.optJSONObject(j);
                if (nodObj != null) {
                    Facility point = parseFacility(nodObj);
                    route.getNodes().add(point);
                }
            }
        }
        return route;
    }

    /**
     * 设施列表
     */
    public static ArrayList<Facility> parseFacilityList(JSONArray jsarray) {
        ArrayList<Facility> sPoints = new ArrayList<Facility>();
        int size = jsarray.length();
        for (int i = 0; i < size; i++) {
            JSONObject jobj = jsarray.optJSONObject(i);
            if (jobj != null) {
                Facility point = parseFacility(jobj);
                // Points are added in array order, so list positions match the positions of the
                // object elements in the source array.
                if (point != null)
                    sPoints.add(point);
            }
        }
        return sPoints;
    }

    /**
     * 设施
     */
    public static Facility parseFacility(JSONObject jsonObj) {
        Facility sc = new Facility();
        // The owning scenic area's id ("mapsid") is stored apart from the facility's own "id".
        // When either is missing it becomes 0, which cannot be told apart from a real id of 0.
        sc.setSid(jsonObj.optInt("mapsid"));
        sc.setId(jsonObj.optInt("id"));
        sc.setName(jsonObj.optString("name"));
        sc.setLat(jsonObj.optDouble("lat"));
        sc.setLng(jsonObj.optDouble("lng"));
        sc.setCategory(jsonObj.optInt("category"));
        sc.setLevel(jsonObj.optInt("level"));
        sc.setRadius(jsonObj.optInt("radius"));
        sc.setDirection(jsonObj.optInt("direction"));
        sc.setContent(jsonObj.optString("content"));
        sc.setAddress(jsonObj.optString("address"));
        sc.setElevation(jsonObj.optInt("elevation"));
        sc.setContacts(jsonObj.optString("contacts"));
        sc.setTel(jsonObj.optString("tel"));
        sc.setRtext(jsonObj.optString("rtext"));

        // Image objects are parsed in order and appended; elements that are not objects are
        // skipped, so the photo count can be lower than the array length.
        JSONArray imgsArray = jsonObj.optJSONArray("imgs");
        if (imgsArray != null) {
            int imgSize = imgsArray.length();
            for (int in = 0; in < imgSize; in++) {
                JSONObject imgobj = imgsArray.optJSONObject(in);
                if (imgobj != null) {
                    Photo photo = parsePhoto(imgobj);
                    sc.getImgs().add(photo);
                }
            }
        }
        return sc;
    }

    /**
     * 图片
     */
    public static Photo parsePhoto(JSONObject jsonObj) {
        Photo photo = new Photo();
        photo.setId(jsonObj.optInt("id"));
        photo.setImg(jsonObj.optString("img"));
        photo.setName(jsonObj.optString("name"));
        photo.setUrl(jsonObj.optString("url"));
        // A photo can carry three image URLs ("img", "img_thumb" and "img_big") besides "url";
        // each one that is missing becomes an empty string on its own.
        photo.setThumb(jsonObj.optString("img_thumb"));
        photo.setImg_big(jsonObj.optString("img_big"));
        return photo;
    }

    /**
     * 公告
     */
    public static Announcement parseAnnouncement(JSONObject jsonObj) {
        Announcement announcement = new Announcement();
        announcement.setRtext(jsonObj.optString("rtext"));
        // The announcement title is read from the "name" key.
        announcement.setTitle(jsonObj.optString("name"));
        announcement.setExpiry(jsonObj.optLong("expiry"));
        announcement.setImgNotice(jsonObj.optString("img_notice"));
        return announcement;
    }

    /**
     * token
     */
    public static Token parseToken(JSONObject jsonObj) {
        Token token = new Token();
        token.mode = jsonObj.optInt("mode");
        token.isDataChanged = jsonObj.optInt("isupdated");
        token.token = jsonObj.optString("token");
        // The user is parsed from the same top-level object as the token, so a login-style
        // response must hold the user fields next to "token" rather than inside a nested object.
        token.user = parseUser(jsonObj);
        return token;
    }

    /**
     * user
     */
    public static User parseUser(JSONObject data) {
        User user = new User();
        user.uid = data.optString("uid");
        // The key is spelled "nikeName" here. Responses that use "nickname" leave this field
        // empty, as they do for "headImg" versus "headimg".
        user.nickname = data.optString("nikeName");
        user.sex = data.optInt("sex");
        user.remark = data.optString("sign");
        user.head = data.optString("headImg");
        // isFollow is true only when "fans_is_attention" is exactly 1.
        user.isFollow = (data.optInt("fans_is_attention") == 1);
        user.fansNum = data.optInt("fans");
        user.followNum = data.optInt("attention");
        user.voice_like = data.optInt("commentary_point_likes");
        user.track_like = data.optInt("footmark_line_point_likes");
        user.phone = data.optString("phone");
        return user;
    }

    /**
     * scenery
     */
    public static Scenery parseScenery(JSONObject jsonObj) {
        Scenery sc = new Scenery();
        sc.setId(jsonObj.optInt("id"));
        sc.setName(jsonObj.optString("name"));
        sc.setLat(jsonObj.optDouble("lat"));
        sc.setLng(jsonObj.optDouble("lng"));
        sc.setCategory(jsonObj.optInt("category"));
        sc.setLevel(jsonObj.optInt("level"));
        sc.setRadius(jsonObj.optInt("radius"));
        sc.setDirection(jsonObj.optInt("direction"));
        sc.setContent(jsonObj.optString("content"));
        sc.setAddress(jsonObj.optString("address"));
        sc.setElevation(jsonObj.optInt("elevation"));
        sc.setContacts(jsonObj.optString("contacts"));
        sc.setTel(jsonObj.optString("tel"));
        sc.setRtext(jsonObj.optString("rtext"));
        // These three counts are set as public fields, while the earlier values go through
        // setters. All three fall back to 0 when absent.
        sc.hotels = jsonObj.optInt("hotel_linked");
        sc.tickets = jsonObj.optInt("ticket_linked");
        sc.sold = jsonObj.optInt("sold");

        // OfflineInfo is created only when "offline_info" is an object; otherwise this method
        // leaves sc.offlineInfo untouched. The id and name are copied from sc, so this block must
        // stay after setId and setName. For example,
        // {"id":12,"name":"A","offline_info":{"size":2048}} gives sid 12, sceneryName "A",
        // serversize 2048 and timestamp 0.
        JSONObject offlineObj = jsonObj.optJSONObject("offline_info");
        if (offlineObj != null) {
            sc.offlineInfo = new OfflineInfo();
            sc.offlineInfo.sid = sc.getId();
            sc.offlineInfo.sceneryName = sc.getName();
            sc.offlineInfo.serversize = offlineObj.optLong("size");
            sc.offlineInfo.timestamp = offlineObj.optLong("timestamp");
            sc.offlineInfo.url = offlineObj.optString("url");
            sc.offlineInfo.city = offlineObj.optString("city");
        }
        JSONArray imgsArray = jsonObj.optJSONArray("imgs");
        if (imgsArray != null) {
            int imgSize = imgsArray.length();
            for (int in = 0; in < imgSize; in++) {
                JSONObject imgobj = imgsArray.optJSONObject(in);
                if (imgobj != null) {
                    Photo photo = parsePhoto(imgobj);
                    sc.getImgs().add(photo);
                }
            }
        }
        return sc;
    }

    /**
     * fav list
     */
    public static ArrayList<Scenery> parseFavListDetail(JSONArray jsarray) {
        ArrayList<Scenery> sPoints = new ArrayList<Scenery>();
        int size = jsarray.length();
        for (int i = 0; i < size; i++) {
            JSONObject jobj = jsarray.optJSONObject(i);
            if (jobj != null) {
                // Favourite entries are only a partial Scenery: id, name, rtext, coordinates and
                // one Photo that holds only the "img" URL. Every other field keeps its constructor
                // default, so callers should not expect a full scenery from this list.
                Scenery point = new Scenery();
                point.setId(jobj.optInt("id"));
                Photo photo = new Photo();
                photo.setImg(jobj.optString("img"));
                point.getImgs().add(photo);
                point.setRtext(jobj.optString("rtext"));
                point.setName(jobj.optString("name"));
                point.setLat(jobj.optDouble("lat"));
                point.setLng(jobj.optDouble("lng"));
                sPoints.add(point);
            }
        }
        return sPoints;
    }

    /**
     * 离线数据库列表
     */
    public static HashMap<String, OfflineInfo> parseOfflineDb(JSONArray jsarray) {
        HashMap<String, OfflineInfo> dbs = new HashMap<String, OfflineInfo>();
        int size = jsarray.length();
        for (int i = 0; i < size; i++) {
            JSONObject jsbj = jsarray.optJSONObject(i);
            if (jsbj != null) {
                OfflineInfo db = new OfflineInfo();
                // The download address is read from the "info" key, not "url" as in parseScenery's
                // offline block, and size and timestamp are not set here.
                db.sid = jsbj.optInt("id");
                db.sceneryName = jsbj.optString("name");
                db.url = jsbj.optString("info");
                // Entries are keyed by scenery name, so a later entry with the same name replaces
                // an earlier one. For example, two entries named "A" with ids 3 and 5 leave only
                // id 5 in the map. An entry with no name is stored under an empty-string key.
                dbs.put(db.sceneryName, db);
            }
        }
        return dbs;
    }

}
