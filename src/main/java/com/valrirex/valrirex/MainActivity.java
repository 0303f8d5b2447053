package com.valrirex.valrirex;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenvabex.framework.appbase.APP;
import com.zenvabex.framework.appbase.BaseFragmentActivity;
import com.zenvabex.framework.appbase.SP;
import com.zenvabex.framework.http.FFExtraParams;
import com.zenvabex.framework.http.FFNetWorkCallBack;
import com.zenvabex.framework.utils.FFUtils;
import com.idcard.TRECAPIImpl;
import com.valrirex.valrirex.adapter.ChatAdapter;
import com.valrirex.valrirex.dbbean.ChatManager;
import com.valrirex.valrirex.fragment.ChatFragment;
import com.valrirex.valrirex.fragment.DynamicFragment;
import com.valrirex.valrirex.fragment.MainFragmentManager;
import com.valrirex.valrirex.fragment.MessageFragment;
import com.valrirex.valrirex.fragment.UserFragment;
import com.valrirex.valrirex.resultbean.BaseResult;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragmentNoGif;
import com.rockerhieu.emojicon.emoji.Emojicon;

public class MainActivity extends BaseFragmentActivity implements EmojiconGridFragment.OnEmojiconClickedListener, EmojiconsFragmentNoGif.OnEmojiconBackspaceClickedListener {

