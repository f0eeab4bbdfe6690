// Stand-in for the Baidu navigation SDK's engine manager; only its init listener is used.
package com.baidu.navisdk;

public class BNaviEngineManager {

    /** BaiduNaviManager.initEngine reports start, then success, on the main looper. */
    public interface NaviEngineInitListener {
        void engineInitStart();

        void engineInitSuccess();

        void engineInitFail();
    }
}
