/*
 * Shows the members of the room given by the "room" intent extra, and lets the logged-in user
 * choose whether their own seat number and seat level are visible. onCreate posts getroomusers,
 * puts the returned Friend list in the adapter and keeps the row whose id matches SP.getUser() in
 * me. Each checkbox listener posts its new value; on success it updates both the SP user and me,
 * so the user's own row redraws. onClick asks for confirmation before posting outroom and
 * finishing. MyMap turns a map of raw JSONObject values, keyed by client, into Member objects.
 */
package com.valrirex.valrirex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.zenvabex.framework.appbase.BaseActivity;
import com.zenvabex.framework.appbase.ContextUtils;
import com.zenvabex.framework.appbase.SP;
import com.zenvabex.framework.http.FFExtraParams;
import com.zenvabex.framework.http.FFNetWorkCallBack;
import com.zenvabex.framework.imageloader.FFImageLoader;
import com.zenvabex.framework.utils.FFUtils;
import com.valrirex.valrirex.adapter.ChatAdapter;
import com.valrirex.valrirex.adapter.MyBaseAdapter;
import com.valrirex.valrirex.dbbean.Friend;
import com.valrirex.valrirex.resultbean.BaseResult;
import com.valrirex.valrirex.resultbean.LoginResult;
import com.valrirex.valrirex.resultbean.getChatUsersByClientIdResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * 同乘成员
 */
public class TrainMembersActivity extends BaseActivity {

	/**
	 * Row views for item_train_member; cb_check is hidden in every row by onGetView below.
	 */
	public static class CheckMemberHolder {
		private ImageView iv_avatar;
		private TextView tv_name;
		private TextView tv_status;
		private TextView tv_remark;
		private CheckBox cb_check;
		private TextView tv_level;
		private TextView tv_seat;
	}

