package com.zenvabex.framework.http;

/**
 * Gives the multipart form key of the upload's file at index. Passed to upload through
 * FFExtraParams.setObj.
 */
public interface FFGetFileKeyCallBack {

	String getKey(int index);
}
