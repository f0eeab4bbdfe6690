/*
 * Serializable comment record with poster, text, time and like count, and the int constants 1 to 4
 * name what kind of item was commented on.
 */
package com.zero.app.scenicmap.bean;

import java.io.Serializable;

/**
 * 评论
 */
public class Comment implements Serializable{

    public static final int COMMENT_TRACK_POINT = 1;  //评论了足迹
    public static final int COMMENT_SCENERY = 2;      //评论了景区
    public static final int COMMENT_FACILITY = 3;     //评论了设施
    public static final int COMMENT_VOICE = 4;        //评论了声音

    public int type;
    public User poster;
    public String toNickname;   //回复用户的nickname
    public String content;
    public long time;
    public int countLike;
}
