package com.zero.app.scenicmap.service;

import android.app.Service;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the request service: a worker pool for the requests, an id per request, and the
 * registered callbacks that receive each result on the main thread.
 */
public abstract class BaseService extends Service {

    protected ExecutorService pool = Executors.newCachedThreadPool();

    private final AtomicInteger mLastId = new AtomicInteger();

    private final ArrayList<ServiceCallback> mCallbacks = new ArrayList<ServiceCallback>();

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * 生成任务id
     */
    protected int generateID() {
        return mLastId.incrementAndGet();
    }

    public void registerServiceCallBack(ServiceCallback callback) {
        synchronized (mCallbacks) {
            if (!mCallbacks.contains(callback)) {
                mCallbacks.add(callback);
            }
        }
    }

    public void unregisterServiceCallBack(ServiceCallback callback) {
        synchronized (mCallbacks) {
            mCallbacks.remove(callback);
        }
    }

    /**
     * Hands the result of task id to the callback whose hashCode() is the requester's hashcode,
     * on the main thread.
     */
    protected void sendResult(final Result result, final int id, final int hashcode) {
        mHandler.post(new Runnable() {
            public void run() {
                ArrayList<ServiceCallback> callbacks;
                synchronized (mCallbacks) {
                    callbacks = new ArrayList<ServiceCallback>(mCallbacks);
                }
                for (ServiceCallback callback : callbacks) {
                    if (callback.hashCode() == hashcode) {
                        callback.callback(id, result);
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        pool.shutdown();
    }

    public interface ServiceCallback {
        void callback(int id, Result result);
    }
}
