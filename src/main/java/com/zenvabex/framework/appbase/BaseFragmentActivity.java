/*
 * A FragmentActivity base that supplies the same frame as FFBaseActivity: an action bar with a
 * title and icon menus, and a content area. In onCreate it installs the frame, creates its
 * FFNetWork and joins BaseActivity's live-screen list, so subclasses must call super.onCreate
 * before setContentView. The setContentView overrides then place views into the content area.
 * Requests go through mNet, and progress dialogs are kept in a SparseArray by id until they are
 * dismissed or the screen is destroyed. startActivity tags each intent with this class's name,
 * which isFrom reads on the target screen.
 */
package com.zenvabex.framework.appbase;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenvabex.framework.base.FFApplication;
import com.zenvabex.framework.base.FFContext;
import com.zenvabex.framework.base.MyProgressDialog;
import com.zenvabex.framework.http.FFBaseBean;
import com.zenvabex.framework.http.FFExtraParams;
import com.zenvabex.framework.http.FFNetWork;
import com.zenvabex.framework.http.FFNetWorkCallBack;
import com.zenvabex.framework.utils.FFUtils;
import com.zenvabex.framework.widgets.ResizeLayout;
import com.valrirex.valrirex.R;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/**
 * FFBaseActivity's frame and helpers for screens that host support fragments.
 */
public abstract class BaseFragmentActivity extends FragmentActivity implements FFContext {

	/**
	 * Set in onDestroy; while it is true, showProgressDialog opens no dialog.
	 */
	private boolean mDestroyed = false;
	private ResizeLayout mContainer;
	private TextView mTitleTextView;
	private LinearLayout mMenuContainer;

	public FFNetWork mNet;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The frame goes through super: this class's setContentView fills mContainer only.
		super.setContentView(R.layout.ff_activity_base);
		mContainer = getView(R.id.ll_baseActivity_content);
		mTitleTextView = getView(R.id.tv_actionbar_title);
		mMenuContainer = getView(R.id.ll_actionbar_menucontainer);
		// Bound to this screen; onDestroy calls its onDestory, after which the screen takes no
		// more requests.
		mNet = new FFNetWork(this);
		initResizeListener();
		// The label title goes through the overridden setTitle so that it shows in the frame's own
		// title view.
		setTitle(getTitle());
		// Listed in BaseActivity.activities so that BaseActivity.logout finishes this screen too.
		BaseActivity.activities.add(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mDestroyed = true;
		mNet.onDestory();
		// Any dialogs still open are dismissed, so none outlives its screen.
		for (int i = 0; i < mProgressDialogs.size(); i++)
			mProgressDialogs.valueAt(i).dismiss();
		mProgressDialogs.clear();
		BaseActivity.activities.remove(this);
	}

	public void setNotitle(boolean notitle) {
		findViewById(R.id.ll_actionBar).setVisibility(notitle ? View.GONE : View.VISIBLE);
	}

	@Override
	public void setTitle(CharSequence title) {
		mTitleTextView.setText(title);
	}

