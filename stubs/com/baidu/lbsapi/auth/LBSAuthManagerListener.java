// Stand-in for the Baidu LBS key-check listener. The key check is a licence check: like every
// licence server stand-in, BaiduNaviManager's answer always refuses (a status other than 0).
package com.baidu.lbsapi.auth;

public interface LBSAuthManagerListener {
    void onAuthResult(int status, String msg);
}
