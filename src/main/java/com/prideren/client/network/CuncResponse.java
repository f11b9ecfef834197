package com.prideren.client.network;

/**
 * 网络请求结果：status、msg、datas
 */
public class CuncResponse {
    public int RespCode = -1;
    public String errorMsg;
    public String RespBody;
}
