package com.valrirex.valrirex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvabex.framework.appbase.BaseActivity;
import com.zenvabex.framework.appbase.SP;
import com.zenvabex.framework.http.FFExtraParams;
import com.zenvabex.framework.http.FFNetWorkCallBack;
import com.valrirex.valrirex.adapter.MyBaseAdapter;
import com.valrirex.valrirex.resultbean.BaseResult;

import java.util.ArrayList;

public class GroupManageActivity extends BaseActivity {

	private EditText et_name;
	private ListView lv_groups;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_manage);
		et_name = (EditText) findViewById(R.id.et_name);
		lv_groups = (ListView) findViewById(R.id.lv_groups);
		post("https://api.backend.example/api/friend/getgroup", "", null, GroupResult.class, new FFNetWorkCallBack<GroupManageActivity.GroupResult>() {

			@Override
			public boolean onFail(FFExtraParams extra) {
				return false;
			}

			@Override
			public void onSuccess(GroupResult response, FFExtraParams extra) {
				adapter.setData(response.getData());
				adapter.notifyDataSetChanged();
			}
		}, "token", SP.getToken());
		adapter = new MyBaseAdapter<GroupHolder, Group>(this, GroupHolder.class, R.layout.item_group_manage) {

			@Override
			public void initView(final GroupHolder holder, final int position, final Group item) {
				holder.tv_name.setText(item.getName());
				holder.tv_name.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						new AlertDialog.Builder(GroupManageActivity.this.context()).setNegativeButton("取消", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						}).setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The dialog closes first. The list only changes once the server
								// confirms the delete.
								dialog.cancel();
								post("https://api.backend.example/api/friend/delgroup", "", null, BaseResult.class, new FFNetWorkCallBack<BaseResult>() {

									@Override
									public boolean onFail(FFExtraParams extra) {
										return false;
									}

									@Override
									public void onSuccess(BaseResult response, FFExtraParams extra) {
										// The group itself is removed: another delete may have moved it.
										adapter.getData().remove(item);
										showToast("删除成功", null);
										adapter.notifyDataSetChanged();
									}
								}, "token", SP.getToken(), "id", Integer.valueOf(item.getId()));
							}
						}).setMessage("确定删除分组“" + item.getName() + "”吗?,删除后将不可恢复！").setTitle("删除分组").create().show();
					}
				});
			}
		};
		lv_groups.setAdapter(adapter);
		addMenu("完成", new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// 完成 doubles as "add and close": with an empty name, the screen just closes.
				// length() counts spaces, so a name made only of spaces is still sent.
				if (et_name.length() > 0) {
					post("https://api.backend.example/api/friend/addgroup", "", null, BaseResult.class, new FFNetWorkCallBack<BaseResult>() {

						@Override
						public boolean onFail(FFExtraParams extra) {
							return false;
						}

						@Override
						public void onSuccess(BaseResult response, FFExtraParams extra) {
							// Closes only after the server accepts the new group. On failure the
							// screen stays open and keeps the typed name.
							finish();
						}
					}, "token", SP.getToken(), "name", et_name.getText().toString());
				} else
					finish();
			}
		});
	}

	private MyBaseAdapter<GroupHolder, Group> adapter;

	public static class GroupHolder {
		TextView tv_name;
	}

	/**
	 * Response body of getgroup; data is the list shown in lv_groups.
	 */
	public static class GroupResult extends BaseResult {
		private ArrayList<Group> data;

		public ArrayList<Group> getData() {
			return data;
		}

		public void setData(ArrayList<Group> data) {
			this.data = data;
		}
	}

	/**
	 * One group as returned by the server. id is sent to delgroup, and name is shown both in the
	 * row and in the confirm dialog. sort is not read on this screen.
	 */
	public static class Group {
		private int id;
		private String name;
		private int sort;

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

		public int getSort() {
			return sort;
		}

		public void setSort(int sort) {
			this.sort = sort;
		}
	}
}