	/**
	 * An icon menu on the action bar, sized and padded as in FFBaseActivity.
	 */
	public ImageButton addMenu(int iconId, View.OnClickListener listener) {
		// The button is inflated without being attached, then given explicit layout params before
		// addView.
		ImageButton menuImageView = (ImageButton) getLayoutInflater().inflate(R.layout.ff_view_menu, mMenuContainer, false);
		int hight = getResources().getDimensionPixelSize(R.dimen.ff_actionbarHight);
		menuImageView.setLayoutParams(new LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.ff_actionBar_menuWidth), hight));
		// The icon is centred by equal padding; for example, a 48 px bar with a 24 px icon gives
		// 12 px on each side.
		int padding = (hight - getResources().getDimensionPixelSize(R.dimen.ff_actionBar_icon_size)) / 2;
		menuImageView.setPadding(padding, padding, padding, padding);
		menuImageView.setOnClickListener(listener);
		menuImageView.setImageResource(iconId);
		mMenuContainer.addView(menuImageView);
		return menuImageView;
	}

	private void initResizeListener() {
		mContainer.setOnResizeListener(new ResizeLayout.OnResizeListener() {

			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				// Only the size of the change matters for the threshold; the direction decides
				// which hook runs.
				int change = Math.abs(oldh - h);
				// full-screen switches and small changes are not the keyboard
				if (change > FFUtils.getDisHight() * 0.7 || change < FFUtils.getPx(80.0F)) {
					return;
				}
				if (oldh < h) {
					onSoftInputMethInvis(change);
				}
				// Content shrank, which is taken to mean the keyboard came up by change pixels.
				if (oldh > h) {
					onSoftInputMethVis(change);
				}
			}

			@Override
			public boolean interceptTouchEvent(MotionEvent ev) {
				// Never intercepts, so touches reach the content as usual.
				return false;
			}
		});
	}

	/**
	 * Empty hooks for subclasses that need the keyboard height.
	 */
	public void onSoftInputMethVis(int softInputHight) {
	}

	public void onSoftInputMethInvis(int softInputHight) {
	}

	@Override
	public BaseFragmentActivity context() {
		return this;
	}

	public void onBackPressed(View v) {
		onBackPressed();
	}

	@Override
	public void showToast(String str, String mTAG) {
		FFApplication.showToast(str, mTAG);
	}

	@Override
	public boolean getDestroyed() {
		return mDestroyed;
	}

	public <T extends FFBaseBean> void post(String url, String dialogText, FFExtraParams params, Class<T> clazz, FFNetWorkCallBack<T> callBack, Object... ObjParams) {
		mNet.post(url, dialogText, params, callBack, clazz, ObjParams);
	}

	/**
	 * As post with a Class, the bean class being the callback's type argument.
	 */
	@SuppressWarnings("unchecked")
	public <T extends FFBaseBean> void post(String url, String dialogText, FFExtraParams params, FFNetWorkCallBack<T> callBack, Object... ObjParams) {
		// callBack's class must directly extend a parameterized type, such as an anonymous
		// subclass with a type argument; otherwise this cast fails at run time.
		Type type = ((ParameterizedType) callBack.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
		if (type instanceof ParameterizedType) {
			// A generic argument such as List<X> is reduced to its raw class, because the call
			// needs a Class.
			type = ((ParameterizedType) type).getRawType();
		}
		mNet.post(url, dialogText, params, callBack, (Class<T>) type, ObjParams);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Each call replaces the previous content. With a null root, the layout's own root layout
		// params are dropped.
		mContainer.removeAllViews();
		mContainer.addView(getLayoutInflater().inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		mContainer.removeAllViews();
		mContainer.addView(view);
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		mContainer.removeAllViews();
		mContainer.addView(view, params);
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int id) {
		return (T) findViewById(id);
	}

	public boolean isFrom(Class<? extends Activity> clazz) {
		// Compares against the extra that the startActivity overrides below write into every
		// intent they start.
		return clazz.getName().equals(getIntent().getStringExtra("origin_baseActivity"));
	}

	@Override
	public void startActivity(Intent intent) {
		// A null intent is ignored rather than passed to the framework.
		if (intent != null) {
			intent.putExtra("origin_baseActivity", getClass().getName());
			super.startActivity(intent);
		}
	}

	public void startActivity(Class<? extends Activity> clazz) {
		startActivity(new Intent(this, clazz));
	}

	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		if (intent != null) {
			intent.putExtra("origin_baseActivity", getClass().getName());
			super.startActivityForResult(intent, requestCode);
		}
	}

	private final SparseArray<MyProgressDialog> mProgressDialogs = new SparseArray<MyProgressDialog>();

	@Override
	public int showProgressDialog(String hitStr) {
		return showProgressDialog(hitStr, true);
	}

	@Override
	public int showProgressDialog(String hitStr, boolean cancelable) {
		if (getDestroyed())
			return 0;
		MyProgressDialog mProgressDialog = new MyProgressDialog(this);
		mProgressDialog.setMessage(hitStr);
		mProgressDialog.setCancelable(cancelable);
		mProgressDialog.show();
		// The dialog's hashCode is its id, both as the map key and as the return value handed to
		// dismissProgressDialog.
		mProgressDialogs.append(mProgressDialog.hashCode(), mProgressDialog);
		return mProgressDialog.hashCode();
	}

	@Override
	public MyProgressDialog getProgressDialog(int id) {
		return mProgressDialogs.get(id);
	}

	@Override
	public void dismissProgressDialog(int id) {
		if (mProgressDialogs.get(id) != null) {
			// If dismiss throws, the entry stays in the map, and onDestroy will try to dismiss it
			// again.
			try {
				mProgressDialogs.get(id).dismiss();
				mProgressDialogs.remove(id);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}
}
