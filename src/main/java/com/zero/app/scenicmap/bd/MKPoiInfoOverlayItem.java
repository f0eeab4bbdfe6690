package com.zero.app.scenicmap.bd;

import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.zero.app.scenicmap.bean.SPoint;

/**
 * Keeps the source point so a tap can report it. Title and snippet are both set to the point's
 * name by setData.
 */
public class MKPoiInfoOverlayItem extends OverlayItem { // Item 类
    private SPoint mkPoiInfo;

    public MKPoiInfoOverlayItem(SPoint mkPoiInfo, GeoPoint pt, String title, String snippet) {
        super(pt, title, snippet);
        this.mkPoiInfo = mkPoiInfo;
    }

    public SPoint getSPoint() {
        return mkPoiInfo;
    }

    public void setSPoint(SPoint mkPoiInfo) {
        this.mkPoiInfo = mkPoiInfo;
    }
}
