/*
 * Serializable login token holding the token string, a LOGIN_MODE_ value, the User and a change
 * flag.
 */
package com.zero.app.scenicmap.bean;

import java.io.Serializable;

/**
 * token类
 */
public class Token implements Serializable, Cloneable{

    public static final int LOGIN_MODE_PHONE = 0;
    public static final int LOGIN_MODE_QQ = 1;
    public static final int LOGIN_MODE_WEIXIN = 2;
    public static final int LOGIN_MODE_SINA = 3;

    public String token = "";
    public int mode;

    //用户信息
    public User user;

    /**
     * 用于标记用户相关数据, 如关注、点击喜爱等
     */
    public int isDataChanged;

    @Override
    public Object clone() throws CloneNotSupportedException {
        Token token = new Token();

        token.token = this.token;

        token.user = user;
        token.isDataChanged = isDataChanged;
        token.mode = mode;

        return token;
    }
}
