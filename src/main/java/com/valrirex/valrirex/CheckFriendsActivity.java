/*
 * Lets the user tick friends across groups and returns their ids to the caller. All groups are
 * fetched from the server into friendData, which GroupListAdapter shows as an expandable list
 * created with its second argument set to true. Friends without a group are appended as a final
 * group. The menu action joins the ids of the checked friends with commas and returns them as the
 * "users" result extra.
 */
package com.valrirex.valrirex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.zenvabex.framework.appbase.BaseActivity;
import com.zenvabex.framework.appbase.SP;
import com.zenvabex.framework.http.FFExtraParams;
import com.zenvabex.framework.http.FFNetWorkCallBack;
import com.valrirex.valrirex.adapter.GroupListAdapter;
import com.valrirex.valrirex.dbbean.Friend;
import com.valrirex.valrirex.dbbean.FriendGroup;
import com.valrirex.valrirex.resultbean.UserListResult;

import java.util.ArrayList;

// 选择好友，返回所选好友的 id
public class CheckFriendsActivity extends BaseActivity {
	/**
	 * The same list object is handed to the adapter, so the response is cleared and refilled in
	 * place and then announced with notifyDataSetChanged.
	 */
	private final ArrayList<FriendGroup> friendData = new ArrayList<FriendGroup>();
	private GroupListAdapter adapter;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_friends);
		listView1 = (ExpandableListView) findViewById(R.id.listView1);
		adapter = new GroupListAdapter(this, true);
		adapter.setData(friendData);
		listView1.setAdapter(adapter);
		listView1.setGroupIndicator(null);
		addMenu("完成", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				StringBuilder sb = new StringBuilder();
				for (FriendGroup i : friendData) {
					for (Friend j : i.getFriends())
						if (j.isChecked())
							sb.append(j.getId() + ",");
				}
				// The trailing comma is cut off, so ids 3 and 7 give "3,7". With nothing checked
				// the extra is an empty string, and the result is still RESULT_OK.
				setResult(RESULT_OK, new Intent().putExtra("users",
						sb.length() > 0 ? sb.toString().substring(0, sb.length() - 1) : ""));
				finish();
			}
		});
		post("https://api.chatapp.example/api/friend/getallgroup", null, null, UserListResult.class,
				new FFNetWorkCallBack<UserListResult>() {

					@Override
					public void onSuccess(UserListResult b, FFExtraParams ex) {
						friendData.clear();
						friendData.addAll(b.getData().getGroup());
						// The ungrouped friends become a group only when that list is non-null and
						// non-empty.
						if (b.getData().getDefault_group() != null
								&& !b.getData().getDefault_group().isEmpty()) {
							FriendGroup group = new FriendGroup();
							group.setName("未分组");
							group.setFriends(b.getData().getDefault_group());
							friendData.add(group);
						}
						adapter.notifyDataSetChanged();
					}

					@Override
					public boolean onFail(FFExtraParams ex) {
						return false;
					}
				}, "token", SP.getToken());
	}

	private ExpandableListView listView1;
}
