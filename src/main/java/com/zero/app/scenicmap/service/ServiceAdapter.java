/*
 * Connects a caller to the locally bound CloudMapsAppService and forwards its requests and
 * results. doBindService starts the bind. When the connection arrives, the adapter registers
 * itself as the service's callback, marks itself ready and posts a ready message to a main-looper
 * Handler, which calls serviceReady on the caller's ServiceAdapterCallback. Each request method
 * reaches the service only while mIsReady is true, passing this adapter's hashCode() as the first
 * argument; otherwise it returns -1. Results the service reports through callback are re-posted to
 * the same Handler, so the caller receives both serviceReady and callback on the main thread.
 */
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
 * Acts both as the client of the service and as the ServiceCallback the service reports to. An
 * instance is meant to be bound once and unbound once: doUnbindService clears the context
 * reference, so a later doBindService on the same instance finds no context and does nothing.
 */
public class ServiceAdapter implements BaseService.ServiceCallback {
    /**
     * Held weakly so the adapter does not keep the caller's Context alive; every use checks for
     * null first.
     */
    protected WeakReference<Context> mRef;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; the request methods
     * dereference it only when mIsReady is true.
     */
    protected CloudMapsAppService mBoundService;
    protected Handler mHandler;
    /**
     * True between a successful connection and either a disconnect or doUnbindService; it is the
     * single gate for every request method and for shareVoice.
     */
    protected boolean mIsReady;

    public boolean isServiceReady() {
        return mIsReady;
    }

    /**
     * The callback is wrapped in a Handler bound to the main looper, so notifications reach the
     * main thread whichever thread builds the adapter or reports from the service.
     */
    public ServiceAdapter(Context context, ServiceAdapterCallback saCallback) {
        mRef = new WeakReference<Context>(context);
        mHandler = new CallbackHandler(saCallback);
    }

