// Stand-in for the Baidu map SDK's MapView. The map is a renderer, so this is a plain view that
// draws no map: it keeps its overlays, its centre and zoom, projects points with plain arithmetic
// (equirectangular: 256 * 2^zoom pixels per 360 degrees, the centre in the middle of the view),
// lays out child views at their LayoutParams.point, hands a tap to onTap(index) of the
// ItemizedOverlay item whose projected point is nearest the touch (within 24dp; otherwise the
// view's own click listener runs), and reports status changes and map loading to its listeners on
// the main looper.
package com.baidu.mapapi.map;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import com.baidu.mapapi.BMapManager;
import com.baidu.platform.comapi.basestruct.GeoPoint;
import com.baidu.platform.comapi.map.Projection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Every move goes through setStatus, which clamps the zoom to 3–19 and posts at most one pending
 * statusChanged runnable, so several moves in one main-looper turn lead to one relayout of the
 * children and one call to the status listener, with the final centre and zoom. onLayout and
 * tapItem both use a projection built from the current centre and zoom. Turning clicks off with
 * enableClick stops only taps on items, not the view's own click listener.
 */
public class MapView extends ViewGroup {
    private static final int MIN_ZOOM = 3;
    private static final int MAX_ZOOM = 19;
    private static final int TAP_RADIUS_DP = 24;

    private final List<Overlay> overlays = new CopyOnWriteArrayList<Overlay>();
    private final MapController controller = new MapController(this);
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int centerLatE6;
    private int centerLngE6;
    private float zoom = 12;
    private boolean clickEnabled = true;
    private boolean statusPosted;
    private MKMapStatusChangeListener statusListener;
    private MKMapViewListener viewListener;
    private float downX, downY;

    private final Runnable statusChanged = new Runnable() {
        @Override
        public void run() {
            statusPosted = false;
            requestLayout();
            invalidate();
            if (statusListener != null) {
                MKMapStatus status = new MKMapStatus();
                status.zoom = zoom;
                status.targetGeo = getMapCenter();
                statusListener.onMapStatusChange(status);
            }
        }
    };

