/*
 * Shows a list of search-result points on a Baidu map, each as its own marker with a name label in
 * a separate TextOverlay, and reports taps with the tapped point. setData rebuilds the markers,
 * labels and bounding box in one pass, and showText decides whether the labels are on the map.
 * Points of type BDFacility are taken as already in Baidu coordinates, while other points are
 * converted from WGS84.
 */
package com.zero.app.scenicmap.bd;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.Symbol;
import com.baidu.mapapi.map.TextItem;
import com.baidu.mapapi.map.TextOverlay;
import com.baidu.mapapi.search.MKPoiInfo;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.zero.app.scenicmap.Constants;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.BDFacility;
import com.zero.app.scenicmap.bean.SPoint;
import com.zero.app.scenicmap.util.LatLonUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 此类用于在地图上标示检索点及其名称的图层;
 */
public class MKPoiInfoOverlay extends ItemizedOverlay<MKPoiInfoOverlayItem> {
    private MapView mMapView;
    private Resources mRes;
    private TextOverlay textOverlay;
    /**
     * Bounding box of the shown points in Baidu E6 units, reset to sentinel extremes so the first
     * kept point replaces them.
     */
    private int minLat = Integer.MAX_VALUE;
    private int maxLat = Integer.MIN_VALUE;
    private int minLon = Integer.MAX_VALUE;
    private int maxLon = Integer.MIN_VALUE;
    /**
     * Generic icon for categories below 2.
     */
    private Drawable marker;
    private ArrayList<MKPoiInfo> mkPoiInfos;
    
    public MKPoiInfoOverlay(Context context, MapView mapView) {
        // The overlay's default marker is an empty drawable; setData gives each item its own
        // marker.
        super(new BitmapDrawable(context.getResources()), mapView);
        mkPoiInfos = new ArrayList<MKPoiInfo>();
        mMapView = mapView;
        mRes = context.getResources();
        marker = context.getResources().getDrawable(R.drawable.icon_openmap_mark);
        textOverlay = new TextOverlay(mapView);
    }

