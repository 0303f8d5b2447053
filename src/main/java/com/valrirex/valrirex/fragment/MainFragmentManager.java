package com.valrirex.valrirex.fragment;

import android.content.Intent;

import com.valrirex.valrirex.MainActivity;

import java.util.ArrayList;

/**
 * Forwards the host activity's lifecycle calls to every page in the order they were added.
 */
public class MainFragmentManager {
	public final ArrayList<MainFragment> list = new ArrayList<MainFragment>();
	private MainActivity activity;

	public MainFragmentManager(MainActivity activity) {
		this.activity = activity;
	}

	/**
	 * Sets the page's activity so its findViewById works; pages must be added before onCreate.
	 */
	public void add(MainFragment fragment) {
		list.add(fragment);
		fragment.setActivity(activity);
	}

	public void onCreate() {
		for (MainFragment mainFragment : list) {
			mainFragment.onCreate();
		}
	}

	public void onStart() {
		for (MainFragment mainFragment : list) {
			mainFragment.onStart();
		}
	}

	public void onResum() {
		for (MainFragment mainFragment : list) {
			mainFragment.onResum();
		}
	}

	public void onRestart() {
		for (MainFragment mainFragment : list) {
			mainFragment.onRestart();
		}
	}

	public void onPause() {
		for (MainFragment mainFragment : list) {
			mainFragment.onPause();
		}
	}

	public void onStop() {
		for (MainFragment mainFragment : list) {
			mainFragment.onStop();
		}
	}

	public void onDestory() {
		for (MainFragment mainFragment : list) {
			mainFragment.onDestory();
		}
	}

	/**
	 * The first page that returns true consumes the result; later pages are not asked.
	 */
	public boolean onActivityResult(int requestCode, int resultCodoe, Intent data) {
		for (MainFragment mainFragment : list) {
			if (mainFragment.onActivityResult(requestCode, resultCodoe, data))
				return true;
		}
		return false;
	}

}
