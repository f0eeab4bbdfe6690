// Stand-in for the Baidu map SDK's TextOverlay: keeps the text labels added to it.
package com.baidu.mapapi.map;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TextOverlay extends Overlay {
    private final List<TextItem> texts = new CopyOnWriteArrayList<TextItem>();

    public TextOverlay(MapView mapView) {
    }

    public void addText(TextItem item) {
        texts.add(item);
    }

    public void removeAll() {
        texts.clear();
    }
}