	private MessageFragment messageFragment;
	private ChatFragment chatFragment;
	private DynamicFragment dynamicFragment;
	private UserFragment userFragment;
	public ChatAdapter adapter;
	public TRECAPIImpl engineDemo = new TRECAPIImpl();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Kept so static callers such as refreshMessageNum can reach the live screen; onDestroy
		// clears it again.
		instance = this;
		// Starts the server clock sync first. Until its response arrives, timeCha stays at its
		// previous value (0 on first launch), so currentTimeMillis() is the plain device time.
		getTime();
		setContentView(R.layout.activity_main);
		setNotitle(true);
		adapter = new ChatAdapter(this, true);
		adapter.init();
		manager = new MainFragmentManager(this);
		chatFragment = new ChatFragment(this, adapter);
		dynamicFragment = new DynamicFragment(this);
		messageFragment = new MessageFragment(this);
		userFragment = new UserFragment(this);
		manager.add(chatFragment);
		manager.add(dynamicFragment);
		manager.add(messageFragment);
		manager.add(userFragment);
		manager.onCreate();
		cb_keytab = (CheckBox) findViewById(R.id.cb_keytab);
		bottom_home_sum = (TextView) findViewById(R.id.bottom_home_sum);
		bottom_dynamic_sum = (TextView) findViewById(R.id.bottom_dynamic_sum);
		rb_msg = (CheckBox) findViewById(R.id.rb_msg);
		rb_chat = (CheckBox) findViewById(R.id.rb_chat);
		rb_dynamic = (CheckBox) findViewById(R.id.rb_dynamic);
		rb_user = (CheckBox) findViewById(R.id.rb_user);
		autorefresh();
		// Makes the four tab checkboxes behave as a radio group. Unchecking the others with
		// setChecked(false) calls this listener again with isChecked false, and that call is
		// ignored.
		CompoundButton.OnCheckedChangeListener l = new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					fragment_chat.setVisibility(View.GONE);
					fragment_dynamic.setVisibility(View.GONE);
					fragment_msg.setVisibility(View.GONE);
					fragment_user.setVisibility(View.GONE);
					switch (buttonView.getId()) {
					case R.id.rb_chat:
						fragment_chat.setVisibility(View.VISIBLE);
						messageFragment.onDisCheck();
						chatFragment.onCheck();
						dynamicFragment.onDisCheck();
						userFragment.onDisCheck();
						rb_msg.setChecked(false);
						rb_dynamic.setChecked(false);
						rb_user.setChecked(false);
						break;
					case R.id.rb_msg: {
						fragment_msg.setVisibility(View.VISIBLE);
						messageFragment.onCheck();
						chatFragment.onDisCheck();
						dynamicFragment.onDisCheck();
						userFragment.onDisCheck();
						rb_chat.setChecked(false);
						rb_dynamic.setChecked(false);
						rb_user.setChecked(false);
						break;
					}
					case R.id.rb_dynamic: {
						fragment_dynamic.setVisibility(View.VISIBLE);
						messageFragment.onDisCheck();
						chatFragment.onDisCheck();
						dynamicFragment.onCheck();
						userFragment.onDisCheck();
						rb_msg.setChecked(false);
						rb_chat.setChecked(false);
						rb_user.setChecked(false);
						break;
					}
					case R.id.rb_user: {
						fragment_user.setVisibility(View.VISIBLE);
						messageFragment.onDisCheck();
						chatFragment.onDisCheck();
						dynamicFragment.onDisCheck();
						userFragment.onCheck();
						rb_msg.setChecked(false);
						rb_chat.setChecked(false);
						rb_dynamic.setChecked(false);
						break;
					}
					}
				}
			}
		};
		rb_msg.setOnCheckedChangeListener(l);
		rb_chat.setOnCheckedChangeListener(l);
		rb_dynamic.setOnCheckedChangeListener(l);
		rb_user.setOnCheckedChangeListener(l);
		cb_keytab.setBackgroundResource(R.drawable.bi);
		// Checked means input mode: the bottom bar is hidden and the adapter is set to STATUS_INPUT_NONEVIS.
		// Unchecked restores the bar and STATUS_OTHER_TAB.
		cb_keytab.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					rg_main_bottom.setVisibility(View.GONE);
					cb_keytab.setBackgroundResource(R.drawable.btn_fenlei);
					adapter.setStatus(ChatAdapter.STATUS_INPUT_NONEVIS);
					adapter.refreshByStatus();
				} else {
					rg_main_bottom.setVisibility(View.VISIBLE);
					cb_keytab.setBackgroundResource(R.drawable.bi);
					adapter.setStatus(ChatAdapter.STATUS_OTHER_TAB);
					adapter.refreshByStatus();
				}
			}
		});
		fragment_msg = findViewById(R.id.fragment_msg);
		fragment_chat = findViewById(R.id.fragment_chat);
		fragment_dynamic = findViewById(R.id.fragment_dynamic);
		fragment_user = findViewById(R.id.fragment_user);
		rg_main_bottom = getView(R.id.rg_main_bottom);
		// Matches the initial unchecked state of cb_keytab.
		adapter.setStatus(ChatAdapter.STATUS_OTHER_TAB);
		adapter.refreshByStatus();
		// Quiet request without a token.
		post("https://api.backend.example/api/login/androidversion", null, new FFExtraParams().setQuiet(true), new FFNetWorkCallBack<VersionResult>() {

			@Override
			public boolean onFail(FFExtraParams extra) {
				return false;
			}

			@Override
			public void onSuccess(final VersionResult response, FFExtraParams extra) {
				// Any difference from the installed version code triggers the prompt, whether the
				// server's code is newer or not. Codes the user chose to ignore are skipped.
				if (response.getData().version_code != FFUtils.getVerCode()) {
					if (!SP.getIgnoreVersionList().contains(response.getData().version_code)) {
						AlertDialog.Builder ab = new AlertDialog.Builder(MainActivity.this.context());
						ab.setTitle("每路新版本:" + response.getData().getVersion() + "更新了！");
						ab.setMessage(response.getData().getMsg());
						ab.setPositiveButton("升级", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri.parse(response.getData().getUrl()));
								startActivity(intent);
							}
						});
						// The user must choose one of the three buttons; back or an outside touch
						// does not dismiss the prompt.
						ab.setCancelable(false);
						ab.setNegativeButton("忽略此版本", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
								SP.addIgnoreVersion(response.getData().version_code);
							}
						});
						ab.setNeutralButton("下次提醒", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						});
						ab.create().show();
					}
				}
			}
		});
		// Must stay after the fragment_* lookups, because the tab listener dereferences those
		// views on the first check.
		rb_chat.setChecked(true);
	}

	public boolean isSoftVis = false;

	/**
	 * Polls the badge counts every 30 seconds. The chain stops at the first tick after the
	 * activity is destroyed. The Handler is created on the main thread, so each run happens there.
	 */
	private void autorefresh() {
		refreshMessage();
		new Handler().postDelayed(new Runnable() {

			@Override
			public void run() {
				if (!getDestroyed())
					autorefresh();
			}
		}, 1000 * 30);
	}

	public MainFragmentManager manager;
	private TextView bottom_home_sum;
	private TextView bottom_dynamic_sum;
	private static long timeCha = 0;
	public View rg_main_bottom;

	/**
	 * Device time corrected by the server offset from getTime. With now_time 1,000 s (1,000,000
	 * ms) and a local clock of 999,000 ms, timeCha is 1,000, so every later reading is shifted
	 * forward by 1 second.
	 */
	public static long currentTimeMillis() {
		return System.currentTimeMillis() + timeCha;
	}

	/**
	 * 刷新消息数量
	 */
	public static void refreshMessageNum(boolean show) {
		try {
			if (instance != null)
				instance.refreshMessage(show);
		} catch (Exception e) {
		}
	}

	public void refreshMessage(boolean show) {
		if (!getDestroyed())
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					refreshMessage();
				}
			});
	}

	public void refreshMessage() {
		post("https://api.backend.example/api/friend/messagenum", null, null, MessageTipResult.class, new FFNetWorkCallBack<MessageTipResult>() {

			@Override
			public boolean onFail(FFExtraParams extra) {
				return false;
			}

			@Override
			public void onSuccess(MessageTipResult response, FFExtraParams extra) {
				// The home badge adds the server's apply count to the local unread chat count,
				// e.g. 2 + 3 shows "5". It is hidden only when the sum is 0.
				int num = ChatManager.getChatMessagesNoReadNum();
				if (response.data.showmessage_num == 0) {
					bottom_dynamic_sum.setVisibility(View.GONE);
				} else {
					bottom_dynamic_sum.setVisibility(View.VISIBLE);
					bottom_dynamic_sum.setText(response.data.showmessage_num + "");
				}
				if ((response.data.apply_num + num) == 0) {
					bottom_home_sum.setVisibility(View.GONE);
				} else {
					bottom_home_sum.setVisibility(View.VISIBLE);
					bottom_home_sum.setText((response.data.apply_num + num) + "");
				}
			}
		}, "token", SP.getToken());
	}

	private void getTime() {
		post("https://api.backend.example/api/user/getnowtime", null, null, GetTimeResult.class, new FFNetWorkCallBack<GetTimeResult>() {

			@Override
			public boolean onFail(FFExtraParams extra) {
				return false;
			}

			@Override
			public void onSuccess(GetTimeResult response, FFExtraParams extra) {
				// now_time is in seconds, so it is scaled to milliseconds before subtracting. The
				// multiplication is done in long, so no int overflow occurs.
				timeCha = (response.getData().getNow_time() * 1000) - System.currentTimeMillis();
			}
		}, "token", SP.getToken());
	}

	/**
	 * Holds the server time in seconds since the epoch, as used by getTime.
	 */
	public static class GetTimeData extends BaseResult {
		private long now_time;

		public long getNow_time() {
			return now_time;
		}

		public void setNow_time(long now_time) {
			this.now_time = now_time;
		}
	}

	public static class GetTimeResult extends BaseResult {
		private GetTimeData data;

		public GetTimeData getData() {
			return data;
		}

		public void setData(GetTimeData data) {
			this.data = data;
		}
	}

	public static class VersionResult extends BaseResult {
		private VersionData data;

		public VersionData getData() {
			return data;
		}

		public void setData(VersionData data) {
			this.data = data;
		}

		public static class VersionData {
			private int version_code;
			private String msg;
			private String url;
			private int mustbe;
			private String version;

			public int getVersion_code() {
				return version_code;
			}

			public void setVersion_code(int version_code) {
				this.version_code = version_code;
			}

			public String getMsg() {
				return msg;
			}

			public void setMsg(String msg) {
				this.msg = msg;
			}

			public String getUrl() {
				return url;
			}

			public void setUrl(String url) {
				this.url = url;
			}

			public int getMustbe() {
				return mustbe;
			}

			public void setMustbe(int mustbe) {
				this.mustbe = mustbe;
			}

			public String getVersion() {
				return version;
			}

			public void setVersion(String version) {
				this.version = version;
			}
		}
	}

	/**
	 * Badge counts from messagenum: apply_num goes into the home badge, showmessage_num into the
	 * dynamic badge.
	 */
	public static class MessageTipResult extends BaseResult {
		public MessageTipData data;
	}

	public static class MessageTipData extends BaseResult {
		public int apply_num;
		public int showmessage_num;
	}

	public static MainActivity instance;
	private CheckBox rb_msg;
	private CheckBox rb_chat;
	private CheckBox rb_dynamic;
	private CheckBox rb_user;
	private View fragment_chat;
	private View fragment_msg;
	public CheckBox cb_keytab;
	private View fragment_dynamic;
	private View fragment_user;

	@Override
	public void onStart() {
		super.onStart();
		manager.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		manager.onResum();
		APP.dismissAllNotify();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		manager.onRestart();
	}

	@Override
	public void onPause() {
		super.onPause();
		manager.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
		manager.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		manager.onDestory();
		adapter.onDestory();
		// Cleared after teardown, so later refreshMessageNum calls do nothing.
		instance = null;
	}

	@Override
	public void onEmojiconBackspaceClicked(View v) {
		adapter.onEmojiconBackspaceClicked(v);
	}

	@Override
	public void onEmojiconClicked(Emojicon emojicon) {
		adapter.onEmojiconClicked(emojicon);
	}

	@Override
	public void onSoftInputMethInvis(int softInputHight) {
		adapter.onSoftInputMethInvis(softInputHight);
		cb_keytab.setVisibility(View.VISIBLE);
		isSoftVis = false;
	}

	/**
	 * While the keyboard is up, the input-mode toggle is hidden. isSoftVis records the current
	 * keyboard state.
	 */
	@Override
	public void onSoftInputMethVis(int softInputHight) {
		adapter.onSoftInputMethVis(softInputHight);
		cb_keytab.setVisibility(View.GONE);
		isSoftVis = true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCodoe, Intent data) {
		super.onActivityResult(requestCode, resultCodoe, data);
		// The fragment manager gets the result first. The adapter sees it only if the manager did
		// not handle it.
		if (manager.onActivityResult(requestCode, resultCodoe, data)) {
		} else if (adapter.onActivityResult(requestCode, resultCodoe, data)) {
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In STATUS_INPUT_NONEVIS, STATUS_INPUT_ADDVIS and STATUS_EMOJI the back key is always consumed, and it acts only on ACTION_DOWN.
		// Every other status, and every other key, goes to the default handling.
		boolean isConsume = true;
		// STATUS_INPUT_ADDVIS and STATUS_EMOJI: a panel is open below the input; STATUS_INPUT_NONEVIS: keyboard input mode
		if (adapter.getStatus() == ChatAdapter.STATUS_INPUT_ADDVIS || adapter.getStatus() == ChatAdapter.STATUS_EMOJI) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					adapter.setStatus(ChatAdapter.STATUS_INPUT_NONEVIS);
					adapter.refreshByStatus();
				}
			} else
				isConsume = super.onKeyDown(keyCode, event);
		} else if (adapter.getStatus() == ChatAdapter.STATUS_INPUT_NONEVIS) {
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					// This fires cb_keytab's listener, which shows the bottom bar again and
					// switches the adapter to status 5.
					cb_keytab.setChecked(false);
				}
			} else
				isConsume = super.onKeyDown(keyCode, event);
		} else
			isConsume = super.onKeyDown(keyCode, event);
		return isConsume;
	}
}
