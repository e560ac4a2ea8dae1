package com.green.sdk;

/**
 * Answer of a request made by OtherUtils.HttpGetData.
 */
public interface HttpCallBackInterface {
	void onSuccess(String result);

	void onFailure(String errorID);
}
