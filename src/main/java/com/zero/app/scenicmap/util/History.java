/*
 * Records when each point was last spoken, keyed by id, in separate maps for Scenery and for every
 * other SPoint kind, so the same id can appear in both. isSpoke reports whether a point is still
 * inside its quiet window: 24 hours for scenery and 2 hours for anything else. update stamps the
 * current time, and reset forgets everything.
 */
package com.zero.app.scenicmap.util;

import com.zero.app.scenicmap.bean.SPoint;
import com.zero.app.scenicmap.bean.Scenery;

import java.util.HashMap;

public class History {
    HashMap<Integer, Long> scenery = new HashMap<>();
    HashMap<Integer, Long> facility = new HashMap<>();

    /**
     * An id that was never updated returns false.
     */
    public boolean isSpoke(SPoint spoint) {
        if (spoint instanceof Scenery) {
            if (scenery.containsKey(spoint.getId())) {
                long cur = System.currentTimeMillis();
                long last = scenery.get(spoint.getId());
                // The window is 24 × 3600 × 1000 = 86,400,000 ms. For example, a scenery point
                // last spoken 25 hours ago returns false, while one spoken 3 hours ago returns
                // true.
                return cur - last < (long) 24 * 3600 * 1000;
            }
        } else {
            if (facility.containsKey(spoint.getId())) {
                long cur = System.currentTimeMillis();
                long last = facility.get(spoint.getId());
                // Facilities use 7,200,000 ms, so one spoken 3 hours ago is spoken again.
                return cur - last < (long) 2 * 3600 * 1000;
            }
        }

        return false;
    }

    public void update(SPoint spoint) {
        if (spoint instanceof Scenery) {
            this.scenery.put(spoint.getId(), System.currentTimeMillis());
        } else {
            this.facility.put(spoint.getId(), System.currentTimeMillis());
        }
    }

    public void reset() {
        scenery.clear();
        facility.clear();
    }
}
