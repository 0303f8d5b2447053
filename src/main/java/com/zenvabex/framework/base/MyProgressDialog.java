package com.zenvabex.framework.base;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.valrirex.valrirex.R;

/**
 * A small spinner with one line of text, shown while a request runs.
 */
public class MyProgressDialog extends Dialog {

	private TextView mMessageView;

	public MyProgressDialog(Context context) {
		super(context, R.style.FFProgressDialogStyle);
		setContentView(R.layout.ff_dialog_progress);
		mMessageView = (TextView) findViewById(R.id.tv_hint);
		setCanceledOnTouchOutside(false);
	}

	public void setMessage(CharSequence message) {
		mMessageView.setText(message);
	}
}
