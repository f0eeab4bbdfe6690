/*
 * Constants shared across the app: server host, port and timeouts, preference and intent keys,
 * default coordinates, drawable id arrays for map markers, filter icons and cluster icons, numeric
 * API identifiers and request parameter names. Each API identifier is NUMBER_OF_API_BASE plus a
 * fixed offset.
 */
package com.zero.app.scenicmap;

public class Constants {

    /**
     * Host only, with no scheme or port. Callers pair it with BASE_PORT.
     */
    public static final String BASE_URL = "api.example";
    public static final int BASE_PORT = 3590;
    public static final int SOCKET_TIMEOUT = 30000;
    public static final int HTTP_TIMEOUT = 5000;
    /**
     * The action string starts with the same prefix as BuildConfig.APPLICATION_ID.
     */
    public static final String ACTION_NOTICE_RECEIVED = "com.zero.app.scenicmap.NOTICE_RECEIVED";
    public static final String IFLYTEK_APP_KEY = "YOUR_IFLYTEK_APP_ID";
    public static final String CONFIG_NAME = "app_config";
    /**
     * The version name is appended, so under 3.1.5 the key is "key_guild_show3.1.5". A new
     * VERSION_NAME produces a new key, and a flag stored under the old key is no longer found.
     */
    public static final String KEY_GUILD_SHOW = "key_guild_show" + BuildConfig.VERSION_NAME;

    public static final String OFFLINE_PATH = "/cloudmaps/ol/";

    // 经纬度，默认在广西桂林市
    public static final double GL_LAT = 25.289301;
    /**
     * Pairs with GL_LAT to form the default map position.
     */
    public static final double GL_LNG = 110.290816;


    /**
     * Holds nine entries, marker_2 to marker_10, at indices 0 to 8. filterIcons also has nine, in
     * the same numbering.
     */
    public static final int[] markers = new int[] {R.drawable.marker_2, R.drawable.marker_3, R.drawable.marker_4,
            R.drawable.marker_5, R.drawable.marker_6, R.drawable.marker_7, R.drawable.marker_8, R.drawable.marker_9, R.drawable.marker_10};
    public static final int[] filterIcons = new int[] {R.drawable.icon_2, R.drawable.icon_3, R.drawable.icon_4,
            R.drawable.icon_5, R.drawable.icon_6, R.drawable.icon_7, R.drawable.icon_8, R.drawable.icon_9, R.drawable.icon_10};
    /**
     * Holds only eight entries, ic_cluster2 to ic_cluster9, so index 8 is valid for markers and
     * filterIcons but out of range here.
     */
    public static final int[] clusterIcons = new int[] {R.drawable.ic_cluster2, R.drawable.ic_cluster3, R.drawable.ic_cluster4,
            R.drawable.ic_cluster5, R.drawable.ic_cluster6, R.drawable.ic_cluster7, R.drawable.ic_cluster8, R.drawable.ic_cluster9};

    public static final String MAGIC = "YOUR_MAGIC";

    public static final String KEY_VOICE_ENABLE = "voice_enable";

    /**
     * For example, APIID_NEARBY is 1001 and APIID_GET_TOP_PKERS is 1072.
     */
    public static final int NUMBER_OF_API_BASE = 1000;

    public static final int APIID_NEARBY = NUMBER_OF_API_BASE + 1;

    public static final int APIID_CITY_SC = NUMBER_OF_API_BASE + 2;

    public static final int APIID_GET_SC = NUMBER_OF_API_BASE + 3;

    public static final int APIID_UPDATE_LOCATION = NUMBER_OF_API_BASE + 4;

    public static final int APIID_ALL_AREA = NUMBER_OF_API_BASE + 5;
    public static final int APIID_ALL_POINT = NUMBER_OF_API_BASE + 6;
    public static final int APIID_AREA_INFO = NUMBER_OF_API_BASE + 7;
    public static final int APIID_POINT_INFO = NUMBER_OF_API_BASE + 8;
    public static final int APIID_GET_CITYS = NUMBER_OF_API_BASE + 9;

    public static final int APIID_GET_NOTICE = NUMBER_OF_API_BASE + 10;
    public static final int APIID_SEARCH = NUMBER_OF_API_BASE + 11;

    public static final int APIID_LOGIN = NUMBER_OF_API_BASE + 12;
    public static final int APIID_REGISTER = NUMBER_OF_API_BASE + 12;
    public static final int APIID_CAPTCHA = NUMBER_OF_API_BASE + 13;
    public static final int APIID_PWD_RESET = NUMBER_OF_API_BASE + 14;
    public static final int APIID_SET_FAV = NUMBER_OF_API_BASE + 15;
    public static final int APIID_CANCEL_FAV = NUMBER_OF_API_BASE + 16;
    public static final int APIID_GET_FAV_LIST = NUMBER_OF_API_BASE + 17;
    public static final int APIID_SET_FAV_LIST = NUMBER_OF_API_BASE + 18;
    public static final int APIID_SET_FAV_NOTICE = NUMBER_OF_API_BASE + 19;

    public static final int APIID_BD_TRANSLATE = NUMBER_OF_API_BASE + 20;

    public static final int APIID_GET_FAV_DETAIL_LIST = NUMBER_OF_API_BASE + 21;

    public static final int APIID_GET_GIFT_COUNT = NUMBER_OF_API_BASE + 23;

    public static final int APIID_SOS = NUMBER_OF_API_BASE + 24;

