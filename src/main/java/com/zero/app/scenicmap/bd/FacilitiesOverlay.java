/*
 * Draws facility markers on a Baidu map and groups them into a pixel grid unless the map is at its
 * maximum zoom level. setFacilities stores the data and its bounding box. notifyDatasetChanged,
 * also reached through filter, rebuilds every marker. At max zoom each facility of an allowed
 * category gets its own marker and name label. Otherwise putToSuitableArea buckets on-screen
 * facilities into grid cells, and off-screen ones are drawn singly. The grid size comes from the
 * map view's size, measured once on its first global layout, and taps are forwarded to an
 * OnMarkerClickedListener.
 */
package com.zero.app.scenicmap.bd;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.util.SparseArray;
import android.view.ViewTreeObserver;

import com.baidu.mapapi.map.ItemizedOverlay;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.OverlayItem;
import com.baidu.mapapi.map.Symbol;
import com.baidu.mapapi.map.TextItem;
import com.baidu.mapapi.map.TextOverlay;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.Projection;
import com.zero.app.scenicmap.Constants;
import com.zero.app.scenicmap.R;
import com.zero.app.scenicmap.bean.Facility;
import com.zero.app.scenicmap.bean.SPoint;
import com.zero.app.scenicmap.util.LatLonUtil;
import com.zero.app.scenicmap.widget.ClusterView;

import java.util.ArrayList;
import java.util.List;

public class FacilitiesOverlay extends ItemizedOverlay<FacilityOverlayItem> {
    private MapView mMapView;
    private ClusterView clusterView;
    private TextOverlay textOverlay;
    private Resources mRes;
    private int column = 0; // 网格列数
    private int row = 0; // 网格行数

    /**
     * Side of each square grid cell in pixels, one fifth of the map width.
     */
    private double gridWidth;
    private int mapWidth = 0;
    private int mapHeight = 0;
    /**
     * One reusable cluster per grid cell, indexed [row][column], that is by y then x; cells are
     * created lazily and reset by recyle rather than discarded between redraws.
     */
    private ClusterItem clusterItems[][];

    /**
     * Categories allowed on the map; the same category values, minus 2, index Constants.markers.
     */
    private ArrayList<Integer> typeArray = new ArrayList<Integer>();

    /**
     * Bounding box of the current facilities in Baidu E6 integer units; the sentinel extremes make
     * the first Math.min/Math.max replace them.
     */
    private int minLat = Integer.MAX_VALUE;
    private int maxLat = Integer.MIN_VALUE;
    private int minLon = Integer.MAX_VALUE;
    private int maxLon = Integer.MIN_VALUE;

    private ArrayList<Facility> mFacilities;

    private OnMarkerClickedListener mOnMarkerClickedListener;
    /**
     * Cluster bitmaps cached by member count, so each count is rendered from the ClusterView only
     * once; they are recycled in destroy.
     */
    private SparseArray<Bitmap> bitmapSparseArray;

