package com.zero.app.scenicmap.service;

/**
 * 接口返回结果
 */
public class Result {

    /** 1 成功, -10 无网络, 其他为失败; 未设置时为 -1 **/
    public int statusCode = -1;

    /** 业务码(1001-1072) **/
    public int apiCode;

    public String errorMessage;

    /** 解析后的数据 **/
    public Object mResult;
}
