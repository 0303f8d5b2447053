/*
 * Sends a friend request from a "send" menu item. The request carries the saved token, the target
 * uid from the intent extra "id", group 0 and the message typed in `editText1`. On success it
 * shows a toast and closes the screen.
 */
package com.valrirex.valrirex;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.zenvabex.framework.appbase.BaseActivity;
import com.zenvabex.framework.appbase.SP;
import com.zenvabex.framework.http.FFExtraParams;
import com.zenvabex.framework.http.FFNetWorkCallBack;
import com.valrirex.valrirex.resultbean.BaseResult;

public class RequestAddFriendActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_request_add_friend);
		addMenu("发送", new View.OnClickListener() {
			public void onClick(View v) {
				post("https://api.app.example/api/friend/friendapply", "发送中...", null, BaseResult.class,
						new FFNetWorkCallBack<BaseResult>() {

							@Override
							public void onSuccess(BaseResult response, FFExtraParams extra) {
								showToast("发送成功！", null);
								finish();
							}

							@Override
							public boolean onFail(FFExtraParams extra) {
								return false;
							}
						},

						"token", SP.getToken(), "uid", getIntent().getIntExtra("id", 0), "group_id", 0,
						"msg", ((EditText) findViewById(R.id.editText1)).getText().toString());
			}
		});
	}

}