    /**
     * BIND_AUTO_CREATE creates the service if it is not running. The bind is asynchronous, so
     * readiness is signalled later through serviceReady, not by this method returning.
     */
    public void doBindService() {
        Context context = mRef.get();
        if (context != null) {
            context.bindService(new Intent(context, CloudMapsAppService.class), mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * If the context has already been collected, no unbind is attempted, but the adapter is still
     * marked not ready so later requests return -1.
     */
    public void doUnbindService() {
        Context context = mRef.get();
        if (context != null) {
            context.unbindService(mConnection);
            // Clearing the reference means this instance cannot bind again; a new adapter is
            // needed for a fresh bind.
            mRef.clear();
        }
        mIsReady = false;
    }

    /**
     * Turns the asynchronous bind result into adapter state; Android delivers both methods on the
     * main thread.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            // Casting to CloudMapsAppService.LocalBinder gives direct access to the service object
            // in the same process.
            mBoundService = ((CloudMapsAppService.LocalBinder) service).getService();
            // Registration happens before mIsReady is set, so any request made after serviceReady
            // already has this adapter registered to receive its result.
            mBoundService.registerServiceCallBack(ServiceAdapter.this);
            mIsReady = true;
            // The ready notice goes through the Handler rather than a direct call, so serviceReady
            // passes through the same queue and weak-reference check as result callbacks.
            Message msg = mHandler.obtainMessage();
            msg.what = MSG_SERVICE_READY;
            mHandler.sendMessage(msg);
        }

        // Android calls this when the connection is lost, not after unbindService. The adapter
        // unregisters so the service drops its reference, and requests return -1 until a new
        // connection arrives.
        public void onServiceDisconnected(ComponentName className) {
            mBoundService.unregisterServiceCallBack(ServiceAdapter.this);
            mBoundService = null;
            mIsReady = false;
        }
    };

    /**
     * The two codes only need to differ; handleMessage switches on them and ignores any other
     * value.
     */
    private static final int MSG_SERVICE_READY = 74565;
    private static final int MSG_SERVICE_CALLBACK = 74566;

    /**
     * Whatever thread the service reports from, the method type travels in arg1 and the Result in
     * obj, and CallbackHandler.handleMessage reads both back unchanged on the main thread.
     */
    @Override
    public void callback(int methodType, Result result) {
        Message msg = mHandler.obtainMessage();
        msg.what = MSG_SERVICE_CALLBACK;
        msg.arg1 = methodType;
        msg.obj = result;
        mHandler.sendMessage(msg);
    }

    /**
     * Implemented by the caller, and both methods run on the main thread. serviceReady marks the
     * point after which request methods stop returning -1; callback receives the methodType and
     * Result the service reports.
     */
    public static interface ServiceAdapterCallback {
        void serviceReady();
        void callback(int methodType, Result result);
    }

    /**
     * Static, and holds only a weak reference to the caller, so pending messages keep neither the
     * adapter nor the caller alive.
     */
    private static class CallbackHandler extends Handler {
        private WeakReference<ServiceAdapterCallback> mCallback;
        public CallbackHandler(ServiceAdapterCallback callback) {
            // Attaching to the main looper is what moves service results onto the main thread.
            super(Looper.getMainLooper());
            mCallback = new WeakReference<ServiceAdapterCallback>(callback);
        }
        @Override
        public void handleMessage(Message msg) {
            // If the caller has been collected, the message is dropped silently, including a
            // pending ready notice.
            ServiceAdapterCallback callback = mCallback.get();
            if (callback != null) {
                switch (msg.what) {
                    case MSG_SERVICE_READY:
                        // Exceptions thrown by the caller are printed and swallowed, so one
                        // failing handler does not crash the main thread and later messages are
                        // still delivered.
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
     * Each request wrapper follows this pattern. When the adapter is not ready, it returns -1
     * without touching the service. When ready, it returns the service method's value unchanged,
     * and any result the service reports for it arrives later through callback. For example,
     * calling nearby before serviceReady returns -1, and no callback follows.
     */
    public int nearby(String cityname, double lat, double lng, int level, String mapType, String lang) {
        return mIsReady ? mBoundService.nearby(hashCode(), cityname, lat, lng, level, mapType, lang) : -1;
    }

    public int getsc(int id, int level, String mapType, String lang) {
        return mIsReady ? mBoundService.getsc(hashCode(), id, level, mapType, lang) : -1;
    }

    public int citysc(String cityname, int level, String mapType, String lang, int page, int size, boolean separate, double lat, double lng, String currentCity) {
        return mIsReady ? mBoundService.citysc(hashCode(), cityname, level, mapType, lang, page, size, separate, lat, lng, currentCity) : -1;
    }

    public int allarea(String cityname, String lang) {
        return mIsReady ? mBoundService.allarea(hashCode(), cityname, lang) : -1;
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

    public int notice(int scId) {
        return mIsReady ? mBoundService.notice(hashCode(), scId) : -1;
    }

    public int search(String key, String lang) {
        return mIsReady ? mBoundService.search(hashCode(), key, lang) : -1;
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

    public int thirdPartyLogin(String openId,String pwd,int mode) {
        return mIsReady ? mBoundService.thirdPartyLogin(hashCode(), openId,pwd,mode) : -1;
    }

    public int pwdReset(String username, String password, String pcap) {
        return mIsReady ? mBoundService.pwdReset(hashCode(), username, password, pcap) : -1;
    }

    public int setFav(int id, String token) {
        return mIsReady ? mBoundService.setFav(hashCode(), id, token) : -1;
    }

    /**
     * Forwards to the service method spelled setfavList, under the same -1 rule.
     */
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

    public int translate(String to, String query) {
        return mIsReady ? mBoundService.translate(hashCode(), to, query) : -1;
    }

    public int favListDetail(String token, String lang) {
        return mIsReady ? mBoundService.favListDetail(hashCode(), token, lang) : -1;
    }

    public int getGiftCount(String phone) {
        return mIsReady ? mBoundService.getGiftCount(hashCode(), phone) : -1;
    }

    public int sos(String token, double lat, double lng) {
        return mIsReady ? mBoundService.sos(hashCode(), token, lat, lng) : -1;
    }

    public int summary(String scid) {
        return mIsReady ? mBoundService.summary(hashCode(), scid) : -1;
    }

    public int hotel(String scid, String lang) {
        return mIsReady ? mBoundService.hotel(hashCode(), scid, lang) : -1;
    }

    public int room(String hotelId, String lang) {
        return mIsReady ? mBoundService.room(hashCode(), hotelId, lang) : -1;
    }

    public int ticket(String scid, String lang) {
        return mIsReady ? mBoundService.ticket(hashCode(), scid, lang) : -1;
    }

    public int ticketInfo(String ticketId, String lang) {
        return mIsReady ? mBoundService.ticketInfo(hashCode(), ticketId, lang) : -1;
    }

    public int buyticket(String ticketId, String mapsId, String phone, int count, String lang) {
        return mIsReady ? mBoundService.buyticket(hashCode(), ticketId, mapsId, phone, count, lang) : -1;
    }

    public int buyroom(String roomId, String mapsId, String phone, int count, String lang) {
        return mIsReady ? mBoundService.buyroom(hashCode(), roomId, mapsId, phone, count, lang) : -1;
    }

    public int updateHead(String nickname, int sex, String sign, String phone, String token, File file) {
        return mIsReady ? mBoundService.updateHead(hashCode(), nickname, sex, sign, phone, token, file) : -1;
    }

    public int myOrder(String uid, int page, int limit) {
        return mIsReady ? mBoundService.myOrder(hashCode(), uid, page, limit) : -1;
    }

    public int getTrackDetail(String uid, int tid, int page, int limit) {
        return mIsReady ? mBoundService.getTrackDetail(hashCode(), uid, tid, page, limit) : -1;
    }

    public int getTrackList(int page, int limit) {
        return mIsReady ? mBoundService.getTrackList(hashCode(), page, limit) : -1;
    }

    public int createTrack(String title, String uid, File img, long posttime) {
        return mIsReady ? mBoundService.createTrack(hashCode(), title, uid, img, posttime) : -1;
    }

    public int getTopVoices(int type, int page, int limit, String city, double lat, double lng, String uid) {
        return mIsReady ? mBoundService.getTopVoices(hashCode(), type, page, limit, city, lat, lng, uid) : -1;
    }

    public int createTrackPoint(String parent_id, String uid, File img, File voice, long posttime, double lat, double lng,int voice_length, String mark,int must) {
        return mIsReady ? mBoundService.createTrackPoint(hashCode(), parent_id, uid, img, voice, posttime, lat, lng,voice_length, mark,must) : -1;
    }

    public int uploadFacilityVoice(int fid, String uid, File file,int length){
        return mIsReady ? mBoundService.uploadFacilityVoice(hashCode(), fid, uid, file,length) : -1;
    }

    public int followUser(String uid, String attention_uid) {
        return mIsReady ? mBoundService.followUser(hashCode(), uid, attention_uid) : -1;
    }

    public int cancelfollowUser(String uid, String attention_uid) {
        return mIsReady ? mBoundService.cancelfollowUser(hashCode(), uid, attention_uid) : -1;
    }

    public int checkfollowUser(String uid, String attention_uid) {
        return mIsReady ? mBoundService.checkfollowUser(hashCode(), uid, attention_uid) : -1;
    }

    public int getUserInfo(String userid) {
        return mIsReady ? mBoundService.getUserInfo(hashCode(), userid) : -1;
    }

    public int getFollowList(String uid) {
        return mIsReady ? mBoundService.getFollowList(hashCode(), uid) : -1;
    }

    public int getFanList(String uid, String meUid) {
        return mIsReady ? mBoundService.getFanList(hashCode(), uid, meUid) : -1;
    }

    public int getSceneryVoice(int page, int limit, int sex,int scId) {
        return mIsReady ? mBoundService.getSceneryVoice(hashCode(),page, limit, sex,scId) : -1;
    }

    public int getFacilityVoice(int page, int limit, int sex,int fid) {
        return mIsReady ? mBoundService.getFacilityVoice(hashCode(),page, limit, sex,fid) : -1;
    }

    public int getUserVoice(int page, int limit, String uid) {
        return mIsReady ? mBoundService.getUserVoice(hashCode(),page, limit, uid) : -1;
    }

    public int likeVoice(String voiceId, String uid) {
        return mIsReady ? mBoundService.likeVoice(hashCode(),voiceId, uid) : -1;
    }

    public int cancelLikeVoice(String voiceId, String uid) {
        return mIsReady ? mBoundService.cancelLikeVoice(hashCode(),voiceId, uid) : -1;
    }

    public int collectVoice(String voiceId, String uid) {
        return mIsReady ? mBoundService.collectVoice(hashCode(),voiceId, uid) : -1;
    }

    public int getUserTrackList(String uid, int page, int limit) {
        return mIsReady ? mBoundService.getUserTrackList(hashCode(),uid, page, limit) : -1;
    }

    public int collectTrack(String trackId, String uid) {
        return mIsReady ? mBoundService.collectTrack(hashCode(),trackId, uid) : -1;
    }

    public int cancelCollectTrack(String trackId, String uid) {
        return mIsReady ? mBoundService.cancelCollectTrack(hashCode(),trackId, uid) : -1;
    }

    public int likeTrackPoint(String pointId, String uid) {
        return mIsReady ? mBoundService.likeTrackPoint(hashCode(),pointId, uid) : -1;
    }

    public int getCommentListByType(int type, String id, int page, int limit) {
        return mIsReady ? mBoundService.getCommentListByType(hashCode(),type, id, page, limit) : -1;
    }

    public int addCommentListByType(int type, String id, String content, String uid,String toUid) {
        return mIsReady ? mBoundService.addCommentListByType(hashCode(),type, id, content, uid,toUid) : -1;
    }

    public int getCollectedVoice(int page, int limit, String uid) {
        return mIsReady ? mBoundService.getCollectedVoice(hashCode(),page, limit, uid) : -1;
    }

    public int getCollectedTrackList(int page, int limit, String uid) {
        return mIsReady ? mBoundService.getCollectedTrackList(hashCode(),page, limit, uid) : -1;
    }

    public int getSceneryTrackList(int page, int limit, String scid) {
        return mIsReady ? mBoundService.getSceneryTrackList(hashCode(),page, limit, scid) : -1;
    }

    public int deleteVoice(String voiceid, String uid) {
        return mIsReady ? mBoundService.deleteVoice(hashCode(),voiceid, uid) : -1;
    }

    public int cancelCollectVoice(String voiceid, String uid) {
        return mIsReady ? mBoundService.cancelCollectVoice(hashCode(),voiceid, uid) : -1;
    }

    public int deleteTrack(String trackid, String uid) {
        return mIsReady ? mBoundService.deleteTrack(hashCode(),trackid, uid) : -1;
    }

    public int getBanner() {
        return mIsReady ? mBoundService.getBanner(hashCode()) : -1;
    }

    public int randomPK() {
        return mIsReady ? mBoundService.randomPK(hashCode()) : -1;
    }

    public int getVoice(String voiceId,String uid) {
        return mIsReady ? mBoundService.getVoice(hashCode(),voiceId,uid) : -1;
    }

    public int getTopPkers(String fid,int page, int limit,String uid) {
        return mIsReady ? mBoundService.getTopPkers(hashCode(),fid,page, limit,uid) : -1;
    }

    /**
     * Unlike the other wrappers it returns nothing, so a call made while not ready is ignored with
     * no signal to the caller.
     */
    public void shareVoice(String voiceId) {
        if (mIsReady) {
            mBoundService.shareVoice(voiceId);
        }
    }
}
