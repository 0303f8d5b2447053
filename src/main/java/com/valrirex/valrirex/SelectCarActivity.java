/*
 * Lists the rooms the user holds a seat in and switches the current room to the one tapped.
 * onCreate reads the current room id, builds an adapter that labels each row and marks the current
 * one, then fetches the room list. Tapping another room posts the change and closes with
 * RESULT_OK; tapping the current room just closes.
 */
package com.valrirex.valrirex;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvabex.framework.appbase.BaseActivity;
import com.zenvabex.framework.appbase.SP;
import com.zenvabex.framework.http.FFExtraParams;
import com.zenvabex.framework.http.FFNetWorkCallBack;
import com.valrirex.valrirex.adapter.MyBaseAdapter;
import com.valrirex.valrirex.resultbean.BaseResult;
import com.valrirex.valrirex.resultbean.ScanTicketResult.ScanTicketData;

import java.util.ArrayList;
import java.util.List;

/**
 * Switches the chat between the rooms the user holds a seat in. Extras: "id" the current room,
 * "type" its kind (0 train). RESULT_OK tells the chat tab to load the current room again.
 */
public class SelectCarActivity extends BaseActivity {

	private ListView lv_car_list;
	/**
	 * Shared by reference with the adapter, so loads refill it rather than replace it.
	 */
	private final List<ScanTicketData> data = new ArrayList<ScanTicketData>();
	private MyBaseAdapter<SelectCarHolder, ScanTicketData> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_car);
		// Defaults to 0 when the extra is missing, and then only a room whose id is 0 would be
		// marked current.
		final int id = getIntent().getIntExtra("id", 0);
		// Any type other than 0 gets the flight title.
		setTitle(getIntent().getIntExtra("type", 0) == 0 ? "切换车次" : "切换航班");
		lv_car_list = (ListView) findViewById(R.id.lv_car_list);
		adapter = new MyBaseAdapter<SelectCarHolder, ScanTicketData>(this, SelectCarHolder.class, R.layout.item_select_car, data) {

			@Override
			public void initView(SelectCarHolder holder, int position, ScanTicketData item) {
				// A room of type 0 named X whose id matches shows "车次 X（当前）"; any other type gets
				// the flight prefix.
				holder.tv_car_name.setText((item.getType() == 0 ? "车次 " : "航班 ") + item.getName() + (item.getId() == id ? "（当前）" : ""));
			}
		};
		lv_car_list.setAdapter(adapter);
		lv_car_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long l) {
				ScanTicketData item = adapter.getItem(position);
				// Closes without a request and without RESULT_OK, so the chat tab does not reload
				// the unchanged room.
				if (item.getId() == id) {
					finish();
					return;
				}
				post("https://api.trainchat.example/api/room/changeroom", "正在切换", null, BaseResult.class, new FFNetWorkCallBack<BaseResult>() {

					@Override
					public void onSuccess(BaseResult response, FFExtraParams extra) {
						// Only a successful change returns RESULT_OK; a failure leaves this screen
						// open.
						setResult(RESULT_OK);
						finish();
					}

					@Override
					public boolean onFail(FFExtraParams extra) {
						return false;
					}
				}, "token", SP.getToken(), "id", item.getId());
			}
		});
		post("https://api.trainchat.example/api/room/myrooms", "正在获取...", null, MyRoomsResult.class, new FFNetWorkCallBack<MyRoomsResult>() {

			@Override
			public void onSuccess(MyRoomsResult response, FFExtraParams extra) {
				// Clearing before adding keeps a second load from duplicating rooms.
				data.clear();
				if (response.getData() != null)
					data.addAll(response.getData());
				adapter.notifyDataSetChanged();
			}

			@Override
			public boolean onFail(FFExtraParams extra) {
				return false;
			}
		}, "token", SP.getToken());
	}

	public static class SelectCarHolder {
		private TextView tv_car_name;
	}

	public static class MyRoomsResult extends BaseResult {
		private ArrayList<ScanTicketData> data;

		public ArrayList<ScanTicketData> getData() {
			return data;
		}

		public void setData(ArrayList<ScanTicketData> data) {
			this.data = data;
		}
	}
}
