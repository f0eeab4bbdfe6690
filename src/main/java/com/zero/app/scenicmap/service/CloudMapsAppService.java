/*
 * Turns app requests into background calls on a shared CloudMapsApiClient and reports each outcome
 * through the inherited sendResult instead of as a return value. Most request methods draw a task
 * id from generateID and then check connectivity with NetworkUtil. When offline, they report a
 * Result with status code -10 straight away through processNetwork. Otherwise they wrap one client
 * call in a Runnable that stamps the method's fixed API code onto the returned Result and sends
 * it, and hand that Runnable to the inherited pool. The caller gets back only the id, which it
 * matches against the id later passed to sendResult. Clients reach the service through LocalBinder
 * after binding, and onCreate must have built the client before any queued task runs.
 */
package com.zero.app.scenicmap.service;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.zero.app.scenicmap.CloudMapsApp;
import com.zero.app.scenicmap.util.NetworkUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * 服务入口类
 */
public class CloudMapsAppService extends BaseService{

    /**
     * Created once per service instance and returned by onBind for every Intent, so all clients
     * bound in this process share one binder that leads back to this same service object.
     */
    protected final IBinder mBinder = new LocalBinder();

    /**
     * The one client every queued task calls, assigned only in onCreate. Tasks reach it from
     * wherever pool runs them, so it is shared across all pending requests rather than created per
     * call.
     */
    private CloudMapsApiClient mClient;
    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onCreate()
     */
    @Override
    public void onCreate(){
        // Lets BaseService do its own creation work before this class adds the client, following
        // the Android rule that lifecycle overrides call through to the superclass.
        super.onCreate();
        // The application object is cast to CloudMapsApp, so the app's application class must be
        // CloudMapsApp or a subclass, otherwise this throws ClassCastException; the service itself
        // is passed as the client's Context.
        mClient = new CloudMapsApiClient(CloudMapsAppService.this, ((CloudMapsApp)getApplication()).getCMOLManager());
    }

    /*
     * (non-Javadoc)
     *
     * @see android.app.Service#onBind(android.content.Intent)
     */
    @Override
    public IBinder onBind(Intent intent){
        // The Intent is not examined: every bind receives the same LocalBinder, so extras on the
        // binding Intent cannot change what the caller gets.
        return mBinder;
    }

    /**
     * Local binder.
     */
    public class LocalBinder extends Binder{
        /**
         * Gets the service.
         *
         * @return the service
         */
        public CloudMapsAppService getService(){
            // Hands back the enclosing service object itself. This works only for clients in the
            // same process, which cast the IBinder received in onServiceConnected to LocalBinder
            // and then call the request methods directly.
            return CloudMapsAppService.this;
        }
    }

    /**
     * 处理无网络的数据返回
     * @param hashcode
     * @param id    任务id
     * @param apiCode   业务码
     */
    protected void processNetwork(int hashcode, final int id, int apiCode){
        // Builds the offline reply here instead of asking the client. It runs on the caller's
        // thread, so sendResult is reached before the request method has returned its id;
        // receivers must accept a result whose id the caller has not stored yet.
        Result result = new Result();
        /* 无网络状态码 */
        result.statusCode = -10;
        // Status -10 marks the no-network case, and apiCode comes from the caller so the receiver
        // can tell which request failed. For example, nearby passes 1001, giving statusCode -10
        // and apiCode 1001.
        result.apiCode = apiCode;
        // Uses the same delivery path as an online reply, keyed by the caller's id and hashcode,
        // so one receiver handles both the offline and the network outcome of a request.
        sendResult(result, id, hashcode);
    }

