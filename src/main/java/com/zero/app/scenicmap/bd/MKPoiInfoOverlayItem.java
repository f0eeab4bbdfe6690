/*
 * A map marker that keeps the SPoint it was built from, so a tap handler can get the point's data
 * back from the tapped item through getSPoint.
 */
package com.zero.app.scenicmap.bd;

import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.zero.app.scenicmap.bean.SPoint;

public class MKPoiInfoOverlayItem extends OverlayItem { // Item 类
    private SPoint spoint;

    public MKPoiInfoOverlayItem(SPoint spoint, GeoPoint pt, String title, String snippet) {
        super(pt, title, snippet);
        this.spoint = spoint;
    }

    public SPoint getSPoint() {
        return spoint;
    }

    public void setSPoint(SPoint spoint) {
        this.spoint = spoint;
    }
}
