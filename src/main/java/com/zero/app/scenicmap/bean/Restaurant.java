/*
 * Serializable restaurant with coordinates, text, and image and food lists that both start empty.
 */
package com.zero.app.scenicmap.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class Restaurant implements Serializable{
    public String id;
    public String name;
    public String rtext;
    public double lat;
    public double lng;
    public ArrayList<String> imgs = new ArrayList<String>();
    public ArrayList<Food> foods = new ArrayList<Food>();
}
