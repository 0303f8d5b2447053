package com.valrirex.valrirex.widgets;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.valrirex.valrirex.R;

/**
 * 投票 dialog: who asks to vote on whom and why, the agreeing and other members' counts, and
 * the three answers 同意, 反对 and 弃权 wired to onAgree, onRefuse and onAbstain.
 */
public class MyEnsureDialog extends Dialog {

	private final String fromName, toName, reason, agreeCount, othersCount;
	private final View.OnClickListener onAgree, onRefuse, onAbstain;

	public MyEnsureDialog(Context context, String fromName, String toName, String reason, String agreeCount, String othersCount,
			View.OnClickListener onAgree, View.OnClickListener onRefuse, View.OnClickListener onAbstain) {
		super(context);
		this.fromName = fromName;
		this.toName = toName;
		this.reason = reason;
		this.agreeCount = agreeCount;
		this.othersCount = othersCount;
		this.onAgree = onAgree;
		this.onRefuse = onRefuse;
		this.onAbstain = onAbstain;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_toupiao);
		// As wide as the screen allows, so the counts and the three answers fit on one line each.
		getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		((TextView) findViewById(R.id.tv_from)).setText(fromName + " 发起了投票");
		((TextView) findViewById(R.id.tv_to)).setText("投票对象：" + toName);
		((TextView) findViewById(R.id.tv_reason)).setText("理由：" + reason);
		((TextView) findViewById(R.id.tv1)).setText("已同意：" + agreeCount);
		((TextView) findViewById(R.id.tv2)).setText("其他成员：" + othersCount);
		findViewById(R.id.btn_agree).setOnClickListener(onAgree);
		findViewById(R.id.btn_refuse).setOnClickListener(onRefuse);
		findViewById(R.id.btn_ingone).setOnClickListener(onAbstain);
	}
}
