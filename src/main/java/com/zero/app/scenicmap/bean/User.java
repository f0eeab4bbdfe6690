/*
 * Serializable user profile whose string fields start as empty text, so they are not null before
 * assignment.
 */
package com.zero.app.scenicmap.bean;

import java.io.Serializable;

/**
 * 用户信息
 */
public class User implements Serializable {
    public String uid = "";
    public String nickname = "";
    public String head = "";
    public String remark = "";//个性标签
    public String phone = "";
    public boolean isFollow;//是否被当前用户关注
    public int sex;
    public int fansNum;// 粉丝数
    public int followNum; // 关注数

    public int voice_collect;//声音收藏数
    public int track_like;// 轨迹点赞数
    public int voice_like;//声音点赞数

    @Override
    public String toString() {
        return "[" + uid + "," + nickname + "," + head + "," + sex + "]";
    }
}
