/*
 * Holds a Scenery, a map of SPoint keyed by Integer, and a RouteResult, each null until set; the
 * scenery is exposed as getScenicSpot.
 */
package com.zero.app.scenicmap.bean;

import java.io.Serializable;
import java.util.HashMap;

public class SceneryInfo implements Serializable{

    //景区信息
    private Scenery scenery;

    //设施信息
    private HashMap<Integer, SPoint> sPoints;

    //导航路线结果
    private transient RouteResult mRouteResult;


    public HashMap<Integer, SPoint> getSPoints() {
        return sPoints;
    }

    public void setSPoints(HashMap<Integer, SPoint> sPoints) {
        this.sPoints = sPoints;
    }

    public RouteResult getRouteResult() {
        return mRouteResult;
    }

    public void setRouteResult(RouteResult routeResult) {
        mRouteResult = routeResult;
    }

    public Scenery getScenicSpot() {
        return scenery;
    }

    public void setScenicSpot(Scenery scenery) {
        this.scenery = scenery;
    }
}
