/*
 * Wraps every subclass screen in a shared frame layout that has a title bar, a loading indicator
 * and a menu area, and sends every setContentView call into that frame's content container.
 * Activities can join a static tag map so a whole group can be finished together. Each instance
 * owns an FFNetWork helper and a set of progress dialogs keyed by id, and both are released in
 * onDestroy. Outgoing intents carry the launching class name so the started activity can check
 * with isFrom where it came from. Height changes of the container are read as the soft keyboard
 * appearing or disappearing and passed to overridable hooks.
 */
package com.zenvabex.framework.base;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvabex.framework.http.FFBaseBean;
import com.zenvabex.framework.http.FFExtraParams;
import com.zenvabex.framework.http.FFNetWork;
import com.zenvabex.framework.http.FFNetWorkCallBack;
import com.zenvabex.framework.utils.FFLogUtil;
import com.zenvabex.framework.utils.FFUtils;
import com.zenvabex.framework.widgets.ResizeLayout;
import com.valrirex.valrirex.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public abstract class FFBaseActivity extends Activity implements FFContext {
	//TAG
	private String mTAG;
	/**
	 * Set only in onDestroy; showProgressDialog checks it so it opens no dialog once the activity
	 * is destroyed.
	 */
	private boolean mDestroyed = false;
	private ResizeLayout mContainer;
	private ProgressBar mLoadingProgressBar;
	
	/** 标题的TextView */
	private TextView mTitleTextView;
	
	public FFNetWork mNet;
	
	private LinearLayout mMenuContainer;
	
	
	public FFNetWork getNetWork(){
		return mNet;
	}
	
	/** 按标签分组记录的Activity */
	private final static HashMap<String,ArrayList<Activity>> map = new HashMap<String, ArrayList<Activity>>();
	
	/**
	 * Creates the list when the tag is first used; otherwise it adds this activity only if it is
	 * absent, so tagging twice still leaves one entry.
	 */
	protected void addTag(String tag){
		ArrayList<Activity> list = map.get(tag);
		if(list == null){
			list = new ArrayList<Activity>();
			map.put(tag, list);
			list.add(this);
		}else if(!list.contains(this)){
			list.add(this);
		}
	}
	
	protected void removeTag(String tag){
		ArrayList<Activity> list = map.get(tag);
		if(list != null){
			list.remove(this);
			if(list.size() == 0){
				map.remove(tag);
			}
		}
	}
	
	/**
	 * Finishes every activity under the tag, this one included if it is registered, and does
	 * nothing for an unknown tag; the entries leave the map later, when each activity's onDestroy
	 * runs.
	 */
	protected void finishAllActivitysByTag(String tag){
		ArrayList<Activity> list = map.get(tag);
		if(list != null){
			for (Activity activity : list) {
				activity.finish();
			}
		}
		return;
	}
	
	/**
	 * Frame layout that onCreate installs; setActionBarOverlap changes it, so that call only takes
	 * effect before super.onCreate.
	 */
	private int mActivity_base = R.layout.ff_activity_base;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTAG = getClass().getSimpleName();
		i("onCreate");
		// Uses the superclass method because the override below writes into mContainer, which is
		// still null here; the lookups that follow need this frame to be in place.
		super.setContentView(mActivity_base);
		mContainer = getView(R.id.ll_baseActivity_content);
		mLoadingProgressBar = getView(R.id.pb_actionbar_loading);
		mContainer = getView(R.id.ll_baseActivity_content);
		mTitleTextView = getView(R.id.tv_actionbar_title); 
		mMenuContainer = getView(R.id.ll_actionbar_menucontainer);
		// One network helper per activity, released through onDestory in onDestroy.
		mNet = new FFNetWork(this);
		initResizeListener();
		// Copies the activity label into the custom title view; the setTitle override needs
		// mTitleTextView, so it works only after the lookups above.
		setTitle(getTitle());
	}
	
	/**
	 * 使用悬浮actionbar的基础布局，需在onCreate之前调用
	 */
	public void setActionBarOverlap(){
		mActivity_base = R.layout.ff_activity_base_fullscreen;
	}

	/**
	 * 设置是否隐藏标题栏;<br/>
	 */
	public void setNotitle(boolean notitle){
		if(notitle){
			findViewById(R.id.ll_actionBar).setVisibility(View.GONE);
		}else{
			findViewById(R.id.ll_actionBar).setVisibility(View.VISIBLE);
		}
	}
	
	public void setBackVisible(boolean visible){
		// Hiding the icon also makes its parent unclickable, so the empty space no longer acts as
		// a back button.
		View back = findViewById(R.id.iv_actionbar_backIcon);
            if(visible){
                back.setVisibility(View.VISIBLE);
                ((View)back.getParent()).setClickable(true);
            }else{
                back.setVisibility(View.GONE);
                ((View)back.getParent()).setClickable(false);
            }
	}
	
	@Override
	public void setTitle(CharSequence title) {
		mTitleTextView.setText(title);
	}
	
	public TextView getTitleTextView(){
		return mTitleTextView;
	}
	
	public void setLoading(boolean isLoading){
		if(isLoading){
			mLoadingProgressBar.setVisibility(View.VISIBLE);
		}else{
			mLoadingProgressBar.setVisibility(View.GONE);
		}
	}
	
	/**
	 * 在actionbar上添加图标菜单，使用android.widget.LinearLayout.LayoutParams
	 * @param  iconId 
	 * @param  listener 
	 * @return ImageButton 
	 */
	public ImageButton addMenu(int iconId, View.OnClickListener listener){
		ImageButton menuImageView = (ImageButton) getLayoutInflater().inflate(R.layout.ff_view_menu, mMenuContainer, false);
		menuImageView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(getResources().getDimensionPixelSize(R.dimen.ff_actionBar_menuWidth), 
				getResources().getDimensionPixelSize(R.dimen.ff_actionbarHight)));
		// Centres the icon vertically in the bar: with a bar height of 48 px and an icon of 24 px,
		// the padding is (48 - 24) / 2 = 12 on each side.
		int padding = (getResources().getDimensionPixelSize(R.dimen.ff_actionbarHight) - getResources().getDimensionPixelSize(R.dimen.ff_actionBar_icon_size))/2;
		menuImageView.setPadding(padding, padding, padding, padding);
		menuImageView.setOnClickListener(listener);
		menuImageView.setImageResource(iconId);
		mMenuContainer.addView(menuImageView);
		return menuImageView;
	}
	
	public Button addMenu(String text, View.OnClickListener listener){
		Button menuTextView = (Button) getLayoutInflater().inflate(R.layout.ff_view_menu_text, mMenuContainer, false);
		int actionBarHight = getResources().getDimensionPixelSize(R.dimen.ff_actionbarHight);
		int border = getResources().getDimensionPixelSize(R.dimen.ff_border);
		android.widget.LinearLayout.LayoutParams lp = new android.widget.LinearLayout.LayoutParams(
				android.widget.LinearLayout.LayoutParams.WRAP_CONTENT, actionBarHight);
		menuTextView.setLayoutParams(lp);
		menuTextView.setPadding(border, 0, border, 0);
		// Keeps short labels at least as wide as the bar is tall.
		menuTextView.setMinimumWidth(actionBarHight);
		menuTextView.setOnClickListener(listener);
		menuTextView.setText(text);
		mMenuContainer.addView(menuTextView);
		return menuTextView;
	}
	
	//***********ResizeListener******************
	private void initResizeListener(){
		mContainer.setOnResizeListener(new ResizeLayout.OnResizeListener() {
			
			@Override
			public void OnResize(int w, int h, int oldw, int oldh) {
				
				int change = Math.abs(oldh - h);
				//忽略掉全屏模式
				if(change > FFUtils.getDisHight()*0.7){
					return;
				}
				
				//忽略过小的高度变化
				if(change < FFUtils.getPx(80.0F)){
					return;
				}
				// Growth means the keyboard closed. For example, oldh 1000 and h 1600 give a
				// change of 600, which passes both checks on a 1920 px display and calls
				// onSoftInputMethInvis(600).
				if(oldh < h){//软键盘隐藏了
					onSoftInputMethInvis(change);
				}
				if(oldh > h){//软键盘显示了
					onSoftInputMethVis(change);
				}
			}
			
			@Override
			public boolean interceptTouchEvent(MotionEvent ev) {
				// Lets subclasses take over touch interception through onInterceptTouchEvent,
				// which returns false by default.
				return onInterceptTouchEvent(ev);
			}
		});
	}
	
	/**
	 * Empty hooks for subclasses; the argument is the absolute height change in pixels.
	 */
	public void onSoftInputMethVis(int softInputHight){}
	
	public void onSoftInputMethInvis(int softInputHight){}
	
	//***********ResizeListener******************
	
	@Override
	public FFBaseActivity context(){
		return this;
	}
	
	public boolean onInterceptTouchEvent(MotionEvent ev){
		return false;
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		d("onStart");
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		d("onRestart");
		
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		d("onResume");
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		d("onPause");
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		d("onStop");
		
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		d("onDestroy");
		// From here on, showProgressDialog returns 0 without opening a dialog.
		mDestroyed = true;
		mNet.onDestory();
		// Progress dialogs still open would leak their window and this activity.
		for (int i = 0; i < mProgressDialogs.size(); i++)
			mProgressDialogs.valueAt(i).dismiss();
		mProgressDialogs.clear();
		
		// Collects the emptied keys and removes them in a second loop, because calling map.remove
		// while iterating the keySet would throw ConcurrentModificationException.
		Iterator<String> iterator = map.keySet().iterator();
		ArrayList<String> needDeleteKeys = new ArrayList<String>();
		while(iterator.hasNext()){
			String key = iterator.next();
			ArrayList<Activity> ma = map.get(key);
			if(!FFUtils.isListEmpty(ma)){
				ma.remove(this);
				if(ma.size() == 0){
					needDeleteKeys.add(key);
				}
			}
		}
		
		for (String string : needDeleteKeys) {
			map.remove(string);
		}
	}
    
    /**
     * Has the public void (View) signature that a layout's onClick attribute needs, so a back
     * button can be wired from XML.
     */
    public void onBackPressed(View v){
    	onBackPressed();
    }
    
	@Override
	public void showToast(String str,String mTAG) {
		FFApplication.showToast(str, mTAG);
	}
	
	@Override
	public boolean getDestroyed(){
		return mDestroyed;
	}
	
	/**
	 * 输出日志--debug
	 */
	public void d(String message){
		FFLogUtil.d(mTAG, message);
	}
	
	/**
	 * 输出日志--error
	 */
	public void e(String message){
		FFLogUtil.e(mTAG, message);
	}
	
	/**
	 * 输出日志--info
	 */
	public void i(String message){
		FFLogUtil.i(mTAG, message);
	}
	
	/**
	 * 发起一个post网络请求
	
	*/
	public <T extends FFBaseBean> void post(String url, String dialogText, FFExtraParams params, Class<T> clazz, FFNetWorkCallBack<T> callBack, Object... ObjParams){
		mNet.post(url, dialogText, params, callBack, clazz, ObjParams);
	}
	
	/**
	 * 发起一个get网络请求
	
	 */
	public <T extends FFBaseBean> void get(String url, String dialogText, FFExtraParams params, Class<T> clazz, FFNetWorkCallBack<T> callBack, Object... ObjParams){
		mNet.get(url, dialogText, params, callBack, clazz, ObjParams);
	}
	
	@Override
	public void setContentView(int layoutResID) {
		// All three overloads replace the container's previous children, so the title bar and the
		// rest of the frame stay in place.
		mContainer.removeAllViews();
		mContainer.addView(getLayoutInflater().inflate(layoutResID, null));
	}
	
	@Override
	public void setContentView(View view){
		mContainer.removeAllViews();
		mContainer.addView(view);
	}
	
	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		mContainer.removeAllViews();
		mContainer.addView(view, params);
	}
	
	/**
	 * Unchecked cast: asking for the wrong view type fails with ClassCastException where the
	 * result is assigned.
	 */
	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int id){
		return (T)findViewById(id);
	}

	/**
	 * Compares against the origin extra that the startActivity overrides stamp; if there is no
	 * extra, getStringExtra gives null and the result is false.
	 */
	public boolean isFrom(Class<? extends Activity> clazz){
		return clazz.getName().equals(getOriginName());
	}
	
	/**
	 * Both the activity name and the fragment name must match; if either extra is missing, the
	 * result is false.
	 */
	public boolean isFrom(Class<? extends Activity> clazz, Class<? extends Fragment> fragmentClazz){
		return clazz.getName().equals(getOriginName()) && fragmentClazz.getName().equals(getOriginFragmentName());
	}
	
	private String getOriginName(){
		return getIntent().getStringExtra("origin_baseActivity");
	}
	
	private String getOriginFragmentName(){
		return getIntent().getStringExtra("origin_fragment_baseActivity");
	}
	
	/**
	 * Dialogs are keyed by their hashCode, and that key is the id the caller gets back.
	 */
	private final SparseArray<MyProgressDialog> mProgressDialogs = new SparseArray<MyProgressDialog>();
	
	/**
	 * 显示ProgressDialog
	
	 */
	@Override
	public int showProgressDialog(String hitStr){
		return showProgressDialog(hitStr, true);
	}

	/**
	 * 显示ProgressDialog
	
	 */
	@Override
	public int showProgressDialog(String hitStr, boolean cancelable){
		// 0 goes into no entry, so getProgressDialog(0) finds nothing.
		if (getDestroyed())
			return 0;
		
		MyProgressDialog mProgressDialog = new MyProgressDialog(this);
		mProgressDialog.setMessage(hitStr);
		mProgressDialog.setCancelable(cancelable);
		mProgressDialog.show();

		mProgressDialogs.append(mProgressDialog.hashCode(), mProgressDialog);

		return mProgressDialog.hashCode();
	}
	
	@Override
	public void startActivity(Intent intent) {
		// A null intent is silently ignored; an existing origin extra is overwritten with this
		// class name.
		if(intent != null){
			intent.putExtra("origin_baseActivity", getClass().getName());
			super.startActivity(intent);
		}
	}
	
	public void startActivity(Class<? extends Activity> clazz){
		startActivity(new Intent(this, clazz));
	}
	
	public void startActivityForResult(Class<? extends Activity> clazz, int requestCode){
		startActivityForResult(new Intent(this, clazz), requestCode);
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		if(intent != null){
			intent.putExtra("origin_baseActivity", getClass().getName());
			super.startActivityForResult(intent, requestCode);
		}
	}
	
	@Override
	public MyProgressDialog getProgressDialog(int id){
		return mProgressDialogs.get(id);
	}

	/**
	 * 取消ProgressDialog

	 */
	@Override
	public void dismissProgressDialog(int id){
		// The entry is removed only after dismiss succeeds; if IllegalArgumentException is thrown,
		// it stays until onDestroy clears the array.
		if(mProgressDialogs.get(id) != null){
			try {
				mProgressDialogs.get(id).dismiss();
				mProgressDialogs.remove(id);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	public ResizeLayout getContainer(){
		return mContainer;
	}
	
	/**
	 * Changes where setContentView writes, but the resize listener stays on the container found in
	 * onCreate.
	 */
	public void setContainer(ResizeLayout containerLayout){
		mContainer = containerLayout;
	}

}
