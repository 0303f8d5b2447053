/*
 * Edits a friend's remark: the field starts with the "name" extra, and the menu button posts the
 * text with the token. After the server accepts it the screen returns RESULT_OK and closes.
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

import java.util.ArrayList;

public class SetMarkOfFriendActivity extends BaseActivity {

	protected ArrayList<GroupManageActivity.Group> groups;

	private EditText et_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_mark_of_friend);
		et_name = (EditText) findViewById(R.id.et_name);
		et_name.setText(getIntent().getStringExtra("name"));
		addMenu("完成", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The progress text is shown while the request runs. The id comes from the "uid"
				// extra and is 0 if that extra is missing; the remark is sent as typed, even when
				// empty.
				post("https://api.app.example/api/friend/setremark", "正在提交", null, BaseResult.class, new FFNetWorkCallBack<BaseResult>() {
					@Override
					public void onSuccess(BaseResult response, FFExtraParams extra) {
						showToast("修改成功", null);
						setResult(RESULT_OK);
						finish();
					}

					@Override
					public boolean onFail(FFExtraParams extra) {
						return false;
					}
				}, "token", SP.getToken(), "id", getIntent().getIntExtra("uid",0), "remark", et_name.getText().toString());
			}
		});
	}
}
