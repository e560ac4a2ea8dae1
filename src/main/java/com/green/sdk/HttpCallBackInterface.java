package com.green.sdk;

/**
 * Answer of a request made by OtherUtils.HttpPostData.
 */
public interface HttpCallBackInterface {
	void onSuccess(String result);

	void onFailure(String errorID);
}
