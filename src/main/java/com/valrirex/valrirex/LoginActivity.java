package com.valrirex.valrirex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zenvabex.framework.appbase.APP;
import com.zenvabex.framework.appbase.BaseActivity;
import com.zenvabex.framework.appbase.SP;
import com.zenvabex.framework.http.FFExtraParams;
import com.zenvabex.framework.http.FFNetWorkCallBack;
import com.zenvabex.framework.utils.FFUtils;
import com.valrirex.valrirex.resultbean.LoginResult;

public class LoginActivity extends BaseActivity {
	private EditText et_phone;
	private EditText et_password;
	private TextView tv_forget;
	private TextView tv_register;
	private Button btn_login;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNotitle(true);
		setContentView(R.layout.activity_login);
		// Tag used after a successful login: every activity carrying it is finished, so back from
		// the main screen does not return here.
		addTag("loginActivity");
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_password = (EditText) findViewById(R.id.et_password);
		btn_login = (Button) findViewById(R.id.btn_login);
		tv_register = (TextView) findViewById(R.id.tv_register);
		tv_forget = (TextView) findViewById(R.id.tv_forget);
		tv_forget.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Passes the phone field as typed, untrimmed, so the reset screen can start
				// prefilled.
				startActivity(new Intent(LoginActivity.this, ResetPasswordActivity.class).putExtra("phone", et_phone.getText().toString()));
			}
		});
		tv_register.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivity(new Intent(LoginActivity.this, RegistActivity.class));
			}
		});
		btn_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String mobile = et_phone.getText().toString().trim();
				// Only the length is checked: exactly 11 characters after trimming. Whether they
				// are digits is not verified here.
				if (mobile.length() != 11)
					showToast("请输入11位手机号码", null);
				else {
					String pwd = et_password.getText().toString().trim();
					// The password is trimmed too, so leading and trailing spaces are never sent,
					// and an entry of only spaces counts as empty.
					if (pwd.length() == 0) {
						showToast("请输入密码", null);
					} else {
						// The progress dialog cannot be cancelled, so the user waits for the login
						// result.
						post("https://api.backend.example/api/login/login", "正在登陆", new FFExtraParams().setProgressDialogcancelAble(false), LoginResult.class, new FFNetWorkCallBack<LoginResult>() {

							@Override
							public boolean onFail(FFExtraParams extra) {
								return false;
							}

							@Override
							public void onSuccess(LoginResult response, FFExtraParams extra) {
								// Token and client id are stored before MainActivity opens,
								// because its requests read the token from SP.
								SP.setToken(response.getData());
								SP.setClient(response.getData().getClientid());
								// Starts the main screen before finishing the tagged activities,
								// so the task is never left empty.
								startActivity(new Intent(LoginActivity.this, MainActivity.class));
								finishAllActivitysByTag("loginActivity");
							}
						}, "mobile", mobile, "pwd", pwd, "imei", FFUtils.getMyUUID(), "device", 1, "device_token", APP.installationId);
					}
				}
			}
		});
	}
}
