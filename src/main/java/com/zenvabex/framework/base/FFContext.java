package com.zenvabex.framework.base;

import android.app.Activity;

/**
 * What the framework needs from a screen: its activity, toasts, whether it is gone, and progress
 * dialogs identified by the id that showProgressDialog returns.
 */
public interface FFContext {

	Activity context();

	void showToast(String str, String mTAG);

	boolean getDestroyed();

	int showProgressDialog(String hitStr);

	int showProgressDialog(String hitStr, boolean cancelable);

	MyProgressDialog getProgressDialog(int id);

	void dismissProgressDialog(int id);
}
