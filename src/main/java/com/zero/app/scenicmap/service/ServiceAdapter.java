package com.zero.app.scenicmap.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Client-side wrapper around CloudMapsAppService. It binds to the service, registers itself for
 * the service's callbacks and re-posts every result to the ServiceAdapterCallback on the main
 * thread. Request methods reach the service only while bound. Before that, or after unbinding,
 * they return -1 without calling it.
 */
public class ServiceAdapter implements BaseService.ServiceCallback {
    /**
     * Context is held weakly so the adapter does not keep an Activity alive. Once it is collected
     * or cleared, bind and unbind calls do nothing.
     */
    protected WeakReference<Context> mRef;
    protected CloudMapsAppService mBoundService;
    protected Handler mHandler;
    /**
     * True only between onServiceConnected and an unbind or disconnect. Every request method
     * checks it before touching mBoundService.
     */
    protected boolean mIsReady;

    public boolean isServiceReady() {
        return mIsReady;
    }

    /**
     * The handler holds the listener weakly, so the caller must keep its own strong reference or
     * results are dropped.
     */
    public ServiceAdapter(Context context, ServiceAdapterCallback saCallback) {
        mRef = new WeakReference<Context>(context);
        mHandler = new CallbackHandler(saCallback);
    }

    /**
     * Binding is asynchronous, so readiness is reported later through serviceReady(), not when
     * this returns. BIND_AUTO_CREATE starts the service if it is not running.
     */
    public void doBindService() {
        Context context = mRef.get();
        if (context != null) {
            context.bindService(new Intent(context, CloudMapsAppService.class), mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    public void doUnbindService() {
        Context context = mRef.get();
        if (context != null) {
            context.unbindService(mConnection);
            // Clearing the reference makes a second call skip unbindService, which would throw
            // IllegalArgumentException for a connection that is no longer registered. It also
            // stops this adapter from binding again, so a new adapter is needed.
            mRef.clear();
        }
        // Set even when the context is already gone, so later requests return -1.
        mIsReady = false;
    }

    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast relies on the service returning its LocalBinder, which only works for a
            // service in this process.
            mBoundService = ((CloudMapsAppService.LocalBinder) service).getService();
            mBoundService.registerServiceCallBack(ServiceAdapter.this);
            // Ready is set before the message is sent, so requests already go through by the time
            // serviceReady() runs.
            mIsReady = true;
            // serviceReady() is posted instead of called directly, so it runs after this method
            // returns and in queue order with result callbacks.
            Message msg = mHandler.obtainMessage();
            msg.what = MSG_SERVICE_READY;
            mHandler.sendMessage(msg);
        }

        // Called only when the binding is lost, not on unbindService. Requests return -1 after
        // this until a new connection arrives.
        public void onServiceDisconnected(ComponentName className) {
            mBoundService.unregisterServiceCallBack(ServiceAdapter.this);
            mBoundService = null;
            mIsReady = false;
        }
    };

    /**
     * Message codes for CallbackHandler; they only need to differ from each other.
     */
    private static final int MSG_SERVICE_READY = 74565;
    private static final int MSG_SERVICE_CALLBACK = 74566;

    @Override
    public void callback(int methodType, Result result) {
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_SERVICE_CALLBACK;
        msg.arg1 = methodType;
        msg.obj = result;
        mHandler.sendMessage(msg);
    }

    public static interface ServiceAdapterCallback {
        void serviceReady();
        void callback(int methodType, Result result);
    }

    /**
     * Static so it holds no implicit reference to the adapter. Because it is bound to the main
     * looper, listener methods always run on the UI thread, whichever thread posted the message.
     */
    private static class CallbackHandler extends Handler {
        private WeakReference<ServiceAdapterCallback> mCallback;
        public CallbackHandler(ServiceAdapterCallback callback) {
            super(Looper.getMainLooper());
            mCallback = new WeakReference<ServiceAdapterCallback>(callback);
        }
        @Override
        public void handleMessage(Message msg) {
            // If the listener has been collected, pending messages are silently discarded.
            ServiceAdapterCallback callback = mCallback.get();
            if (callback != null) {
                switch (msg.what) {
                    case MSG_SERVICE_READY:
                        // Listener exceptions are caught so one failing listener cannot crash the
                        // main loop. They are only printed.
                        try {
                            callback.serviceReady();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case MSG_SERVICE_CALLBACK:
                        try {
                            callback.callback(msg.arg1, (Result) msg.obj);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
            }
        }
    }

    /**
     * Every request method below follows one pattern. When not ready it returns -1 without
     * contacting the service. Otherwise it passes this adapter's hashCode() as the first argument
     * and returns whatever the service returns. Results arrive later through callback().
     */
    public int nearby(String cityname, double lat, double lng, int scale, String filter, String lang) {
        return mIsReady ? mBoundService.nearby(hashCode(), cityname, lat, lng, scale, filter, lang) : -1;
    }

    public int getsc(int id, int sc, String filter, String lang) {
        return mIsReady ? mBoundService.getsc(hashCode(), id, sc, filter, lang) : -1;
    }

    public int citysc(String cityname, int sc, String filter, String lang, int page, int size, boolean shuffle, double lat, double lng, String idStr) {
        return mIsReady ? mBoundService.citysc(hashCode(), cityname, sc, filter, lang, page, size, shuffle, lat, lng, idStr) : -1;
    }

    public int allarea(String cityname, String filter) {
        return mIsReady ? mBoundService.allarea(hashCode(), cityname, filter) : -1;
    }

    public int allpoint(String cityname) {
        return mIsReady ? mBoundService.allpoint(hashCode(), cityname) : -1;
    }

    public int areainfo(int id, String lang) {
        return mIsReady ? mBoundService.areainfo(hashCode(), id, lang) : -1;
    }

    public int pointinfo(int id) {
        return mIsReady ? mBoundService.pointinfo(hashCode(), id) : -1;
    }

    public int getcityname() {
        return mIsReady ? mBoundService.getcityname(hashCode()) : -1;
    }

    public int notice(int sc) {
        return mIsReady ? mBoundService.notice(hashCode(), sc) : -1;
    }

    public int search(String sc, String lang) {
        return mIsReady ? mBoundService.search(hashCode(), sc, lang) : -1;
    }

    public int register(String username, String password, String pcap, String invitor) {
        return mIsReady ? mBoundService.register(hashCode(), username, password, pcap, invitor) : -1;
    }

    public int captcha(String phone) {
        return mIsReady ? mBoundService.captcha(hashCode(), phone) : -1;
    }

    public int login(String username, String password) {
        return mIsReady ? mBoundService.login(hashCode(), username, password) : -1;
    }

    public int thirdPartyLogin(String phone,String thirdPartyCode,int type) {
        return mIsReady ? mBoundService.thirdPartyLogin(hashCode(), phone,thirdPartyCode,type) : -1;
    }

    public int pwdReset(String username, String password, String pcap) {
        return mIsReady ? mBoundService.pwdReset(hashCode(), username, password, pcap) : -1;
    }

    public int setFav(int id, String token) {
        return mIsReady ? mBoundService.setFav(hashCode(), id, token) : -1;
    }

    public int setFavList(ArrayList<String> ids) {
        return mIsReady ? mBoundService.setfavList(hashCode(), ids) : -1;
    }

    public int delFav(int id, String token) {
        return mIsReady ? mBoundService.delFav(hashCode(), id, token) : -1;
    }

    public int favList(String token) {
        return mIsReady ? mBoundService.favList(hashCode(), token) : -1;
    }

    public int setFavNotice(int id) {
        return mIsReady ? mBoundService.setFavNotice(hashCode(), id) : -1;
    }

    public int translate(String lan, String sesult) {
        return mIsReady ? mBoundService.translate(hashCode(), lan, sesult) : -1;
    }

    public int favListDetail(String token, String ids) {
        return mIsReady ? mBoundService.favListDetail(hashCode(), token, ids) : -1;
    }

    public int getGiftCount(String level) {
        return mIsReady ? mBoundService.getGiftCount(hashCode(), level) : -1;
    }

    public int sos(String token, double x, double y) {
        return mIsReady ? mBoundService.sos(hashCode(), token, x, y) : -1;
    }

    public int summary(String scid) {
        return mIsReady ? mBoundService.summary(hashCode(), scid) : -1;
    }

    public int hotel(String scid, String today) {
        return mIsReady ? mBoundService.hotel(hashCode(), scid, today) : -1;
    }

    public int room(String hotelId, String today) {
        return mIsReady ? mBoundService.room(hashCode(), hotelId, today) : -1;
    }

    public int ticket(String scid, String today) {
        return mIsReady ? mBoundService.ticket(hashCode(), scid, today) : -1;
    }

    public int ticketInfo(String ticketId, String today) {
        return mIsReady ? mBoundService.ticketInfo(hashCode(), ticketId, today) : -1;
    }

    public int buyticket(String ticketId, String name, String tel, int count, String date) {
        return mIsReady ? mBoundService.buyticket(hashCode(), ticketId, name, tel, count, date) : -1;
    }

    public int buyroom(String roomId, String name, String tel, int days, String today) {
        return mIsReady ? mBoundService.buyroom(hashCode(), roomId, name, tel, days, today) : -1;
    }

    public int updateHead(String uid, int head, String nickname, String token, String phone, File avata) {
        return mIsReady ? mBoundService.updateHead(hashCode(), uid, head, nickname, token, phone, avata) : -1;
    }

    public int myOrder(String token, int page, int limit) {
        return mIsReady ? mBoundService.myOrder(hashCode(), token, page, limit) : -1;
    }

    public int getTrackDetail(String token, int page, int limit, int trackid) {
        return mIsReady ? mBoundService.getTrackDetail(hashCode(), token, page, limit, trackid) : -1;
    }

    public int getTrackList(int page, int limit) {
        return mIsReady ? mBoundService.getTrackList(hashCode(), page, limit) : -1;
    }

    public int createTrack(String parent_id, String uid, File img, long posttime) {
        return mIsReady ? mBoundService.createTrack(hashCode(), parent_id, uid, img, posttime) : -1;
    }

    public int getTopVoices(int page, int limit, int filter, String filter1, double lat, double lng, String token) {
        return mIsReady ? mBoundService.getTopVoices(hashCode(), page, limit, filter, filter1, lat, lng, token) : -1;
    }

    public int createTrackPoint(String parent_id, String uid, File img, File voice, long posttime, double lat, double lng,int voice_length, String mark,int must) {
        return mIsReady ? mBoundService.createTrackPoint(hashCode(), parent_id, uid, img, voice, posttime, lat, lng,voice_length, mark,must) : -1;
    }

    public int uploadFacilityVoice(int fid, String uid, File file,int length){
        return mIsReady ? mBoundService.uploadFacilityVoice(hashCode(), fid, uid, file,length) : -1;
    }

    public int followUser(String user_token, String attended_user_id) {
        return mIsReady ? mBoundService.followUser(hashCode(), user_token, attended_user_id) : -1;
    }

    public int cancelfollowUser(String user_token, String attended_user_id) {
        return mIsReady ? mBoundService.cancelfollowUser(hashCode(), user_token, attended_user_id) : -1;
    }

    public int checkfollowUser(String user_token, String attended_user_id) {
        return mIsReady ? mBoundService.checkfollowUser(hashCode(), user_token, attended_user_id) : -1;
    }

    public int getUserInfo(String userid) {
        return mIsReady ? mBoundService.getUserInfo(hashCode(), userid) : -1;
    }

    public int getFollowList(String token) {
        return mIsReady ? mBoundService.getFollowList(hashCode(), token) : -1;
    }

    public int getFanList(String userToken, String user_id) {
        return mIsReady ? mBoundService.getFanList(hashCode(), userToken, user_id) : -1;
    }

    public int getSceneryVoice(int page, int limit, int filter,int filter_type) {
        return mIsReady ? mBoundService.getSceneryVoice(hashCode(),page, limit, filter,filter_type) : -1;
    }

    public int getFacilityVoice(int page, int limit, int filter,int filter_type) {
        return mIsReady ? mBoundService.getFacilityVoice(hashCode(),page, limit, filter,filter_type) : -1;
    }

    public int getUserVoice(int page, int limit, String token) {
        return mIsReady ? mBoundService.getUserVoice(hashCode(),page, limit, token) : -1;
    }

    public int likeVoice(String voiceId, String token) {
        return mIsReady ? mBoundService.likeVoice(hashCode(),voiceId, token) : -1;
    }

    public int cancelLikeVoice(String voiceId, String token) {
        return mIsReady ? mBoundService.cancelLikeVoice(hashCode(),voiceId, token) : -1;
    }

    public int collectVoice(String voiceId, String token) {
        return mIsReady ? mBoundService.collectVoice(hashCode(),voiceId, token) : -1;
    }

    public int getUserTrackList(String uid, int page, int limit) {
        return mIsReady ? mBoundService.getUserTrackList(hashCode(),uid, page, limit) : -1;
    }

    public int collectTrack(String trackId, String token) {
        return mIsReady ? mBoundService.collectTrack(hashCode(),trackId, token) : -1;
    }

    public int cancelCollectTrack(String trackId, String token) {
        return mIsReady ? mBoundService.cancelCollectTrack(hashCode(),trackId, token) : -1;
    }

    public int likeTrackPoint(String trackId, String userToken) {
        return mIsReady ? mBoundService.likeTrackPoint(hashCode(),trackId, userToken) : -1;
    }

    public int getCommentListByType(int type, String id, int page, int limit) {
        return mIsReady ? mBoundService.getCommentListByType(hashCode(),type, id, page, limit) : -1;
    }

    public int addCommentListByType(int type, String uid, String content, String token,String level) {
        return mIsReady ? mBoundService.addCommentListByType(hashCode(),type, uid, content, token,level) : -1;
    }

    public int getCollectedVoice(int page, int limit, String token) {
        return mIsReady ? mBoundService.getCollectedVoice(hashCode(),page, limit, token) : -1;
    }

    public int getCollectedTrackList(int page, int limit, String token) {
        return mIsReady ? mBoundService.getCollectedTrackList(hashCode(),page, limit, token) : -1;
    }

    public int getSceneryTrackList(int page, int limit, String scid) {
        return mIsReady ? mBoundService.getSceneryTrackList(hashCode(),page, limit, scid) : -1;
    }

    public int deleteVoice(String voiceid, String token) {
        return mIsReady ? mBoundService.deleteVoice(hashCode(),voiceid, token) : -1;
    }

    public int cancelCollectVoice(String voiceid, String token) {
        return mIsReady ? mBoundService.cancelCollectVoice(hashCode(),voiceid, token) : -1;
    }

    public int deleteTrack(String trackid, String token) {
        return mIsReady ? mBoundService.deleteTrack(hashCode(),trackid, token) : -1;
    }

    public int getBanner() {
        return mIsReady ? mBoundService.getBanner(hashCode()) : -1;
    }

    public int randomPK() {
        return mIsReady ? mBoundService.randomPK(hashCode()) : -1;
    }

    public int getVoice(String voiceId,String userToken) {
        return mIsReady ? mBoundService.getVoice(hashCode(),voiceId,userToken) : -1;
    }

    public int getTopPkers(String voiceId,int page, int limit,String token) {
        return mIsReady ? mBoundService.getTopPkers(hashCode(),voiceId,page, limit,token) : -1;
    }

    /**
     * Unlike the other requests, this returns nothing, passes no hashCode(), and is silently
     * skipped when not ready.
     */
    public void shareVoice(String voiceId) {
        if (mIsReady) {
            mBoundService.shareVoice(voiceId);
        }
    }
}
