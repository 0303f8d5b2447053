/*
 * Lets the user pick one of five fixed report reasons, then posts a vote request from a menu
 * button naming the target user, the room and the chosen reason's text. The single choice lives in
 * checkedItem, which the menu handler and the checkbox listeners share. Checking a row stores its
 * index and redraws the list so the previous row unchecks, and unchecking the current row resets
 * the choice to -1. After a successful post the activity returns RESULT_OK and closes.
 */
package com.valrirex.valrirex;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvabex.framework.appbase.BaseActivity;
import com.zenvabex.framework.appbase.SP;
import com.zenvabex.framework.http.FFExtraParams;
import com.zenvabex.framework.http.FFNetWorkCallBack;
import com.valrirex.valrirex.adapter.MyBaseAdapter;
import com.valrirex.valrirex.resultbean.BaseResult;

import java.util.ArrayList;
import java.util.List;

public class SelectReasonActivity extends BaseActivity {

	public static class ReasonHolder {
		private CheckBox cb_check;
		private TextView tv_title;
	}

	private ListView lv_reason;

	private List<String> data = new ArrayList<String>();
	/**
	 * Index into data of the chosen reason, or -1 when nothing is chosen.
	 */
	int checkedItem = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_reason);
		lv_reason = (ListView) findViewById(R.id.lv_reason);

		data.add("色情低俗");
		data.add("恶意广告");
		data.add("政治敏感");
		data.add("欺诈骗钱");
		data.add("违法(暴力恐怖、违禁品)");
		addMenu("发起投票", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No request is sent until a reason is chosen.
				if (checkedItem == -1) {
					showToast("选择原因", null);
					return;
				}

				// Parameters follow as name/value pairs: token, to_uid and room_id from the "uid"
				// and "room" extras (0 if absent), and msg, which holds the reason's text, not its
				// index.
				post("https://api.app.example/api/room/beginvote", "", null, BaseResult.class, new FFNetWorkCallBack<BaseResult>() {
					@Override
					public void onSuccess(BaseResult response, FFExtraParams extra) {
						showToast("投票成功", null);
						setResult(RESULT_OK);
						finish();
					}

					@Override
					public boolean onFail(FFExtraParams extra) {
						return false;
					}
				}, "token", SP.getToken(), "to_uid", getIntent().getIntExtra("uid", 0), "room_id", getIntent().getIntExtra("room", 0), "msg", data.get(checkedItem));
			}
		});

		lv_reason.setAdapter(new MyBaseAdapter<ReasonHolder, String>(this, ReasonHolder.class, R.layout.item_reason, data) {
			@Override
			public void initView(ReasonHolder holder, final int position, String item) {
				// The old listener is removed before setChecked, so binding a recycled row cannot
				// fire another row's listener and change checkedItem.
				holder.cb_check.setOnCheckedChangeListener(null);
				holder.cb_check.setChecked(position == checkedItem);
				holder.tv_title.setText(item);
				holder.cb_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							checkedItem = position;
							// Redraws every row so the row that was checked before is bound again
							// unchecked.
							notifyDataSetChanged();
						} else if (checkedItem == position) {
							checkedItem = -1;
						}
					}
				});
			}
		});
	}

}
