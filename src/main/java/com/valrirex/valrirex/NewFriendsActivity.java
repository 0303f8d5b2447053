/*
 * Shows the friend requests sent to the user and lets each be agreed to or refused. onCreate binds
 * an adapter to the data list and fetches that list with the session token. Each row's buttons
 * call deal, which posts the decision and, on success, removes that request from the same list.
 * Both calls go through the base activity's post, whose trailing arguments alternate parameter
 * name and value.
 */
package com.valrirex.valrirex;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvabex.framework.appbase.BaseActivity;
import com.zenvabex.framework.appbase.SP;
import com.zenvabex.framework.http.FFExtraParams;
import com.zenvabex.framework.http.FFNetWorkCallBack;
import com.zenvabex.framework.imageloader.FFImageLoader;
import com.zenvabex.framework.utils.FFUtils;
import com.valrirex.valrirex.adapter.MyBaseAdapter;
import com.valrirex.valrirex.resultbean.BaseResult;

import java.util.ArrayList;
import java.util.List;

/**
 * 新的朋友: the friend requests sent to me, each agreed to or refused here.
 */
public class NewFriendsActivity extends BaseActivity {

	private ListView lv_new_friends;
	/**
	 * The adapter keeps a reference to this same list, so it is always refilled in place;
	 * assigning a new list would leave the screen showing the old rows.
	 */
	private final List<Apply> data = new ArrayList<Apply>();
	private MyBaseAdapter<NewFriendHolder, Apply> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_new_friends);
		lv_new_friends = (ListView) findViewById(R.id.lv_new_friends);
		// The adapter fills NewFriendHolder's view fields by looking up ids with the same names,
		// so a renamed field or id in item_new_friend leaves that view null.
		adapter = new MyBaseAdapter<NewFriendHolder, Apply>(this, NewFriendHolder.class, R.layout.item_new_friend, data) {

			@Override
			public void initView(NewFriendHolder holder, int position, final Apply item) {
				FFImageLoader.load_base(NewFriendsActivity.this.context(), item.getPic(), holder.iv_avatar, true, FFUtils.getPx(50), FFUtils.getPx(50), R.drawable.alpha, false, null);
				holder.tv_name.setText(item.getName());
				holder.tv_remark.setText(item.getMsg());
				// Listeners are set again on every bind because row views are recycled; each click
				// acts on the item shown in the row at that moment.
				holder.btn_agree.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						deal(item, 1);
					}
				});
				holder.btn_refuse.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						deal(item, 2);
					}
				});
			}
		};
		lv_new_friends.setAdapter(adapter);
		post("https://api.app.example/api/friend/applylist", "正在获取...", null, ApplyResult.class, new FFNetWorkCallBack<ApplyResult>() {

			@Override
			public void onSuccess(ApplyResult response, FFExtraParams extra) {
				// Clearing first keeps a repeated load from duplicating rows; a null data answer
				// leaves the list empty.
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

	/**
	 * status 1 agrees, 2 refuses. The answered request leaves the list, and the result tells the
	 * message tab to reload friends and the request count.
	 */
	private void deal(final Apply item, final int status) {
		// Sends the request id with status 1 or 2, the only two values the buttons pass.
		post("https://api.app.example/api/friend/dealapply", "", null, BaseResult.class, new FFNetWorkCallBack<BaseResult>() {

			@Override
			public void onSuccess(BaseResult response, FFExtraParams extra) {
				// Apply does not override equals, so this removes the exact object the row was
				// bound to.
				data.remove(item);
				adapter.notifyDataSetChanged();
				// Set after either answer, so the caller reloads even when every request was
				// refused.
				setResult(RESULT_OK);
				showToast(status == 1 ? "已同意" : "已拒绝", null);
			}

			@Override
			public boolean onFail(FFExtraParams extra) {
				return false;
			}
		}, "token", SP.getToken(), "id", item.getId(), "status", status);
	}

	/**
	 * Never assigned here; the adapter fills these fields when it creates each row.
	 */
	public static class NewFriendHolder {
		private ImageView iv_avatar;
		private TextView tv_name, tv_remark;
		private Button btn_agree, btn_refuse;
	}

	public static class ApplyResult extends BaseResult {
		private ArrayList<Apply> data;

		public ArrayList<Apply> getData() {
			return data;
		}

		public void setData(ArrayList<Apply> data) {
			this.data = data;
		}
	}

	/**
	 * One pending request: id is the request's, name and pic the sender's, msg its text.
	 */
	public static class Apply {
		private int id;
		private String name;
		private String pic;
		private String msg;

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getPic() {
			return pic;
		}

		public void setPic(String pic) {
			this.pic = pic;
		}

		public String getMsg() {
			return msg;
		}

		public void setMsg(String msg) {
			this.msg = msg;
		}
	}
}
