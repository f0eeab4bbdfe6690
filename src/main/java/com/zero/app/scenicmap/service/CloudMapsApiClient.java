/*
 * Wraps the app's remote calls behind public methods that each return a Result. The calls cover
 * map and scenery data, accounts, favourites, hotels and tickets, user tracks, voice commentaries,
 * follows, comments and banners. A typical method builds form pairs and posts them through
 * excutePost. It then unwraps a possibly gzipped body with getUngzippedContent and reads it with
 * convertStreamToString, DES-decrypted for some map calls and plain for the rest. Next it checks
 * the JSON "type" field for "success" and fills statusCode (1 on success), mResult or
 * errorMessage. A non-200 HTTP status is copied into statusCode, and exceptions become negative
 * codes through processException. The upload methods hand-build multipart bodies on
 * HttpURLConnection with generateUploadFileBody, and the favourite methods also keep Umeng push
 * tags in step; all network I/O runs synchronously on the caller's thread.
 */
package com.zero.app.scenicmap.service;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.umeng.message.PushAgent;
import com.umeng.message.tag.TagManager;
import com.zero.app.scenicmap.Constants;
import com.zero.app.scenicmap.bean.AliOrder;
import com.zero.app.scenicmap.bean.Banner;
import com.zero.app.scenicmap.bean.CityScenery;
import com.zero.app.scenicmap.bean.Comment;
import com.zero.app.scenicmap.bean.Facility;
import com.zero.app.scenicmap.bean.Hotel;
import com.zero.app.scenicmap.bean.Order;
import com.zero.app.scenicmap.bean.Photo;
import com.zero.app.scenicmap.bean.Room;
import com.zero.app.scenicmap.bean.SPoint;
import com.zero.app.scenicmap.bean.Scenery;
import com.zero.app.scenicmap.bean.SceneryDetail;
import com.zero.app.scenicmap.bean.SceneryVoice;
import com.zero.app.scenicmap.bean.Summary;
import com.zero.app.scenicmap.bean.Ticket;
import com.zero.app.scenicmap.bean.Token;
import com.zero.app.scenicmap.bean.TopPker;
import com.zero.app.scenicmap.bean.Track;
import com.zero.app.scenicmap.bean.User;
import com.zero.app.scenicmap.bean.Voice;
import com.zero.app.scenicmap.bean.parse.BeanParser;
import com.zero.app.scenicmap.db.CMOLManager;
import com.zero.app.scenicmap.db.OfflineDataHelper;
import com.zero.app.scenicmap.util.BdTranslateUtil;
import com.zero.app.scenicmap.util.DesUtil;
import com.zero.app.scenicmap.util.FileCache;
import com.zero.app.scenicmap.util.NetworkUtil;
import com.zero.app.scenicmap.util.OSUtil;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.NoHttpResponseException;
import org.apache.http.ProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.RedirectException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Instances hold the Context needed for network checks and push-tag access and the offline manager
 * that getsc and areainfo consult; apart from these the methods share no state, and every request
 * builds its own HTTP client, so calls from different threads do not share connection objects.
 */
public class CloudMapsApiClient {
	
	private static final String TAG = "CloudMapsApiClient";
	/**
	 * Map endpoint: scenery lists and details, points, search, city names, notices, SMS account
	 * actions, favourites, gift count and SOS location all post here; some of its replies are
	 * DES-encrypted and some are not, depending on which convertStreamToString overload the method
	 * uses.
	 */
	private static final String URL1 = "http://www.scenicguide.example/map.ashx";
	/**
	 * Business endpoint used by summary, hotel, room, ticket, ticketInfo, buyticket, buyroom and
	 * myOrder; every reply from it is read without decryption.
	 */
	private static final String URL2 = "http://business.scenicguide.example/interface/b2b.ashx";
	/**
	 * Cloud endpoint for third-party login, profile update, tracks, voice commentaries, follows
	 * and comments; createTrack, createTrackPoint and uploadFacilityVoice spell their address out
	 * in full instead of using this constant, so a change of host must be made in those places
	 * too.
	 */
	private static final String URL3 = "http://scenicguide.example/SDK201503/NewCloud.aspx";
	/**
	 * Activity endpoint, used only by getBanner.
	 */
	private static final String URL4 = "http://activity.scenicguide.example/ActivityHandler.ashx";
	/**
	 * Needed by NetworkUtil.isNetworkConnected in the offline-aware lookups and by
	 * PushAgent.getInstance in the favourite and notice tag methods.
	 */
	private Context mContext;
	/**
	 * Source of per-scenery offline data; getsc and areainfo ask it for a helper before touching
	 * the network, and a non-null helper short-circuits the request.
	 */
	private CMOLManager cmolManager;
	private FileCache fileCache;
	
	/**
	 * Stores the context and offline manager as given and creates a FileCache of its own; getsc
	 * and areainfo dereference cmolManager and the push-tag methods use the context, so both must
	 * be non-null for those calls.
	 */
	public CloudMapsApiClient(Context context, CMOLManager cmolManager) {
		this.mContext = context;
		this.fileCache = new FileCache();
		this.cmolManager = cmolManager;
	}
	
	/**
	 * Builds a fresh DefaultHttpClient on every call with the connect and socket timeouts from
	 * Constants; nothing is pooled or reused between requests, and translate bypasses this helper
	 * with its own fixed timeouts.
	 */
	private static HttpClient getHttpClient() {
	    HttpParams params = new BasicHttpParams();
	    HttpConnectionParams.setConnectionTimeout(params, Constants.HTTP_TIMEOUT);
	    HttpConnectionParams.setSoTimeout(params, Constants.SOCKET_TIMEOUT);
	    HttpClient client = new DefaultHttpClient(params);
	    return client;
	}
	
	/**
	 * Sends values as a UTF-8 form-encoded POST body, asks for gzip, and returns the raw response;
	 * the caller checks the status line and reads the entity itself. Any I/O or protocol exception
	 * propagates to the caller's catch block, where processException classifies it.
	 */
	private HttpResponse excutePost(String url, List<NameValuePair> values) throws Exception {
		HttpPost request = new HttpPost(url);
	  	// UTF-8 here makes non-ASCII values, such as Chinese search keywords or titles, reach the
	  	// server as percent-encoded UTF-8 bytes rather than being mangled by the default charset.
	  	request.setEntity(new UrlEncodedFormEntity(values, HTTP.UTF_8));
	  	// The header must be on the request before execute; getUngzippedContent then decides from
	  	// the reply's own Content-Encoding whether to unwrap.
	  	modifyRequestToAcceptGzipResponse(request);
	  	HttpClient client = getHttpClient();
	  	return client.execute(request);
	}
	
	/**
	 * Reads the whole stream as UTF-8 and joins the lines with nothing between them, because
	 * readLine drops line terminators; JSON and DES payloads therefore arrive as one unbroken
	 * string. With decrypt set, the joined text is DES-decrypted through DesUtil with the fixed
	 * key and then URL-decoded, so the server's plaintext is expected to be percent-encoded. The
	 * stream is closed only after a complete read; an exception while reading propagates with the
	 * stream still open.
	 */
	private static String convertStreamToString(InputStream is, 
			boolean decrypt)
		    throws Exception {
		 
		    BufferedReader reader = new BufferedReader(
		            new InputStreamReader(is, "UTF-8"));
		    StringBuilder sb = new StringBuilder();
		 
		    String line = null;
		    while ((line = reader.readLine()) != null) {
		        sb.append(line);
		    }
		    is.close();
		 
		    // For example a decrypted text of %7B%22type%22%3A%22success%22%7D comes out of
		    // URLDecoder as {"type":"success"}; URLDecoder also turns each plus sign into a space.
		    return decrypt ? URLDecoder.decode(DesUtil.decrypt(sb.toString(), "YOUR_DES_KEY"), "UTF-8") : sb.toString();
	}
	
	/**
	 * Returns the entity's content, wrapped in a GZIPInputStream only when the Content-Encoding
	 * header value contains "gzip", so both "gzip" and "x-gzip" qualify. A null stream, a missing
	 * header or a header without a value returns the content as it is. The server may ignore the
	 * Accept-Encoding request, which is why this reply-side check, not the request header, decides
	 * how the body is read.
	 */
	private static InputStream getUngzippedContent(HttpEntity entity) throws IOException {
	    InputStream responseStream = entity.getContent();
	    if (responseStream == null)
	    	return responseStream;
	    Header header = entity.getContentEncoding();
	    if (header == null)
	    	return responseStream;
	    String contentEncoding = header.getValue();
	    if (contentEncoding == null)
	    	return responseStream;
	    if (contentEncoding.contains("gzip"))
	    	responseStream = new GZIPInputStream(responseStream);
	    return responseStream;
	}
	
	/**
	 * Adds Accept-Encoding: gzip to any request; getUngzippedContent undoes the compression on the
	 * reply side, so every request that gets this header must have its body read through that
	 * method.
	 */
	private static void modifyRequestToAcceptGzipResponse(HttpRequest request) {
	    request.addHeader("Accept-Encoding", "gzip");
	}
	
