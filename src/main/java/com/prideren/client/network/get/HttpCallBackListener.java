/*
 * Callback pair for an HTTP request: onFinish gets the response text, and onError gets the
 * failure.
 */
package com.prideren.client.network.get;

/**
 *  注册网络回调
 *
 */
public interface HttpCallBackListener {
	
	void onFinish(String response);
	
	void onError(Exception e);
}