	private CheckBox rb_view_my_seat;
	private CheckBox rb_view_my_level;
	private ListView lv_members;
	private MyBaseAdapter<CheckMemberHolder, Friend> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_train_members);
		rb_view_my_seat = (CheckBox) findViewById(R.id.rb_view_my_seat);
		rb_view_my_level = (CheckBox) findViewById(R.id.rb_view_my_level);
		lv_members = (ListView) findViewById(R.id.lv_members);
		// On success me is the first entry whose id equals the logged-in user's id. It stays null
		// if the user is not in the list, and the toggle callbacks then skip it.
		post("https://api.service.example/api/room/getroomusers", "", new FFExtraParams().setQuiet(false),
				getChatUsersByClientIdResult.class, new FFNetWorkCallBack<getChatUsersByClientIdResult>() {
					@Override
					public void onSuccess(getChatUsersByClientIdResult response, FFExtraParams extra) {
						if (response.getData() != null) {
							for (Friend ff : response.getData())
								if (ff.getId() == SP.getUser().getId()) {
									me = ff;
									break;
								}
							adapter.setData(response.getData());
							adapter.notifyDataSetChanged();
						}
					}

					@Override
					public boolean onFail(FFExtraParams extra) {
						return false;
					}
				}, "token", SP.getToken(), "id", getIntent().getIntExtra("room", 0), "device", "0");
		// Initial states are set before the listeners are attached below, so these setChecked
		// calls send no request.
		rb_view_my_seat.setChecked(SP.getUser().getShow_seat_num() != 0);
		rb_view_my_level.setChecked(SP.getUser().getShow_seat_level() != 0);
		rb_view_my_level.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			// onFail sets this flag just before it calls setChecked(!isChecked), which calls this
			// listener again; the flag makes that second call return without posting, then clears
			// itself.
			boolean reverting = false;

			@Override
			public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
				if (reverting == true) {
					reverting = false;
					return;
				}
				post("https://api.service.example/api/user/setshowseatlevel", "", null, BaseResult.class, new FFNetWorkCallBack<BaseResult>() {
					@Override
					public void onSuccess(BaseResult response, FFExtraParams extra) {
						// The stored user and the own list row both take the new value (1 shown, 0
						// hidden), so initView shows or hides tv_level for that row without
						// reloading the list.
						LoginResult.LoginData user = SP.getUser();
						user.setShow_seat_level(isChecked ? 1 : 0);
						if (me != null) {
							me.setShow_seat_level(isChecked == false ? 0 : 1);
						}
						adapter.notifyDataSetChanged();
						SP.setToken(user);
					}

					@Override
					public boolean onFail(FFExtraParams extra) {
						reverting = true;
						rb_view_my_level.setChecked(!isChecked);
						return false;
					}
				}, "token", SP.getToken(), "show_seat_level", isChecked == false ? 0 : 1);
			}
		});
		rb_view_my_seat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			// Same revert guard as the level listener: a failed request flips the box back, and
			// the callback this triggers is skipped once.
			private boolean reverting;

			@Override
			public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
				if (reverting == true) {
					reverting = false;
					return;
				}
				post("https://api.service.example/api/user/setshowseatnum", "", null, BaseResult.class, new FFNetWorkCallBack<BaseResult>() {
					@Override
					public void onSuccess(BaseResult response, FFExtraParams extra) {
						LoginResult.LoginData user = SP.getUser();
						user.setShow_seat_num(isChecked ? 1 : 0);
						if (me != null) {
							me.setShow_seat_num(isChecked == false ? 0 : 1);
						}
						adapter.notifyDataSetChanged();
						SP.setToken(user);
					}

					@Override
					public boolean onFail(FFExtraParams extra) {
						reverting = true;
						rb_view_my_seat.setChecked(!isChecked);
						return false;
					}
				}, "token", SP.getToken(), "show_seat_num", isChecked == false ? 0 : 1);
			}
		});
		// tv_level and tv_seat are shown only when show_seat_level or show_seat_num is nonzero,
		// and are set to GONE otherwise, so a recycled row never keeps an earlier member's seat.
		adapter = new MyBaseAdapter<CheckMemberHolder, Friend>(this, CheckMemberHolder.class, R.layout.item_train_member) {

			@Override
			public void initView(CheckMemberHolder holder, int position, Friend item) {
				FFImageLoader.load_base(TrainMembersActivity.this.context(), item.getPic(), holder.iv_avatar, true, FFUtils.getPx(50), FFUtils.getPx(50),
						R.drawable.alpha, false, null);
				holder.tv_name.setText(item.getName());
				holder.tv_remark.setText(item.getRemark());
				// Age is shown in brackets, e.g. 25 becomes "[25]", coloured by sex, with the sex
				// icon to the right of the name.
				holder.tv_status.setText("[" + item.getAge() + "]");
				holder.tv_status.setTextColor(ContextUtils.getSexColor(item.getSex()));
				holder.tv_name.setCompoundDrawablesWithIntrinsicBounds(0, 0, ContextUtils.getSexResource(item.getSex()), 0);
				if (item.getShow_seat_level() != 0) {
					holder.tv_level.setText(item.getSeat_level());
					holder.tv_level.setVisibility(View.VISIBLE);
				} else
					holder.tv_level.setVisibility(View.GONE);
				if (item.getShow_seat_num() != 0) {
					holder.tv_seat.setText(item.getSeat_num());
					holder.tv_seat.setVisibility(View.VISIBLE);
				} else
					holder.tv_seat.setVisibility(View.GONE);
			}

			@Override
			public void onGetView(CheckMemberHolder holder, int position) {
				holder.cb_check.setVisibility(View.GONE);
			}
		};
		lv_members.setAdapter(adapter);
		// Opens the tapped member's profile; "vis" is true only when the room has 6 or more
		// members, so 5 members gives false.
		lv_members.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent(context(), UserInfoActivity.class).putExtra("uid", adapter.getItem(position).getId()).putExtra("room", getIntent().getIntExtra("room", 0))
						.putExtra("vis", adapter.getCount() >= 6).putExtra("isFromRoom", true));
			}
		});
	}

	protected Friend me;

	/**
	 * "确定" is set as the negative button and "取消" as the positive one, so the leave request is
	 * attached to the negative button.
	 */
	public void onClick(View v) {
		AlertDialog.Builder ab = new AlertDialog.Builder(context());
		ab.setTitle("是否确认退出?");
		ab.setNegativeButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
				post("https://api.service.example/api/room/outroom", "", null, BaseResult.class, new FFNetWorkCallBack<BaseResult>() {
					@Override
					public void onSuccess(BaseResult response, FFExtraParams extra) {
						// The activity finishes with RESULT_OK and an intent with action "tuichu"
						// only after outroom succeeds; a failed request leaves it open.
						setResult(RESULT_OK, new Intent("tuichu"));
						finish();
					}

					@Override
					public boolean onFail(FFExtraParams extra) {
						return false;
					}
				}, "token", SP.getToken());
			}
		});
		ab.setPositiveButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		ab.create().show();
	}

	/**
	 * One room member as built by MyMap.me(); mClient holds the map key the member was stored
	 * under, not a JSON field.
	 */
	public static class Member {
		private int userid;
		private String pic;
		private String username;
		private String carriage;
		private String seat_num;
		private String seat_level;
		private long endtime;
		private String mClient;
		public int show_seat_level;
		public int show_seat_num;

		public ChatAdapter.User gUser() {
			return new ChatAdapter.User(userid, username, pic, mClient, seat_num, seat_level, carriage, show_seat_level, show_seat_num);
		}

		public int getUserid() {
			return userid;
		}

		public void setUserid(int userid) {
			this.userid = userid;
		}

		public String getPic() {
			return pic;
		}

		public void setPic(String pic) {
			this.pic = pic;
		}

		public String getUsername() {
			return username;
		}

		public void setUsername(String username) {
			this.username = username;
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

		public long getEndtime() {
			return endtime;
		}

		public void setEndtime(long endtime) {
			this.endtime = endtime;
		}

		public String getmClient() {
			return mClient;
		}

		public void setmClient(String mClient) {
			this.mClient = mClient;
		}
	}

	public static class MyMap extends HashMap<String, Member> {
		private static final long serialVersionUID = -2024122495079444786L;

		/**
		 * Replaces every value with a Member copied field by field from its JSONObject, taking
		 * mClient from the key, and returns this same map. Every value must still be a JSONObject
		 * here: because of generic erasure, a second call would cast an existing Member and throw
		 * ClassCastException.
		 */
		public MyMap me() {
			Iterator<String> it = this.keySet().iterator();
			ArrayList<Member> members = new ArrayList<Member>();
			while (it.hasNext()) {
				String key = it.next();
				Object value = this.get(key);
				JSONObject obj = (JSONObject) value;
				Member member = new Member();
				member.carriage = obj.getString("carriage");
				member.endtime = obj.getLongValue("endtime");
				member.pic = obj.getString("pic");
				member.seat_level = obj.getString("seat_level");
				member.seat_num = obj.getString("seat_num");
				member.userid = obj.getIntValue("userid");
				member.username = obj.getString("username");
				member.show_seat_level = obj.getIntValue("show_seat_level");
				member.show_seat_num = obj.getIntValue("show_seat_num");
				member.mClient = key;
				members.add(member);
			}
			// Values are written back only after the key iteration ends, so the map is not changed
			// while its iterator is in use; each put replaces an existing key, so the size stays
			// the same.
			for (Member member : members) {
				put(member.getmClient(), member);
			}
			return this;
		}
	}
}