    public FacilitiesOverlay(Context context, MapView mapView, ClusterView clusterView) {
        super(context.getResources().getDrawable(R.drawable.ic_cluster), mapView);
        mMapView = mapView;
        this.clusterView = clusterView;
        textOverlay = new TextOverlay(mapView);
        mRes = context.getResources();

        mFacilities = new ArrayList<Facility>();

        // Nine categories, 2 through 10, are shown by default.
        for (int i = 2; i < 11; i++) {
            typeArray.add(i);
        }
        this.bitmapSparseArray = new SparseArray<>();

        // The map's size is unknown until layout, so the grid dimensions are computed in a global
        // layout listener.
        ViewTreeObserver viewTreeObserver = mMapView.getViewTreeObserver();
        if (viewTreeObserver.isAlive()) {
            viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first so the grid is sized only once; the
                    // removal method has a different name from API 16 on.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        mMapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        mMapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    mapWidth = mMapView.getWidth();
                    // Integer division: a width of 1080 gives 216 px cells and 5 columns; a width
                    // of 1083 also gives 216, and ceil(1083/216.0) makes 6 columns so the leftover
                    // strip still has a cell.
                    gridWidth = mapWidth / 5;
                    System.out.println("gridWidth:" + gridWidth);
                    column = (int) Math.ceil(mapWidth / gridWidth);
                    mapHeight = mMapView.getHeight();
                    // Rows use the same square cells, e.g. a height of 1920 with 216 px cells
                    // gives ceil(8.89) = 9 rows.
                    row = (int) Math.ceil(mapHeight / gridWidth);
                    clusterItems = new ClusterItem[row][column];
                }
            });
        }
    }

    /**
     * The contains check adds or removes the label overlay at most once, and the map is refreshed
     * either way.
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
        mMapView.refresh();
    }

    /**
     * Resets every cell's cluster so it can be refilled; before the first layout row and column
     * are 0, so the still-null grid is not touched.
     */
    public void recyle() {
        try {
            for (int i = 0; i < row; i++) {
                for (int j = 0; j < column; j++) {
                    if (clusterItems[i][j] != null) {
                        clusterItems[i][j].recyle();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Facilities of an allowed category whose projected position falls outside the map view;
     * putToSuitableArea fills it and notifyDatasetChanged draws them as single markers.
     */
    private ArrayList<Facility> outMap = new ArrayList<Facility>();

    /**
     * Adds one facility to the cluster of the grid cell under its screen position and updates that
     * cluster's marker and centre. Until the first layout mapWidth is 0, so every point fails the
     * x test and lands in outMap.
     */
    private void putToSuitableArea(MapView mapView, Facility sPoint,
            List<OverlayItem> overlayItems) {
        if (!typeArray.contains(sPoint.getCategory())) {
            return;
        }
        Projection mProjection = mapView.getProjection();
        GeoPoint mGeoPoint = LatLonUtil.fromWgs84ToBaidu(sPoint.getLat(), sPoint.getLng());
        Point point = mProjection.toPixels(mGeoPoint, null);

        // Points on or beyond the edges are excluded, which keeps the cell indexes below column
        // and row.
        if (point.x >= mapWidth || point.x <= 0) {
            outMap.add(sPoint);
            return;
        }
        if (point.y <= 0 || point.y >= mapHeight) {
            outMap.add(sPoint);
            return;
        }
        // 计算居于哪个网格
        int quotient_x = (int) (point.x / gridWidth);
        // E.g. pixel (500, 1000) with 216 px cells lands in cell [4][2].
        int quotient_y = (int) (point.y / gridWidth);
        ClusterItem clusterItem = null;
        if (clusterItems[quotient_y][quotient_x] != null) {
            clusterItem = clusterItems[quotient_y][quotient_x];
        } else {
            clusterItem = new ClusterItem();
            clusterItems[quotient_y][quotient_x] = clusterItem;
        }
        // Sums of raw WGS84 coordinates, so the marker centre is their mean, converted to Baidu
        // coordinates below.
        clusterItem.totalLat += sPoint.getLat();
        clusterItem.totalLng += sPoint.getLng();
        clusterItem.facilityOverlayItem.getFacilities().add(sPoint);
        int num = clusterItem.facilityOverlayItem.getFacilities().size();
        // A single member shows its own category icon; larger groups show a count badge.
        if (num == 1) {
            try {
                clusterItem.facilityOverlayItem.setMarker(mRes.getDrawable(Constants.markers[sPoint
                        .getCategory() - 2]));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (num > 1) {
            try {
                // A ClusterView snapshot for this count is taken once and cached; if no snapshot
                // is produced, a prepared icon is used instead: clusterIcons[num-2] for 2 to 8
                // members, ic_cluster9p from 9 on.
                Bitmap bitmap = this.bitmapSparseArray.get(num);
                if (bitmap == null) {
                    clusterView.setNum(num);
                    bitmap = clusterView.getSnapshot();
                    this.bitmapSparseArray.put(num, bitmap);
                }
                if (bitmap != null) {
                    BitmapDrawable clusterDrawable = new BitmapDrawable(mRes, bitmap);
                    clusterItem.facilityOverlayItem.setMarker(clusterDrawable);
                } else {
                    clusterItem.facilityOverlayItem
                            .setMarker(mRes.getDrawable(num < 9 ? Constants.clusterIcons[num - 2]
                                    : R.drawable.ic_cluster9p));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // E.g. two facilities at latitude 30.0 and 30.2 give a totalLat of 60.2 and a centre
        // latitude of 30.1.
        GeoPoint clusterCenter = LatLonUtil.fromWgs84ToBaidu(clusterItem.totalLat / num,
                clusterItem.totalLng / num);
        clusterItem.facilityOverlayItem.setGeoPoint(clusterCenter);
        // Every facility in the cell shares the cell's item, so the item is added to the result
        // only once.
        if (!overlayItems.contains(clusterItem.facilityOverlayItem)) {
            overlayItems.add(clusterItem.facilityOverlayItem);
        }
    }

    /**
     * Releases the data, markers, labels and cached cluster bitmaps; afterwards mFacilities is
     * null, and getFacilities returns null.
     */
    public void destroy() {
        if (mFacilities != null) {
            mFacilities.clear();
            mFacilities = null;
        }
        this.textOverlay.removeAll();
        this.removeAll();
        int size = this.bitmapSparseArray.size();
        for (int i = 0; i < size; i++) {
            Bitmap bitmap = this.bitmapSparseArray.valueAt(i);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }

    /**
     * Redraw entry point for use after setFilter or setFacilities, since neither of them redraws.
     */
    public void filter() {
        notifyDatasetChanged();
    }

    /**
     * Accumulator for one grid cell: the marker item holding its facilities, plus running
     * coordinate sums for the centre.
     */
    public static class ClusterItem {
        public FacilityOverlayItem facilityOverlayItem;
        public double totalLat;
        public double totalLng;

        private boolean isRecyle = true;

        public ClusterItem() {
            isRecyle = true;
            // Starts at (0,0) and is moved to the members' mean once facilities are added.
            facilityOverlayItem = new FacilityOverlayItem(new GeoPoint(0, 0), "", "");
            facilityOverlayItem.setAnchor(2);
        }

        public boolean isRecyle() {
            return isRecyle;
        }

        /**
         * Empties the cell but keeps its marker item for reuse; the sums must return to 0 or the
         * next centre would mix in old points.
         */
        public void recyle() {
            facilityOverlayItem.setGeoPoint(new GeoPoint(0, 0));
            facilityOverlayItem.getFacilities().clear();
            totalLng = 0;
            totalLat = 0;
            isRecyle = true;
        }
    }

    /**
     * Builds a bold name label at the point's Baidu position on a fully transparent background;
     * because of String.valueOf, a null name shows as the text "null".
     */
    public TextItem drawText(SPoint spoint) { // 获取文本对象
        GeoPoint pt1 = LatLonUtil.fromWgs84ToBaidu(spoint.getLat(), spoint.getLng());
        TextItem textItem = new TextItem();
        textItem.pt = pt1;
        textItem.text = String.valueOf(spoint.getName());
        textItem.fontSize = mRes.getDimensionPixelSize(R.dimen.font_overlay);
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

    /**
     * Hands the tapped item, which lists every facility in its cluster, to the listener; it
     * returns true even when that fails, so the tap is treated as handled.
     */
    @Override
    public boolean onTap(int index) {
        try {
            FacilityOverlayItem clusterItem = (FacilityOverlayItem) getItem(index);
            if (mOnMarkerClickedListener != null) {
                mOnMarkerClickedListener.onMarkerClicked(clusterItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * A null filter keeps the current one; otherwise the contents are replaced and take effect on
     * the next redraw.
     */
    public void setFilter(ArrayList<Integer> filter) {
        if (filter != null) {
            typeArray.clear();
            typeArray.addAll(filter);
        }
    }

    /**
     * Returns the live list, so changes made to it also affect the next redraw.
     */
    public ArrayList<Integer> getFilter() {
        return this.typeArray;
    }

    public ArrayList<Facility> getFacilities() {
        return mFacilities;
    }

    /**
     * Replaces the data and recomputes the bounding box but does not redraw. Points whose latitude
     * or longitude is 0 or NaN stay in the data but are left out of the bounds.
     */
    public synchronized void setFacilities(ArrayList<Facility> facilities) {
        mFacilities.clear();
        mFacilities.addAll(facilities);
        outMap.clear();

        resetBound();
        for (Facility sPoint : facilities) {
            if (sPoint.getLat() == 0 || Double.isNaN(sPoint.getLat())) {
                continue;
            }
            if (sPoint.getLng() == 0 || Double.isNaN(sPoint.getLng())) {
                continue;
            }
            GeoPoint mGeoPoint = LatLonUtil.fromWgs84ToBaidu(sPoint.getLat(), sPoint.getLng());
            maxLon = Math.max(mGeoPoint.getLongitudeE6(), maxLon);
            maxLat = Math.max(mGeoPoint.getLatitudeE6(), maxLat);
            minLon = Math.min(mGeoPoint.getLongitudeE6(), minLon);
            minLat = Math.min(mGeoPoint.getLatitudeE6(), minLat);
        }
    }

    @Override
    public int getLatSpanE6() {
        return maxLat - minLat;
    }

    @Override
    public int getLonSpanE6() {
        return maxLon - minLon;
    }

    /**
     * Widens the bounds to include another point given in Baidu E6 units.
     */
    public void inset(int lat, int lon) {
        maxLon = Math.max(lon, maxLon);
        maxLat = Math.max(lat, maxLat);
        minLon = Math.min(lon, minLon);
        minLat = Math.min(lat, minLat);
    }

    /**
     * Packs the bounds into a Rect with longitude as x and latitude as y; left and top are the
     * minima.
     */
    public Rect getBound() {
        Rect rect = new Rect(minLon, minLat, maxLon, maxLat);
        System.out.println(rect.toString());
        return rect;
    }

    public void setOnFacilityClickedListener(OnMarkerClickedListener onMarkerClickedListener) {
        this.mOnMarkerClickedListener = onMarkerClickedListener;
    }

    private void resetBound() {
        minLat = Integer.MAX_VALUE;
        maxLat = Integer.MIN_VALUE;
        minLon = Integer.MAX_VALUE;
        maxLon = Integer.MIN_VALUE;
    }

    /**
     * Rebuilds all markers from mFacilities. It clears the old items, labels and cells, builds
     * per-facility markers at max zoom or grid clusters below it, then adds the items and
     * refreshes the map. Any exception is only logged, leaving whatever state had been reached.
     */
    public void notifyDatasetChanged() {
        try {
            outMap.clear();
            removeAll();
            textOverlay.removeAll();
            recyle();
            List<OverlayItem> overlayItems = new ArrayList<>();
            // At maximum zoom there is no clustering: each allowed facility gets its own marker
            // and label.
            if (mMapView.getZoomLevel() >= mMapView.getMaxZoomLevel()) {
                for (Facility sPoint : mFacilities) {
                    GeoPoint mGeoPoint = LatLonUtil.fromWgs84ToBaidu(sPoint.getLat(),
                            sPoint.getLng());
                    if (typeArray.contains(sPoint.getCategory())) {
                        FacilityOverlayItem clusterItem = new FacilityOverlayItem(mGeoPoint, "", "");
                        clusterItem.getFacilities().add(sPoint);
                        try {
                            clusterItem.setMarker(mRes.getDrawable(Constants.markers[sPoint
                                    .getCategory() - 2]));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        textOverlay.addText(drawText(sPoint));
                        clusterItem.setAnchor(2);
                        overlayItems.add(clusterItem);
                        // This runs once per facility, but the label overlay is added only once.
                        showText(true);
                    }
                }
            } else {
                // Labels are hidden while markers are clustered.
                showText(false);
                for (Facility sPoint : mFacilities) {
                    putToSuitableArea(mMapView, sPoint, overlayItems);
                }
                // Off-screen facilities are not clustered; each gets its own marker at its real
                // position.
                for (Facility sPoint : outMap) {
                    FacilityOverlayItem clusterItem = new FacilityOverlayItem(
                            LatLonUtil.fromWgs84ToBaidu(sPoint.getLat(), sPoint.getLng()), "", "");
                    clusterItem.getFacilities().add(sPoint);
                    try {
                        clusterItem.setMarker(mRes.getDrawable(Constants.markers[sPoint
                                .getCategory() - 2]));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    clusterItem.setAnchor(2);
                    overlayItems.add(clusterItem);
                }
            }
            addItem(overlayItems);
            mMapView.refresh();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Receives the tapped item; its getFacilities gives the one or more facilities it stands for.
     */
    public interface OnMarkerClickedListener {
        public void onMarkerClicked(FacilityOverlayItem facilityOverlayItem);
    }
}
