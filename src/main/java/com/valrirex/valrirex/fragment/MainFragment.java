package com.valrirex.valrirex.fragment;

import android.content.Intent;
import android.view.View;

import com.valrirex.valrirex.MainActivity;

/**
 * A tab page driven by MainFragmentManager, not by the Android fragment system.
 */
public abstract class MainFragment {
	MainActivity activity;

	/**
	 * The argument is not stored; activity is set only through setActivity.
	 */
	public MainFragment(MainActivity activity) {

	}

	public abstract void onCreate();

	public void onStart() {
	}

	public void onResum() {

	}

	public void onRestart() {

	}

	public void onPause() {

	}

	public void onStop() {

	}

	public void onDestory() {

	}

	public abstract void onCheck();

	public abstract void onDisCheck();

	public void setActivity(MainActivity activity) {
		this.activity = activity;

	}

	public View findViewById(int id) {
		return activity.findViewById(id);
	}

	public boolean onActivityResult(int requestCode, int resultCodoe, Intent data) {

		return false;
	}
}
