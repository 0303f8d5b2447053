/*
 * Lists the signed-in user's notifications about posts and opens the related post when one is
 * tapped. onCreate binds the list to an adapter over the data list, then requests the messages
 * with the stored token. Results are appended to that same list, and the adapter is told to
 * redraw. After every successful load, empty or not, MainActivity's message count is refreshed. A
 * menu action clears all messages on the server and closes the screen.
 */
package com.valrirex.valrirex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvabex.framework.appbase.BaseActivity;
import com.zenvabex.framework.appbase.ContextUtils;
import com.zenvabex.framework.appbase.SP;
import com.zenvabex.framework.http.FFExtraParams;
import com.zenvabex.framework.http.FFNetWorkCallBack;
import com.zenvabex.framework.imageloader.FFImageLoader;
import com.zenvabex.framework.utils.FFUtils;
import com.valrirex.valrirex.adapter.MyBaseAdapter;
import com.valrirex.valrirex.resultbean.BaseResult;

import java.util.ArrayList;

public class DynamicMessagesActivity extends BaseActivity {

	private ListView lv_dynamic_messages;
	/**
	 * Backing list shared with the adapter. It is final and filled in place with addAll, so the
	 * adapter keeps seeing the same list.
	 */
	private final ArrayList<DynamicMessage> data = new ArrayList<DynamicMessage>();
	
	private MyBaseAdapter<DynamicMessageHolder, DynamicMessage> adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dynamic_messages);
		
		lv_dynamic_messages = (ListView) findViewById(R.id.lv_dynamic_messages);
		// A tap passes only the message's show_id as "id", so DynamicActivity, finding no "data"
		// extra, fetches the post itself.
		lv_dynamic_messages.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				startActivity(new Intent(context(), DynamicActivity.class).putExtra("id", adapter.getItem(position).getShow_id()));
			}
		});
		// initView binds one row. The avatar opens the sender's (from_uid) profile. createtime, in
		// seconds, is shown as a bracketed friendly date after conversion to milliseconds; the
		// product stays long because createtime is a long.
		adapter = new MyBaseAdapter<DynamicMessageHolder, DynamicMessage>(this, DynamicMessageHolder.class, R.layout.item_dynamic_message, data) {
			@Override
			public void initView(DynamicMessageHolder holder, int position, DynamicMessage item) {
				ContextUtils.setOnClick(holder.iv_avatar, item.getFrom_uid());
				FFImageLoader.load_base(context(), item.getPic(), holder.iv_avatar, true, FFUtils.getPx(50), FFUtils.getPx(50), R.drawable.alpha, false, null);
				holder.tv_content.setText(item.getContent());
				holder.tv_name.setText(item.getName());
				holder.tv_status.setText("[" + ContextUtils.getFriendlyDate(item.getCreatetime() * 1000) + "]");
			};
		};
		lv_dynamic_messages.setAdapter(adapter);
		
		post("https://api.app.example/api/show/showmessagelist", "", null, DynamicMessageResult.class, new FFNetWorkCallBack<DynamicMessageResult>() {

			@Override
			public void onSuccess(DynamicMessageResult response, FFExtraParams extra) {
				// An empty list only shows a "no messages" toast; the unread count is refreshed
				// either way.
				if (!FFUtils.isListEmpty(response.getData())) {
					data.addAll(response.getData());
					adapter.notifyDataSetChanged();
				} else {
					showToast("没有消息", null);
				}
				MainActivity.refreshMessageNum(false);
			}
			
			@Override
			public boolean onFail(FFExtraParams extra) {
				return false;
			}
		}, "token", SP.getToken());
		
		// The clear action empties the messages on the server and closes the screen on success,
		// without touching the local list.
		addMenu("清空", new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				post("https://api.app.example/api/show/clearshowmessage", "", null, BaseResult.class, new FFNetWorkCallBack<BaseResult>() {

					@Override
					public void onSuccess(BaseResult response, FFExtraParams extra) {
						showToast("已清空...", null);
						finish();
					}
					
					@Override
					public boolean onFail(FFExtraParams extra) {
						return false;
					}
				}, "token", SP.getToken());
			}
		});
	}
	
	/**
	 * Response wrapper for the message list; onSuccess appends data only when FFUtils.isListEmpty
	 * reports it non-empty.
	 */
	public static class DynamicMessageResult extends BaseResult {
		private ArrayList<DynamicMessage> data;

		public ArrayList<DynamicMessage> getData() {
			return data;
		}

		public void setData(ArrayList<DynamicMessage> data) {
			this.data = data;
		}
	}
	
	/**
	 * Row view holder for item_dynamic_message. MyBaseAdapter is given this class and hands
	 * instances to initView.
	 */
	public static class DynamicMessageHolder {
		private ImageView iv_avatar;
		private TextView tv_name;
		private TextView tv_content;
		private TextView tv_status;
	}
	
	/**
	 * One message as parsed from the response: show_id identifies the post it concerns, from_uid
	 * is the user shown in the row, and createtime is in seconds.
	 */
	public static class DynamicMessage {
		private int id;
		private int uid;
		private int from_uid;
		private int show_id;
		private String content;
		private long createtime;
		private int is_read;
		private String pic;
		private String name;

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

		public int getFrom_uid() {
			return from_uid;
		}

		public void setFrom_uid(int from_uid) {
			this.from_uid = from_uid;
		}

		public int getShow_id() {
			return show_id;
		}

		public void setShow_id(int show_id) {
			this.show_id = show_id;
		}

		public String getContent() {
			return content;
		}

		public void setContent(String content) {
			this.content = content;
		}

		public long getCreatetime() {
			return createtime;
		}

		public void setCreatetime(long createtime) {
			this.createtime = createtime;
		}

		public int getIs_read() {
			return is_read;
		}

		public void setIs_read(int is_read) {
			this.is_read = is_read;
		}

		public String getPic() {
			return pic;
		}

		public void setPic(String pic) {
			this.pic = pic;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}
}
