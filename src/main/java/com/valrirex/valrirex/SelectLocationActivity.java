/*
 * Lets the user pick a nearby point of interest and returns its id and a "city·title" label to the
 * caller. If the app-wide APP.app.amapLocation already holds a fix, onCreate goes straight to
 * startPoiSearch. Otherwise it shows a progress dialog and starts a location request, and
 * onLocationChanged stops the client and starts the search. onPoiSearched fills the list only when
 * the result's query is the stored one, and puts a blank PoiItem first, which the adapter draws as
 * the "no location" row at position 0.
 */
package com.valrirex.valrirex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.zenvabex.framework.appbase.APP;
import com.zenvabex.framework.appbase.BaseActivity;
import com.zenvabex.framework.utils.FFLogUtil;
import com.zenvabex.framework.utils.FFUtils;
import com.valrirex.valrirex.adapter.MyBaseAdapter;

import java.util.ArrayList;

public class SelectLocationActivity extends BaseActivity implements AMapLocationListener, PoiSearch.OnPoiSearchListener {

	/**
	 * Gets its data only in onPoiSearched, so the list stays empty until a search succeeds.
	 */
	private MyBaseAdapter<Holder, PoiItem> adapter;
	/**
	 * POI id passed in as the "selectedId" extra; when it is null or empty, row 0 is drawn as the
	 * selected one.
	 */
	protected String checkedItem;
	/**
	 * Handle of the progress dialog shown while locating; onLocationChanged dismisses it.
	 */
	private int dialogId;
	private AMapLocationClientOption mLocationOption;
	/**
	 * Created only in startLocation, so it stays null when a cached location was used, which is
	 * why onDestroy checks it.
	 */
	private AMapLocationClient mlocationClient;
	private ArrayList<PoiItem> poiItems;
	/**
	 * Query of the latest search, kept so onPoiSearched can drop results that belong to any other
	 * query.
	 */
	private PoiSearch.Query query;

	public static class Holder {
		private TextView tv_name;
		private TextView tv_hint;
		private ImageView iv_check;
	}

