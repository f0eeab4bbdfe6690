/*
 * Serializable container that ties one Scenery to a list of Facility and a list of Route, all null
 * until set. The facility list is stored in sPoints but exposed as getFacilities and
 * setFacilities. The setters keep the caller's list rather than copying it.
 */
package com.zero.app.scenicmap.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class SceneryDetail implements Serializable {

    /** 景区 **/
    private Scenery scenery;

    /** 设施 **/
    private ArrayList<Facility> sPoints;

    //导航路线结果
    private ArrayList<Route> mRoutes;

    public ArrayList<Facility> getFacilities() {
        return sPoints;
    }

    public void setFacilities(ArrayList<Facility> sPoints) {
        this.sPoints = sPoints;
    }

    public ArrayList<Route> getRoutes() {
        return mRoutes;
    }

    public void setRoutes(ArrayList<Route> mRoutes) {
        this.mRoutes = mRoutes;
    }

    public Scenery getScenery() {
        return scenery;
    }

    public void setScenery(Scenery scenery) {
        this.scenery = scenery;
    }
}