    public static final int APIID_SUMMARY = NUMBER_OF_API_BASE + 25;
    public static final int APIID_HOTEL = NUMBER_OF_API_BASE + 26;
    public static final int APIID_ROOM = NUMBER_OF_API_BASE + 27;
    public static final int APIID_TICKET = NUMBER_OF_API_BASE + 28;
    public static final int APIID_TICKET_INFO = NUMBER_OF_API_BASE + 29;
    public static final int APIID_BUY_TICKET = NUMBER_OF_API_BASE + 30;
    public static final int APIID_BUY_ROOM = NUMBER_OF_API_BASE + 31;
    public static final int APIID_RESTAURANT = NUMBER_OF_API_BASE + 32;
    public static final int APIID_GET_DBS = NUMBER_OF_API_BASE + 33;

    public static final int APIID_THIRDPARTYLOGIN = NUMBER_OF_API_BASE + 35;
    public static final int APIID_UPDATE_INFO = NUMBER_OF_API_BASE + 36;
    public static final int APIID_MY_ORDER = NUMBER_OF_API_BASE + 37;

    public static final int APIID_GET_TRACK = NUMBER_OF_API_BASE + 38;
    public static final int APIID_GET_TRACK_DETAIL = NUMBER_OF_API_BASE + 39;
    public static final int APIID_GET_SC_COMMNETS = NUMBER_OF_API_BASE + 40;
    public static final int APIID_CREATE_TRACK = NUMBER_OF_API_BASE + 41;
    public static final int APIID_TOP_SPEAKER = NUMBER_OF_API_BASE + 42;
    public static final int APIID_CREATE_TRACK_POINT = NUMBER_OF_API_BASE + 43;
    public static final int APIID_UPLOAD_FACILITY_VOICE = NUMBER_OF_API_BASE + 44;
    public static final int APIID_FOLLOW_USER = NUMBER_OF_API_BASE + 45;
    public static final int APIID_CANCEL_FOLLOW_USER = NUMBER_OF_API_BASE + 46;
    public static final int APIID_CHECK_FOLLOW_USER = NUMBER_OF_API_BASE + 47;
    public static final int APIID_GET_USER_INFO = NUMBER_OF_API_BASE + 48;
    public static final int APIID_GET_FAN_LIST = NUMBER_OF_API_BASE + 49;
    public static final int APIID_GET_FOLLOW_LIST = NUMBER_OF_API_BASE + 50;
    public static final int APIID_GET_S_VOICE_LIST = NUMBER_OF_API_BASE + 51;
    public static final int APIID_GET_F_VOICE_LIST = NUMBER_OF_API_BASE + 52;
    public static final int APIID_GET_USER_VOICE_LIST = NUMBER_OF_API_BASE + 53;
    public static final int APIID_LIKE_VOICE = NUMBER_OF_API_BASE + 54;
    public static final int APIID_COLLECT_VOICE = NUMBER_OF_API_BASE + 55;
    public static final int APIID_GET_USER_TRACK = NUMBER_OF_API_BASE + 56;
    public static final int APIID_COLLECT_USER_TRACK = NUMBER_OF_API_BASE + 57;
    public static final int APIID_CANCEL_COLLECT_USER_TRACK = NUMBER_OF_API_BASE + 58;
    public static final int APIID_LIKE_TRACK_POINT = NUMBER_OF_API_BASE + 59;
    public static final int APIID_GET_COMMENT_BY_TYPE = NUMBER_OF_API_BASE + 60;
    public static final int APIID_ADD_COMMENT_BY_TYPE = NUMBER_OF_API_BASE + 61;
    public static final int APIID_GET_COLLECTED_VOICE_LIST = NUMBER_OF_API_BASE + 62;
    /**
     * From here on, declaration order does not follow numeric order. APIID_CANCEL_COLLECT_VOICE is
     * 1066, APIID_DEL_VOICE 1067, APIID_DEL_TRACK 1065 and APIID_GET_COLLECTED_TRACK 1063.
     */
    public static final int APIID_CANCEL_COLLECT_VOICE = NUMBER_OF_API_BASE + 66;
    public static final int APIID_DEL_VOICE = NUMBER_OF_API_BASE + 67;
    public static final int APIID_DEL_TRACK = NUMBER_OF_API_BASE + 65;
    public static final int APIID_GET_COLLECTED_TRACK = NUMBER_OF_API_BASE + 63;
    public static final int APIID_CANCEL_LIKE_VOICE = NUMBER_OF_API_BASE + 69;

    public static final int APIID_GET_BANNER = NUMBER_OF_API_BASE + 68;

    public static final int APIID_GET_SCENERY_TRACK = NUMBER_OF_API_BASE + 64;
    public static final int APIID_GET_VOICE = NUMBER_OF_API_BASE + 71;
    public static final int APIID_RANDOM_PK = NUMBER_OF_API_BASE + 70;

    public static final int APIID_GET_TOP_PKERS = NUMBER_OF_API_BASE + 72;

    /**
     * Request parameter names for latitude, longitude, city, map type and map level.
     */
    public static final String PARAM_LAT = "lat";
    public static final String PARAM_LNG = "lng";
    public static final String PARAM_CITY = "city";
    public static final String PARAM_MAP_TYPE = "maptype";
    public static final String PARAM_MAP_LEVEL = "level";

    /**
     * The map type name matching the Baidu map SDK used in CloudMapsApp.
     */
    public static final String MAP_BAIDU = "baidu";
}
