/*
 * Shows a user's saved train and flight trips in one list that pages from the server and can be
 * filtered by trip kind. The adapter's loadMore hook calls load, which posts the last seen id as a
 * cursor, appends each page to the shared data list and then calls refresh. refresh hands the
 * adapter either data itself or a filtered copy, based on the checked radio button. A long press
 * offers deleting one trip or all trips, each confirmed in a second dialog before the delete
 * request is posted and the lists are updated on success.
 */
package com.valrirex.valrirex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenvabex.framework.appbase.BaseActivity;
import com.zenvabex.framework.appbase.SP;
import com.zenvabex.framework.http.FFExtraParams;
import com.zenvabex.framework.http.FFNetWorkCallBack;
import com.zenvabex.framework.utils.ChineseToEnglish2;
import com.zenvabex.framework.utils.FFUtils;
import com.valrirex.valrirex.adapter.MyBaseAdapter;
import com.valrirex.valrirex.resultbean.BaseResult;

import java.util.ArrayList;

public class UserTravelActivity extends BaseActivity {
	private RadioGroup rg_group ;
	private RadioButton rb_all , rb_train , rb_fly ; 
	private ListView lv_travel ; 
	/**
	 * Its list is data or a filtered copy made by refresh, depending on which button is checked.
	 */
	private MyBaseAdapter<UserTravelHolder, TravelListDataItem> adapter  ; 
	/**
	 * Every trip loaded so far, in server order; refresh always builds its filtered views from
	 * this list, never from the adapter's list.
	 */
	private final ArrayList<TravelListDataItem> data = new ArrayList<UserTravelActivity.TravelListDataItem>(); 
	/**
	 * Paging cursor sent as the id parameter: 0 for the first page, then the id of the last trip
	 * received, e.g. a page ending with id 57 makes the next request send id=57.
	 */
	private Object lastId = 0 ; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_travel);
		rg_group = (RadioGroup) findViewById(R.id.rg_group);
		rb_all = (RadioButton) findViewById(R.id.rb_all);
		rb_train = (RadioButton) findViewById(R.id.rb_train);
		rb_fly = (RadioButton) findViewById(R.id.rb_fly);
		
		lv_travel = (ListView) findViewById(R.id.lv_travel);
		
		// Each change of the checked button rebuilds the shown list from data.
		rg_group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				refresh(checkedId);
			}
		}); ; 
		
		// The layout argument is 0; getItemViewId below picks the train or flight layout for each
		// row.
		adapter = new MyBaseAdapter<UserTravelHolder, TravelListDataItem>(this, UserTravelHolder.class, 0, data){
			@Override
			public void initView(UserTravelHolder holder, final int position , TravelListDataItem item) {
				// Type 0 rows are trains; besides the city names they fill the pinyin fields with
				// getFullSpell of each city.
				if(item.getType() == 0){
					holder.tv_from_city.setText(item.getFrom());
					holder.tv_to_city.setText(item.getTo());
					String fullSpell = ChineseToEnglish2.getFullSpell(item.getFrom());
					holder.tv_from_city_pinyin.setText(fullSpell);
					fullSpell = ChineseToEnglish2.getFullSpell(item.getTo());
					holder.tv_to_city_pinyin.setText(fullSpell);
					holder.tv_train_number.setText(new StringBuilder(String.valueOf(item.getName())).append("车").toString());
					holder.tv_train_car.setText(item.getCarriage());
					holder.tv_time.setText(new StringBuilder(String.valueOf(item.getDate())).append(" ").append(item.getTime()).toString());
					holder.tv_train_seat.setText(item.getSeat_num());
						}else{
						holder.tv_from_city.setText(item.getFrom());
						holder.tv_to_city.setText(item.getTo());
						holder.tv_air_level.setText(item.getSeat_level());
						holder.tv_air_number.setText(item.getName());
						// Drops the first five characters of the date string, so a flight date
						// needs at least five characters or substring throws.
						holder.tv_date.setText(item.getDate().substring(5));
						holder.tv_seat.setText(item.getSeat_num());
						holder.tv_go_time.setText(item.getTime());
					}
			}
			@Override
			public int getItemViewType1(int position) {
				return getItem(position).getType() == 0 ? 0 : 1;
			}
			@Override
			public int getViewTypeCount1() {
				return 2;
			}
			
			@Override
			public int getItemViewId(int position) {
				return getItem(position).getType() == 0 ? R.layout.view_train : R.layout.view_fly;
			}
			@Override
			public void loadMore() {
				load();
			}
		};
		adapter.setLoadMore(true);
		lv_travel.setAdapter(adapter);
		
		lv_travel.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					final int position, long id) {
				// The first dialog's item index decides the action: 0 deletes this trip, 1 deletes
				// every trip, 2 cancels.
				AlertDialog.Builder builder = new AlertDialog.Builder(context());
				builder.setItems(new String[]{
						"删除单张" , "删除全部"
						,"取消"},new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, final int which) {
						dialog.cancel();
						if(which == 2)return ;
						AlertDialog.Builder builder = new AlertDialog.Builder(context());
						// The title gains the word for all only when the second choice was picked.
						builder.setTitle(new StringBuilder("确定删除").append(which == 1 ? "全部" : "").append("吗？").toString());
						// The negative button carries the confirm label and runs the deletion; the
						// positive one only closes the dialog.
						builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int w) {
								dialog.cancel();
								switch (which) {
								case 0:
									// Captured before the request so the same object is removed
									// when the response arrives; position indexes the shown list,
									// which may be a filtered copy.
									final TravelListDataItem item = adapter.getItem(position);
									post("https://api.travelapp.example/api/room/deltour", "" , null, BaseResult.class, new FFNetWorkCallBack<BaseResult>() {
										@Override
										public boolean onFail(FFExtraParams params) {
											return false;
										}
										@Override
										public void onSuccess(BaseResult result, FFExtraParams params) {
											// Removed from both lists because under a train or
											// flight filter the adapter shows a separate copy made
											// by refresh.
											data.remove(item);
											adapter.getData().remove(item);
											adapter.notifyDataSetChanged();
										}
									}, "token" , SP.getToken(),"id" , item.getId()) ;
								break;
								case 1:
									post("https://api.travelapp.example/api/room/delalltour", "", null, BaseResult.class, new FFNetWorkCallBack<BaseResult>() {
										@Override
										public boolean onFail(FFExtraParams params) {
											return false;
										}
										@Override
										public void onSuccess(BaseResult result, FFExtraParams params) {
											// Clearing both lists covers the case where the
											// adapter holds a filtered copy.
											data.clear();
											adapter.getData().clear();
											adapter.notifyDataSetChanged();
										}
									}, "token" , SP.getToken());
									break;
								}
							}
						});
						builder.setPositiveButton("取消",  new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int w) {
								dialog.dismiss();
							}
						});
						builder.create().show();
					}
				});
				builder.create().show();
				return false;
			}
		});
		
	}
	/**
	 * checkedId is a radio button id; any other value, such as -1 when nothing is checked, leaves
	 * the adapter untouched.
	 */
	private void refresh(int checkedId){
		switch (checkedId) {
		case R.id.rb_all:
			
			adapter.setData(data);
			adapter.notifyDataSetChanged();
			break;
		case R.id.rb_train:
			ArrayList<TravelListDataItem> temp = new ArrayList<UserTravelActivity.TravelListDataItem>();
			for(TravelListDataItem travelListDataItem  : data){
				if(travelListDataItem.getType() == 0)
					temp.add(travelListDataItem);
			}
			adapter.setData(temp);
			adapter.notifyDataSetChanged();
			break;
		case R.id.rb_fly:
			 temp = new ArrayList<UserTravelActivity.TravelListDataItem>();
			for(TravelListDataItem travelListDataItem  : data){
				if(travelListDataItem.getType() != 0)
					temp.add(travelListDataItem);
			}
			adapter.setData(temp);
			adapter.notifyDataSetChanged();
			break;
		}
	}
	private void load() {
		post("https://api.travelapp.example/api/room/tourlist", "正在获取...", null, UserTraveResult.class, new FFNetWorkCallBack<UserTraveResult>() {
			@Override
			public boolean onFail(FFExtraParams params) {
				adapter.loadFaile();
				return false;
			}
			@Override
			public void onSuccess(UserTraveResult result, FFExtraParams params) {
				// An empty page leaves lastId and data unchanged and, through setHasMore(false),
				// ends paging.
				if(!FFUtils.isListEmpty(result.getData())){
					lastId =  result.getData().get(result.getData().size() - 1).getId() ; 
					data.addAll(result.getData());
				}
				adapter.loadSuccess();
				adapter.setHasMore(!FFUtils.isListEmpty( result.getData()));
				// Reapplies the current filter so a new page also appears in a filtered view,
				// which is a copy and would not see it otherwise.
				refresh(rg_group.getCheckedRadioButtonId());
			}
		}, "token" , SP.getToken() , "id" , lastId,"uid" , getIntent().getIntExtra("uid", 0));
	}
	/**
	 * Response body of the trip list request; an empty data list marks the last page.
	 */
	public static class UserTraveResult extends BaseResult{
		private ArrayList<TravelListDataItem> data ; 

		public ArrayList<TravelListDataItem> getData() {
			return data;
		}

		public void setData(ArrayList<TravelListDataItem> data) {
			this.data = data;
		}
	}
	/**
	 * One trip as sent by the server; train rows read carriage, flight rows read seat_level, and
	 * both read from, to, name, date, time and seat_num.
	 */
	public static class TravelListDataItem{
		/** type 0 is a train trip, any other value a flight */
		private int id ;
		private int uid ;
		private long createtime ;
		private String name ;
		private String carriage ;
		private String seat_num ; 
		private String seat_level; 
		private String from ;
		private String to ;
		private String date ;
		private String time ;
		private int type ;
		private int is_del ;
		public int getId() {
			return id;
		}
		public void setId(int id) {
			this.id = id;
		}
		public int getUid() {
			return uid;
		}
		public void setUid(int uid) {
			this.uid = uid;
		}
		public long getCreatetime() {
			return createtime;
		}
		public void setCreatetime(long createtime) {
			this.createtime = createtime;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getCarriage() {
			return carriage;
		}
		public void setCarriage(String carriage) {
			this.carriage = carriage;
		}
		public String getSeat_num() {
			return seat_num;
		}
		public void setSeat_num(String seat_num) {
			this.seat_num = seat_num;
		}
		public String getSeat_level() {
			return seat_level;
		}
		public void setSeat_level(String seat_level) {
			this.seat_level = seat_level;
		}
		public String getFrom() {
			return from;
		}
		public void setFrom(String from) {
			this.from = from;
		}
		public String getTo() {
			return to;
		}
		public void setTo(String to) {
			this.to = to;
		}
		public String getDate() {
			return date;
		}
		public void setDate(String date) {
			this.date = date;
		}
		public String getTime() {
			return time;
		}
		public void setTime(String time) {
			this.time = time;
		}
		public int getType() {
			return type;
		}
		public void setType(int type) {
			this.type = type;
		}
		public int getIs_del() {
			return is_del;
		}
		public void setIs_del(int is_del) {
			this.is_del = is_del;
		}
		
	}
	
	/**
	 * Train rows fill the first eight views; flight rows reuse the two city views and fill the
	 * last five.
	 */
	public static class UserTravelHolder {
		private TextView tv_from_city  ; 
		private TextView tv_to_city ;
		private TextView tv_from_city_pinyin ;
		private TextView tv_to_city_pinyin ;
		private TextView tv_train_number ;
		private TextView tv_train_car ;
		private TextView tv_time ;
		private TextView tv_train_seat ;
		
		private TextView tv_air_number;
		private TextView tv_air_level ;
		private TextView tv_date ;
		private TextView tv_seat ;
		private TextView tv_go_time ;
	}
	
	
	
	
}
