// Stand-in for the Baidu map SDK's ItemizedOverlay: keeps its markers (OverlayItem) in order; the
// MapView hands a tap to onTap(index) of the item whose point lies nearest the touch.
package com.baidu.mapapi.map;

import android.graphics.drawable.Drawable;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    final List<OverlayItem> items = new CopyOnWriteArrayList<OverlayItem>();
    private final Drawable defaultMarker;
    private final MapView mapView;

    public ItemizedOverlay(Drawable defaultMarker, MapView mapView) {
        this.defaultMarker = defaultMarker;
        this.mapView = mapView;
    }

    public void addItem(OverlayItem item) {
        items.add(item);
    }

    public void addItem(List<OverlayItem> list) {
        items.addAll(list);
    }

    public OverlayItem getItem(int index) {
        return items.get(index);
    }

    public void removeAll() {
        items.clear();
    }

    /** Called by the MapView when the item at index is tapped; true consumes the tap. */
    protected boolean onTap(int index) {
        return false;
    }

    /** Latitude span of the items, in millionths of a degree. */
    public int getLatSpanE6() {
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (OverlayItem item : items) {
            min = Math.min(min, item.getPoint().getLatitudeE6());
            max = Math.max(max, item.getPoint().getLatitudeE6());
        }
        return items.isEmpty() ? 0 : max - min;
    }

    /** Longitude span of the items, in millionths of a degree. */
    public int getLonSpanE6() {
        int min = Integer.MAX_VALUE, max = Integer.MIN_VALUE;
        for (OverlayItem item : items) {
            min = Math.min(min, item.getPoint().getLongitudeE6());
            max = Math.max(max, item.getPoint().getLongitudeE6());
        }
        return items.isEmpty() ? 0 : max - min;
    }
}
