/*
 * Connects one screen's listener to OfflineDataService. bindService starts and binds the service,
 * and the listener is registered once the connection arrives. unbindService unregisters the
 * listener and drops the binding. A screen calls bindService when it appears and unbindService
 * when it goes away, using the same Context.
 */
package com.zero.app.scenicmap.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds a screen to OfflineDataService and registers the screen's listener with it. The service
 * is also started, so downloads go on after the screens unbind, until stopOfflineDownloadService.
 */
public class OfflineDownloadServiceHelper {
    private OfflineDataService.OfflineDataListener mListener;
    private OfflineDataService mBoundService;
    private boolean mBound;

    public OfflineDownloadServiceHelper(Context context, OfflineDataService.OfflineDataListener listener) {
        this.mListener = listener;
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        // Registration has to wait until here, because the service object only exists once the
        // binder arrives.
        public void onServiceConnected(ComponentName className, IBinder service) {
            mBoundService = ((OfflineDataService.LocalBinder) service).getService();
            mBoundService.registerListener(mListener);
        }

        public void onServiceDisconnected(ComponentName className) {
            mBoundService = null;
        }
    };

    /**
     * Null until the binding is made.
     */
    public OfflineDataService getBoundService() {
        return mBoundService;
    }

    public void bindService(Context context) {
        Intent intent = new Intent(context, OfflineDataService.class);
        // Starting the service before binding keeps it alive after the last unbind.
        context.startService(intent);
        mBound = context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindService(Context context) {
        // The listener is unregistered first, so the service stops calling this screen.
        if (mBoundService != null) {
            mBoundService.unregisterListener(mListener);
            mBoundService = null;
        }
        // mBound keeps unbindService from being called when binding failed or has already been
        // undone.
        if (mBound) {
            context.unbindService(mConnection);
            mBound = false;
        }
    }

    /**
     * Android destroys the service only after every bound client has also left. Its onDestroy then
     * records the open downloads as suspended.
     */
    public static void stopOfflineDownloadService(Context context) {
        context.stopService(new Intent(context, OfflineDataService.class));
    }
}
