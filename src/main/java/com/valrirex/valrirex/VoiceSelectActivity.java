/*
 * Lets the user pick a notification sound, with a first entry meaning follow the system default,
 * and saves the choice as a list position plus a display name. The ringtone list is read on a
 * background thread, a null placeholder goes in at index 0, and the list is handed to the adapter
 * on the UI thread. Stored positions match getRingtone, where position 0 is the system default and
 * position n is the manager's ringtone n-1. The static helpers wrap RingtoneManager lookups and
 * the stored choice.
 */
package com.valrirex.valrirex;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvabex.framework.appbase.APP;
import com.zenvabex.framework.appbase.BaseActivity;
import com.zenvabex.framework.utils.Player;
import com.valrirex.valrirex.adapter.MyBaseAdapter;

import java.util.ArrayList;
import java.util.List;

public class VoiceSelectActivity extends BaseActivity {
	private MyBaseAdapter<SoundHolder, Ringtone> adapter ; 
	/**
	 * Opened when the class loads, so APP.app must already be set by then.
	 */
	private static final SharedPreferences shareds = APP.app.getSharedPreferences("voiceSetting", MODE_PRIVATE);
	/**
	 * Selected list position: 0 is follow system, n is the nth ringtone after the placeholder.
	 */
	private int checkedItem  ;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_voice_select);
		ListView lv = (ListView) findViewById(R.id.listView1);
		
		checkedItem = getCurrentRing();
		addMenu("完成", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Name chosen in order: the follow-system label for 0, the ringtone title when the
				// position exists in the loaded list, else the name saved before; e.g. a saved
				// position 5 with the list not yet loaded (count 0) keeps the old name.
				shareds.edit().putInt("btn_voice", checkedItem).putString("btn_voice_name", checkedItem == 0 ? "跟随系统" : checkedItem < adapter.getCount() ? adapter.getItem(checkedItem).getTitle(context()) : shareds.getString("btn_voice_name", "跟随系统")).commit();
				setResult(RESULT_OK);
				finish();
			}
		});
		final int id = showProgressDialog("loading");
		new Thread(){
			public void run() {
				final List<Ringtone> list = getRingtoneList(RingtoneManager.TYPE_NOTIFICATION);
				// The null at index 0 shifts every ringtone down one, so list position n holds
				// manager ringtone n-1.
				list.add(0, null);
				// This runnable is queued while onCreate still runs on the UI thread, so adapter
				// is assigned below before the runnable uses it.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						adapter.setData(list);
						adapter.notifyDataSetChanged();
						dismissProgressDialog(id);
					}
				});
			};
		}.start();
		
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 has no Ringtone object, so it plays the default notification URI
				// instead.
				if(position == 0){
					new Player(getDefaultRingtoneUri(RingtoneManager.TYPE_NOTIFICATION)).play();
				}else{
					adapter.getItem(position).play();
				}
			}
		});
		adapter = new MyBaseAdapter<SoundHolder, Ringtone>(this, SoundHolder.class, R.layout.item_select_sound) {
			@Override
			public void initView(SoundHolder holder, final int position, Ringtone item) {
				if(item == null || position == 0)holder.tv_name.setText("跟随系统");
				else
					holder.tv_name.setText(item.getTitle(activity));
				// Only tapping the tick image changes the selection; tapping the row just plays
				// the sound.
				holder.cb.setImageResource(checkedItem == position ? R.drawable.btn_yes_selected : R.drawable.btn_no_selected);
				
				holder.cb.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						checkedItem = position ; 
						notifyDataSetChanged();
					}
				});
			}
		};
		lv.setAdapter(adapter);
	}
	
	public static class SoundHolder{
		private TextView tv_name ; 
		private ImageView cb;
	}

	public static Ringtone getDefaultRingtone(int type){
		 return RingtoneManager.getRingtone(APP.app , RingtoneManager.getActualDefaultRingtoneUri(APP.app, type));
	}
	public static Uri getDefaultRingtoneUri(int ringtoneType){
		return RingtoneManager.getActualDefaultRingtoneUri(APP.app, ringtoneType);
	}

	public static List<Ringtone> getRingtoneList(int type) {
		List<Ringtone> resArr = new ArrayList<Ringtone>();
		RingtoneManager manager = new RingtoneManager(APP.app);
		manager.setType(type);
		Cursor cursor = manager.getCursor();
		// Manager positions run from 0 to count-1; the cursor from getCursor is what getRingtone
		// indexes.
		int count = cursor.getCount();
		for (int i = 0; i < count; i++) {
			resArr.add(manager.getRingtone(i));
		}
		return resArr;
	}
	
	public static Ringtone getRingtone(int type , int pos){
		Ringtone ringtone = null  ;
		// pos follows this screen's list positions, so pos-1 undoes the placeholder offset.
		if(pos == 0){
			ringtone = getDefaultRingtone(type);
		}else{
			RingtoneManager manager = new RingtoneManager(APP.app);
			manager.setType(type);
			Cursor cursor = manager.getCursor();
			cursor.getCount();
			ringtone = manager.getRingtone(pos - 1);
		}
		return ringtone;
	}
	public static List<String> getRingtoneTitleList(int ringtoneType) {
		List<String> resArr = new ArrayList<String>();
		RingtoneManager manager = new RingtoneManager(APP.app);
		manager.setType(ringtoneType);
		Cursor cursor = manager.getCursor();
		// An empty cursor gives an empty list.
		if (cursor.moveToFirst()) {
			do {
				resArr.add(cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX));
			} while (cursor.moveToNext());
		}
		return resArr;
	}
	/**通过索引获取铃声Uri路径*/
	public static String getRingtoneUriPath(int ringtoneType, int index , String defPath) {
		RingtoneManager manager = new RingtoneManager(APP.app);
		manager.setType(ringtoneType);
		Uri ringtoneUri = manager.getRingtoneUri(index);
		// Falls back to defPath when the manager has no URI for index.
		return  ringtoneUri != null ? ringtoneUri.toString() : defPath;
	}
	public static Ringtone getRingtoneByUriPath(int ringtoneType, String ringPath ) {
		Uri uri = Uri.parse(ringPath);
		return RingtoneManager.getRingtone(APP.app, uri);
	}
	/**
	 * Returns 0, follow system, when nothing has been saved.
	 */
	public static int getCurrentRing(){
		return shareds.getInt("btn_voice", 0);
	}
	public static String getCurrentRingName(){
		return shareds.getString("btn_voice_name", "跟随系统"); 
	}
}
