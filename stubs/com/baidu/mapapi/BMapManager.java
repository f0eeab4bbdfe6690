// Stand-in for the Baidu map SDK's engine manager: the map here is a plain stand-in with no engine
// or network to start. The SDK's key check is a licence check: like every licence server stand-in,
// it refuses, reported once through onGetPermissionState on the main looper.
package com.baidu.mapapi;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class BMapManager {
    /** Error code of the refused key check. */
    private static final int KEY_REFUSED = 1;

    public BMapManager(Context context) {
    }

    public boolean init(final MKGeneralListener listener) {
        if (listener != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onGetPermissionState(KEY_REFUSED);
                }
            });
        }
        return true;
    }

    public boolean start() {
        return true;
    }

    public boolean stop() {
        return true;
    }

    public void destroy() {
    }
}
