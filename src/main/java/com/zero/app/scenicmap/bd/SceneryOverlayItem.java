/*
 * Carries the Scenery a marker was built from, so a tap listener handed this item can reach the
 * original data.
 */
package com.zero.app.scenicmap.bd;

import com.baidu.mapapi.map.OverlayItem;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.zero.app.scenicmap.bean.Scenery;

public class SceneryOverlayItem extends OverlayItem {
	
	private Scenery mScenic;

	public SceneryOverlayItem(GeoPoint geoPoint, String title, String snippet) {
		super(geoPoint, title, snippet);
	}

	public Scenery getScenery() {
		return mScenic;
	}

	public void setScenery(Scenery s) {
		mScenic = s;
	}
}
