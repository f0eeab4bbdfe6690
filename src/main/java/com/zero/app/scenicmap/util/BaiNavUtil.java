/*
 * Launches Baidu turn-by-turn navigation between two coordinates. When the navigation SDK is
 * ready, it calls back, and BDNavigatorActivity is started with the SDK's configuration bundle as
 * its extras.
 */
package com.zero.app.scenicmap.util;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.baidu.navisdk.BNaviPoint;
import com.baidu.navisdk.BaiduNaviManager;
import com.zero.app.scenicmap.activity.BDNavigatorActivity;

public class BaiNavUtil {
    public static void baiduNav(final Activity context, double startLatitude, double startLongitude, double
            endLatitude, double endLongitude) {
        // The SDK points take longitude before latitude, so the parameters are passed in swapped
        // order. Both points are tagged BD09_MC, so callers must supply coordinates in that
        // system.
        BNaviPoint startPoint = new BNaviPoint(startLongitude, startLatitude, "起点", BNaviPoint.CoordinateType.BD09_MC);
        BNaviPoint endPoint = new BNaviPoint(endLongitude, endLatitude, "终点", BNaviPoint.CoordinateType.BD09_MC);
        BaiduNaviManager.getInstance().launchNavigator(context,
                startPoint, endPoint, 2, true, 1, new BaiduNaviManager.OnStartNavigationListener() {
                    @Override
                    public void onJumpToNavigator(Bundle configParams) {
                        Intent intent = new Intent(context, BDNavigatorActivity.class);
                        intent.putExtras(configParams);
                        context.startActivity(intent);
                    }

                    @Override
                    public void onJumpToDownloader() {
                        //do nothing
                    }
                });
    }
}