	/**
	 * Fetches the sceneries of a city plus, separately, the scenery nearest to the given
	 * coordinates, returning a CityScenery. The reply is read through the decrypting overload. A
	 * success reply without a data object leaves statusCode unassigned and mResult null, while a
	 * failure reply only fills errorMessage, so callers should test statusCode for 1 rather than
	 * for a non-error value.
	 */
	public Result citysc(String cityCode, int level, String mapType, String lang, int page, int pageSize, boolean bDivpage, double lat, double lng, String currentCity) {
		Result result = new Result();
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(8);
			nameValuePairs.add(new BasicNameValuePair("type", "citysc"));
			nameValuePairs.add(new BasicNameValuePair(Constants.PARAM_MAP_LEVEL, String.valueOf(level)));
			nameValuePairs.add(new BasicNameValuePair(Constants.PARAM_MAP_TYPE, mapType));
			nameValuePairs.add(new BasicNameValuePair(Constants.PARAM_CITY, cityCode));
			nameValuePairs.add(new BasicNameValuePair("currentcity", currentCity));
			nameValuePairs.add(new BasicNameValuePair("lang", lang));
			nameValuePairs.add(new BasicNameValuePair(Constants.PARAM_LAT, String.valueOf(lat)));
			nameValuePairs.add(new BasicNameValuePair(Constants.PARAM_LNG, String.valueOf(lng)));
			// Paging pairs go out only when bDivpage is true; for example page 2 and pageSize 20
			// add page=2 and count=20, while with bDivpage false the server chooses how many
			// sceneries to return.
			if (bDivpage) {
				nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(page)));
				nameValuePairs.add(new BasicNameValuePair("count", String.valueOf(pageSize)));
			}
			HttpResponse response = excutePost(URL1, nameValuePairs);
			// A missing status line is reported here as -13, the same code processException gives
			// to HttpResponseException and NoHttpResponseException; the other methods leave
			// statusCode unassigned in that case.
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					// The one-argument overload decrypts and returns null on any decryption
					// failure; the null string then makes the JSON parse below fail, and that
					// exception lands in the catch block.
					String jsonstring = CloudMapsApiClient.convertStreamToString(is);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					// Created before the type check but attached to the result only when the reply
					// is a success with a data object.
					CityScenery cityScenery = new CityScenery();
					if ("success".equals(type)) {
						JSONObject data = jsobj.optJSONObject("data");
						if (data != null) {
							// statusCode and mResult are set before the scenery entries are
							// parsed; if a later entry throws, processException overwrites the
							// status while mResult keeps the partly filled CityScenery.
							result.statusCode = 1;
							result.mResult = cityScenery;
							JSONArray list = data.optJSONArray("sc");
							if (list != null) {
								int size = list.length();
								for (int i = 0; i < size; i++) {
									JSONObject scobj = list.optJSONObject(i);
									// Entries that are not JSON objects are skipped silently, so
									// the list may be shorter than the array.
									if (scobj != null) {
										Scenery scene = BeanParser.parseScenery(scobj);
										cityScenery.list.add(scene);
									}
								}
							}
							// The "nearby" object is optional; when it is absent nearbyScenery is
							// simply not assigned here.
							JSONObject ns = data.optJSONObject("nearby");
							if (ns != null) {
								cityScenery.nearbyScenery = BeanParser.parseScenery(ns);
							}
						}
					} else {
						// A server-side failure keeps only the msg text; statusCode is not
						// assigned in this branch.
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					// Any HTTP status other than 200, such as 404 or 500, is copied as is, so a
					// positive statusCode other than 1 means an HTTP-level failure.
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			} else {
				result.statusCode = -13;
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Turns an exception into a negative statusCode, testing in this order: JSON parse -20, read
	 * timeout -15, connect timeout -11, refused or unknown host -12, missing or bad HTTP response
	 * -13, redirect failure -14, other socket or protocol error -10, anything else -100. The order
	 * matters because the classes nest: ConnectException and HttpHostConnectException are
	 * SocketExceptions, and RedirectException is an Apache ProtocolException, so moving the -10
	 * branch up would swallow the -12 and -14 cases. A NullPointerException from an absent JSON
	 * field ends in -100.
	 */
	private void processException(Result result, Exception e) {
		if (e instanceof JSONException) 
			result.statusCode = -20;
		else if (e instanceof SocketTimeoutException)
			result.statusCode = -15;
		else if (e instanceof ConnectTimeoutException)
			result.statusCode = -11;
		else if (e instanceof HttpHostConnectException
				|| e instanceof UnknownHostException
				|| e instanceof ConnectException)
			result.statusCode = -12;
		else if (e instanceof HttpResponseException
				|| e instanceof NoHttpResponseException)
			result.statusCode = -13;
		else if (e instanceof RedirectException)
			result.statusCode = -14;
		else if (e instanceof SocketException
				|| e instanceof ProtocolException
				|| e instanceof java.net.ProtocolException)
			result.statusCode = -10;
		else
			result.statusCode = -100;
		e.printStackTrace();
	}
	
	/**
	 * Returns a SceneryDetail for one scenery, from the offline database when cmolManager has a
	 * helper for this id and from the map endpoint otherwise. The offline branch fills facilities
	 * and scenery only, while the online branch also parses routes from "lines". With no offline
	 * data and no network it returns -10 without any request, the same code processException uses
	 * for socket and protocol errors.
	 */
	public Result getsc(int id, int level, String maptype, String lang) {
		Result result = new Result();
		try {
			//离线数据
			OfflineDataHelper offlineDataHelper = cmolManager.getOfflineDataHelper(id);
			// Offline data wins even when a network is available, so a downloaded scenery is
			// always served from local storage.
			if (offlineDataHelper != null) {
				result.statusCode = 1;
				SceneryDetail scinfo = new SceneryDetail();
				// Both local lookups take the same id and lang that the online request would send;
				// statusCode is set to 1 before them, and an exception from either is still mapped
				// by processException.
				scinfo.setFacilities(offlineDataHelper.getSPointMgr().getFacilitiesBySid(id, lang));
				scinfo.setScenery(offlineDataHelper.getScenicSpotMgr().getSceneryById(id, lang));
				result.mResult = scinfo;
				return result;
			}
			// Checking connectivity only after the offline lookup means sceneries with local data
			// keep working with no network at all.
			if (!NetworkUtil.isNetworkConnected(mContext)) {
				result.statusCode = -10;
				return result;
			}
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(4);
			nameValuePairs.add(new BasicNameValuePair("type", "getsc"));
			nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(id)));
			nameValuePairs.add(new BasicNameValuePair(Constants.PARAM_MAP_TYPE, maptype));
			nameValuePairs.add(new BasicNameValuePair(Constants.PARAM_MAP_LEVEL, String.valueOf(level)));
			nameValuePairs.add(new BasicNameValuePair("lang", lang));
			HttpResponse response = excutePost(URL1, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is);
					// Logs the whole decrypted reply at info level, which can be large for
					// sceneries with many markers.
					Log.i(TAG, jsonstring);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						JSONObject data = jsobj.optJSONObject("data");
						if (data != null) {
							result.statusCode = 1;
							SceneryDetail scinfo = new SceneryDetail();
							// optJSONArray and optJSONObject return null when a key is missing,
							// and that null is handed to BeanParser unchanged.
							scinfo.setFacilities(BeanParser.parseFacilityList(data.optJSONArray("markers")));
							scinfo.setScenery(BeanParser.parseScenery(data.optJSONObject("sc")));
							scinfo.setRoutes(BeanParser.parseRouteList(data.optJSONArray("lines")));
							result.mResult = scinfo;
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Decrypting shortcut used by most map-endpoint calls. Any failure in reading, DES decryption
	 * or URL-decoding is printed and turned into a null return instead of an exception, so callers
	 * notice it only when parsing that null fails.
	 */
	private static String convertStreamToString(InputStream is) {
		String jsonstring = null;
		try {
			jsonstring = CloudMapsApiClient.convertStreamToString(is, true);
		} catch (Exception e) {
			e.printStackTrace();
		} 
		return jsonstring; 
	}

	/**
	 * Builds a SceneryDetail for the scenery around the given coordinates, with the same reply
	 * layout as the online part of getsc: scenery from "sc", facilities from "markers", routes
	 * from "lines". There is no offline path and no connectivity pre-check, so a missing network
	 * surfaces as one of processException's codes.
	 */
	public Result nearby(String cityCode, double lat, double lng, int level, String maptype, String lang) {
		Result result = new Result();
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(6);
			nameValuePairs.add(new BasicNameValuePair("type", "nearby"));
			nameValuePairs.add(new BasicNameValuePair(Constants.PARAM_LAT, String.valueOf(lat)));
			nameValuePairs.add(new BasicNameValuePair(Constants.PARAM_LNG, String.valueOf(lng)));
			nameValuePairs.add(new BasicNameValuePair(Constants.PARAM_MAP_TYPE, maptype));
			nameValuePairs.add(new BasicNameValuePair(Constants.PARAM_MAP_LEVEL, String.valueOf(level)));
			nameValuePairs.add(new BasicNameValuePair("lang", lang));
			HttpResponse response = excutePost(URL1, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						JSONObject data = jsobj.optJSONObject("data");
						if (data != null) {
							result.statusCode = 1;
							SceneryDetail scinfo = new SceneryDetail();
							scinfo.setFacilities(BeanParser.parseFacilityList(data.optJSONArray("markers")));
							scinfo.setScenery(BeanParser.parseScenery(data.optJSONObject("sc")));
							scinfo.setRoutes(BeanParser.parseRouteList(data.optJSONArray("lines")));
							result.mResult = scinfo;
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Lists every scenery of a city as ArrayList<Scenery>. Unlike citysc, "data" is the array
	 * itself, and statusCode becomes 1 as soon as the type is success, so a missing or empty array
	 * yields success with an empty list.
	 */
	public Result allarea(String cityCode, String lang) {
		Result result = new Result();
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("type", "allarea"));
			nameValuePairs.add(new BasicNameValuePair(Constants.PARAM_CITY, cityCode));
			nameValuePairs.add(new BasicNameValuePair("lang", lang));
			HttpResponse response = excutePost(URL1, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						result.statusCode = 1;
						JSONArray list = jsobj.optJSONArray("data");
						ArrayList<Scenery> scenerys = new ArrayList<Scenery>();
						// The list is attached before it is filled, so mResult and the local
						// variable are the same object while entries are added.
						result.mResult = scenerys;
						if (list != null) {
							int size = list.length();
							for (int i = 0; i < size; i++) {
								JSONObject scobj = list.optJSONObject(i);
								if (scobj != null) {
									Scenery scenery = BeanParser.parseScenery(scobj);
									scenerys.add(scenery);
								}
							}
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Returns a single Scenery, from offline data when cmolManager has it. Online, the reply nests
	 * an "sc" array inside "data" and only its first element is used; a missing or empty array
	 * leaves statusCode unassigned even though the type was success.
	 */
	public Result areainfo(int id, String lang) {
		Result result = new Result();
		try {
			//离线数据
			OfflineDataHelper offlineDataHelper = cmolManager.getOfflineDataHelper(id);
			if (offlineDataHelper != null) {
				result.statusCode = 1;
				// Offline results skip the connectivity check entirely, as in getsc.
				result.mResult = offlineDataHelper.getScenicSpotMgr().getSceneryById(id, lang);
				return result;
			}
			if (!NetworkUtil.isNetworkConnected(mContext)) {
				result.statusCode = -10;
				return result;
			}
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("type", "areainfo"));
			nameValuePairs.add(new BasicNameValuePair("lang", lang));
			nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(id)));
			HttpResponse response = excutePost(URL1, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						JSONObject data = jsobj.optJSONObject("data");
						if (data != null) {
							JSONArray list = data.optJSONArray("sc");
							// Extra elements after the first in the "sc" array are ignored.
							if (list != null && list.length() > 0) {
								result.statusCode = 1;
								JSONObject scobj = list.optJSONObject(0);
								result.mResult = BeanParser.parseScenery(scobj);
							}
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Lists the points of a city. Each entry is parsed as a Facility and stored in a list typed as
	 * SPoint, which compiles only because Facility is assignable to SPoint; callers that need
	 * facility fields must cast the elements. As in allarea, a success reply without an array
	 * gives an empty list with status 1.
	 */
	public Result allpoint(String cityCode) {
		Result result = new Result();
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "allpoint"));
			nameValuePairs.add(new BasicNameValuePair(Constants.PARAM_CITY, cityCode));
			HttpResponse response = excutePost(URL1, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						result.statusCode = 1;
						JSONArray list = jsobj.optJSONArray("data");
						ArrayList<SPoint> scenerys = new ArrayList<SPoint>();
						result.mResult = scenerys;
						if (list != null) {
							int size = list.length();
							for (int i = 0; i < size; i++) {
								JSONObject scobj = list.optJSONObject(i);
								if (scobj != null) {
									Facility point = BeanParser.parseFacility(scobj);
									scenerys.add(point);
								}
							}
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Returns one Facility parsed from data.sc; when "sc" is absent, optJSONObject yields null and
	 * that null goes to BeanParser.parseFacility as is.
	 */
	public Result pointinfo(int id) {
		Result result = new Result();
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "pointinfo"));
			nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(id)));
			HttpResponse response = excutePost(URL1, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						JSONObject data = jsobj.optJSONObject("data");
						if (data != null) {
							result.statusCode = 1;
							JSONObject scobj = data.optJSONObject("sc");
							result.mResult = BeanParser.parseFacility(scobj);
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Fetches provinces with their cities as ArrayList<Provinces>. There is no type check here:
	 * success is simply the presence of a "provinces" array. getJSONObject and getString are
	 * strict, so an entry that is not an object or lacks "name" aborts the whole call with -20,
	 * and a missing "citys" array ends it with a NullPointerException mapped to -100.
	 */
	public Result getcityname() {
		Result result = new Result();
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("type", "getcityname_bypro"));
			HttpResponse response = excutePost(URL1, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is);
					JSONObject jsobj = new JSONObject(jsonstring);
					JSONArray list = jsobj.optJSONArray("provinces");
					if (list != null) {
						ArrayList<Provinces> provinceList = new ArrayList<Provinces>();
						result.statusCode = 1;
						int size = list.length();
						for (int i = 0; i < size; i++) {
							JSONObject pobj = list.getJSONObject(i);
							Provinces p = new Provinces();
							p.setName(pobj.getString("name"));
							JSONArray clist = pobj.optJSONArray("citys");
							ArrayList<String> citys = new ArrayList<String>();
							// statusCode is already 1 before the loop, so this repeated assignment
							// has no effect on the outcome.
							result.statusCode = 1;
							int size1 = clist.length();
							for (int j = 0; j < size1; j++) {
								String s = clist.optString(j);
								citys.add(s);
							}
							p.setCitys(citys);
							// A province whose only city carries the province's own name is
							// treated as having no sub-cities: citys ["X"] under province "X"
							// becomes an empty list, while ["X","Y"] is kept as it is.
							if (citys.size() == 1 && citys.get(0).equals(p.getName()))
								p.getCitys().clear();
							provinceList.add(p);
						}
						result.mResult = provinceList;
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Fetches the notice of a scenery and parses it with parseAnnouncement. This map-endpoint call
	 * reads the reply without decryption, unlike citysc or getsc on the same endpoint.
	 */
	public Result notice(int scId) {
		Result result = new Result();
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "notice"));
			nameValuePairs.add(new BasicNameValuePair("id", String.valueOf(scId)));
			HttpResponse response = excutePost(URL1, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						JSONObject data = jsobj.optJSONObject("data");
						if (data != null) {
							result.statusCode = 1;
							result.mResult = BeanParser.parseAnnouncement(data);
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Searches by keyword and returns one List<Object> holding User entries from data_user, with
	 * only uid and nickname filled, followed by Scenery entries from data_area; callers must test
	 * each element's type. A success reply with a data object but no hits gives status 1 and an
	 * empty list.
	 */
	public Result search(String keyword, String lang) {
		Result result = new Result();
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("type", "search"));
			nameValuePairs.add(new BasicNameValuePair("key", keyword));
			nameValuePairs.add(new BasicNameValuePair("lang", lang));
			HttpResponse response = excutePost(URL1, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					// Created before the type check; it becomes mResult only on success with a
					// data object.
					List<Object> results = new ArrayList<Object>();
					if ("success".equals(type)) {
						JSONObject data = jsobj.optJSONObject("data");
						if (data != null) {
							result.statusCode = 1;
							result.mResult = results;
							JSONArray olist = data.optJSONArray("data_user");
							if (olist != null) {
								int size = olist.length();
								for (int i = 0; i < size; i++) {
									JSONObject obj = olist.optJSONObject(i);
									if (obj != null) {
										User user = new User();
										user.uid = obj.optString("uid");
										user.nickname = obj.optString("nickname");
										results.add(user);
									}
								}
							}
							// The same variable is reused for the second array, so users always
							// come before sceneries in the combined list.
							olist = data.optJSONArray("data_area");
							if (olist != null) {
								int size = olist.length();
								for (int i = 0; i < size; i++) {
									JSONObject scobj = olist.optJSONObject(i);
									if (scobj != null) {
										Scenery scenery = BeanParser.parseScenery(scobj);
										results.add(scenery);
									}
								}
							}
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Updates the profile and optionally uploads a head image. The text fields travel as one
	 * URL-encoded JSON object in the query string of a POST to the cloud endpoint. The image, when
	 * given, is the only multipart part, named img with filename head.jpg whatever the file is
	 * actually called. Exceptions are printed but never passed to processException, so after any
	 * failure or a non-200 reply statusCode stays unassigned and mResult null; on success mResult
	 * holds the User parsed from data.
	 */
	public Result uploadHead(String nickname, int sex, String sign, String phone, String token, File file) {
        // A random UUID boundary is unlikely to appear inside the image bytes, which is what lets
        // the server find where the part ends.
        String BOUNDARY = UUID.randomUUID().toString();  
        String PREFIX = "--", LINE_END = "\r\n";
        Result result = new Result();

        HttpURLConnection conn = null;
        DataOutputStream dos = null;
        FileInputStream fis = null;
        JSONObject json = new JSONObject();
        // A failed put is only printed; the request still goes out with whatever keys were set
        // before the failure.
        try {
			json.put("nikeName", nickname);
			json.put("sex", sex);
			json.put("sign", sign);
			json.put("phone", phone);
			json.put("token", token);
		} catch (JSONException e) {
			e.printStackTrace();
		}
        try {
        	// URLEncoder turns the JSON into a query-safe value, for example {"sex":1} becomes
        	// %7B%22sex%22%3A1%7D, and the server decodes it back from the json parameter.
        	String urlstring = URL3 + "?type=UpdateUser&json=" + URLEncoder.encode(json.toString(), "UTF-8");
            URL url = new URL(urlstring);  
            conn = (HttpURLConnection)url.openConnection();  
            // Fixed 5 s connect and 30 s read timeouts, independent of the Constants values used
            // by getHttpClient.
            conn.setConnectTimeout(5 * 1000);  
            conn.setReadTimeout(30 * 1000);  
            conn.setDoInput(true); // 允许输入流  
            conn.setDoOutput(true); // 允许输出流  
            conn.setUseCaches(false); // 不允许使用缓存  
            conn.setRequestMethod("POST"); // 请求方式  
            conn.setRequestProperty("Charset", "utf-8"); // 设置编码  
            conn.setRequestProperty("Connection", "Keep-Alive");
            // With no file, nothing is written to the body and no multipart Content-Type is set;
            // the request is still made by getResponseCode below.
            if (file != null) {
                /** 
                 * 当文件不为空，把文件包装并且上传 
                 */  
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);  
                // getOutputStream connects the request, so Content-Type and the other request
                // properties have to be set before this call.
                dos = new DataOutputStream(conn.getOutputStream());  
                // Writes the part header built by generateUploadFileBody; the raw image bytes must
                // follow it directly.
                dos.write(generateUploadFileBody(BOUNDARY, PREFIX, LINE_END, "img", "head.jpg").toString().getBytes());
                /** 
                 * 这里重点注意： 
                 * name里面的值为服务器端需要key 只有这个key 才可以得到对应的文件 
                 * filename是文件的名字，包含后缀名的 比如:abc.png 
                 */  
  
                fis = new FileInputStream(file);  
                byte[] buffer = new byte[1024];
                int len = 0;  
                // Copies the file in 1 KB chunks; read returns -1 at end of file, and only the
                // bytes actually read each time are written.
                while ((len = fis.read(buffer)) != -1) {
                    dos.write(buffer, 0, len);  
                }
                // The CRLF ends the file part, and --BOUNDARY-- followed by CRLF closes the
                // multipart body; without that closing delimiter the server cannot tell where the
                // form ends.
                dos.write(LINE_END.getBytes());  
                byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();  
                dos.write(end_data);  
                dos.flush();  
            }
            /** 
             * 获取响应码 200=成功 当响应成功，获取响应的流 
             */  
            int res = conn.getResponseCode();  
            // Only a 200 reply is read; any other code leaves the result untouched.
            if (res == 200) {  
                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                String response = "";
                String line;
                while ((line = rd.readLine()) != null) {
                	// Lines are joined without separators, the same way convertStreamToString
                	// joins them, before the JSON is parsed.
                	response += line;
                }
                JSONObject jo = new JSONObject(response);
                String type = jo.optString("type");
                if ("success".equals(type)) {
                	JSONObject data = jo.optJSONObject("data");
                	if (data != null) {
                		result.statusCode = 1;
                		result.mResult = BeanParser.parseUser(data);
                	}
                } else {
                	result.errorMessage = jo.optString("msg");
                }
            }  
        } catch (Exception e) {  
            e.printStackTrace();  
        } finally {  
            if (fis != null) {  
                try {  
                    fis.close();  
                } catch (IOException e) {  
                    e.printStackTrace();  
                }  
            }  
            if (dos != null) {  
                try {  
                    dos.close();  
                } catch (IOException e) {  
                    e.printStackTrace();  
                }  
            }  
            if (conn != null) {  
                conn.disconnect();  
            }  
        }
        return result;
	}
	
	/**
	 * Asks the server to send an SMS verification code to phone. The reply is read with
	 * decryption, and on success its data object is parsed with parseAnnouncement into mResult.
	 */
	public Result captcha(String phone) {
		Result result = new Result();
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("type", "sms_code"));
			nameValuePairs.add(new BasicNameValuePair("mobile", phone));
			HttpResponse response = excutePost(URL1, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						JSONObject data = jsobj.optJSONObject("data");
						if (data != null) {
							result.statusCode = 1;
							result.mResult = BeanParser.parseAnnouncement(data);
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Registers a phone account. The password is sent only as OSUtil.toMD5 of the input, the same
	 * transformation login and pwdReset apply, so all three must keep using it for a user to log
	 * in after registering or resetting. All fields travel as one JSON string in the data form
	 * field, and the plain (undecrypted) reply yields a Token on success.
	 */
	public Result register(String phone, String pwd, String captcha, String inviter) {
		Result result = new Result();
		try {
			JSONObject data = new JSONObject();
			data.put("mobile", phone);
			data.put("password", OSUtil.toMD5(pwd));
			data.put("sms_code", captcha);
			data.put("inviter", inviter);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("type", "sms_reg"));
			nameValuePairs.add(new BasicNameValuePair("data", data.toString()));
			HttpResponse response = excutePost(URL1, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						JSONObject d = jsobj.optJSONObject("data");
						if (d != null) {
							result.statusCode = 1;
							result.mResult = BeanParser.parseToken(d);
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Logs in with phone and the MD5 of the password and returns a Token; as with register, the
	 * reply is read without decryption even though the endpoint is the map one.
	 */
	public Result login(String phone, String pwd) {
		Result result = new Result();
		try {
			JSONObject data = new JSONObject();
			data.put("mobile", phone);
			data.put("password", OSUtil.toMD5(pwd));
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "sms_login"));
			nameValuePairs.add(new BasicNameValuePair("data", data.toString()));
			HttpResponse response = excutePost(URL1, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						JSONObject d = jsobj.optJSONObject("data");
						if (d != null) {
							result.statusCode = 1;
							result.mResult = BeanParser.parseToken(d);
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Logs in with an external account id on the cloud endpoint. The pwd value is the MD5 of the
	 * given string, and mode is sent as a string. The JSON goes in a form field named "Json" with
	 * a capital J, where the other cloud calls use "json". statusCode becomes 1 on success even
	 * when data is missing, and in that case mResult stays null.
	 */
	public Result thirdPartyLogin(String uid, String pwd, int mode) {
		Result result = new Result();
		try {
			JSONObject data = new JSONObject();
			data.put("uid", uid);
			data.put("pwd", OSUtil.toMD5(pwd));
			data.put("mode", String.valueOf(mode));
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "ThirdLogin"));
			nameValuePairs.add(new BasicNameValuePair("Json", data.toString()));
			HttpResponse response = excutePost(URL3, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						result.statusCode = 1;
						JSONObject d = jsobj.optJSONObject("data");
						if (d != null) {
							Token token = BeanParser.parseToken(d);
							result.mResult = token;
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Resets the password with an SMS code; the new password is hashed with the same OSUtil.toMD5
	 * call as register and login, and the reply's data is returned as a Token.
	 */
	public Result pwdReset(String phone, String pwd, String captcha) {
		Result result = new Result();
		try {
			JSONObject data = new JSONObject();
			data.put("mobile", phone);
			data.put("password", OSUtil.toMD5(pwd));
			data.put("sms_code", captcha);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("type", "sms_reset"));
			nameValuePairs.add(new BasicNameValuePair("data", data.toString()));
			HttpResponse response = excutePost(URL1, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						JSONObject d = jsobj.optJSONObject("data");
						if (d != null) {
							result.statusCode = 1;
							result.mResult = BeanParser.parseToken(d);
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Adds a favourite on the server and then subscribes the device to a push tag equal to the
	 * scenery id, so 1024 becomes tag "1024". statusCode becomes 1 only when the server reports
	 * success and TagManager.add returns status "ok". If the tag add fails, the server-side
	 * favourite remains while statusCode and errorMessage stay unassigned.
	 */
	public Result setFav(int scId, String token) {
		Result result = new Result();
		try {
			JSONObject data = new JSONObject();
			data.put("mapsid", scId);
			data.put("token", token);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("type", "sms_tag_add"));
			nameValuePairs.add(new BasicNameValuePair("data", data.toString()));
			HttpResponse response = excutePost(URL1, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						PushAgent pa = PushAgent.getInstance(mContext);
						TagManager tm = pa.getTagManager();
						// The tag call runs only after the server has accepted the favourite; a
						// server failure never touches the push tags.
						TagManager.Result tmr = tm.add(String.valueOf(scId));
						if ("ok".equals(tmr.status)) {
							result.statusCode = 1;
							JSONObject dobj = jsobj.optJSONObject("data");
							if (dobj != null) {
								result.mResult = BeanParser.parseAnnouncement(dobj);
							}
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Removes a favourite on the server and the matching push tag. statusCode is 1 whenever the
	 * server reports success, whatever the tag removal returned, and mResult carries the scenery
	 * id so the caller knows which entry to drop.
	 */
	public Result delFav(int scId, String token) {
		Result result = new Result();
		try {
			JSONObject data = new JSONObject();
			data.put("mapsid", scId);
			data.put("token", token);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
			nameValuePairs.add(new BasicNameValuePair("type", "sms_tag_del"));
			nameValuePairs.add(new BasicNameValuePair("data", data.toString()));
			HttpResponse response = excutePost(URL1, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						PushAgent pa = PushAgent.getInstance(mContext);
						TagManager tm = pa.getTagManager();
						TagManager.Result r = tm.delete(String.valueOf(scId));
						if ("ok".equals(r.status)) {
							result.statusCode = 1;
						}
						result.statusCode = 1;
						result.mResult = scId;
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Returns the user's favourites as whatever BeanParser.parseTags builds from the top-level
	 * data array; a success reply without that array leaves statusCode unassigned.
	 */
	public Result favList(String token) {
		Result result = new Result();
		try {
			JSONObject data = new JSONObject();
			data.put("token", token);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "sms_tag_list"));
			nameValuePairs.add(new BasicNameValuePair("data", data.toString()));
			HttpResponse response = excutePost(URL1, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						JSONArray data1 = jsobj.optJSONArray("data");
						if (data1 != null) {
							result.statusCode = 1;
							result.mResult = BeanParser.parseTags(data1);
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Like favList but sends lang as well and parses the array with parseFavListDetail, giving the
	 * detailed form of each favourite.
	 */
	public Result favListDetail(String token, String lang) {
		Result result = new Result();
		try {
			JSONObject data = new JSONObject();
			data.put("token", token);
			data.put("lang", lang);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "map_sms_tag_list_lang"));
			nameValuePairs.add(new BasicNameValuePair("data", data.toString()));
			HttpResponse response = excutePost(URL1, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						JSONArray data1 = jsobj.optJSONArray("data");
						if (data1 != null) {
							result.statusCode = 1;
							result.mResult = BeanParser.parseFavListDetail(data1);
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Keeps a single notice subscription. Every current push tag starting with "x" is deleted,
	 * then "x" plus id is added, so id 17 leaves the device tagged "x17" and no other x-tag,
	 * provided the deletes succeeded; their results are not checked. Tags without the prefix, such
	 * as the bare ids added by setFav, are left alone. Only the add call decides the outcome, and
	 * on failure its errors text becomes errorMessage.
	 */
	public Result setFavNotice(int id) {
		Result result = new Result();
		try {
			PushAgent pa = PushAgent.getInstance(mContext);
			TagManager tm = pa.getTagManager();
			List<String> tags = tm.list();
			Iterator<String> it = tags.iterator();
			while (it.hasNext()) {
				String tag = it.next();
				if (tag.startsWith("x")) {
					tm.delete(tag);
				}
			}
			TagManager.Result tmr = tm.add("x" + id);
			if ("ok".equals(tmr.status)) {
				result.statusCode = 1;
			} else {
				result.errorMessage = tmr.errors;
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Replaces all push tags. reset() runs before anything else, so a null or empty list still
	 * clears every tag, including x-prefixed notice tags, and then returns -1. A non-empty list is
	 * added in one call; for example ["12","40"] leaves the device tagged 12 and 40 when the add
	 * reports ok.
	 */
	public Result setFavList(ArrayList<String> tags) {
		Result result = new Result();
		try {
			PushAgent pa = PushAgent.getInstance(mContext);
			TagManager tm = pa.getTagManager();
			tm.reset();
			if (tags != null && tags.size() > 0) {
				TagManager.Result tmr = tm.add(tags.toArray(new String[tags.size()]));
				if ("ok".equals(tmr.status)) {
					result.statusCode = 1;
				} else {
					result.errorMessage = tmr.errors;
				}
			} else {
				result.statusCode = -1;
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Deletes every push tag starting with "x", the counterpart of setFavNotice, and reports 1
	 * unless an exception occurs; the results of the individual deletes are not checked.
	 */
	public Result cancelFavNotice() {
		Result result = new Result();
		try {
			PushAgent pa = PushAgent.getInstance(mContext);
			TagManager tm = pa.getTagManager();
			List<String> tags = tm.list();
			Iterator<String> it = tags.iterator();
			while (it.hasNext()) {
				String tag = it.next();
				if (tag.startsWith("x")) {
					pa.getTagManager().delete(tag);
				}
			}
			result.statusCode = 1;
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Translates Chinese text into lang through the Baidu translation API. lang "zh"
	 * short-circuits: the text comes back unchanged with status 1 and no request. Otherwise a GET
	 * is sent with its own client (5 s connect, 20 s read, not the Constants values), and the
	 * "dst" fields of the trans_result entries are joined in order with nothing between them. A
	 * reply without trans_result, such as an error object, leaves statusCode unassigned.
	 */
	public Result translate(String lang, String text) {
		Result result = new Result();
		if ("zh".equals(lang)) {
			result.statusCode = 1;
			result.mResult = text;
		} else {
			try {
				HttpParams params = new BasicHttpParams();
			    HttpConnectionParams.setConnectionTimeout(params, 5000);
			    HttpConnectionParams.setSoTimeout(params, 20000);
			    DefaultHttpClient cilent = new DefaultHttpClient(params);
				// BdTranslateUtil maps the app's language code to the one the API expects; the
				// source language is always Chinese, and the text is URL-encoded as UTF-8.
				String url = "http://openapi.baidu.com/public/2.0/bmt/translate?from=zh&client_id=YOUR_BAIDU_CLIENT_ID&to=" + BdTranslateUtil.toBdLang(lang)
						+ "&q=" + URLEncoder.encode(text, "UTF-8");
				HttpGet get = new HttpGet(url);
				
				modifyRequestToAcceptGzipResponse(get);
				HttpResponse response = cilent.execute(get);
				if (response.getStatusLine() != null) {
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
						String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
						JSONObject jsobj = new JSONObject(jsonstring);
						JSONArray array = jsobj.optJSONArray("trans_result");
						if (array != null) {
							result.statusCode = 1;
							StringBuilder sb = new StringBuilder();
							int size = array.length();
							for (int i = 0; i < size; i++) {
								JSONObject tobj = array.optJSONObject(i);
								if (tobj != null) {
									// Two entries with dst "Hello" and "world" produce
									// "Helloworld", since no separator is inserted.
									sb.append(tobj.optString("dst"));
								}
							}
							result.mResult = sb.toString();
						}
					} else {
						result.statusCode = response.getStatusLine().getStatusCode();
					}
				}
			} catch (Exception e) {
				processException(result, e);
				e.printStackTrace();
			}
		}
		return result;
	}
	
	/**
	 * Returns how many gifts the phone number has as an Integer in mResult; optInt yields 0 when
	 * count is missing or not numeric.
	 */
	public Result getGiftCount(String phone) {
		Result result = new Result();
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "sms_gift_count"));
			nameValuePairs.add(new BasicNameValuePair("mobile", phone));
			HttpResponse response = excutePost(URL1, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						JSONObject dataObject = jsobj.optJSONObject("data");
						if (dataObject != null) {
							result.statusCode = 1;
							result.mResult = dataObject.optInt("count");
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Posts the user's position under the form action "location", with the coordinate system named
	 * "baidu" inside the JSON; that inner "type" key is separate from the form's own type field.
	 * Only the HTTP status is checked: any 200 reply counts as success and its body is never read.
	 */
	public Result sos(String token, double lat, double lng) {
		Result result = new Result();
		try {
			JSONObject data = new JSONObject();
			data.put("token", token);
			data.put("lat", lat);
			data.put("type", "baidu");
			data.put("lng", lng);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "location"));
			nameValuePairs.add(new BasicNameValuePair("data", data.toString()));
			HttpResponse response = excutePost(URL1, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					result.statusCode = 1;
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Fetches hotel, scenic ticket and car counts and prices for a scenery from the business
	 * endpoint. Every field passes through insteadNull, so a JSON null and a missing key both end
	 * up as an empty string, and callers can show the values without null checks.
	 */
	public Result summary(String scId) {
		Result result = new Result();
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "summary"));
			nameValuePairs.add(new BasicNameValuePair("mapsid", scId));
			HttpResponse response = excutePost(URL2, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						JSONObject dataObject = jsobj.optJSONObject("data");
						if (dataObject != null) {
							result.statusCode = 1;
							Summary summary = new Summary();
							summary.hotelCount = insteadNull(dataObject.optString("hotel"));
							summary.hotelPrice = insteadNull(dataObject.optString("hotel_price"));
							summary.scenicCount = insteadNull(dataObject.optString("scenic"));
							summary.scenicPrice = insteadNull(dataObject.optString("scenic_price"));
							summary.carCount = insteadNull(dataObject.optString("car"));
							summary.carPrice = insteadNull(dataObject.optString("car_price"));
							summary.carPhone = insteadNull(dataObject.optString("car_phone"));
							result.mResult = summary;
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Turns the text "null", in any letter case, into an empty string, because optString renders a
	 * JSON null as the word "null": "NULL" becomes "", while "Nullable" stays as it is. The input
	 * must not be null; every caller passes an optString result, which never is.
	 */
	private String insteadNull(String text) {
		if ("null".equals(text.toLowerCase())) {
			text = "";
		}
		return text;
	}

	/**
	 * Lists hotels for a scenery and fills each Hotel field by field: "round" goes into
	 * environment and "content" into introduction, and the star rating is read with optInt so it
	 * defaults to 0. Each Hotel is added to the list before its fields are set, so the list
	 * already holds it if a later step throws, though the status then becomes processException's
	 * code.
	 */
	public Result hotel(String scId, String lang) {
		Result result = new Result();
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "hotel"));
			nameValuePairs.add(new BasicNameValuePair("lang", lang));
			nameValuePairs.add(new BasicNameValuePair("mapsid", scId));
			HttpResponse response = excutePost(URL2, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						JSONArray dataArray = jsobj.optJSONArray("data");
						if (dataArray != null) {
							result.statusCode = 1;
							ArrayList<Hotel> hotels = new ArrayList<Hotel>();
							result.mResult = hotels;
							int size = dataArray.length();
							for (int i = 0; i < size; i++) {
								JSONObject hobj = dataArray.optJSONObject(i);
								if (hobj != null) {
									Hotel hotel = new Hotel();
									hotels.add(hotel);
									hotel.id = hobj.optString("id");
									hotel.address = insteadNull(hobj.optString("address"));
									hotel.name = insteadNull(hobj.optString("name"));
									hotel.star = hobj.optInt("star");
									hotel.environment = insteadNull(hobj.optString("round"));
									hotel.price = insteadNull(hobj.optString("price"));
									hotel.introduction = insteadNull(hobj.optString("content"));
									// The img array is optional here; when it is absent the
									// hotel's imgs list is left as the Hotel object created it.
									JSONArray imgArray = hobj.optJSONArray("img");
									if (imgArray != null) {
										int imgSize = imgArray.length();								
										for (int j = 0; j < imgSize; j++) {
											String path = imgArray.optString(j);
											hotel.imgs.add(path);
										}
									}
									hotel.count = insteadNull(hobj.optString("count"));
								}
							}
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Fetches one hotel with its rooms: hotel fields come from data.hotel and rooms from
	 * data.room. Only the hotel object is null-checked. The hotel's img array, the room array and
	 * each room's img array are required, and a missing one ends in the catch block with -100
	 * after statusCode had already been set to 1.
	 */
	public Result room(String hotelId, String lang) {
		Result result = new Result();
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "room"));
			nameValuePairs.add(new BasicNameValuePair("lang", lang));
			nameValuePairs.add(new BasicNameValuePair("hotel_id", hotelId));
			HttpResponse response = excutePost(URL2, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						JSONObject dataObj = jsobj.optJSONObject("data");
						if (dataObj != null) {
							JSONObject hotelObj = dataObj.optJSONObject("hotel");
							if (hotelObj != null) {
								result.statusCode = 1;
								Hotel hotel = new Hotel();
								result.mResult = hotel;
								hotel.id = hotelObj.optString("id");
								hotel.address = insteadNull(hotelObj.optString("address"));
								hotel.name = insteadNull(hotelObj.optString("name"));
								// The phone number is read only here; hotel() does not fill it for
								// list entries.
								hotel.phone = insteadNull(hotelObj.optString("phone"));
								hotel.star = hotelObj.optInt("star");
								hotel.environment = insteadNull(hotelObj.optString("round"));
								hotel.price = insteadNull(hotelObj.optString("price"));
								hotel.introduction = insteadNull(hotelObj.optString("content"));
								JSONArray imgArray = hotelObj.optJSONArray("img");										
								int imgSize = imgArray.length();								
								for (int j = 0; j < imgSize; j++) {
									String path = imgArray.optString(j);
									hotel.imgs.add(path);
								}
								hotel.count = insteadNull(hotelObj.optString("count"));
								JSONArray roomArray = dataObj.optJSONArray("room");
								int size = roomArray.length();
								for (int i = 0; i < size; i++) {
									JSONObject robj = roomArray.optJSONObject(i);
									if (robj != null) {
										Room room = new Room();
										room.description = insteadNull(robj.optString("content"));
										room.id = robj.optString("id");
										room.price = insteadNull(robj.optString("price"));
										room.name = insteadNull(robj.optString("name"));
										room.people = insteadNull(robj.optString("people"));
										room.area = insteadNull(robj.optString("area"));
										room.summary = insteadNull(robj.optString("summary"));
										room.floor = insteadNull(robj.optString("floor"));
										// imgArray and imgSize are reused for each room, so they
										// no longer refer to the hotel's images after this point.
										imgArray = robj.optJSONArray("img");
										imgSize = imgArray.length();
										for (int j = 0; j < imgSize; j++) {
											room.imgs.add(imgArray.optString(j));
										}
										hotel.rooms.add(room);
									}
								}
							}
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Lists tickets for a scenery; each entry's single "pic" value becomes the only element of the
	 * ticket's imgs, and a missing pic adds an empty string rather than nothing.
	 */
	public Result ticket(String scId, String lang) {
		Result result = new Result();
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "ticket"));
			nameValuePairs.add(new BasicNameValuePair("lang", lang));
			nameValuePairs.add(new BasicNameValuePair("mapsid", scId));
			HttpResponse response = excutePost(URL2, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						JSONArray dataArray = jsobj.optJSONArray("data");
						if (dataArray != null) {
							result.statusCode = 1;
							ArrayList<Ticket> tickets = new ArrayList<Ticket>();
							result.mResult = tickets;
							int size = dataArray.length();
							for (int i = 0; i < size; i++) {
								JSONObject jobj = dataArray.optJSONObject(i);
								if (jobj != null) {
									Ticket ticket = new Ticket();
									tickets.add(ticket);
									ticket.id = jobj.optString("id");
									ticket.name = insteadNull(jobj.optString("name"));
									ticket.imgs.add(insteadNull(jobj.optString("pic")));
									ticket.price = insteadNull(jobj.optString("price"));
									ticket.count = insteadNull(jobj.optString("count"));
								}
							}
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Fetches one ticket in full. The field names differ from the list call: price1 becomes price,
	 * price2 originalPrice, supplier provider, remark activity and feature content. The img array
	 * is required, and its absence ends in the catch block with -100.
	 */
	public Result ticketInfo(String ticketId, String lang) {
		Result result = new Result();
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "ticketinfo"));
			nameValuePairs.add(new BasicNameValuePair("lang", lang));
			nameValuePairs.add(new BasicNameValuePair("ticket_id", ticketId));
			HttpResponse response = excutePost(URL2, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						JSONObject dataObj = jsobj.optJSONObject("data");
						if (dataObj != null) {
							result.statusCode = 1;
							Ticket ticket = new Ticket();
							ticket.id = dataObj.optString("id");
							ticket.name = insteadNull(dataObj.optString("name"));
							ticket.price = insteadNull(dataObj.optString("price1"));
							ticket.originalPrice = insteadNull(dataObj.optString("price2"));
							ticket.count = insteadNull(dataObj.optString("count"));
							ticket.provider = insteadNull(dataObj.optString("supplier"));
							ticket.activity = insteadNull(dataObj.optString("remark"));
							ticket.content = insteadNull(dataObj.optString("feature"));
							ticket.phone = insteadNull(dataObj.optString("phone"));
							ticket.term = insteadNull(dataObj.optString("term"));
							ticket.howtogo = insteadNull(dataObj.optString("howtogo"));
							JSONArray imgArray = dataObj.optJSONArray("img");
							int size = imgArray.length();
							for (int i = 0; i < size; i++) {
								ticket.imgs.add(imgArray.optString(i));
							}
							result.mResult = ticket;
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Places a ticket order and returns an AliOrder. The entire data object is kept as text in
	 * body next to the parsed fields, so anything not mapped here is still available to the
	 * payment step. pay_time and order_time are read with optLong, so missing values become 0.
	 */
	public Result buyticket(String ticketId, String mapsId, String phone, int count, String lang) {
		Result result = new Result();
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "buyticket"));
			nameValuePairs.add(new BasicNameValuePair("lang", lang));
			nameValuePairs.add(new BasicNameValuePair("mapsid", mapsId));
			nameValuePairs.add(new BasicNameValuePair("count", String.valueOf(count)));
			nameValuePairs.add(new BasicNameValuePair("ticket_id", ticketId));
			nameValuePairs.add(new BasicNameValuePair("phone", phone));
			HttpResponse response = excutePost(URL2, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						JSONObject dataObj = jsobj.optJSONObject("data");
						if (dataObj != null) {
							result.statusCode = 1;
							AliOrder order = new AliOrder();
							order.body = dataObj.toString();
							order.orderID = dataObj.optString("order_id");
							order.ticketId = dataObj.optString("id");
							order.phone = insteadNull(dataObj.optString("phone"));
							order.name = insteadNull(dataObj.optString("name"));
							order.price = insteadNull(dataObj.optString("price"));
							order.userId = insteadNull(dataObj.optString("user_id"));
							order.type = insteadNull(dataObj.optString("type"));
							order.callbackUrl = insteadNull(dataObj.optString("callback_url"));
							order.payTime = dataObj.optLong("pay_time");
							order.orderTime = dataObj.optLong("order_time");
							order.count = insteadNull(dataObj.optString("count"));
							result.mResult = order;
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Places a room order and returns no order object. The scenery id is sent under "mapsId" with
	 * a capital I, while buyticket sends "mapsid". msg is copied to errorMessage before the type
	 * check, so a successful reply can carry a message as well.
	 */
	public Result buyroom(String roomId, String mapsId, String phone, int count, String lang) {
		Result result = new Result();
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "buyroom"));
			nameValuePairs.add(new BasicNameValuePair("lang", lang));
			nameValuePairs.add(new BasicNameValuePair("mapsId", mapsId));
			nameValuePairs.add(new BasicNameValuePair("count", String.valueOf(count)));
			nameValuePairs.add(new BasicNameValuePair("room_id", roomId));
			nameValuePairs.add(new BasicNameValuePair("phone", phone));
			HttpResponse response = excutePost(URL2, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					result.errorMessage = jsobj.optString("msg");
					if ("success".equals(type)) {
						result.statusCode = 1;
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Pages through the user's orders on the business endpoint. The entries sit under a top-level
	 * "Order" key with a capital O rather than under data. The pay flag is read as an int into
	 * state and order_time with optLong, so missing values become 0.
	 */
	public Result myOrder(String userid, int page, int size) {
		Result result = new Result();
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "GetMyOrder"));
			nameValuePairs.add(new BasicNameValuePair("uid", userid));
			nameValuePairs.add(new BasicNameValuePair("page", String.valueOf(page)));
			nameValuePairs.add(new BasicNameValuePair("count", String.valueOf(size)));
			HttpResponse response = excutePost(URL2, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						JSONArray dataArray = jsobj.optJSONArray("Order");
						if (dataArray != null) {
							result.statusCode = 1;
							ArrayList<Order> orders = new ArrayList<Order>();
							result.mResult = orders;
							// A separate name is used because size is already the requested page
							// size.
							int size1 = dataArray.length();
							for (int i = 0; i < size1; i++) {
								JSONObject jobj = dataArray.optJSONObject(i);
								if (jobj != null) {
									Order order = new Order();
									orders.add(order);
									order.orderID = jobj.optString("order_id");
									order.title = insteadNull(jobj.optString("name"));
									order.price = insteadNull(jobj.optString("price"));
									order.phone = insteadNull(jobj.optString("seller_phone"));
									order.address = insteadNull(jobj.optString("address"));
									order.count = insteadNull(jobj.optString("count"));
									order.image = insteadNull(jobj.optString("pic_url"));
									order.orderType = insteadNull(jobj.optString("type"));
									order.state = jobj.optInt("pay");
									order.codeImg = insteadNull(jobj.optString("code_pic_url"));
									order.codeValue = insteadNull(jobj.optString("code_value"));
									order.orderTime = jobj.optLong("order_time");
								}
							}
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Pages through public tracks; page and count go as JSON numbers inside the json field, and
	 * each entry becomes a Track through BeanParser.parseTrack.
	 */
	public Result getTrackList(int page, int count) {
		Result result = new Result();
		try {
			JSONObject data = new JSONObject();
			data.put("page", page);
			data.put("count", count);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "getlines"));
			nameValuePairs.add(new BasicNameValuePair("json", data.toString()));
			HttpResponse response = excutePost(URL3, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					Log.i(TAG, jsonstring);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						JSONArray dataArray = jsobj.optJSONArray("data");
						if (dataArray != null) {
							result.statusCode = 1;
							ArrayList<Track> tracklist = new ArrayList<Track>();
							result.mResult = tracklist;
							int size = dataArray.length();
							for (int i = 0; i < size; i++) {
								JSONObject jobj = dataArray.optJSONObject(i);
								if (jobj != null) {
									tracklist.add(BeanParser.parseTrack(jobj));
								}
							}
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Returns one Track parsed from "line" with its points from "data" appended to track.points in
	 * server order. page and count page through the points, and parent_id names the track. Without
	 * a "line" object nothing is returned, even if points are present.
	 */
	public Result getTrackDetail(String uid, int id, int page, int count) {
		Result result = new Result();
		try {
			JSONObject data = new JSONObject();
			data.put("parent_id", id);
			data.put("uid", uid);
			data.put("page", page);
			data.put("count", count);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "getpoints"));
			nameValuePairs.add(new BasicNameValuePair("json", data.toString()));
			HttpResponse response = excutePost(URL3, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						JSONObject jobj = jsobj.optJSONObject("line");
						if (jobj != null) {
							result.statusCode = 1;
							Track track = BeanParser.parseTrack(jobj);
							result.mResult = track;
							JSONArray dataArray = jsobj.optJSONArray("data");
							if (dataArray != null) {
								int size = dataArray.length();
								for (int i = 0; i < size; i++) {
									JSONObject pjobj = dataArray.optJSONObject(i);
									if (pjobj != null) {
										track.points.add(BeanParser.parseTrackPoint(pjobj));
									}
								}
							}
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Creates a track by POSTing to the cloud address with type=addline in the query string and an
	 * optional cover picture as multipart field "pic", keeping the file's own name. Only the title
	 * is URL-encoded; uid and postdate are inserted as they are. On success mResult is the new id
	 * read from parent_id, the value createTrackPoint later sends as its own parent_id. Failures
	 * are printed only, leaving statusCode unassigned.
	 */
	public Result createTrack(String title, String uid, File file, long postdate) {
		DataOutputStream dos = null;
		String BOUNDARY = UUID.randomUUID().toString();  
        String PREFIX = "--", LINE_END = "\r\n";
        Result result = new Result();
		
		HttpURLConnection conn = null;
		FileInputStream fis = null;
		try {
			URL url = new URL("http://scenicguide.example/SDK201503/newcloud.aspx?type=addline&title=" + URLEncoder.encode(title, "UTF-8") + "&uid=" + uid + "&post_time=" + postdate);
            conn = (HttpURLConnection)url.openConnection();  
            conn.setConnectTimeout(5 * 1000);  
            conn.setReadTimeout(30 * 1000);  
            conn.setDoInput(true); // 允许输入流  
            conn.setDoOutput(true); // 允许输出流  
            conn.setUseCaches(false); // 不允许使用缓存  
            conn.setRequestMethod("POST"); // 请求方式  
            conn.setRequestProperty("Charset", "utf-8"); // 设置编码  
            conn.setRequestProperty("Connection", "Keep-Alive");
			if (file != null) {
				/** 
                 * 当文件不为空，把文件包装并且上传 
                 */  
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);  
                // As in uploadHead, the Content-Type header has to be set before getOutputStream
                // connects.
                dos = new DataOutputStream(conn.getOutputStream());  
                dos.write(generateUploadFileBody(BOUNDARY, PREFIX, LINE_END, "pic", file.getName()).toString().getBytes());
                /** 
                 * 这里重点注意： 
                 * name里面的值为服务器端需要key 只有这个key 才可以得到对应的文件 
                 * filename是文件的名字，包含后缀名的 比如:abc.png 
                 */  
  
                fis = new FileInputStream(file);  
                byte[] buffer = new byte[1024];
                int len = 0;  
                while ((len = fis.read(buffer)) != -1) {
                    dos.write(buffer, 0, len);  
                }
                // CRLF after the file bytes, then the closing --BOUNDARY-- line; the picture is
                // the only part of this body.
                dos.write(LINE_END.getBytes());  
                byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();  
                dos.write(end_data);  
                dos.flush();  
            }
            /** 
             * 获取响应码 200=成功 当响应成功，获取响应的流 
             */  
            int res = conn.getResponseCode();  
            Log.e(TAG, "response code:" + res);
            if (res == 200) {  
                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                String response = "";
                String line;
                while ((line = rd.readLine()) != null) {
                	response += line;
                }
                JSONObject jo = new JSONObject(response);
                String type = jo.optString("type");
                if ("success".equals(type)) {
                	result.statusCode = 1;
                	// optInt gives 0 when parent_id is missing, so callers should check statusCode
                	// rather than the id alone.
                	result.mResult = jo.optInt("parent_id");
                } else {
                	result.errorMessage = jo.optString("msg");
                }
            }  
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (fis != null) {  
                try {  
                    fis.close();  
                } catch (IOException e) {  
                    e.printStackTrace();  
                }  
            }  
            if (dos != null) {  
                try {  
                    dos.close();  
                } catch (IOException e) {  
                    e.printStackTrace();  
                }  
            }  
            if (conn != null) {  
                conn.disconnect();  
            }  
		}
		return result;
	}
	
	/**
	 * Adds a point to the track with the given id. Position, time, voice length and must flag go
	 * in the query string unencoded. The body is a multipart form with optional pic and voice file
	 * parts followed by a plain "mark" text part holding title. The body is written only when
	 * image or voice is given or title is non-empty; success yields statusCode 1 without an
	 * mResult.
	 */
	public Result createTrackPoint(String id, String uid, File image, File voice, long postdate, double lat, double lng, int length, String title, int isMust) {
		DataOutputStream dos = null;
		FileInputStream fis = null;
		FileInputStream fis1 = null;
		String BOUNDARY = UUID.randomUUID().toString();  
        String PREFIX = "--", LINE_END = "\r\n";
        Result result = new Result();
		
		HttpURLConnection conn = null;
		try {
			URL url = new URL("http://scenicguide.example/SDK201503/newcloud.aspx?type=addpoint&parent_id=" + id + "&travel_time=" + postdate 
					+ "&voice_length=" + length + "&must=" + isMust + "&lat=" + lat + "&lng=" + lng + "&uid=" + uid);
            conn = (HttpURLConnection)url.openConnection();  
            conn.setConnectTimeout(5 * 1000);  
            conn.setReadTimeout(30 * 1000);  
            conn.setDoInput(true); // 允许输入流  
            conn.setDoOutput(true); // 允许输出流  
            conn.setUseCaches(false); // 不允许使用缓存  
            conn.setRequestMethod("POST"); // 请求方式  
            conn.setRequestProperty("Charset", "utf-8"); // 设置编码  
            conn.setRequestProperty("Connection", "Keep-Alive");
            // The mark part is assembled here but written after the file parts, right before the
            // closing boundary.
            StringBuilder sb = new StringBuilder();
            sb.append(PREFIX);
            sb.append(BOUNDARY);
            sb.append(LINE_END);
            sb.append("Content-Disposition:form-data;name=\"mark\""+LINE_END);
            sb.append(LINE_END);
            // StringBuilder writes a null title as the text null, which is what the server
            // receives when a file is sent without a title.
            sb.append(title);
            sb.append(LINE_END);
			if (image != null || voice != null || !TextUtils.isEmpty(title)) {
				/** 
                 * 当文件或文字不为空，把它们包装并且上传 
                 */  
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);  
                dos = new DataOutputStream(conn.getOutputStream()); 
                // One 1 KB buffer serves both file copies, since they run one after the other.
                byte[] bytes = new byte[1024];
                /** 
                 * 这里重点注意： 
                 * name里面的值为服务器端需要key 只有这个key 才可以得到对应的文件 
                 * filename是文件的名字，包含后缀名的 比如:abc.png 
                 */  
                if (image != null) {
	                // The picture part goes first; its bytes are followed by CRLF so the next
	                // part's boundary starts on a new line.
	                dos.write(generateUploadFileBody(BOUNDARY, PREFIX, LINE_END, "pic", image.getName()).toString().getBytes());
	                fis = new FileInputStream(image);
	                int len = 0;  
	                while ((len = fis.read(bytes)) != -1) {
	                    dos.write(bytes, 0, len);  
	                }
	                dos.write(LINE_END.getBytes());  
                }
                if (voice != null) {
                	// The voice part follows the picture under the field name voice, again keeping
                	// the file's own name.
                	dos.write(generateUploadFileBody(BOUNDARY, PREFIX, LINE_END, "voice", voice.getName()).toString().getBytes());
                	fis1 = new FileInputStream(voice);
                	int len = 0;  
                    while ((len = fis1.read(bytes)) != -1) {
                        dos.write(bytes, 0, len);  
                    }
                    dos.write(LINE_END.getBytes());  
                } else {
                	dos = new DataOutputStream(conn.getOutputStream());
                }
                dos.write(sb.toString().getBytes());
                // The closing delimiter --BOUNDARY-- followed by CRLF comes after the mark part,
                // ending the body.
                byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();  
                dos.write(end_data);  
                dos.flush();
			}
			int res = conn.getResponseCode();
			Log.e(TAG, "response code:" + res);
			if(res == 200) {  
			    BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			    String response = "";
			    String line;
			    while ((line = rd.readLine()) != null) {
			    	response += line;
			    }
			    JSONObject jo = new JSONObject(response);
			    String type = jo.optString("type");
			    if ("success".equals(type)) {
			    	result.statusCode = 1;
			    } else {
			    	result.errorMessage = jo.optString("msg");
			    }
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Both file streams, the output stream and the connection are released separately, so
			// a failure closing one does not leave the others open.
			if (fis1 != null) {  
                try {  
                	fis1.close();  
                } catch (IOException e) {  
                    e.printStackTrace();  
                }  
            }
			if (fis != null) {  
                try {  
                    fis.close();  
                } catch (IOException e) {  
                    e.printStackTrace();  
                }  
            }  
            if (dos != null) {  
                try {  
                    dos.close();  
                } catch (IOException e) {  
                    e.printStackTrace();  
                }  
            }  
            if (conn != null) {  
                conn.disconnect();  
            }  
		}
		return result;
	}
	
	/**
	 * Builds the header of one file part: the boundary line, a Content-Disposition naming the form
	 * field and filename, an octet-stream Content-Type, and the blank line after which the raw
	 * bytes must follow. It writes neither the data nor any closing boundary; callers append the
	 * bytes, a CRLF, and then the next part or --BOUNDARY--. With boundary B, field pic and file
	 * a.jpg it yields --B, then Content-Disposition: form-data; name="pic"; filename="a.jpg", then
	 * Content-Type: application/octet-stream, then an empty line, each ending in CRLF.
	 */
	private StringBuffer generateUploadFileBody(String BOUNDARY, String PREFIX, String LINE_END, String fieldName, String filename) {
		StringBuffer sb = new StringBuffer();  
        sb.append(PREFIX);  
        sb.append(BOUNDARY);  
        sb.append(LINE_END);
        /** 
         * name里面的值为服务器端需要key 只有这个key 才可以得到对应的文件 
         * filename是文件的名字，包含后缀名的 比如:abc.png 
         */  
        sb.append("Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + filename + "\"" + LINE_END);  
        sb.append("Content-Type: application/octet-stream" + LINE_END);  
        sb.append(LINE_END);
        return sb;
	}

	/**
	 * Fetches a page of voice commentaries as ArrayList<Voice>. The json type value selects the
	 * listing, and only type 3 also sends lat, lng and city. Each entry is mapped inline: the
	 * speaker User from headimg, sex, nickname and uid, and the is_collection and is_point_likes
	 * flags count as true only when equal to 1.
	 */
	public Result getTopVoices(int type, int page, int count, String city, double lat, double lng, String uid) {
		Result result = new Result();
		try {
			JSONObject data = new JSONObject();
			data.put("type", type);
			data.put("page", page);
			data.put("uid", uid);
			if (type == 3) {
				data.put("lat", lat);
				data.put("lng", lng);
				data.put("city", city);
			}
			data.put("count", count);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "GetCommentariesNew"));
			nameValuePairs.add(new BasicNameValuePair("json", data.toString()));
			HttpResponse response = excutePost(URL3, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					// Named postType because the method's own type parameter is the listing
					// selector, not the reply's status.
					String postType = jsobj.optString("type");
					if ("success".equals(postType)) {
						JSONArray dataArray = jsobj.optJSONArray("data");
						if (dataArray != null) {
							ArrayList<Voice> list = new ArrayList<Voice>();
							result.statusCode = 1;
							result.mResult = list;
							int size = dataArray.length();
							for (int i = 0; i < size; i++) {
								JSONObject jobj = dataArray.optJSONObject(i);
								if (jobj != null) {
									Voice voice = new Voice();
									User user = new User();
									voice.speaker = user;
									user.head = jobj.optString("headimg");
									user.sex = jobj.optInt("sex");
									user.nickname = jobj.optString("nickname");
									user.uid = jobj.optString("uid");
									voice.voiceId = jobj.optInt("id");
									voice.isCollected = jobj.optInt("is_collection") == 1;
									voice.isLike = jobj.optInt("is_point_likes") == 1;
									voice.cover = jobj.optString("spot_img");
									voice.collection = jobj.optInt("collection");
									voice.likeCount = jobj.optInt("point_likes");
									voice.facilityId = jobj.optInt("spot_id");
									voice.facilityName = jobj.optString("spot_name");
									voice.voiceLength = jobj.optInt("voice_length");
									voice.url = jobj.optString("voice");
									list.add(voice);
								}
							}
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Fetches one commentary with the same field mapping as getTopVoices, plus fRtext from
	 * spot_rtext; uid is sent so the reply's liked and collected flags refer to that user.
	 */
	public Result getVoice(String voiceId, String uid) {
		Result result = new Result();
		try {
			JSONObject data = new JSONObject();
			data.put("commentary_id", voiceId);
			data.put("uid", uid);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "GetCommentariesNewById"));
			nameValuePairs.add(new BasicNameValuePair("json", data.toString()));
			HttpResponse response = excutePost(URL3, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						JSONObject jobj = jsobj.optJSONObject("data");
						if (jobj != null) {
							result.statusCode = 1;
							Voice voice = new Voice();
							result.mResult = voice;
							User user = new User();
							voice.speaker = user;
							voice.fRtext = jobj.optString("spot_rtext");
							user.head = jobj.optString("headimg");
							user.sex = jobj.optInt("sex");
							user.nickname = jobj.optString("nickname");
							user.uid = jobj.optString("uid");
							voice.voiceId = jobj.optInt("id");
							voice.isCollected = jobj.optInt("is_collection") == 1;
							voice.isLike = jobj.optInt("is_point_likes") == 1;
							voice.cover = jobj.optString("spot_img");
							voice.facilityId = jobj.optInt("spot_id");
							voice.collection = jobj.optInt("collection");
							voice.likeCount = jobj.optInt("point_likes");
							voice.facilityName = jobj.optString("spot_name");
							voice.voiceLength = jobj.optInt("voice_length");
							voice.url = jobj.optString("voice");
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Uploads a recorded commentary for facility fid as multipart field "voice", with uid, fid and
	 * length unencoded in the query string. With sound null nothing is written to the body. Errors
	 * are printed only, so statusCode then stays unassigned.
	 */
	public Result uploadFacilityVoice(int fid, String uid, File sound, int length) {
		DataOutputStream dos = null;
		FileInputStream fis = null;
		String BOUNDARY = UUID.randomUUID().toString();  
        String PREFIX = "--", LINE_END = "\r\n";
        Result result = new Result();
		
		HttpURLConnection conn = null;
		try {
			URL url = new URL("http://scenicguide.example/SDK201503/newcloud.aspx?type=AddCommentary&uid=" + uid + "&spotsid=" + fid + "&voice_length=" + length);
            conn = (HttpURLConnection)url.openConnection();  
            conn.setConnectTimeout(5 * 1000);  
            conn.setReadTimeout(30 * 1000);  
            conn.setDoInput(true); // 允许输入流  
            conn.setDoOutput(true); // 允许输出流  
            conn.setUseCaches(false); // 不允许使用缓存  
            conn.setRequestMethod("POST"); // 请求方式  
            conn.setRequestProperty("Charset", "utf-8"); // 设置编码  
            conn.setRequestProperty("Connection", "Keep-Alive");
			if (sound != null) {
				/** 
                 * 当文件不为空，把文件包装并且上传 
                 */  
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);  
                dos = new DataOutputStream(conn.getOutputStream());  
                dos.write(generateUploadFileBody(BOUNDARY, PREFIX, LINE_END, "voice", sound.getName()).toString().getBytes());
                /** 
                 * 这里重点注意： 
                 * name里面的值为服务器端需要key 只有这个key 才可以得到对应的文件 
                 * filename是文件的名字，包含后缀名的 比如:abc.png 
                 */  
  
                fis = new FileInputStream(sound);  
                byte[] buffer = new byte[1024];
                int len = 0;  
                while ((len = fis.read(buffer)) != -1) {
                    dos.write(buffer, 0, len);  
                }
                // CRLF, then the closing delimiter; the recording is the only part in this body.
                dos.write(LINE_END.getBytes());  
                byte[] end_data = (PREFIX + BOUNDARY + PREFIX + LINE_END).getBytes();  
                dos.write(end_data);  
                dos.flush();  
            }
            /** 
             * 获取响应码 200=成功 当响应成功，获取响应的流 
             */  
            int res = conn.getResponseCode();  
            Log.e(TAG, "response code:" + res);
            if (res == 200) {  
                BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
                String response = "";
                String line;
                while ((line = rd.readLine()) != null) {
                	response += line;
                }
                JSONObject jo = new JSONObject(response);
                String type = jo.optString("type");
                if ("success".equals(type)) {
                	result.statusCode = 1;
                } else {
                	result.errorMessage = jo.optString("msg");
                }
            }  
        } catch (Exception e) {  
            e.printStackTrace();  
        } finally {  
            if (fis != null) {  
                try {  
                    fis.close();  
                } catch (IOException e) {  
                    e.printStackTrace();  
                }  
            }  
            if (dos != null) {  
                try {  
                    dos.close();  
                } catch (IOException e) {  
                    e.printStackTrace();  
                }  
            }  
            if (conn != null) {  
                conn.disconnect();  
            }  
        }
        return result;
	}

	/**
	 * Follows a user; on success mResult is the attention_uid echoed at the top level of the
	 * reply, not inside a data object.
	 */
	public Result followUser(String uid, String attention_uid) {
		Result result = new Result();
		try {
			JSONObject data = new JSONObject();
			data.put("uid", uid);
			data.put("attention_uid", attention_uid);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "AddAttention"));
			nameValuePairs.add(new BasicNameValuePair("json", data.toString()));
			HttpResponse response = excutePost(URL3, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						result.statusCode = 1;
						result.mResult = jsobj.optString("attention_uid");
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Unfollows a user; only statusCode and errorMessage are set, and mResult stays null.
	 */
	public Result cancelFollowUser(String uid, String attention_uid) {
		Result result = new Result();
		try {
			JSONObject data = new JSONObject();
			data.put("uid", uid);
			data.put("attention_uid", attention_uid);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "CancelAttention"));
			nameValuePairs.add(new BasicNameValuePair("json", data.toString()));
			HttpResponse response = excutePost(URL3, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						result.statusCode = 1;
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Asks whether uid follows attention_uid; mResult is the integer "query" field, 0 when absent,
	 * and its meaning is defined by the server.
	 */
	public Result checkFollowUser(String uid, String attention_uid) {
		Result result = new Result();
		try {
			JSONObject data = new JSONObject();
			data.put("uid", uid);
			data.put("attention_uid", attention_uid);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "QueryAttention"));
			nameValuePairs.add(new BasicNameValuePair("json", data.toString()));
			HttpResponse response = excutePost(URL3, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						result.statusCode = 1;
						result.mResult = jsobj.optInt("query");
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Fetches one user's profile and parses the data object with BeanParser.parseUser.
	 */
	public Result getUserInfo(String uid) {
		Result result = new Result();
		try {
			JSONObject data = new JSONObject();
			data.put("uid", uid);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "QueryUser"));
			nameValuePairs.add(new BasicNameValuePair("json", data.toString()));
			HttpResponse response = excutePost(URL3, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						JSONObject jdata = jsobj.optJSONObject("data");
						if (jdata != null) {
							result.statusCode = 1;
							result.mResult = BeanParser.parseUser(jdata);
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Lists the users that uid follows as ArrayList<User>, skipping array entries that are not
	 * objects.
	 */
	public Result getFollowList(String uid) {
		Result result = new Result();
		try {
			JSONObject data = new JSONObject();
			data.put("uid", uid);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "GetAttention"));
			nameValuePairs.add(new BasicNameValuePair("json", data.toString()));
			HttpResponse response = excutePost(URL3, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						JSONArray jdata = jsobj.optJSONArray("data");
						if (jdata != null) {
							result.statusCode = 1;
							ArrayList<User> list = new ArrayList<User>();
							result.mResult = list;
							int size = jdata.length();
							for (int i = 0; i < size; i++) {
								JSONObject j = jdata.optJSONObject(i);
								if (j != null) {
									list.add(BeanParser.parseUser(j));
								}
							}
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Lists the followers of uid, sending me_uid as well, and parses each entry with parseUser
	 * into ArrayList<User>.
	 */
	public Result getFanList(String uid, String me_uid) {
		Result result = new Result();
		try {
			JSONObject data = new JSONObject();
			data.put("uid", uid);
			data.put("me_uid", me_uid);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "GetFans"));
			nameValuePairs.add(new BasicNameValuePair("json", data.toString()));
			HttpResponse response = excutePost(URL3, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						JSONArray jdata = jsobj.optJSONArray("data");
						if (jdata != null) {
							result.statusCode = 1;
							ArrayList<User> list = new ArrayList<User>();
							result.mResult = list;
							int size = jdata.length();
							for (int i = 0; i < size; i++) {
								JSONObject j = jdata.optJSONObject(i);
								if (j != null) {
									list.add(BeanParser.parseUser(j));
								}
							}
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Pages through a scenery's commentaries filtered by sex. Every value, page included, is sent
	 * as a JSON string (page 1 goes as "1"), whereas the track calls send numbers.
	 */
	public Result getSceneryVoice(int page, int count, int sex, int scId) {
		Result result = new Result();
		try {
			JSONObject data = new JSONObject();
			data.put("page", String.valueOf(page));
			data.put("count", String.valueOf(count));
			data.put("sex", String.valueOf(sex));
			data.put("mapsid", String.valueOf(scId));
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "GetCommentariesByMapsid"));
			nameValuePairs.add(new BasicNameValuePair("json", data.toString()));
			HttpResponse response = excutePost(URL3, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						JSONArray jdata = jsobj.optJSONArray("data");
						if (jdata != null) {
							result.statusCode = 1;
							ArrayList<Voice> list = new ArrayList<Voice>();
							result.mResult = list;
							int size = jdata.length();
							for (int i = 0; i < size; i++) {
								JSONObject j = jdata.optJSONObject(i);
								if (j != null) {
									list.add(BeanParser.parseVoice(j));
								}
							}
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Same as getSceneryVoice but keyed by facility, with the id sent as spotsid.
	 */
	public Result getFacilityVoice(int page, int count, int sex, int facilityId) {
		Result result = new Result();
		try {
			JSONObject data = new JSONObject();
			data.put("page", String.valueOf(page));
			data.put("count", String.valueOf(count));
			data.put("sex", String.valueOf(sex));
			data.put("spotsid", String.valueOf(facilityId));
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "GetCommentariesBySpotsid"));
			nameValuePairs.add(new BasicNameValuePair("json", data.toString()));
			HttpResponse response = excutePost(URL3, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						JSONArray jdata = jsobj.optJSONArray("data");
						if (jdata != null) {
							result.statusCode = 1;
							ArrayList<Voice> list = new ArrayList<Voice>();
							result.mResult = list;
							int size = jdata.length();
							for (int i = 0; i < size; i++) {
								JSONObject j = jdata.optJSONObject(i);
								if (j != null) {
									list.add(BeanParser.parseVoice(j));
								}
							}
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Pages through one user's commentaries; each entry is parsed with parseSceneryVoice rather
	 * than parseVoice, so mResult holds SceneryVoice objects.
	 */
	public Result getUserVoice(int page, int count, String uid) {
		Result result = new Result();
		try {
			JSONObject data = new JSONObject();
			data.put("page", String.valueOf(page));
			data.put("count", String.valueOf(count));
			data.put("uid", uid);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "GetCommentariesByUid"));
			nameValuePairs.add(new BasicNameValuePair("json", data.toString()));
			HttpResponse response = excutePost(URL3, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						JSONArray jdata = jsobj.optJSONArray("data");
						if (jdata != null) {
							result.statusCode = 1;
							ArrayList<SceneryVoice> list = new ArrayList<SceneryVoice>();
							result.mResult = list;
							int size = jdata.length();
							for (int i = 0; i < size; i++) {
								JSONObject j = jdata.optJSONObject(i);
								if (j != null) {
									list.add(BeanParser.parseSceneryVoice(j));
								}
							}
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Likes a commentary; mResult is the id from the reply, 0 when absent, and msg is kept in
	 * errorMessage even on success.
	 */
	public Result likeVoice(String voiceId, String uid) {
		Result result = new Result();
		try {
			JSONObject data = new JSONObject();
			data.put("uid", uid);
			data.put("id", voiceId);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "AddCommentaryPointLikes"));
			nameValuePairs.add(new BasicNameValuePair("json", data.toString()));
			HttpResponse response = excutePost(URL3, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						result.statusCode = 1;
						result.mResult = jsobj.optInt("id");
						result.errorMessage = jsobj.optString("msg");
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Collects a commentary; mResult is the id from the reply.
	 */
	public Result collectVoice(String voiceId, String uid) {
		Result result = new Result();
		try {
			JSONObject data = new JSONObject();
			data.put("uid", uid);
			data.put("id", voiceId);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "AddCommentaryCollection"));
			nameValuePairs.add(new BasicNameValuePair("json", data.toString()));
			HttpResponse response = excutePost(URL3, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						result.statusCode = 1;
						result.mResult = jsobj.optInt("id");
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Pages through the tracks of uid, sending page and count as numbers, and parses each entry
	 * with parseTrack.
	 */
	public Result getUserTrackList(String uid, int page, int count) {
		Result result = new Result();
		try {
			JSONObject data = new JSONObject();
			data.put("uid", uid);
			data.put("page", page);
			data.put("count", count);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "GetLinesByUid"));
			nameValuePairs.add(new BasicNameValuePair("json", data.toString()));
			HttpResponse response = excutePost(URL3, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						JSONArray dataArray = jsobj.optJSONArray("data");
						if (dataArray != null) {
							result.statusCode = 1;
							ArrayList<Track> tracklist = new ArrayList<Track>();
							result.mResult = tracklist;
							int size = dataArray.length();
							for (int i = 0; i < size; i++) {
								JSONObject jobj = dataArray.optJSONObject(i);
								if (jobj != null) {
									tracklist.add(BeanParser.parseTrack(jobj));
								}
							}
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Collects a track. Unlike most cloud calls, footmark_Line_id and uid are sent as plain form
	 * fields rather than inside a json field.
	 */
	public Result collectTrack(String lineId, String uid) {
		Result result = new Result();
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "AddLineCollection"));
			nameValuePairs.add(new BasicNameValuePair("footmark_Line_id", lineId));
			nameValuePairs.add(new BasicNameValuePair("uid", uid));
			HttpResponse response = excutePost(URL3, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						result.statusCode = 1;
						result.mResult = jsobj.optInt("id");
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Undoes collectTrack with the same plain form fields; mResult is the reply's id.
	 */
	public Result cancelCollectTrack(String lineId, String uid) {
		Result result = new Result();
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "CancelLineCollection"));
			nameValuePairs.add(new BasicNameValuePair("footmark_Line_id", lineId));
			nameValuePairs.add(new BasicNameValuePair("uid", uid));
			HttpResponse response = excutePost(URL3, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						result.statusCode = 1;
						result.mResult = jsobj.optInt("id");
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Likes a track point, again with plain form fields footmark_point_id and uid.
	 */
	public Result likeTrackPoint(String pointId, String uid) {
		Result result = new Result();
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "AddPointPointLikes"));
			nameValuePairs.add(new BasicNameValuePair("footmark_point_id", pointId));
			nameValuePairs.add(new BasicNameValuePair("uid", uid));
			HttpResponse response = excutePost(URL3, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						result.statusCode = 1;
						result.mResult = jsobj.optInt("id");
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Picks the action and the id key from type: facility uses spotsid with GetSpotsComments,
	 * track point uses footmark_point_id with GetPointComments, scenery uses mapsid with
	 * GetMapsComments, and voice uses commentary_id with GetCommentaryComment. Any other type
	 * sends no action name, only page and count in json. type is also handed to parseComment so
	 * each Comment knows what it belongs to.
	 */
	public Result getCommentListByType(int type, String id, int page, int count) {
		Result result = new Result();
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			JSONObject data = new JSONObject();
			if (type == Comment.COMMENT_FACILITY) {
				data.put("spotsid", id);
				nameValuePairs.add(new BasicNameValuePair("type", "GetSpotsComments"));
			} else if (type == Comment.COMMENT_TRACK_POINT) {
				data.put("footmark_point_id", id);
				nameValuePairs.add(new BasicNameValuePair("type", "GetPointComments"));
			} else if (type == Comment.COMMENT_SCENERY) {
				data.put("mapsid", id);
				nameValuePairs.add(new BasicNameValuePair("type", "GetMapsComments"));
			} else if (type == Comment.COMMENT_VOICE) {
				data.put("commentary_id", id);
				nameValuePairs.add(new BasicNameValuePair("type", "GetCommentaryComment"));
			}
			// page and count are added for every type, after the type-specific id key.
			data.put("page", page);
			data.put("count", count);
			nameValuePairs.add(new BasicNameValuePair("json", data.toString()));
			HttpResponse response = excutePost(URL3, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String jtype = jsobj.optString("type");
					if ("success".equals(jtype)) {
						JSONArray dataArray = jsobj.optJSONArray("data");
						if (dataArray != null) {
							result.statusCode = 1;
							ArrayList<Comment> comments = new ArrayList<Comment>();
							result.mResult = comments;
							int size = dataArray.length();
							for (int i = 0; i < size; i++) {
								JSONObject jobj = dataArray.optJSONObject(i);
								if (jobj != null) {
									comments.add(BeanParser.parseComment(jobj, type));
								}
							}
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Posts a comment as plain form fields: uid and mark always, then the id key and action for
	 * the type, and to_uid only for voice comments. An unknown type sends no action name. Only
	 * statusCode and errorMessage are set.
	 */
	public Result addCommentByType(int type, String id, String comment, String uid, String to_uid) {
		Result result = new Result();
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("uid", uid));
			nameValuePairs.add(new BasicNameValuePair("mark", comment));
			if (type == Comment.COMMENT_FACILITY) {
				nameValuePairs.add(new BasicNameValuePair("spotsid", id));
				nameValuePairs.add(new BasicNameValuePair("type", "AddSpotsComment"));
			} else if (type == Comment.COMMENT_TRACK_POINT) {
				nameValuePairs.add(new BasicNameValuePair("footmark_point_id", id));
				nameValuePairs.add(new BasicNameValuePair("type", "AddPointComment"));
			} else if (type == Comment.COMMENT_SCENERY) {
				nameValuePairs.add(new BasicNameValuePair("mapsid", id));
				nameValuePairs.add(new BasicNameValuePair("type", "AddMapsComment"));
			} else if (type == Comment.COMMENT_VOICE) {
				nameValuePairs.add(new BasicNameValuePair("commentary_id", id));
				nameValuePairs.add(new BasicNameValuePair("type", "UploadCommentaryComment"));
				nameValuePairs.add(new BasicNameValuePair("to_uid", to_uid));
			}
			HttpResponse response = excutePost(URL3, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String jtype = jsobj.optString("type");
					if ("success".equals(jtype)) {
						result.statusCode = 1;
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Pages through the commentaries uid has collected; values go as JSON strings, as in
	 * getSceneryVoice, and each entry is parsed with parseVoice.
	 */
	public Result getCollectedVoice(int page, int count, String uid) {
		Result result = new Result();
		try {
			JSONObject data = new JSONObject();
			data.put("page", String.valueOf(page));
			data.put("count", String.valueOf(count));
			data.put("uid", uid);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "GetCommentaryCollection"));
			nameValuePairs.add(new BasicNameValuePair("json", data.toString()));
			HttpResponse response = excutePost(URL3, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						JSONArray jdata = jsobj.optJSONArray("data");
						if (jdata != null) {
							result.statusCode = 1;
							ArrayList<Voice> list = new ArrayList<Voice>();
							result.mResult = list;
							int size = jdata.length();
							for (int i = 0; i < size; i++) {
								JSONObject j = jdata.optJSONObject(i);
								if (j != null) {
									list.add(BeanParser.parseVoice(j));
								}
							}
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Pages through the tracks uid has collected, sending page and count as numbers.
	 */
	public Result getCollectedTrackList(int page, int count, String uid) {
		Result result = new Result();
		try {
			JSONObject data = new JSONObject();
			data.put("page", page);
			data.put("count", count);
			data.put("uid", uid);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "GetLineCollection"));
			nameValuePairs.add(new BasicNameValuePair("json", data.toString()));
			HttpResponse response = excutePost(URL3, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						JSONArray dataArray = jsobj.optJSONArray("data");
						if (dataArray != null) {
							result.statusCode = 1;
							ArrayList<Track> tracklist = new ArrayList<Track>();
							result.mResult = tracklist;
							int size = dataArray.length();
							for (int i = 0; i < size; i++) {
								JSONObject jobj = dataArray.optJSONObject(i);
								if (jobj != null) {
									tracklist.add(BeanParser.parseTrack(jobj));
								}
							}
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Pages through the tracks of a scenery, keyed by mapsid.
	 */
	public Result getSceneryTrackList(int page, int count, String scId) {
		Result result = new Result();
		try {
			JSONObject data = new JSONObject();
			data.put("page", page);
			data.put("mapsid", scId);
			data.put("count", count);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "GetLinesByMapsid"));
			nameValuePairs.add(new BasicNameValuePair("json", data.toString()));
			HttpResponse response = excutePost(URL3, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						JSONArray dataArray = jsobj.optJSONArray("data");
						if (dataArray != null) {
							result.statusCode = 1;
							ArrayList<Track> tracklist = new ArrayList<Track>();
							result.mResult = tracklist;
							int size = dataArray.length();
							for (int i = 0; i < size; i++) {
								JSONObject jobj = dataArray.optJSONObject(i);
								if (jobj != null) {
									tracklist.add(BeanParser.parseTrack(jobj));
								}
							}
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Deletes a commentary with plain form fields id and uid; mResult is the reply's id.
	 */
	public Result deleteVoice(String voiceId, String uid) {
		Result result = new Result();
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "DelCommentary"));
			nameValuePairs.add(new BasicNameValuePair("id", voiceId));
			nameValuePairs.add(new BasicNameValuePair("uid", uid));
			HttpResponse response = excutePost(URL3, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						result.statusCode = 1;
						result.mResult = jsobj.optInt("id");
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Removes a like from a commentary; unlike likeVoice it does not keep msg on success, and it
	 * logs the raw reply.
	 */
	public Result cancelLikeVoice(String id, String uid) {
		Result result = new Result();
		try {
			JSONObject data = new JSONObject();
			data.put("id", id);
			data.put("uid", uid);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "CancelCommentaryPointLikes"));
			nameValuePairs.add(new BasicNameValuePair("json", data.toString()));
			HttpResponse response = excutePost(URL3, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					Log.i(TAG, jsonstring);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						result.statusCode = 1;
						result.mResult = jsobj.optInt("id");
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Removes a commentary from uid's collection and logs the raw reply; mResult is the reply's
	 * id.
	 */
	public Result cancelCollectVoice(String id, String uid) {
		Result result = new Result();
		try {
			JSONObject data = new JSONObject();
			data.put("id", id);
			data.put("uid", uid);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "CancelCommentaryCollection"));
			nameValuePairs.add(new BasicNameValuePair("json", data.toString()));
			HttpResponse response = excutePost(URL3, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					Log.i(TAG, jsonstring);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						result.statusCode = 1;
						result.mResult = jsobj.optInt("id");
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Deletes a track with plain form fields id and uid under the action delline.
	 */
	public Result deleteTrack(String id, String uid) {
		Result result = new Result();
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("type", "delline"));
			nameValuePairs.add(new BasicNameValuePair("id", id));
			nameValuePairs.add(new BasicNameValuePair("uid", uid));
			HttpResponse response = excutePost(URL3, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						result.statusCode = 1;
						result.mResult = jsobj.optInt("id");
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Fetches the current activity banners from the activity endpoint as ArrayList<Banner>; a
	 * success reply without a data array leaves statusCode unassigned.
	 */
	public Result getBanner() {
		Result result = new Result();
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("type", "currentactivity"));
			
			HttpResponse response = excutePost(URL4, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						JSONArray dataArray = jsobj.optJSONArray("data");
						if (dataArray != null) {
							result.statusCode = 1;
							ArrayList<Banner> banners = new ArrayList<Banner>();
							result.mResult = banners;
							int size = dataArray.length();
							for (int i = 0; i < size; i++) {
								JSONObject jobj = dataArray.optJSONObject(i);
								if (jobj != null) {
									Banner banner = BeanParser.parseBanner(jobj);
									banners.add(banner);
								}
							}
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Builds a Facility by hand from a random PK pick: map_id becomes sid, spot_id becomes id,
	 * name and rtext are copied, and spot_img becomes its single Photo.
	 */
	public Result randomPK() {
		Result result = new Result();
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("type", "RandomPKCommentary"));
			HttpResponse response = excutePost(URL3, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						JSONObject dataObj = jsobj.optJSONObject("data");
						if (dataObj != null) {
							result.statusCode = 1;
							Facility facility = new Facility();
							facility.setSid(dataObj.optInt("map_id"));
							facility.setId(dataObj.optInt("spot_id"));
							facility.setName(dataObj.optString("name"));
							facility.setRtext(dataObj.optString("rtext"));
							Photo photo = new Photo();
							photo.setImg(dataObj.optString("spot_img"));
							facility.getImgs().add(photo);
							result.mResult = facility;
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Fetches ranked commentaries for one spot. Entries under "me" go to topPker.me and entries
	 * under "data" to topPker.others, both through parseVoice, with total read first. statusCode
	 * and mResult are set only when "data" is an array, so a reply carrying only "me" returns
	 * nothing. uid is left out of the request when null or empty.
	 */
	public Result getTopPkers(String spotId, int page, int count, String uid) {
		Result result = new Result();
		try {
			JSONObject data = new JSONObject();
			data.put("spot_id", spotId);
			if (!TextUtils.isEmpty(uid))
				data.put("uid", uid);
			data.put("page", page);
			data.put("count", count);
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("type", "GetCommentariesNewSpotById"));
			nameValuePairs.add(new BasicNameValuePair("json", data.toString()));
			HttpResponse response = excutePost(URL3, nameValuePairs);
			if (response.getStatusLine() != null) {
				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					InputStream is = CloudMapsApiClient.getUngzippedContent(response.getEntity());
					String jsonstring = CloudMapsApiClient.convertStreamToString(is, false);
					JSONObject jsobj = new JSONObject(jsonstring);
					String type = jsobj.optString("type");
					if ("success".equals(type)) {
						TopPker topPker = new TopPker();
						topPker.total = jsobj.optInt("total");
						JSONArray meArray = jsobj.optJSONArray("me");
						if (meArray != null) {
							int size = meArray.length();
							for (int i = 0; i < size; i++) {
								JSONObject jobj = meArray.optJSONObject(i);
								if (jobj != null) {
									topPker.me.add(BeanParser.parseVoice(jobj));
								}
							}
						}
						JSONArray dataArray = jsobj.optJSONArray("data");
						if (dataArray != null) {
							result.statusCode = 1;
							result.mResult = topPker;
							int size = dataArray.length();
							for (int i = 0; i < size; i++) {
								JSONObject jobj = dataArray.optJSONObject(i);
								if (jobj != null) {
									topPker.others.add(BeanParser.parseVoice(jobj));
								}
							}
						}
					} else {
						result.errorMessage = jsobj.optString("msg");
					}
				} else {
					result.statusCode = response.getStatusLine().getStatusCode();
				}
			}
		} catch (Exception e) {
			processException(result, e);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reports a share of voiceId to the share handler and ignores both the reply and any error;
	 * nothing is returned, so callers cannot tell whether the report reached the server.
	 */
	public void shareVoice(String voiceId){
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			nameValuePairs.add(new BasicNameValuePair("type", "tosharevoice"));
			nameValuePairs.add(new BasicNameValuePair("id", voiceId));
			excutePost("http://share.scenicguide.example/MyHandler.ashx", nameValuePairs);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
