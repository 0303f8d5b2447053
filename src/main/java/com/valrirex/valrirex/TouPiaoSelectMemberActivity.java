/*
 * First step of starting a vote. It lists members parsed from the "mem" JSON extra, lets the user
 * check one, and on the next-step button opens SelectReasonActivity with that member's id and the
 * room number. checkedItem carries the choice from the checkbox listeners to the menu handler,
 * with the same check, redraw and uncheck logic as the reason list. When the reason screen returns
 * RESULT_OK this screen closes too, so both close after a successful vote.
 */
package com.valrirex.valrirex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.zenvabex.framework.appbase.BaseActivity;
import com.zenvabex.framework.appbase.ContextUtils;
import com.zenvabex.framework.imageloader.FFImageLoader;
import com.zenvabex.framework.utils.FFUtils;
import com.valrirex.valrirex.adapter.MyBaseAdapter;
import com.valrirex.valrirex.dbbean.Friend;

import java.util.List;

public class TouPiaoSelectMemberActivity extends BaseActivity {

	public static class CheckMemberHolder {
		private CheckBox cb_check;
		private ImageView iv_avatar;
		private TextView tv_name;
		private TextView tv_remark;
		private TextView tv_status;
		private TextView tv_level;
		private TextView tv_seat;
	}

	private ListView lv_members;
	private List<Friend> members;
	/**
	 * Position of the chosen member in members, or -1 when nothing is chosen.
	 */
	int checkedItem = -1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tou_piao_select_member);
		lv_members = (ListView) findViewById(R.id.lv_member);
		addMenu("下一步", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (checkedItem == -1) {
					showToast("选择成员", null);
					return;
				}
				// Request code 0 is not checked later; onActivityResult looks only at the result
				// code.
				startActivityForResult(new Intent(context(), SelectReasonActivity.class).putExtra("uid", members.get(checkedItem).getId()).putExtra("room", getIntent().getIntExtra("room", 0)), 0);
			}
		});
		// members is assigned inside the constructor call, so the menu handler indexes the same
		// list the adapter shows.
		lv_members.setAdapter(new MyBaseAdapter<CheckMemberHolder, Friend>(context(), CheckMemberHolder.class, R.layout.item_train_member, members = JSON.parseArray(getIntent().getStringExtra("mem"), Friend.class)) {

			@Override
			public void initView(CheckMemberHolder h, final int position, Friend item) {
				// The avatar is loaded at 50 by 50, with both sizes converted through
				// FFUtils.getPx.
				FFImageLoader.load_base(TouPiaoSelectMemberActivity.this.context(), item.getPic(), h.iv_avatar, true, FFUtils.getPx(50f), FFUtils.getPx(50f), R.drawable.alpha, false, null);
				h.tv_name.setText(item.getName());
				h.tv_remark.setText(item.getRemark());
				// The age is shown in brackets, so an age of 23 gives "[23]", and its colour and
				// the icon next to the name follow the member's sex.
				h.tv_status.setText("[" + item.getAge() + "]");
				h.tv_status.setTextColor(ContextUtils.getSexColor(item.getSex()));
				h.tv_name.setCompoundDrawablesWithIntrinsicBounds(0, 0, ContextUtils.getSexResource(item.getSex()), 0);
				// Level and seat number show only when their flags are non-zero; otherwise GONE
				// removes them from the layout.
				if (item.getShow_seat_level() != 0) {
					h.tv_level.setText(item.getSeat_level());
					h.tv_level.setVisibility(View.VISIBLE);
				} else {
					h.tv_level.setVisibility(View.GONE);
				}
				if (item.getShow_seat_num() != 0) {
					h.tv_seat.setText(item.getSeat_num());
					h.tv_seat.setVisibility(View.VISIBLE);
				} else {
					h.tv_seat.setVisibility(View.GONE);
				}
				// The old listener is cleared before setChecked so that binding a recycled row
				// does not change checkedItem.
				h.cb_check.setOnCheckedChangeListener(null);
				h.cb_check.setChecked(checkedItem == position);
				h.cb_check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if (isChecked) {
							checkedItem = position;
							notifyDataSetChanged();
						} else if (checkedItem == position) {
							checkedItem = -1;
						}
					}
				});
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A RESULT_OK from the reason screen closes this one; a cancel leaves it open so another
		// member can be picked.
		if (resultCode == RESULT_OK) {
			finish();
		}
	}
}
