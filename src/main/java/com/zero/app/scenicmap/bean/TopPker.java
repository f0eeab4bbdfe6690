/*
 * Two lists of Voice, me and others, both starting empty, plus an int total.
 */
package com.zero.app.scenicmap.bean;

import java.util.ArrayList;

public class TopPker {

    public ArrayList<Voice> me = new ArrayList<>();
    public ArrayList<Voice> others = new ArrayList<>();
    public int total;
}
