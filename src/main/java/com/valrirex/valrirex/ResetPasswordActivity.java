/*
 * Resets a forgotten password using an SMS verification code, then logs in with the new password.
 * The code button requests a code of type "retrievepassword", stores the returned code and number,
 * and runs a 60-second countdown. In that countdown `runnable` and `start()` share `time` and
 * reschedule each other on `APP.mHandler`. Submit validates the fields against the stored code and
 * number, posts the reset, and on success posts a login. A successful login saves the token and
 * client id to `SP`, opens `MainActivity` and finishes every activity tagged "loginActivity"; a
 * failed login finishes only this activity.
 */
package com.valrirex.valrirex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.zenvabex.framework.appbase.APP;
import com.zenvabex.framework.appbase.BaseActivity;
import com.zenvabex.framework.appbase.SP;
import com.zenvabex.framework.http.FFExtraParams;
import com.zenvabex.framework.http.FFNetWorkCallBack;
import com.zenvabex.framework.utils.FFUtils;
import com.valrirex.valrirex.resultbean.BaseResult;
import com.valrirex.valrirex.resultbean.GetCodeResult;
import com.valrirex.valrirex.resultbean.LoginResult;

public class ResetPasswordActivity extends BaseActivity {
	private Button btn_getcode;
	private Button btn_submit;

	private EditText et_phone;
	private EditText et_code;
	private EditText et_password1;
	private EditText et_password2;

	/**
	 * `code` is null until a code request succeeds, and submit refuses to continue while it is.
	 * `phone` is the number the code was sent to; if the field no longer matches it, a new code is
	 * required.
	 */
	private String code = null;
	private String phone = null;

	/**
	 * Countdown seconds. Each tick decrements before relabelling, so 60 shows 59 first. At 0 the
	 * button is re-enabled with its original label and rescheduling stops.
	 */
	int time = 60;
	Runnable runnable = new Runnable() {
		@Override
		public void run() {
			time--;
			btn_getcode.setText(time + "秒后重试");
			if (time == 0) {
				btn_getcode.setEnabled(true);
				btn_getcode.setText("获取验证码");
			} else {
				start();
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setNotitle(true);
		setContentView(R.layout.activity_reset_password);
		addTag("loginActivity");
		et_phone = (EditText) findViewById(R.id.et_phone);
		et_code = (EditText) findViewById(R.id.et_code);
		btn_getcode = (Button) findViewById(R.id.btn_getcode);

		btn_submit = (Button) findViewById(R.id.btn_submit);
		et_password1 = (EditText) findViewById(R.id.et_password1);
		et_password2 = (EditText) findViewById(R.id.et_password2);

		// Prefills the number from the "phone" intent extra. If the extra is absent,
		// `getStringExtra` returns null and the field is left empty.
		et_phone.setText(getIntent().getStringExtra("phone"));

		btn_getcode.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String mobile = et_phone.getText().toString();
				if (mobile.length() != 11) {
					showToast("达令，请输入11位手机号哦~", null);
				} else {
					post("https://api.app.example/api/login/sms", null,
							new FFExtraParams().setProgressDialogcancelAble(false),
							GetCodeResult.class, new FFNetWorkCallBack<GetCodeResult>() {

								@Override
								public void onSuccess(GetCodeResult response,
										FFExtraParams extra) {
									// Saves the number as it was at click time and resets `time`
									// to 60 so a repeated request restarts the full countdown. The
									// first tick runs one second after `start()`.
									code = response.getData().getCode();
									phone = mobile;
									btn_getcode.setEnabled(false);
									btn_getcode.setText("60秒后重试");
									time = 60;
									start();
								}

								@Override
								public boolean onFail(FFExtraParams extra) {
									return false;
								}
							},

							"mobile", mobile, "type", "retrievepassword");
				}
			}
		});

		btn_submit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checks run in this order: a code exists, it matches the typed code, the
				// number has 11 characters and equals the number the code was sent to, and both
				// passwords are non-empty and equal. The first failure shows a toast and stops.
				if (code == null) {
					showToast("请获取验证码哦亲。", null);
				} else if (!et_code.getText().toString().equals(code)) {
					showToast("亲验证码输入错误，再确认一下哦！", null);
				} else {
					final String mobile = et_phone.getText().toString();
					if (mobile.length() != 11) {
						showToast("达令，请输入11位手机号哦~", null);
					} else if (!mobile.equals(phone)) {
						showToast("请再次获取验证码哦亲~", null);
					} else {
						final String password = et_password1.getText().toString();
						if (password.length() == 0) {
							showToast("设置个密码呗亲~", null);
						} else {
							final String password2 = et_password2.getText().toString();
							if (password2.length() == 0) {
								showToast("亲，请确认密码~", null);
							} else if (!password.equals(password2)) {
								showToast("达令，两次密码好像不一致哦~", null);
							} else {
								post("https://api.app.example/api/login/resetpwd", "亲爱哒，稍等，马上完成~", null, BaseResult.class,
										new FFNetWorkCallBack<BaseResult>() {

											@Override
											public void onSuccess(BaseResult response,
													FFExtraParams extra) {
												// Runs only after the reset succeeds. It logs in
												// with the new password plus the device id, device 1
												// and `APP.installationId`.
												post("https://api.app.example/api/login/login", "正在登陆",
														new FFExtraParams()
																.setProgressDialogcancelAble(false),
														LoginResult.class,
														new FFNetWorkCallBack<LoginResult>() {

															@Override
															public void onSuccess(
																	LoginResult response,
																	FFExtraParams extra) {
																SP.setToken(response.getData());
																SP.setClient(response.getData()
																		.getClientid());
																startActivity(new Intent(context(),
																		MainActivity.class)
																		);
																finishAllActivitysByTag("loginActivity");
															}

															@Override
															public boolean onFail(FFExtraParams extra) {
																// Finishes this screen when login fails after a
																// successful reset; the reset itself is not undone.
																finish();
																return false;
															}
														},

														"mobile", mobile, "pwd", password, "imei",
														FFUtils.getMyUUID(), "device", 1,
														"device_token", APP.installationId);
											}

											@Override
											public boolean onFail(FFExtraParams extra) {
												return false;
											}
										},

										"mobile", mobile, "pwd", password, "code", code);
							}
						}

					}
				}
			}
		});
	}

	/**
	 * Schedules the next tick after 1000 ms only while the activity is not destroyed, so the chain
	 * ends at the first tick after destruction.
	 */
	private void start() {
		if (!getDestroyed()) {
			APP.mHandler.postDelayed(runnable, 1000);
		}
	}

}
