/*
 * Lets the user rename a friend group. The field is prefilled with the current name from the
 * launching intent, and the menu action posts the new name with the token and group id, closing
 * the screen once the server reports success.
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

public class ChangeGroupActivity extends BaseActivity {
	private EditText et_name;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_group);
		et_name = (EditText) findViewById(R.id.et_name);
		et_name.setText(getIntent().getStringExtra("name"));
		addMenu("完成", new View.OnClickListener() {
			public void onClick(View v) {
				// An empty field stops here with a toast, so no request is ever sent with a blank
				// name.
				if (et_name.length() == 0) {
					showToast("请输入分组名称", null);
					return;
				}
				post("https://api.chatapp.example/api/friend/updategroupname", "正在修改...", null, BaseResult.class, new FFNetWorkCallBack<BaseResult>() {
					public void onSuccess(BaseResult b, FFExtraParams ex) {
						finish();
					}

					// The screen stays open on failure because finish is only called in onSuccess,
					// so the user can edit the name and try again.
					public boolean onFail(FFExtraParams ex) {
						return false;
					}
				}, "token", SP.getToken(), "id", getIntent().getIntExtra("id", 0), "name", et_name.getText().toString());
			}
		});
	}
}
