/*
 * Runs the signed-in user's profile screen: it shows the user's data through a UserinfoAdapter and
 * lets the user edit nickname, city, age and gender, signature and avatar. onCreate binds the
 * views, fills the static AGE and CITY picker lists and attaches click listeners. Each listener
 * opens a dialog; its confirm button posts the new value with the SP token, and the success
 * callback updates the label, SP and the adapter's data, then refreshes the adapter. For the
 * avatar, the camera or the picker result comes back through onActivityResult, optionally via
 * CutImageActivity, into onRecivePicture. That method uploads the image and then calls onCheck,
 * which re-fetches the user and stores the result in SP and the adapter.
 */
package com.valrirex.valrirex.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.zenvabex.framework.appbase.APP;
import com.zenvabex.framework.appbase.BaseActivity;
import com.zenvabex.framework.appbase.SP;
import com.zenvabex.framework.http.FFExtraParams;
import com.zenvabex.framework.http.FFGetFileKeyCallBack;
import com.zenvabex.framework.http.FFNetWorkCallBack;
import com.zenvabex.framework.select_picture.AllFolderImagesActivity;
import com.zenvabex.framework.select_picture.CutImageActivity;
import com.zenvabex.framework.utils.FFUtils;
import com.valrirex.valrirex.AddDynamicActivity.DialogHolder;
import com.valrirex.valrirex.MainActivity;
import com.valrirex.valrirex.R;
import com.valrirex.valrirex.SettingUserActivity;
import com.valrirex.valrirex.adapter.MyBaseAdapter;
import com.valrirex.valrirex.adapter.UserinfoAdapter;
import com.valrirex.valrirex.resultbean.BaseResult;
import com.valrirex.valrirex.resultbean.ChangeAgeSexResult;
import com.valrirex.valrirex.resultbean.ChangeLocationResult;
import com.valrirex.valrirex.resultbean.ChangeNicknameResult;
import com.valrirex.valrirex.resultbean.LoginResult;
import com.valrirex.valrirex.resultbean.getUserInfoResult;
import com.valrirex.valrirex.widgets.WhellViews;
import com.valrirex.valrirex.widgets.WhellViews.OnWheelViewListener;

import java.io.File;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

@SuppressLint("InflateParams") public class UserFragment extends MainFragment {
	/**
	 * Request codes for the three startActivityForResult launches; they must stay distinct because
	 * onActivityResult dispatches on them alone.
	 */
	private static final int CAMERA = 12200;
	private static final int CUT = 13010;
	private static final int SELECT_PIC = 11100;
	private View btn_exit_login;
	private ImageButton user_ib_userinfo;
	private TextView tv_name, tv_age, tv_location, tv_personalized_signature;
	private RelativeLayout rl_age_gender, rl_location;
	private ImageView iv_me_picture;
	/**
	 * Starts empty and is replaced by the sorted resource array in onCreate; the location dialog
	 * reads CITY[3], so it needs onCreate to have loaded at least four cities.
	 */
	private static String[] CITY = new String[0];
	/**
	 * Filled in onCreate as "12 " through "61 " (index i holds 12 + i plus a trailing space), so
	 * readers trim before comparing or parsing.
	 */
	public static String[] AGE = new String[50];
	/**
	 * Items of the gender wheel; the sex value sent to the server is derived from the wheel index,
	 * so the order of these two entries matters.
	 */
	public static String[] GENDER = { "女", "男" };
	private UserinfoAdapter adapter;
	/**
	 * Set when the location dialog opens and on every wheel change; read by the confirm request
	 * and by its success callback.
	 */
	private String selectedCity = null;

	public UserFragment(MainActivity activity) {
		super(activity);
	}

	/**
	 * Camera output file path, assigned just before the camera is launched and read back in the
	 * CAMERA branch of onActivityResult.
	 */
	private String path;

