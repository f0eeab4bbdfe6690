/*
 * Groups a list of Scenery, which starts empty, with one nearby Scenery that stays null until set.
 */
package com.zero.app.scenicmap.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class CityScenery implements Serializable{
    public ArrayList<Scenery> list = new ArrayList<Scenery>();
    public Scenery nearbyScenery;
}
