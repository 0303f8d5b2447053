package com.zenvabex.framework.utils;

import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.BaseAdapter;

import com.zenvabex.framework.appbase.APP;
import com.zenvabex.framework.http.FFNetWork;
import com.valrirex.valrirex.dbbean.ChatMessage;

/**
 * Plays one sound: a ringtone Uri (play) or a chat message's audio file (play1).
 */
public class Player {

	private Uri uri;
	private ChatMessage item;
	private BaseAdapter adapter;

	public Player(Uri uri) {
		this.uri = uri;
	}

	public Player(ChatMessage item, BaseAdapter adapter) {
		this.item = item;
		this.adapter = adapter;
	}

	/**
	 * Plays the Uri once; the player is released when it ends.
	 */
	public void play() {
		if (uri == null) {
			return;
		}
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(APP.app, uri);
			start(mp);
		} catch (Exception e) {
			FFLogUtil.e("Player", e);
			mp.release();
		}
	}

	/**
	 * Plays the message's file (a URL or a local path) and keeps item.isPlaying true while it
	 * plays; the adapter is refreshed on the UI thread when the flag changes. May be called on a
	 * worker thread: preparing blocks until the audio is fetched.
	 */
	public void play1() {
		setPlaying(true);
		MediaPlayer mp = new MediaPlayer();
		try {
			mp.setDataSource(FFNetWork.resolve(item.getFile()));
			start(mp);
		} catch (Exception e) {
			FFLogUtil.e("Player", e);
			mp.release();
			setPlaying(false);
		}
	}

	private void start(MediaPlayer mp) throws Exception {
		mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				mp.release();
				if (item != null) {
					setPlaying(false);
				}
			}
		});
		mp.prepare();
		mp.start();
	}

	private void setPlaying(boolean playing) {
		item.isPlaying = playing;
		APP.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapter.notifyDataSetChanged();
			}
		});
	}
}