	/**
	 * Looks up every view before any listener is attached, because the listeners capture these
	 * fields and use them on later clicks.
	 */
	@Override
	public void onCreate() {
		btn_exit_login = findViewById(R.id.btn_exit_login);
		user_ib_userinfo = (ImageButton) findViewById(R.id.user_ib_userinfo);

		// 初始化
		tv_name = (TextView) findViewById(R.id.tv_name);
		rl_age_gender = (RelativeLayout) findViewById(R.id.rl_age_gender);
		rl_location = (RelativeLayout) findViewById(R.id.rl_location);
		tv_age = (TextView) findViewById(R.id.tv_age);
		tv_location = (TextView) findViewById(R.id.tv_location);
		tv_personalized_signature = (TextView) findViewById(R.id.tv_personalized_signature);
		iv_me_picture=(ImageView)findViewById(R.id.iv_me_picture);
		tv_personalized_signature.setHint("输入个性签名");

		// 获取用户信息的适配器
		adapter = new UserinfoAdapter(findViewById(R.id.include_view_userinfo),
				activity);
		// The adapter's getData() object is what the age dialog reads from and what every success
		// callback below writes into before refresh().
		adapter.init();

		// 点击退出登录按钮
		btn_exit_login.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Clears the stored user preferences first, then lets BaseActivity perform its
				// logout.
				SP.logout();
				BaseActivity.logout();
			}

		});

		// AGE is static, so every onCreate rewrites the same 50 values; example: i = 8 gives "20
		// ".
		for (int i = 0; i < AGE.length; i++) {
			AGE[i] = (12 + i) + " ";
		}

		// Sorting happens in place on the array loaded from resources, using a Chinese-locale
		// Collator, so the city wheel lists entries in that collation order.
		CITY = activity.getResources().getStringArray(R.array.city_description_list);// 城市列表
		// 按中文排序规则排序
		Arrays.sort(CITY, Collator.getInstance(Locale.CHINA));

		// 点击个人用户资料设置按钮
		user_ib_userinfo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				activity.startActivity(new Intent(activity,
						SettingUserActivity.class));
			}
		});
		
		iv_me_picture.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Builder budBuilder = new Builder(activity);
				final View view = LayoutInflater.from(activity).inflate(
						R.layout.dialog_select_opt, null);
				// setContentView comes after show(), because an AlertDialog installs its own
				// layout when first shown and would replace a view set earlier.
				final Dialog dialog = budBuilder.create();
				dialog.show();
				dialog.setContentView(view);
				// Width is 65% of the display width and height is 70% of that; for a 1080 px
				// display this gives 702 by 491.
				int s = (int) (FFUtils.getDisWidth() * 0.65);
				dialog.getWindow().setLayout(s, (int) (s * 0.7));

				dialog.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

				ListView listview = (ListView) view
						.findViewById(R.id.lv_dialog_select_opt);
				Button dialog_name_btn_cancle = (Button) view
						.findViewById(R.id.dialog_name_btn_cancle);

				// The list order must match the switch in onItemClick: position 0 opens the picker
				// and position 1 opens the camera.
				ArrayList<String> list = new ArrayList<String>();
				list.add("相册选取");
				list.add("拍照");

				listview.setAdapter(new MyBaseAdapter<DialogHolder, String>(
						activity, DialogHolder.class,
						R.layout.item_dialog_select_opt, list) {

					@Override
					public void initView(DialogHolder holder, int position,
							String item) {
						holder.tv1.setText(item);
					}
				});
				dialog_name_btn_cancle.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				listview.setOnItemClickListener(new OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Dismisses the dialog before launching either activity, so it is gone
						// whether or not the launch returns a result.
						dialog.dismiss();
						switch (position) {
						case 0:
							AllFolderImagesActivity.skipToForResult(activity,
									true, SELECT_PIC);
							break;
						case 1:
							// path is stored before launching because EXTRA_OUTPUT makes the
							// camera write to that file, and the result handler locates the image
							// through path rather than through the returned Intent.
							path = AllFolderImagesActivity.getCameraCache();
							Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
			                activity.startActivityForResult(intent, CAMERA);
							break;
						}

					}
				});

			}
		});

		// 点击修改用户名
		tv_name.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Builder budBuilder = new Builder(activity);
				View view = LayoutInflater.from(activity).inflate(
						R.layout.dialog_tv_name, null);

				final Dialog dialog = budBuilder.create();
				dialog.show();
				dialog.setContentView(view);
				int s = (int) (FFUtils.getDisWidth() * 0.65);
				dialog.getWindow().setLayout(s, (int) (s * 0.7));

				// AlertDialog sets FLAG_ALT_FOCUSABLE_IM when it has no editable views of its own;
				// clearing it lets editText1 bring up the soft keyboard.
				dialog.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

				// 设置昵称

				final EditText editText1 = (EditText) view
						.findViewById(R.id.editText1);
				Button dialog_name_btn_confirm = (Button) view
						.findViewById(R.id.dialog_name_btn_confirm);
				Button dialog_name_btn_cancle = (Button) view
						.findViewById(R.id.dialog_name_btn_cancle);

				// Prefills the field with the current label so the user edits rather than retypes.
				editText1.setText(tv_name.getText().toString());

				dialog_name_btn_cancle.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog_name_btn_confirm.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						final String tvName = editText1.getText().toString();
						// Only an empty string is rejected, and the dialog stays open; text made
						// only of spaces passes.
						if (tvName.length() == 0) {
							APP.showToast("请输入昵称!", null);
						} else {
							// Arguments are URL, progress message, options (a progress dialog that
							// cannot be cancelled), result class and callback, followed by
							// alternating key/value pairs, here token and name.
							activity.post(
									"https://api.app.example/api/user/setname",
									"正在修改",
									new FFExtraParams()
											.setProgressDialogcancelAble(false),
									ChangeNicknameResult.class,
									new FFNetWorkCallBack<ChangeNicknameResult>() {

										@Override
										public void onSuccess(
												ChangeNicknameResult response,
												FFExtraParams extra) {
											// The dialog is dismissed only on success, so on
											// failure it stays open for a retry.
											dialog.dismiss();
											tv_name.setText(tvName);
											SP.setName(tvName);
											adapter.getData().setName(tvName);
											adapter.refresh();
										}

										@Override
										public boolean onFail(
												FFExtraParams extra) {
											return false;
										}
									}, "token", SP.getToken(), "name", tvName);
						}
					}
				});
			}
		});

		// 修改所在城市
		rl_location.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final View outerView = LayoutInflater.from(activity).inflate(
						R.layout.dialog_location, null);
				WhellViews wv = (WhellViews) outerView
						.findViewById(R.id.wheel_view_wv);
				// The offset and the initial selection are both 3; the next lines keep
				// selectedCity in step with the wheel from that starting point.
				wv.setOffset(3);
				wv.setItems(Arrays.asList(CITY));
				wv.setSeletion(3);
				// The wheel does not report the city it opens on, so that city is taken here.
				selectedCity = CITY[3];
				wv.setOnWheelViewListener(new OnWheelViewListener() {
					@Override
					public void onSelected(int selectedIndex, String item) {
						Log.d("TAG", "[Dialog]selectedIndex: " + selectedIndex
								+ ", item: " + item);
						selectedCity = item;
					}
				});
				Button dialog1_name_btn_confirm = (Button) outerView
						.findViewById(R.id.dialog1_name_btn_confirm);

				/* 将布局设置给Dialog */
				Builder budBuilder = new Builder(activity);
				final Dialog dialog = budBuilder.create();
				dialog.show();
				dialog.setContentView(outerView);
				int s = (int) (FFUtils.getDisWidth() * 0.65);
				// Unlike the other dialogs, the height wraps the wheel layout instead of being 70%
				// of the width.
				dialog.getWindow().setLayout(s, LayoutParams.WRAP_CONTENT);

				dialog1_name_btn_confirm
						.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {
								// selectedCity is read when the button is pressed, so the value
								// sent is the last one the wheel reported.
								activity.post(
										"https://api.app.example/api/user/setcity",
										"正在修改",
										new FFExtraParams()
												.setProgressDialogcancelAble(false),
										ChangeLocationResult.class,
										new FFNetWorkCallBack<ChangeLocationResult>() {

											@Override
											public void onSuccess(
													ChangeLocationResult response,
													FFExtraParams extra) {
												tv_location
														.setText(selectedCity);
												SP.setCity(selectedCity);
												dialog.dismiss();
												adapter.getData().setCity(selectedCity);
												adapter.refresh();
											}

											@Override
											public boolean onFail(FFExtraParams extra) {
												return false;
											}
										},  "token",
										SP.getToken(), "city",
										selectedCity);
							}
						});
			}
		});
		// 修改年龄和性别
		rl_age_gender.setOnClickListener(new OnClickListener() {
			// Fields of this listener object: reloaded from the adapter on every open, changed by
			// the two wheels, sent by confirm and saved on success.
			int sex;
			int age;

			public void onClick(View v) {
				age = adapter.getData().getAge();
				sex = adapter.getData().getSex();

				final View outerView = LayoutInflater.from(activity).inflate(
						R.layout.dialog_age_gender, null);
				WhellViews wv2 = (WhellViews) outerView
						.findViewById(R.id.wheel_view_wv2);
				WhellViews wv3 = (WhellViews) outerView
						.findViewById(R.id.wheel_view_wv3);
				Button dialog5_name_btn_confirm = (Button) outerView
						.findViewById(R.id.dialog5_name_btn_confirm);

				wv2.setOffset(1);
				wv2.setItems(Arrays.asList(GENDER));
				wv2.setSeletion(3);
				wv2.setOnWheelViewListener(new OnWheelViewListener() {
					@Override
					public void onSelected(int selectedIndex, String item) {
						Log.d("TAG", "[Dialog]selectedIndex: " + selectedIndex
								+ ", item: " + item);
						// With offset 1 the reported index is shifted by one; selectedIndex 1
						// yields sex 0 and 2 yields sex 1.
						sex = selectedIndex-1;
					}
				});
				// After the listener is attached, the wheel is reselected at the stored sex value
				// so the dialog opens on the user's current value.
				wv2.setSeletion(sex);
				wv3.setOffset(1);
				wv3.setItems(Arrays.asList(AGE));
				wv3.setSeletion(3);
				wv3.setOnWheelViewListener(new OnWheelViewListener() {
					@Override
					public void onSelected(int selectedIndex, String item) {
						Log.d("TAG", "[Dialog]selectedIndex: " + selectedIndex
								+ ", item: " + item);
						// Trims before parsing because AGE entries carry a trailing space; "25 "
						// becomes 25.
						age = Integer.parseInt(item.trim());
					}
				});

				// Finds the AGE index of the stored age; age 20 gives index 8, while an age
				// outside 12–61 finds no match and leaves j at 0, showing "12 ".
				String _age = age + "";
				int j = 0;
				for (int i = 0; i < AGE.length; i++) {
					if (AGE[i].trim().equals(_age)) {
						j = i;
						break;
					}
				}
				wv3.setSeletion(j);
				/* 将布局设置给Dialog */
				Builder budBuilder = new Builder(activity);
				final Dialog dialog = budBuilder.create();
				dialog.show();
				dialog.setContentView(outerView);
				int s = (int) (FFUtils.getDisWidth() * 0.65);
				dialog.getWindow().setLayout(s, (int) (s * 0.7));

				dialog5_name_btn_confirm.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						activity.post(
								"https://api.app.example/api/user/setage",
								"正在修改",
								new FFExtraParams()
										.setProgressDialogcancelAble(false),
								ChangeAgeSexResult.class,
								new FFNetWorkCallBack<ChangeAgeSexResult>() {

									@Override
									public void onSuccess(
											ChangeAgeSexResult response,
											FFExtraParams extra) {
										// Writes the new values to SP and to the adapter data
										// before refreshing, so the header and the stored user
										// agree.
										SP.setSex(sex);
										SP.setAge(age);
										adapter.getData().setAge(age);
										adapter.getData().setSex(sex);
										dialog.dismiss();
										adapter.refresh();
									}

									@Override
									public boolean onFail(FFExtraParams extra) {
										return false;
									}
								},  "token",
								SP.getToken(), "age", age, "sex",
								sex);
					}
				});
			}
		});

		// 修改个性签名
		tv_personalized_signature.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Builder budBuilder = new Builder(activity);
				View view = LayoutInflater.from(activity).inflate(
						R.layout.dialog_tv_name, null);

				final Dialog dialog = budBuilder.create();
				dialog.show();
				dialog.setContentView(view);
				int s = (int) (FFUtils.getDisWidth() * 0.65);
				dialog.getWindow().setLayout(s, (int) (s * 0.7));

				dialog.getWindow().clearFlags(
						WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);

				// 设置个性签名
				final EditText editText1 = (EditText) view
						.findViewById(R.id.editText1);
				((TextView) view.findViewById(R.id.tv_title)).setText("个性签名");
				Button dialog_name_btn_confirm = (Button) view
						.findViewById(R.id.dialog_name_btn_confirm);
				Button dialog_name_btn_cancle = (Button) view
						.findViewById(R.id.dialog_name_btn_cancle);

				editText1.setText(tv_personalized_signature.getText().toString());

				dialog_name_btn_cancle.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
				dialog_name_btn_confirm.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// No emptiness check here, so an empty signature is posted as-is.
						final String signature = editText1.getText().toString();
						activity.post(
								"https://api.app.example/api/user/setdescribe",
								"正在修改",
								new FFExtraParams()
										.setProgressDialogcancelAble(false),
								ChangeNicknameResult.class,
								new FFNetWorkCallBack<ChangeNicknameResult>() {

									@Override
									public void onSuccess(
											ChangeNicknameResult response,
											FFExtraParams extra) {
										dialog.dismiss();
										// Updates the label and the adapter only; unlike the
										// nickname flow, nothing is written to SP.
										tv_personalized_signature.setText(signature);
										adapter.getData().setDescribe(signature);
										adapter.refresh();
									}

									@Override
									public boolean onFail(FFExtraParams extra) {
										return false;
									}
								}, "token",
								SP.getToken(), "describe", signature);
					}
				});
			}
		});
	}

	/**
	 * Returns true only for RESULT_OK with one of the three request codes; anything else returns
	 * false.
	 */
	@Override
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case CAMERA:
				// The path is lost if the activity was made anew while the camera was open.
				File file = path == null ? null : new File(path);
				if (file != null && file.exists()) {
					CutImageActivity.skipToForResult(activity, path, CUT);
				} else {
					APP.showToast("保存图片失败！", null);
				}

				return true;
			case SELECT_PIC:
				// The picker and the cropper both return the chosen image's location in the "path"
				// extra, so both go straight to upload.
				onRecivePicture(data.getStringExtra("path"));
				return true;
			case CUT:
				onRecivePicture(data.getStringExtra("path"));
				return true;
			}
		}
		return false;
	}

	// 图片上传
	private void onRecivePicture(String file) {
		activity.mNet.upload("https://api.app.example/api/user/setpic", "正在上传",
				new FFExtraParams().setObj(new FFGetFileKeyCallBack() {

					@Override
					public String getKey(int index) {
						return "pic";
					}
				}), new FFNetWorkCallBack<BaseResult>() {
					@Override
					public void onSuccess(BaseResult response, FFExtraParams extra) {
						UserFragment.this.onCheck();
					}

					@Override
					public boolean onFail(
							FFExtraParams extra) {
						return false;
					}

				}, BaseResult.class, new File[] { new File(file) }, "token",
				SP.getToken());

	}

	@Override
	public void onCheck() {
		activity.post("https://api.app.example/api/user/getusermsg",null,
				null, getUserInfoResult.class,
				new FFNetWorkCallBack<getUserInfoResult>() {

					@Override
					public void onSuccess(getUserInfoResult response,
							FFExtraParams extra) {
						// A JSON round trip copies the fields that the response data and LoginData
						// share into a new LoginData; the token is then set from SP before the
						// whole user is saved.
						LoginResult.LoginData loginData = JSON.parseObject(JSON.toJSONString(response.getData()), LoginResult.LoginData.class);
						loginData.setToken(SP.getToken());
						SP.setUser(loginData);
						adapter.setData(response.getData());
						adapter.refresh();
					}

						@Override
						public boolean onFail(FFExtraParams extra) {
						return false;
						}
				}, "token", SP.getToken());

	}

	@Override
	public void onDisCheck() {
	}
}