	long lastTime = 0;
	public AMapLocation amapLocation = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_location);
		// A location obtained earlier skips the locating step and its dialog.
		if (APP.app.amapLocation != null) {
			startPoiSearch(APP.app.amapLocation);
		} else {
			dialogId = showProgressDialog("正在定位", false);
			startLocation();
		}
		checkedItem = getIntent().getStringExtra("selectedId");

		adapter = new MyBaseAdapter<Holder, PoiItem>(this, Holder.class, R.layout.item_select_position) {
			@Override
			public void initView(Holder h, int position, PoiItem item) {
				// Row 0 is the placeholder item put in by onPoiSearched; it has its own layout and
				// only its selected icon depends on state.
				if (position == 0) {
					h.tv_name.setText("不显示位置");
					if (FFUtils.isStringEmpty(checkedItem)) {
						h.iv_check.setImageResource(R.drawable.icon_not_selected);
					} else {
						h.iv_check.setImageResource(R.drawable.icon_not_unselected);
					}
				} else {
					// A real row is marked only when its POI id equals checkedItem exactly.
					if (item.getPoiId().equals(checkedItem)) {
						h.iv_check.setImageResource(R.drawable.icon_not_selected);
					} else {
						h.iv_check.setImageResource(R.drawable.icon_not_unselected);
					}
					h.tv_name.setText(item.getTitle());
					h.tv_hint.setText(item.getSnippet());
				}
			}

			@Override
			public int getViewTypeCount1() {
				return 2;
			}

			@Override
			public int getItemViewType1(int position) {
				return position == 0 ? 0 : 1;
			}

			@Override
			public int getItemViewId(int position) {
				return position == 0 ? R.layout.item_local_none_vis : 0;
			}
		};
		ListView lv = (ListView) findViewById(R.id.listView1);
		lv.setAdapter(adapter);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Returns the tapped item's id and "city·title" as extras; for row 0 these come
				// from the blank placeholder item.
				setResult(RESULT_OK, new Intent().putExtra("id", adapter.getItem(position).getPoiId())
						.putExtra("location", adapter.getItem(position).getCityName() + "·" + adapter.getItem(position).getTitle()));
				finish();
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Releases the location client only if startLocation created one.
		super.onDestroy();
		if (mlocationClient != null)
			mlocationClient.onDestroy();
	}

	/**
	 * The listener is this activity, and the 200-second interval (1000 * 200 ms) has little effect
	 * because onLocationChanged stops the client after its first callback.
	 */
	private void startLocation() {
		mlocationClient = new AMapLocationClient(this);
		mLocationOption = new AMapLocationClientOption();
		mlocationClient.setLocationListener(this);
		mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);// 设置定位模式为高精度模式
		mLocationOption.setInterval(1000 * 200);// 设置定位间隔
		mlocationClient.setLocationOption(mLocationOption);
		mlocationClient.startLocation();
	}

	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// The dialog is dismissed on every outcome, failures included.
		dismissProgressDialog(dialogId);
		if (amapLocation != null) {
			// An error code of 0 is success; any other code, or a null location, ends the screen
			// after a toast and a log entry.
			if (amapLocation.getErrorCode() == 0) {
				startPoiSearch(amapLocation);
				mlocationClient.stopLocation();
				showToast(null, "定位成功");
			} else {
				mlocationClient.stopLocation();
				showToast("定位失败", "定位失败" + "location Error, ErrCode:" + amapLocation.getErrorCode() + ", errInfo:" + amapLocation.getErrorInfo());
				finish();
				String errText = "location Error, ErrCode:" + amapLocation.getErrorCode() + ", errInfo:" + amapLocation.getErrorInfo();
				FFLogUtil.e("定位失败 附近的人", errText);
			}
		} else {
			mlocationClient.stopLocation();
			showToast("定位失败", null);
			finish();
			FFLogUtil.e("定位失败 附近的人", "amapLocation = null");
		}
	}

	private void startPoiSearch(AMapLocation amapLocation) {
		// Empty keyword and type with a first page (page 0) of up to 30 items, so the bound set
		// below, not a keyword, decides the results.
		query = new PoiSearch.Query("", null, "");
		query.setPageSize(30);
		query.setPageNum(0);
		// A null location skips the search and leaves the list empty.
		if (amapLocation != null) {
			showToast(null, "正在搜索位置");
			PoiSearch poiSearch = new PoiSearch(this, query);
			poiSearch.setOnPoiSearchListener(this);
			LatLonPoint lp = new LatLonPoint(amapLocation.getLatitude(), amapLocation.getLongitude());
			// Searches a circle of 10000 metres around the fix; the true flag asks for results
			// sorted by distance.
			poiSearch.setBound(new PoiSearch.SearchBound(lp, 10000, true));// 设置周边搜索的中心点以及半径
			poiSearch.searchPOIAsyn();// 异步搜索
		}

	}

	/**
	 * Single-POI lookups are not used; only the bounded search reports back.
	 */
	@Override
	public void onPoiItemSearched(PoiItem item, int rcode) {

	}

	@Override
	public void onPoiSearched(PoiResult r, int rcode) {
		// The toast shows the result code and the whole result serialized to JSON.
		showToast(null, "正在搜索位置" + rcode + "\r\n" + (r != null ? JSON.toJSONString(r) : ""));
		// 1000 is the search service's success code; any other code leaves the list unchanged.
		if (rcode == 1000) {
			if (r != null && r.getQuery() != null) {// 搜索poi的结果
				// Comparing with the stored query drops a late result from an earlier search.
				if (r.getQuery().equals(query)) {// 是否是同一条
					poiItems = r.getPois();// 取得第一页的poiitem数据，页数从数字0开始
					// Putting a blank PoiItem at index 0 shifts the real POIs to position 1, which
					// matches the adapter's row-0 handling; this changes the list returned by
					// getPois() in place.
					poiItems.add(0, new PoiItem("", null, "", ""));
					adapter.setData(poiItems);
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

}
