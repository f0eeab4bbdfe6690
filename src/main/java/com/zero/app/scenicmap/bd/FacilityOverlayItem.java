/*
 * A map marker that carries a list of facilities, so one marker can stand for one facility or a
 * whole cluster. setFacilities replaces the contents in place and keeps the list object that
 * getFacilities returns.
 */
package com.zero.app.scenicmap.bd;

import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.zero.app.scenicmap.bean.Facility;

import java.util.ArrayList;

public class FacilityOverlayItem extends OverlayItem {
    private ArrayList<Facility> mFacilities;

    public FacilityOverlayItem(GeoPoint point, String title, String text) {
        super(point, title, text);
        mFacilities = new ArrayList<Facility>();
    }

    public ArrayList<Facility> getFacilities() {
        return mFacilities;
    }

    public void setFacilities(ArrayList<Facility> facilities) {
        mFacilities.clear();
        mFacilities.addAll(facilities);
    }
}
