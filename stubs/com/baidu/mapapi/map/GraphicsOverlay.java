// Stand-in for the Baidu map SDK's GraphicsOverlay: keeps the Graphics (circles, lines) set on it.
package com.baidu.mapapi.map;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class GraphicsOverlay extends Overlay {
    private final List<Graphic> graphics = new CopyOnWriteArrayList<Graphic>();

    public GraphicsOverlay(MapView mapView) {
    }

    public void setData(Graphic graphic) {
        graphics.add(graphic);
    }

    public void removeAll() {
        graphics.clear();
    }
}