    /**
     * Asks the client for nearby data from a city code, a position, a level, a map type and a
     * language. Every parameter is final because the anonymous Runnable below captures them.
     */
    public int nearby(final int hashcode, final String cityCode, final double lat, final double lng, final int level, final String mapType, final String lang){
        // The id is taken before the connectivity check so the offline reply and the returned
        // value carry the same number. If generateID yields 7, processNetwork sends with 7 and the
        // caller also receives 7.
        final int id = generateID();
        // Connectivity is sampled only once, here. If the connection drops after this check, the
        // task still runs and whatever Result the client produces is reported with code 1001.
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1001);
        } else {
            // The network call is deferred into a Runnable so it runs when pool executes it, not
            // inline in this method.
            Runnable task = new Runnable() {
                public void run() {
                    // The client must return a non-null Result, because the task writes that
                    // object's apiCode before sending it on.
                    Result result = mClient.nearby( cityCode,lat,lng,level,mapType,lang);
                    /* 补充APIcode并发送结果 */
                    result.apiCode = 1001;
                    // Sends with the id captured from the enclosing method and the caller's
                    // hashcode, which pairs this reply with the value returned below.
                    sendResult(result, id, hashcode);
                }
            };
            // Nothing here keeps a handle on the queued task, so it cannot be cancelled through
            // this class; the caller holds only the id.
            pool.execute(task);
        }
        // The id comes back whether or not the task has finished. Completion is signalled only by
        // the later sendResult carrying this same id.
        return id;
    }

    /**
     * Unlike nearby, this method has no connectivity check. It always queues the task and reports
     * with API code 1003 whatever Result the client returns.
     */
    public int getsc(final int hashcode, final int scid, final int level, final String mapType, final String lang){
        final int id = generateID();
        Runnable task = new Runnable() {
            public void run() {
                // scid, level, mapType and lang go to the client exactly as given; this method
                // validates none of them.
                Result result = mClient.getsc( scid,level,mapType, lang);
                result.apiCode = 1003;
                sendResult(result, id, hashcode);
            }
        };
        pool.execute(task);
        return id;
    }
    /**
     * Paged city listing: page, pageSize, the separate flag, the caller's lat/lng and currentcity
     * all reach the client unchanged. Both the offline and the online reply carry API code 1002.
     */
    public int citysc(final int hashcode, final String cityCode, final int level, final String mapType, final String lang,
                      final int page, final int pageSize, final boolean separate, final double lat, final double lng,
                      final String currentcity){
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1002);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    // The argument order must match the client's citysc signature. Swapping page
                    // and pageSize, for instance, would still compile because both are int.
                    Result result = mClient.citysc( cityCode,level,mapType,lang,page,pageSize,separate,lat,lng,currentcity);
                    result.apiCode = 1002;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }
    /**
     * Follows the nearby pattern with API code 1005. Only the city code and the language reach the
     * client.
     */
    public int allarea(final int hashcode,final String cityCode, final String lang){
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1005);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.allarea( cityCode,lang);
                    result.apiCode = 1005;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }

    /**
     * Like getsc, this method skips the connectivity check. The task is queued unconditionally and
     * its Result is tagged 1007.
     */
    public int areainfo(final int hashcode,final int sid, final String lang){
        final int id = generateID();
        Runnable task = new Runnable() {
            public void run() {
                Result result = mClient.areainfo( sid,lang);
                result.apiCode = 1007;
                sendResult(result, id, hashcode);
            }
        };
        pool.execute(task);
        return id;
    }
    /**
     * Takes only a city code. When offline, the receiver gets status -10 with apiCode 1006, the
     * same code an online reply would carry.
     */
    public int allpoint(final int hashcode,final String cityCode){
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1006);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.allpoint(cityCode);
                    result.apiCode = 1006;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }

    /**
     * Looks up a single point by int sid and uses API code 1008 on both paths.
     */
    public int pointinfo(final int hashcode,final int sid){
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1008);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.pointinfo( sid);
                    result.apiCode = 1008;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }
    /**
     * Needs no input besides hashcode. The client call takes no arguments, and both paths report
     * with code 1009.
     */
    public int getcityname(final int hashcode){
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1009);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.getcityname();
                    result.apiCode = 1009;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }

    /**
     * Passes an int scId to the client's notice call; offline and online replies share API code
     * 1010.
     */
    public int notice(final int hashcode,final int scId){
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1010);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.notice(scId);
                    result.apiCode = 1010;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }

    /**
     * key and lang are forwarded without trimming or emptiness checks, so an empty key is sent to
     * the client as it is; replies use code 1011.
     */
    public int search(final int hashcode, final String key, final String lang){
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1011);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.search(key,lang);
                    result.apiCode = 1011;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }
    /**
     * Forwards the phone string to the client's captcha call, tagging the reply 1013, without
     * checking its format.
     */
    public int captcha(final int hashcode, final String phone){
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1013);
        } else {
            Runnable task = new Runnable() {
                public void run() {

                    Result result = mClient.captcha(phone);
                    result.apiCode = 1013;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }
    /**
     * Registration and login both report API code 1012, so a receiver cannot tell their replies
     * apart by code alone and must use the task id returned here.
     */
    public int register(final int hashcode, final String phone, final String pwd, final String captcha, final String inviter){
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1012);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    // inviter is passed along with phone, pwd and captcha in that order; any of
                    // them may be null or empty as far as this method is concerned.
                    Result result = mClient.register( phone ,pwd, captcha,  inviter );
                    result.apiCode = 1012;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }
    /**
     * Shares code 1012 with register on both the offline and the online path; only the task id
     * separates a login reply from a registration reply.
     */
    public int login(final int hashcode, final String phone, final String pwd){
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1012);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.login( phone,pwd);
                    result.apiCode = 1012;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }
    /**
     * 第三方登录
     * @param hashcode
     * @param openId
     * @param pwd
     * @param mode 登陆方式
     * @return
     */
    public int thirdPartyLogin(final int hashcode, final String openId, final String pwd, final int mode){
        // Third-party sign-in with its own code, 1035, distinct from the 1012 used by login. mode
        // is passed through to the client without range checks.
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1035);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.thirdPartyLogin( openId,pwd,mode);
                    result.apiCode = 1035;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }
    /**
     * Password reset takes phone, new password and captcha, and replies with code 1014.
     */
    public int pwdReset(final int hashcode, final String phone, final String pwd, final String captcha){
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1014);
        } else {
            Runnable task = new Runnable() {
                public void run() {

                    Result result = mClient.pwdReset( phone,pwd,captcha);
                    result.apiCode = 1014;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }
    /**
     * Adds favourite sid for the user identified by token, replying with code 1015; delFav below
     * undoes it with 1016.
     */
    public int setFav(final int hashcode, final int sid, final String token){
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1015);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.setFav(sid, token);
                    result.apiCode = 1015;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }
    /**
     * Removes a favourite by sid and token; the reply code 1016 distinguishes it from setFav's
     * 1015.
     */
    public int delFav(final int hashcode, final int sid, final String token){
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1016);
        } else {
            Runnable task = new Runnable() {
                public void run() {

                    Result result = mClient.delFav( sid,token);
                    result.apiCode = 1016;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }

    /**
     * Fetches the favourite list for a token with code 1017; favListDetail uses 1021 for the
     * detailed form.
     */
    public int favList(final int hashcode, final String token){
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1017);
        } else {
            Runnable task = new Runnable() {
                public void run() {

                    Result result = mClient.favList( token);
                    result.apiCode = 1017;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }
    /**
     * 获取用户收藏列表详细信息
     * @param hashcode
     * @param token 用户唯一标识
     * @param lang 多语言
     * @return
     */
    public int favListDetail(final int hashcode, final String token, final String lang){
        // API codes are fixed per method rather than derived, and need not follow declaration
        // order: this one is 1021, while its neighbours use 1017 and 1018.
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1021);
        } else {
            Runnable task = new Runnable() {
                public void run() {

                    Result result = mClient.favListDetail( token,lang);
                    result.apiCode = 1021;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }
    /**
     * Note the casing: this method is setfavList but calls the client's setFavList. Replies use
     * code 1018.
     */
    public int setfavList(final int hashcode, final ArrayList<String> tags){
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1018);
        } else {
            Runnable task = new Runnable() {
                public void run() {

                    // The tags list is captured by reference and first handed to the client when
                    // the task runs, so changes the caller makes to it before then reach the
                    // request.
                    Result result = mClient.setFavList( tags);
                    result.apiCode = 1018;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }
    /**
     * Turns on notices for favourite sid with code 1019; only the id is sent, no token.
     */
    public int setFavNotice(final int hashcode, final int sid){
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1019);
        } else {
            Runnable task = new Runnable() {
                public void run() {

                    Result result = mClient.setFavNotice( sid);
                    result.apiCode = 1019;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }
    /**
     * Sends query for translation into the target named by to, tagged with code 1020; both strings
     * pass unchanged.
     */
    public int translate(final int hashcode, final String to, final String query){
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1020);
        } else {
            Runnable task = new Runnable() {
                public void run() {

                    Result result = mClient.translate( to,query);
                    result.apiCode = 1020;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }
    /**
     * Looks up a gift count by phone with code 1023; codes 1022 and others in the sequence are not
     * used in this class.
     */
    public int getGiftCount(final int hashcode, final String phone){
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1023);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.getGiftCount(phone);
                    result.apiCode = 1023;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }
    /**
     * Sends the user's token and current coordinates to the sos call with code 1024. When offline,
     * only the -10 reply is produced and nothing is sent.
     */
    public int sos(final int hashcode, final String token, final double lat, final double lng){
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1024);
        } else {
            Runnable task = new Runnable() {
                public void run() {

                    // lat and lng are doubles passed as given; no range or NaN check happens here.
                    Result result = mClient.sos(token,lat,lng);
                    result.apiCode = 1024;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }
    /**
     * 语音总结
     * @param hashcode
     * @param scId
     * @return
     */
    public int summary(final int hashcode, final String scId){
        // The scenic id is a String here, while getsc and notice take an int; callers must convert
        // before calling. Replies use code 1025.
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1025);
        } else {
            Runnable task = new Runnable() {
                public void run() {

                    Result result = mClient.summary(scId);
                    result.apiCode = 1025;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }
    /**
     * 周边酒店
     * @param hashcode
     * @param scId 景区id
     * @param lang 多语言
     * @return
     */
    public int hotel(final int hashcode, final String scId, final String lang){
        // Nearby hotels for a scenic id and language, code 1026. The hotel ids in the reply feed
        // room below.
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1026);
        } else {
            Runnable task = new Runnable() {
                public void run() {

                    Result result = mClient.hotel( scId,lang);
                    result.apiCode = 1026;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }
    /**
     * 获取房间列表
     * @param hashcode
     * @param hotelId 酒店id
     * @param lang 多语言
     * @return
     */
    public int room(final int hashcode, final String hotelId, final String lang){
        // Room list for a hotel id, code 1027. Room ids from it are what buyroom expects.
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1027);
        } else {
            Runnable task = new Runnable() {
                public void run() {

                    Result result = mClient.room( hotelId,lang);
                    result.apiCode = 1027;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }
    /**
     * 获取门票列表
     * @param hashcode
     * @param scId 景区id
     * @param lang 多语言
     * @return
     */
    public int ticket(final int hashcode, final String scId, final String lang){
        // Ticket list for a scenic id, code 1028. Ticket ids from it feed ticketInfo and
        // buyticket.
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1028);
        } else {
            Runnable task = new Runnable() {
                public void run() {

                    Result result = mClient.ticket( scId,lang);
                    result.apiCode = 1028;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }
    /**
     * 获取门票详情
     * @param hashcode
     * @param ticketId 门票id
     * @param lang 多语言
     * @return
     */
    public int ticketInfo(final int hashcode, final String ticketId, final String lang){
        // Details of one ticket by id and language, tagged 1029.
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1029);
        } else {
            Runnable task = new Runnable() {
                public void run() {

                    Result result = mClient.ticketInfo( ticketId,lang);
                    result.apiCode = 1029;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }

    /**
     * 购买门票
     * @param hashcode
     * @param ticketId 门票id
     * @param mapsid 用户id
     * @param phone 手机号
     * @param count 门票数量
     * @param lang 语言
     * @return
     */
    public int buyticket(final int hashcode, final String ticketId, final String mapsid, final String phone, final int count,
                         final String lang){
        // Purchase request, code 1030. count is not checked here, so zero or a negative number is
        // forwarded to the client as given.
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1030);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.buyticket( ticketId,mapsid,phone,count,lang);
                    result.apiCode = 1030;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }
    /**
     * 购买房间
     * @param hashcode
     * @param roomId 房间id
     * @param mapsId 用户id
     * @param phone 手机号
     * @param count 房间数量
     * @param lang 语言
     * @return
     */
    public int buyroom(final int hashcode, final String roomId, final String mapsId, final String phone, final int count,
                       final String lang){
        // Room purchase mirrors buyticket with code 1031, taking roomId and mapsId in place of
        // ticketId and mapsid.
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1031);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.buyroom( roomId,mapsId,phone,count,lang);
                    result.apiCode = 1031;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }

    /**
     * Profile update whose client call is named uploadHead. Replies use code 1036.
     */
    public int updateHead(final int hashcode, final String nickname, final int sex, final String sign,
                          final String phone, final String token, final File file){
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1036);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    // The File object is handed to the client only when the task runs, not at call
                    // time. Its contents are whatever the file holds at that later moment.
                    Result result = mClient.uploadHead(nickname, sex, sign, phone, token, file);
                    result.apiCode = 1036;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }

    /**
     * 用户订单列表
     * @param hashcode
     * @param uid 用户身份唯一标识
     * @param page  页码
     * @param count  页容量
     * @return
     */
    public int myOrder(final int hashcode, final String uid,final int page,final int count){
        // Order list for uid, paged by page and count, code 1037.
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1037);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.myOrder(uid,page,count);
                    result.apiCode = 1037;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }

    /**
     * 用户足迹详情列表
     * @param hashcode
     * @param uid 用户身份唯一标识
     * @param tid 足迹ID
     * @param page  页码
     * @param count  页容量
     * @return
     */
    public int getTrackDetail(final int hashcode, final String uid, final int tid, final int page, final int count){
        // Detail of one footprint tid for uid, paged, code 1039. getTrackList uses 1038.
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1039);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.getTrackDetail(uid, tid, page, count);
                    result.apiCode = 1039;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }

    /**
     * 足迹列表
     * @param hashcode
     * @param page  页码
     * @param count  页容量
     * @return
     */
    public int getTrackList(final int hashcode, final int page, final int count){
        // Paged footprint list that takes no user identifier; the client decides whose list is
        // returned. Code 1038.
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1038);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.getTrackList(page, count);
                    result.apiCode = 1038;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }

    /**
     * Creates a footprint from title, uid, a file and a posttime long, replying with code 1041.
     */
    public int createTrack(final int hashcode, final String title, final String uid, final File file,
                           final long posttime){
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1041);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    // posttime is passed as a long without conversion; its unit is whatever the
                    // client expects.
                    Result result = mClient.createTrack(title, uid, file, posttime);
                    result.apiCode = 1041;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }

    /**
     * 查询排行榜
     * @param hashcode
     * @param type  类型
     * @param page  页码
     * @param count  页容量
     * @param city 城市
     * @param lat 纬度
     * @param lng 经度
     * @param uid 用户身份标识
     * @return
     */
    public int getTopVoices(final int hashcode, final int type, final int page, final int count, final String city,
                            final double lat, final double lng, final String uid){
        // Leaderboard query with type, paging, city, position and uid, code 1042.
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1042);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    // Seven values are forwarded in a fixed order. page and count are both int, so
                    // a swap would compile and silently change the request.
                    Result result = mClient.getTopVoices( type,page,count,city,lat,lng,uid);
                    result.apiCode = 1042;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }

    /**
     * Adds a point to footprint parent_id with an image, a voice file, time, position, voice
     * length, a mark and the must flag. Code 1043.
     */
    public int createTrackPoint(final int hashcode, final String parent_id, final String uid, final File img,
                                final File voice, final long posttime, final double lat, final double lng,
                                final int voice_length, final String mark, final int must){
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1043);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    // img and voice are both File, so their positions must match the client
                    // signature; swapping them compiles without error.
                    Result result = mClient.createTrackPoint( parent_id,uid,img,voice,posttime,lat,lng,
                            voice_length,mark,must);
                    result.apiCode = 1043;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }

    /**
     * 上传设施声音
     * @param hashcode
     * @param fid  设施id
     * @param uid
     * @param file
     * @param length
     * @return
     */
    public int uploadFacilityVoice(final int hashcode, final int fid, final String uid, final File file,
                                   final int length){
        // Uploads a voice file for facility fid with its length. Code 1044.
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1044);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.uploadFacilityVoice( fid,uid,file,length);
                    result.apiCode = 1044;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }

    /**
     *
     * @param hashcode
     * @param uid  用户身份唯一标识
     * @param attention_uid 被关注的用户身份唯一标识
     * @return
     */
    public int followUser(final int hashcode, final String uid, final String attention_uid){
        // uid starts following attention_uid, code 1045; cancelfollowUser reverses it with 1046.
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1045);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.followUser( uid,attention_uid);
                    result.apiCode = 1045;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }

    /**
     * The lower-case f in this method's name differs from the client's cancelFollowUser. Replies
     * use code 1046.
     */
    public int cancelfollowUser(final int hashcode, final String uid, final String attention_uid){
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1046);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.cancelFollowUser( uid,attention_uid);
                    result.apiCode = 1046;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }

    /**
     *
     * @param hashcode
     * @param uid  用户身份唯一标识
     * @param attention_uid 被检测关注的用户身份唯一标识
     * @return
     */
    public int checkfollowUser(final int hashcode, final String uid, final String attention_uid){
        // Asks whether uid follows attention_uid, code 1047; the answer arrives only in the Result
        // sent later.
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1047);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.checkFollowUser(uid,attention_uid);
                    result.apiCode = 1047;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }

    /**
     * Profile lookup by uid, code 1048.
     */
    public int getUserInfo(final int hashcode, final String uid){
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1048);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.getUserInfo( uid);
                    result.apiCode = 1048;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }

    /**
     *
     * @param hashcode
     * @param uid  用户身份唯一标识
     * @return
     */
    public int getFollowList(final int hashcode, final String uid){
        // Follow list for uid uses code 1050, while getFanList below uses 1049, so the codes do
        // not follow method order.
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1050);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.getFollowList(uid);
                    result.apiCode = 1050;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }

    /**
     *
     * @param hashcode
     * @param uid  被查询的用户身份唯一标识
     * @param meUid 当前用户身份唯一标识
     * @return
     */
    public int getFanList(final int hashcode, final String uid, final String meUid){
        // Fan list of uid as seen by meUid, code 1049; both ids pass through unchanged.
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1049);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.getFanList( uid,meUid);
                    result.apiCode = 1049;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }

    /**
     *
     * @param hashcode
     * @param page  页码
     * @param count  页容量
     * @param sex
     * @param scId  景区id
     * @return
     */
    public int getSceneryVoice(final int hashcode, final int page, final int count, final int sex, final int scId){
        // Paged voices for scenic id scId filtered by sex, code 1051. sex is an int forwarded
        // without range checks.
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1051);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.getSceneryVoice( page,count,sex,scId);
                    result.apiCode = 1051;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }

    /**
     *
     * @param hashcode
     * @param page  页码
     * @param count  页容量
     * @param sex
     * @param fid  设施id
     * @return
     */
    public int getFacilityVoice(final int hashcode, final int page, final int count, final int sex, final int fid){
        // Same shape as getSceneryVoice but keyed by facility fid, code 1052.
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1052);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.getFacilityVoice(page,count,sex,fid);
                    result.apiCode = 1052;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }

    /**
     *
     * @param hashcode
     * @param page  页码
     * @param count  页容量
     * @param uid  用户身份唯一标识
     * @return
     */
    public int getUserVoice(final int hashcode, final int page, final int count, final String uid){
        // Paged voices of a given uid, code 1053.
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1053);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.getUserVoice(page,count,uid);
                    result.apiCode = 1053;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }

    /**
     *
     * @param hashcode
     * @param voiceId  声音id
     * @param uid  用户身份唯一标识
     * @return
     */
    public int collectVoice(final int hashcode, final String voiceId, final String uid){
        // Collecting a voice uses code 1055, while liking one uses 1054; do not confuse the two
        // when matching replies.
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1055);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.collectVoice(voiceId, uid);
                    result.apiCode = 1055;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }

    /**
     *
     * @param hashcode
     * @param voiceId  声音id
     * @param uid  用户身份唯一标识
     * @return
     */
    public int likeVoice(final int hashcode, final String voiceId, final String uid){
        // Likes voiceId for uid with code 1054. Its reversal, cancelLikeVoice, uses 1069, not an
        // adjacent number.
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1054);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.likeVoice(voiceId, uid);
                    result.apiCode = 1054;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }
    /**
     *
     * @param hashcode
     * @param voiceId  声音id
     * @param uid  用户身份唯一标识
     * @return
     */
    public int cancelLikeVoice(final int hashcode, final String voiceId, final String uid){
        // Undoes likeVoice and replies with code 1069.
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1069);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.cancelLikeVoice(voiceId, uid);
                    result.apiCode = 1069;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }
    /**
     *
     * @param hashcode
     * @param uid  用户身份唯一标识
     * @param page  页码
     * @param count  页容量
     * @return
     */
    public int getUserTrackList(final int hashcode, final String uid, final int page, final int count){
        // Paged footprint list of a given uid, code 1056, unlike getTrackList, which takes no uid.
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1056);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.getUserTrackList(uid, page, count);
                    result.apiCode = 1056;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }
    /**
     *
     * @param hashcode
     * @param tid  足迹id
     * @param uid  用户身份唯一标识
     * @return
     */
    public int collectTrack(final int hashcode, final String tid, final String uid){
        // Collects footprint tid for uid, code 1057; cancelCollectTrack reverses it with 1058.
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1057);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.collectTrack(tid, uid);
                    result.apiCode = 1057;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }

    /**
     *
     * @param hashcode
     * @param tid  足迹id
     * @param uid  用户身份唯一标识
     * @return
     */
    public int cancelCollectTrack(final int hashcode, final String tid, final String uid){
        // Removes a collected footprint, code 1058.
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1058);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.cancelCollectTrack(tid, uid);
                    result.apiCode = 1058;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }
    /**
     *
     * @param hashcode
     * @param pid  足迹分享点id
     * @param uid  用户身份唯一标识
     * @return
     */
    public int likeTrackPoint(final int hashcode, final String pid, final String uid){
        // Likes a shared footprint point pid, code 1059.
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1059);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.likeTrackPoint(pid, uid);
                    result.apiCode = 1059;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }

    /**
     * 获取评论列表
     * @param hashcode
     * @param type  评论类别
     * @param id  相关id
     * @param page  页码
     * @param count  页容量
     * @return
     */
    public int getCommentListByType(final int hashcode, final int type, final String id, final int page, final int count){
        // The parameter id is the commented item's identifier, so the task id is named taskid to
        // avoid shadowing. Returning id here instead would return the item id.
        final int taskid = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, taskid, 1060);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    // type selects the comment category and id the item. Both are forwarded as
                    // given, with page and count.
                    Result result = mClient.getCommentListByType(type,id,page,count);
                    result.apiCode = 1060;
                    sendResult(result, taskid, hashcode);
                }
            };
            pool.execute(task);
        }
        return taskid;
    }

    /**
     * 添加评论
     * @param hashcode
     * @param type  评论类别
     * @param id  相关id
     * @param text 评论内容
     * @param uid 用户身份唯一标识
     * @param toUid 目标用户身份唯一标识
     * @return
     */
    public int addCommentListByType(final int hashcode, final int type, final String id, final String text,
                                    final String uid, final String toUid){
        // Adds a comment through the client's addCommentByType, code 1061. toUid names the user
        // replied to and may be whatever the caller passes.
        final int taskid = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, taskid, 1061);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.addCommentByType(type,id,text,uid,toUid);
                    result.apiCode = 1061;
                    // Sends with taskid, the same value returned to the caller, not the item id
                    // parameter.
                    sendResult(result, taskid, hashcode);
                }
            };
            pool.execute(task);
        }
        return taskid;
    }

    /**
     * 收藏的声音列表
     * @param hashcode
     * @param page  页码
     * @param count  页容量
     * @param uid 用户身份唯一标识
     * @return
     */
    public int getCollectedVoice(final int hashcode, final int page, final int count, final String uid){
        // Paged list of voices collected by uid, code 1062.
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1062);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.getCollectedVoice(page,count,uid);
                    result.apiCode = 1062;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }

    /**
     * 收藏的足迹列表
     * @param hashcode
     * @param page  页码
     * @param count  页容量
     * @param uid 用户身份唯一标识
     * @return
     */
    public int getCollectedTrackList(final int hashcode, final int page, final int count, final String uid){
        // Paged list of footprints collected by uid, code 1063.
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1063);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.getCollectedTrackList(page,count,uid);
                    result.apiCode = 1063;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }

    /**
     * 景区下的足迹列表
     * @param hashcode
     * @param page  页码
     * @param count  页容量
     * @param sid 景区id
     * @return
     */
    public int getSceneryTrackList(final int hashcode, final int page, final int count, final String sid){
        // Paged footprints of scenic area sid, given as a String, code 1064.
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1064);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.getSceneryTrackList(page,count,sid);
                    result.apiCode = 1064;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }

    /**
     * 删除足迹
     * @param hashcode
     * @param tid  足迹id
     * @param uid  用户身份唯一标识
     * @return
     */
    public int deleteTrack(final int hashcode, final String tid, final String uid){
        // Deletes footprint tid owned by uid, code 1065.
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1065);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.deleteTrack(tid, uid);
                    result.apiCode = 1065;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }

    /**
     * 删除声音
     * @param hashcode
     * @param vid  声音id
     * @param uid  用户身份唯一标识
     * @return
     */
    public int deleteVoice(final int hashcode, final String vid, final String uid){
        // Deletes voice vid, code 1067. cancelCollectVoice below uses 1066.
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1067);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.deleteVoice(vid, uid);
                    result.apiCode = 1067;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }

    /**
     * 取消收藏声音
     * @param hashcode
     * @param vid  声音id
     * @param uid  用户身份唯一标识
     * @return
     */
    public int cancelCollectVoice(final int hashcode, final String vid, final String uid){
        // Removes voice vid from uid's collection, code 1066.
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1066);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.cancelCollectVoice(vid, uid);
                    result.apiCode = 1066;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }

    /**
     * 获取轮播图列表
     * @param hashcode
     * @return
     */
    public int getBanner(final int hashcode){
        // Banner list with no parameters besides hashcode, code 1068.
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1068);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.getBanner();
                    result.apiCode = 1068;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }
    /**
     * 随机查询声音,用来比拼
     * @param hashcode
     * @return
     */
    public int randomPK(final int hashcode){
        // Random voice pairing with no inputs, code 1070.
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1070);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.randomPK( );
                    result.apiCode = 1070;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }

    /**
     * 获取单个声音信息
     * @param hashcode
     * @param voiceId  声音id
     * @param uid  用户身份唯一标识
     * @return
     */
    public int getVoice(final int hashcode, final String voiceId, final String uid){
        // Single voice lookup for voiceId as seen by uid, code 1071.
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1071);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.getVoice( voiceId,uid);
                    result.apiCode = 1071;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }
    /**
     * 获取胜利榜信息
     * @param hashcode
     * @param fid
     * @param page  页码
     * @param count  页容量
     * @param uid  用户身份唯一标识
     * @return
     */
    public int getTopPkers(final int hashcode, final String fid, final int page, final int count, final String uid){
        // Paged ranking keyed by fid as a String, code 1072.
        final int id = generateID();
        if (!NetworkUtil.isNetworkConnected(getApplicationContext())) {
            processNetwork(hashcode, id, 1072);
        } else {
            Runnable task = new Runnable() {
                public void run() {
                    Result result = mClient.getTopPkers( fid,page,count,uid);
                    result.apiCode = 1072;
                    sendResult(result, id, hashcode);
                }
            };
            pool.execute(task);
        }
        return id;
    }

    /**
     * 增加声音分享数
     * @param id 声音id
     */
    public void shareVoice(final String id){
        // No task id is returned, no connectivity check is made and sendResult is never called, so
        // the caller never learns whether the share count call succeeded.
        Runnable task = new Runnable() {
            public void run() {
                // Any value the client returns is discarded, and nothing here catches an exception
                // the call may throw.
                mClient.shareVoice( id);
            }
        };
        pool.execute(task);
    }

}