    public MapView(Context context) {
        super(context);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public GeoPoint getMapCenter() {
        return new GeoPoint(centerLatE6, centerLngE6);
    }

    public float getZoomLevel() {
        return zoom;
    }

    public int getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    public Projection getProjection() {
        return new Projection() {
            @Override
            public Point toPixels(GeoPoint point, Point out) {
                Point p = out != null ? out : new Point();
                double scale = pixelsPerDegree();
                p.x = (int) Math.round(mapWidth() / 2.0
                        + (point.getLongitudeE6() - centerLngE6) / 1E6 * scale);
                p.y = (int) Math.round(mapHeight() / 2.0
                        - (point.getLatitudeE6() - centerLatE6) / 1E6 * scale);
                return p;
            }
        };
    }

    public void refresh() {
        postInvalidate();
    }

    public void regMapStatusChangeListener(MKMapStatusChangeListener listener) {
        statusListener = listener;
    }

    public void regMapViewListener(BMapManager manager, final MKMapViewListener listener) {
        viewListener = listener;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (viewListener == listener) {
                    listener.onMapLoadFinish();
                }
            }
        });
    }

    /**
     * The SDK shows its zoom buttons here; this stub draws none.
     */
    public void setBuiltInZoomControls(boolean on) {
    }

    /**
     * This stub ignores the flag, whereas the SDK switches to satellite imagery.
     */
    public void setSatellite(boolean on) {
    }

    public void setScaleControlPosition(int x, int y) {
    }

    public void showScaleControl(boolean show) {
    }

    /**
     * The SDK pauses its map rendering here, and onResume restarts it; this view renders no map,
     * so both do nothing.
     */
    public void onPause() {
    }

    public void onResume() {
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt("mapview_center_lat_e6", centerLatE6);
        outState.putInt("mapview_center_lng_e6", centerLngE6);
        outState.putFloat("mapview_zoom", zoom);
    }

    public void onRestoreInstanceState(Bundle state) {
        if (state != null && state.containsKey("mapview_zoom")) {
            setStatus(new GeoPoint(state.getInt("mapview_center_lat_e6"),
                    state.getInt("mapview_center_lng_e6")), state.getFloat("mapview_zoom"), false);
        }
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        overlays.clear();
        statusListener = null;
        viewListener = null;
    }

    void setClickEnabled(boolean enabled) {
        clickEnabled = enabled;
    }

    /** Moves the map; a null centre or a zoom of 0 or less keeps that part. */
    void setStatus(GeoPoint center, float newZoom, final boolean animated) {
        if (center != null) {
            centerLatE6 = center.getLatitudeE6();
            centerLngE6 = center.getLongitudeE6();
        }
        if (newZoom > 0) {
            zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, newZoom));
        }
        if (!statusPosted) {
            statusPosted = true;
            handler.post(statusChanged);
        }
        if (animated) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (viewListener != null) {
                        viewListener.onMapAnimationFinish();
                    }
                }
            });
        }
    }

    /** The largest whole zoom level at which the span fits in the view; a span of 0 or less is ignored. */
    void zoomToSpan(int latSpanE6, int lonSpanE6) {
        double level = MAX_ZOOM;
        if (lonSpanE6 > 0) {
            level = Math.min(level, log2(mapWidth() * 360.0 / 256 / (lonSpanE6 / 1E6)));
        }
        if (latSpanE6 > 0) {
            level = Math.min(level, log2(mapHeight() * 360.0 / 256 / (latSpanE6 / 1E6)));
        }
        setStatus(null, (float) Math.max(MIN_ZOOM, Math.floor(level)), false);
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }

    private double pixelsPerDegree() {
        return 256 * Math.pow(2, zoom) / 360;
    }

    /** The view's width, or the screen's before the view is laid out. */
    private int mapWidth() {
        return getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
    }

    private int mapHeight() {
        return getHeight() > 0 ? getHeight() : getResources().getDisplayMetrics().heightPixels;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (Math.hypot(event.getX() - downX, event.getY() - downY) <= slop
                    && !tapItem(event.getX(), event.getY())) {
                performClick();
            }
        }
        return true;
    }

    /** Hands the tap to the nearest item within the tap radius; true if its overlay consumed it. */
    private boolean tapItem(float x, float y) {
        if (!clickEnabled) {
            return false;
        }
        double best = TAP_RADIUS_DP * getResources().getDisplayMetrics().density;
        ItemizedOverlay<?> hitOverlay = null;
        int hitIndex = -1;
        Projection projection = getProjection();
        Point p = new Point();
        for (Overlay overlay : overlays) {
            if (!(overlay instanceof ItemizedOverlay)) {
                continue;
            }
            ItemizedOverlay<?> itemized = (ItemizedOverlay<?>) overlay;
            for (int i = 0; i < itemized.items.size(); i++) {
                projection.toPixels(itemized.items.get(i).getPoint(), p);
                double d = Math.hypot(p.x - x, p.y - y);
                if (d <= best) {
                    best = d;
                    hitOverlay = itemized;
                    hitIndex = i;
                }
            }
        }
        return hitOverlay != null && hitOverlay.onTap(hitIndex);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        measureChildren(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.AT_MOST),
                MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        Projection projection = getProjection();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            int h = child.getMeasuredHeight();
            int x = 0, y = 0;
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp instanceof LayoutParams && ((LayoutParams) lp).point != null) {
                Point p = projection.toPixels(((LayoutParams) lp).point, null);
                int align = ((LayoutParams) lp).align;
                int hGravity = align & Gravity.HORIZONTAL_GRAVITY_MASK;
                int vGravity = align & Gravity.VERTICAL_GRAVITY_MASK;
                x = hGravity == Gravity.LEFT ? p.x : hGravity == Gravity.RIGHT ? p.x - w : p.x - w / 2;
                y = vGravity == Gravity.TOP ? p.y : vGravity == Gravity.BOTTOM ? p.y - h : p.y - h / 2;
            }
            child.layout(x, y, x + w, y + h);
        }
    }

    /** Places a child view at a map point, aligned to it by align (Gravity flags). */
    public static class LayoutParams extends ViewGroup.LayoutParams {
        public GeoPoint point;
        public int align;

        public LayoutParams(int width, int height, GeoPoint point, int align) {
            super(width, height);
            this.point = point;
            this.align = align;
        }
    }
}
