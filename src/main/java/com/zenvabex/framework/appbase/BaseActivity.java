package com.zenvabex.framework.appbase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.zenvabex.framework.base.FFBaseActivity;
import com.valrirex.valrirex.LoginActivity;

import java.util.ArrayList;

/**
 * Base of the app's screens. Every live screen (BaseFragmentActivity ones too) is listed, so that
 * logout can close them all.
 */
public abstract class BaseActivity extends FFBaseActivity {

	static final ArrayList<Activity> activities = new ArrayList<Activity>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activities.add(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		activities.remove(this);
	}

	/**
	 * Finishes every live screen and opens the login screen in a new task.
	 */
	public static void logout() {
		for (Activity activity : new ArrayList<Activity>(activities)) {
			activity.finish();
		}
		APP.app.startActivity(new Intent(APP.app, LoginActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
	}
}
