/*
 * A serializable tour route with an id, name, level and text, plus the ordered SPoint nodes it
 * passes; only the name and the node list can be read back.
 */
package com.zero.app.scenicmap.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 游览路线: 依次经过的设施
 */
public class Route implements Serializable {

    private int id;
    private String name;
    private int level;
    private String content;

    /**
     * Never reassigned, and getNodes hands out this same list, so callers build the route by
     * adding to it.
     */
    private ArrayList<SPoint> nodes = new ArrayList<SPoint>();

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public ArrayList<SPoint> getNodes() {
        return nodes;
    }
}
