/*
 * A province name together with a list of its city names; getCitys returns the held list itself,
 * while setCitys replaces it.
 */
package com.zero.app.scenicmap.service;

import java.util.ArrayList;

/**
 * 省份及其城市
 */
public class Provinces {

    private String name;

    private ArrayList<String> citys = new ArrayList<String>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ArrayList<String> getCitys() {
        return citys;
    }

    public void setCitys(ArrayList<String> citys) {
        this.citys = citys;
    }
}