    /**
     * The contains check adds or removes the label overlay at most once; unlike
     * FacilitiesOverlay.showText, this does not refresh the map.
     */
    public void showText(boolean able) {
        boolean exist = mMapView.getOverlays().contains(textOverlay);
        if (able) {
            if (!exist) {
                mMapView.getOverlays().add(textOverlay);
            }
        } else {
            if (exist) {
                mMapView.getOverlays().remove(textOverlay);
            }
        }
    }
    /**
     * 将SPoint 列表转换为 OverlayItem 列表 ， 加载到本图层中
     * 
     * @param list 要显示的点，不能为null
     */
    public void setData(ArrayList<? extends SPoint> list) {
        // The check runs before anything is cleared, so a null list leaves the current markers in
        // place.
        if (list == null) {
            throw new NullPointerException("list can't be null");
        }
        // Old markers, labels and bounds are discarded first, so the layer shows only this list.
        removeAll();
        this.textOverlay.removeAll();
        resetBound();
        List<OverlayItem> items = new ArrayList<>();
        for (SPoint sp : list) {
            // Each point has its own try, so a point that throws is logged and skipped while the
            // rest are still added.
            try {
                // A point with a 0 or NaN coordinate gets no marker and no label, and does not
                // change the bounds.
                if (sp.getLat() == 0 || Double.isNaN(sp.getLat())) {
                    continue;
                }
                if (sp.getLng() == 0 || Double.isNaN(sp.getLng())) {
                    continue;
                }
                GeoPoint mGeoPoint;
                // BDFacility coordinates are used as they are, and other points are converted from
                // WGS84; drawText makes the same choice, so labels sit on their markers.
                if (sp instanceof BDFacility) {
                    mGeoPoint = LatLonUtil.fromLatLngToGeoPoint(sp.getLat(), sp.getLng());
                } else {
                    mGeoPoint = LatLonUtil.fromWgs84ToBaidu(sp.getLat(), sp.getLng());
                }
                MKPoiInfoOverlayItem mkPoiInfoOverlayItem = new MKPoiInfoOverlayItem(sp, mGeoPoint,
                        sp.getName(), sp.getName());
                maxLon = Math.max(mGeoPoint.getLongitudeE6(), maxLon);
                maxLat = Math.max(mGeoPoint.getLatitudeE6(), maxLat);
                minLon = Math.min(mGeoPoint.getLongitudeE6(), minLon);
                minLat = Math.min(mGeoPoint.getLatitudeE6(), minLat);
                // Categories below 2 have no marker of their own and use the generic mark.
                if (sp.getCategory() < 2) {
                    mkPoiInfoOverlayItem.setMarker(marker);
                } else {
                    try {
                        // Category 2 maps to index 0 of Constants.markers; a failed lookup is only
                        // logged, and the item is still added.
                        mkPoiInfoOverlayItem.setMarker(mRes.getDrawable(Constants.markers[sp
                                .getCategory() - 2]));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                mkPoiInfoOverlayItem.setAnchor(2);
                items.add(mkPoiInfoOverlayItem);
                this.textOverlay.addText(this.drawText(sp));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Items are added in one batch; the map is not refreshed here.
        addItem(items);
    }

    public void destroy() {
        if (mkPoiInfos != null) {
            mkPoiInfos.clear();
            mkPoiInfos = null;
        }
        this.textOverlay.removeAll();
        this.removeAll();
    }

    /**
     * Clears the markers but leaves the labels in the text overlay.
     */
    public void reset() {
        if (mkPoiInfos != null) {
            mkPoiInfos.clear();
        }
        this.removeAll();
    }

    @Override
    public boolean onTap(int i) {
        try {
            MKPoiInfoOverlayItem item = (MKPoiInfoOverlayItem) getItem(i);
            SPoint info = item.getSPoint();
            if (mListener != null && info != null) {
                mListener.onPoiTap(info);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    private OnPoiTapListener mListener;

    public interface OnPoiTapListener {
        public void onPoiTap(SPoint info);
    }

    public void setOnPoiTapListener(OnPoiTapListener listener) {
        mListener = listener;
    }

    private void resetBound() {
        minLat = Integer.MAX_VALUE;
        maxLat = Integer.MIN_VALUE;
        minLon = Integer.MAX_VALUE;
        maxLon = Integer.MIN_VALUE;
    }
    /**
     * Longitude is x and latitude is y; with no kept points, the sentinel extremes are returned.
     */
    public Rect getBound() {
        return new Rect(minLon, minLat, maxLon, maxLat);
    }
    /**
     * Same label style as FacilitiesOverlay.drawText: a bold name on a transparent background,
     * with a null name shown as "null".
     */
    public TextItem drawText(SPoint spoint) { // 获取文本对象
        GeoPoint pt1;
        if (spoint instanceof BDFacility) {
            pt1 = LatLonUtil.fromLatLngToGeoPoint(spoint.getLat(), spoint.getLng());
        } else {
            pt1 = LatLonUtil.fromWgs84ToBaidu(spoint.getLat(), spoint.getLng());
        }
        TextItem textItem = new TextItem();
        textItem.pt = pt1;
        textItem.text = String.valueOf(spoint.getName());
        textItem.fontSize = this.mRes.getDimensionPixelSize(R.dimen.font_overlay);
        Symbol symbol = new Symbol();
        Symbol.Color bgColor = symbol.new Color();
        bgColor.red = 0;
        bgColor.blue = 0;
        bgColor.green = 0;
        bgColor.alpha = 0;
        Symbol.Color fontColor = symbol.new Color();
        fontColor.red = 0x31;
        fontColor.green = 0x49;
        fontColor.blue = 0x6a;
        fontColor.alpha = 255;
        textItem.align = 1;
        textItem.typeface = Typeface.DEFAULT_BOLD;
        textItem.fontColor = fontColor;
        textItem.bgColor = bgColor;
        return textItem;
    }
}
