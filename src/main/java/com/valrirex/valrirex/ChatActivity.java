/*
 * Hosts a one-to-one chat screen and hands messaging, the input panel and emoji handling to a
 * ChatAdapter built from the intent extras. When the screen is opened from a room while
 * ChatFragment.train is set, a banner shows carriage and seat details; otherwise the banner is
 * hidden. Activity results, destruction, emoji events and soft-keyboard changes are all forwarded
 * to the adapter. The back key first collapses an open input or emoji panel and only closes the
 * screen when neither is open.
 */
package com.valrirex.valrirex;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenvabex.framework.appbase.BaseFragmentActivity;
import com.valrirex.valrirex.adapter.ChatAdapter;
import com.valrirex.valrirex.fragment.ChatFragment;
import com.rockerhieu.emojicon.EmojiconGridFragment;
import com.rockerhieu.emojicon.EmojiconsFragmentNoGif;
import com.rockerhieu.emojicon.emoji.Emojicon;

public class ChatActivity extends BaseFragmentActivity implements EmojiconGridFragment.OnEmojiconClickedListener,
		EmojiconsFragmentNoGif.OnEmojiconBackspaceClickedListener {
	/**
	 * Holds all chat state for this screen; it is created in onCreate, so the menu listener and
	 * every forwarded callback rely on onCreate having run first.
	 */
	ChatAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chat);
		rl_train_msg = (RelativeLayout) findViewById(R.id.rl_train_msg);
		tv_overtime = (TextView) findViewById(R.id.tv_overtime);
		tv_seat_level = (TextView) findViewById(R.id.tv_seat_level);
		tv_seat_num = (TextView) findViewById(R.id.tv_seat_num);
		addMenu(R.drawable.ic_user1, new View.OnClickListener() {

			public void onClick(View v) {
				// The profile screen opens only when the adapter has a user; otherwise the tap
				// does nothing.
				ChatAdapter.User u = adapter.getUser();
				if (u != null)
					startActivity(new Intent(context(), UserInfoActivity.class).putExtra("uid", u.getId()));
			}
		});
		adapter = new ChatAdapter(this, false);
		Intent intent = getIntent();
		setTitle(intent.getStringExtra("name"));
		// Passes the chat partner's details from the launching intent; the uid and the two show
		// flags default to 0 when the extras are missing.
		adapter.setUser(intent.getIntExtra("uid", 0), intent.getStringExtra("name"), intent.getStringExtra("img"),
				intent.getStringExtra("client"), intent.getStringExtra("seat_num"),
				intent.getStringExtra("seat_leval"), intent.getStringExtra("carriage"),
				intent.getIntExtra("show_seat_level", 0), intent.getIntExtra("show_seat_num", 0));
		adapter.init();
		// Both checks are needed: the extra marks entry from a room, and the static train must be
		// non-null because its type is read on the next line.
		if (getIntent().getBooleanExtra("isFromRoom", false) && ChatFragment.train != null) {
			rl_train_msg.setVisibility(View.VISIBLE);
			// For any train type other than 0, the departure-time labels are hidden and the
			// seat-level text takes the full width in their place.
			if (ChatFragment.train.getType() != 0) {
				findViewById(R.id.tv_time_to_leavel).setVisibility(View.GONE);
				findViewById(R.id.tv_overtime1).setVisibility(View.GONE);
				tv_overtime.setVisibility(View.GONE);
				tv_seat_level.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
			}
			// tv_overtime is filled with the carriage string, not a time, and is set even when it
			// was hidden just above.
			tv_overtime.setText(intent.getStringExtra("carriage"));
			tv_seat_level.setText(intent.getStringExtra("seat_leval"));
			tv_seat_num.setText(intent.getStringExtra("seat_num"));
		} else
			rl_train_msg.setVisibility(View.GONE);
		// The screen starts with the input panel collapsed; refreshByStatus applies the chosen
		// status to the views.
		adapter.setStatus(ChatAdapter.STATUS_INPUT_NONEVIS);
		adapter.refreshByStatus();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		adapter.onDestory();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCodoe, Intent data) {
		super.onActivityResult(requestCode, resultCodoe, data);
		// The adapter gets the first chance at every result, and a true return means it has
		// handled it.
		if (adapter.onActivityResult(requestCode, resultCodoe, data))
			return;

	}

	public void onEmojiconBackspaceClicked(View v) {
		adapter.onEmojiconBackspaceClicked(v);
	}

	public void onEmojiconClicked(Emojicon emojicon) {
		adapter.onEmojiconClicked(emojicon);
	}

	/**
	 * Hands the soft-keyboard height to the adapter when the keyboard hides; the next method does
	 * the same when it shows.
	 */
	public void onSoftInputMethInvis(int softInputHight) {
		adapter.onSoftInputMethInvis(softInputHight);
	}

	public void onSoftInputMethVis(int softInputHight) {
		adapter.onSoftInputMethVis(softInputHight);
	}

	public boolean onKeyDown(int keyCode, KeyEvent event){
		// while the input panel is in STATUS_INPUT_ADDVIS or STATUS_EMOJI, back returns it to STATUS_INPUT_NONEVIS
		if(adapter.getStatus() == ChatAdapter.STATUS_INPUT_ADDVIS || adapter.getStatus() == ChatAdapter.STATUS_EMOJI){
			if (keyCode == KeyEvent.KEYCODE_BACK) {
				if (event.getAction() == KeyEvent.ACTION_DOWN){
					adapter.setStatus(ChatAdapter.STATUS_INPUT_NONEVIS);
					adapter.refreshByStatus();
				}
				// Back is consumed here, so while a panel is open it only resets the status and
				// never reaches super to close the activity.
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	private RelativeLayout rl_train_msg;
	private TextView tv_overtime, tv_seat_level, tv_seat_num;
}
