// Stand-in for the Baidu map SDK's TextItem: one text label of a TextOverlay, with its point and
// style.
package com.baidu.mapapi.map;

import android.graphics.Typeface;

import com.baidu.platform.comapi.basestruct.GeoPoint;

public class TextItem {
    public GeoPoint pt;
    public String text;
    public int fontSize;
    public Symbol.Color fontColor;
    public Symbol.Color bgColor;
    public int align;
    public Typeface typeface;
}
