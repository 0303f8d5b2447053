/*
 * Gets one location fix and lists the nearby users the server returns for it. onCreate starts the
 * location client and shows a progress dialog. The first callback to onLocationChanged closes the
 * dialog and stops location whatever the outcome, and only a fix with error code 0 goes on to
 * refresh. refresh posts the coordinates and replaces the friends list shown by the adapter;
 * tapping a row opens that user's profile.
 */
package com.valrirex.valrirex;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.amap.api.location.AMapLocationListener;
import com.zenvabex.framework.appbase.BaseActivity;
import com.zenvabex.framework.appbase.ContextUtils;
import com.zenvabex.framework.appbase.SP;
import com.zenvabex.framework.http.FFExtraParams;
import com.zenvabex.framework.http.FFNetWorkCallBack;
import com.zenvabex.framework.imageloader.FFImageLoader;
import com.zenvabex.framework.utils.FFLogUtil;
import com.zenvabex.framework.utils.FFUtils;
import com.valrirex.valrirex.adapter.MyBaseAdapter;
import com.valrirex.valrirex.resultbean.SearchFriendResult;

import java.util.ArrayList;
import java.util.List;

public class UsersAroundActivity extends BaseActivity implements AMapLocationListener {
	private ListView lv_sesarch_result ;
	private MyBaseAdapter<AddFriendHolder, SearchFriendResult.SearchFriend> adapter ; 
	private final List<SearchFriendResult.SearchFriend> friends  = new ArrayList<SearchFriendResult.SearchFriend>(); 
	/**
	 * Handle from showProgressDialog, needed to close the locating dialog.
	 */
	private int dialogId ; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ff_listview_apply_all);
		lv_sesarch_result = (ListView) findViewById(R.id.listView);
		adapter = new MyBaseAdapter<AddFriendHolder, SearchFriendResult.SearchFriend>(this, AddFriendHolder.class, R.layout.item_users_around, friends) {
			@Override
			public void initView(AddFriendHolder holder, int position, SearchFriendResult.SearchFriend item) {
				FFImageLoader.load_base(context() , item.getPic() ,  holder.iv_avatar, true, FFUtils.getPx(50), FFUtils.getPx(50), R.drawable.alpha, item.getIs_alive() == 0, null);
				holder.tv_name.setText(item.getName());
				holder.tv_name.setCompoundDrawablesWithIntrinsicBounds(0 , 0 ,ContextUtils.getSexResource(item.getSex()) , 0) ;
				holder.tv_content.setText(item.getRemark());
				holder.tv_distance.setText(item.getLength());
				SpannableString string = new SpannableString("[在线]");
				// The span covers characters 0 to 4, the whole four-character label, so the online
				// tag is fully red; offline users get the plain label.
				string.setSpan(new ForegroundColorSpan(Color.RED) , 0 , 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				holder.tv_status.setText(item.getIs_alive() == 1 ? string : "[离线]");
			}
		};
		lv_sesarch_result.setAdapter(adapter);
		
		lv_sesarch_result.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Passes the tapped user's id as uid to the profile screen.
				startActivity(new Intent(context() , UserInfoActivity.class).putExtra("uid", adapter.getItem(position).getId()));
			}
		});
		mlocationClient = new AMapLocationClient(this);
		mLocationOption = new AMapLocationClientOption();
		mlocationClient.setLocationListener(this);
		mLocationOption.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy);
		// The 2000 ms interval asks for repeated fixes, but every branch of onLocationChanged
		// stops the client after the first result.
		mLocationOption.setInterval(2000);
		mlocationClient.setLocationOption(mLocationOption);
		mlocationClient.startLocation();
		dialogId = showProgressDialog("正在定位");
	}
	@Override
	public void onLocationChanged(AMapLocation amapLocation) {
		// Dismissed on every callback, so a failed fix also clears the dialog.
		dismissProgressDialog(dialogId);
		if (amapLocation != null) {
			  if (amapLocation.getErrorCode() == 0) {
				  
				  amapLocation.getLocationType();//获取当前定位结果来源
				  amapLocation.getLatitude();//获取纬度
				  amapLocation.getLongitude();//获取经度
				  amapLocation.getAccuracy();//获取精度信息
				  mlocationClient.stopLocation();
				  // Sends a fixed sex value of 2 with the coordinates; longitude comes before
				  // latitude in this call.
				  refresh(2, amapLocation.getLongitude(), amapLocation.getLatitude());
			  } else {
				  mlocationClient.stopLocation();
				  //定位失败
				  showToast("定位失败" ,  null);
				  FFLogUtil.e("定位失败 附近的人", "location Error, ErrCode:"
			          + amapLocation.getErrorCode() + ", errInfo:"
			          + amapLocation.getErrorInfo());
			  }
		  } else {
				  mlocationClient.stopLocation();
			  showToast("定位失败", null);
			  FFLogUtil.e("定位失败 附近的人", "amapLocation = null");
		  }
	}
	private AMapLocationClient mlocationClient;
	public AMapLocationClientOption mLocationOption = null;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Releases the location client created in onCreate.
		mlocationClient.onDestroy();
	}

	private void refresh(int sex ,  double longitude , double latitude){
		post("https://api.travelapp.example/api/friend/arounduser", "正在搜索", null, SearchFriendResult.class, new FFNetWorkCallBack<SearchFriendResult>() {
			@Override
			public boolean onFail(FFExtraParams params) {
				return false;
			}
			@Override
			public void onSuccess(SearchFriendResult result, FFExtraParams params) {
				// Clearing first makes each search replace, not extend, the list; the adapter was
				// given this same list at construction, so notifying shows the new rows.
				friends.clear();
				friends.addAll(result.getData());
				adapter.notifyDataSetChanged();
			}
		}, "token" , SP.getToken() , "longitude" , longitude , "latitude" , latitude , "sex" , sex);
	}
	
	/**
	 * Views filled for each row in initView.
	 */
	public static class AddFriendHolder{
		private ImageView iv_avatar ; 
		private TextView tv_name ; 
		private TextView tv_distance ; 
		private TextView tv_status ; 
		private TextView tv_content ; 
	}
	
}
