/*
 * Serializable voice clip with its speaker, area sid as a string and facility id as an int, like
 * and collect flags and counts, cover, url and length.
 */
package com.zero.app.scenicmap.bean;

import java.io.Serializable;

/**
 * 声音信息
 */
public class Voice implements Serializable{
    public int voiceId;
    public User speaker;
    public String sid; //所属区域ID
    public boolean isLike;
    public int likeCount;
    public String cover;
    public String url;
    public String rowno;

    public int facilityId; //所属景点ID
    public String facilityName; //所属景点Name
    public String fRtext;

    //播放时长
    public int voiceLength;

    //是否已收藏
    public boolean isCollected;
    public int collection;
}
