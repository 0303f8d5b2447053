/*
 * Shows four notification switches and the current ringtone name, and saves each switch to the
 * "voiceSetting" preferences as soon as it changes. The preferences and their single editor are
 * static, so the public static getters work without an instance of this screen. Every key reads as
 * true until it is first written. The ringtone row opens VoiceSelectActivity and refreshes its
 * label when that screen returns RESULT_OK.
 */
package com.valrirex.valrirex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.zenvabex.framework.appbase.APP;
import com.zenvabex.framework.appbase.BaseActivity;

public class SettingUserActivity extends BaseActivity {

	private CheckBox btn_switch_on_message;
	private CheckBox btn_switch_message_information;
	private CheckBox btn_switch_on_voice;
	private CheckBox btn_switch_on_shock;
	/**
	 * These four fields are copies of the stored values taken in onCreate; later toggles write to
	 * the preferences but not to these fields.
	 */
	private Boolean switch_on_shock;
	private Boolean switch_on_voice;
	private Boolean switch_message_information;
	private Boolean switch_on_message;
	/**
	 * Set up when the class loads, which needs APP.app to be set by then; one instance serves
	 * every caller.
	 */
	private static final SharedPreferences shareds = APP.app.getSharedPreferences("voiceSetting", Context.MODE_PRIVATE);
	/**
	 * One shared editor; each setter puts one key and commits it synchronously.
	 */
	private static final SharedPreferences.Editor editors = shareds.edit();
	private TextView tv_voice_select;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_user);
		setNotitle(true);
		btn_switch_on_message = (CheckBox) findViewById(R.id.btn_switch_on_message);
		btn_switch_message_information = (CheckBox) findViewById(R.id.btn_switch_message_information);
		btn_switch_on_voice = (CheckBox) findViewById(R.id.btn_switch_on_voice);
		btn_switch_on_shock = (CheckBox) findViewById(R.id.btn_switch_on_shock);
		tv_voice_select = (TextView) findViewById(R.id.tv_voice_select);

		switch_on_message = isNotifyEnable();
		switch_message_information = isNotifyDetialVis();
		switch_on_voice = isNotifySoundEnable();
		switch_on_shock = isNotifyShakeEnable();

		setVoiceText();

		// The checked states are set before the listeners are attached, so loading them does not
		// write back to the preferences.
		btn_switch_on_message.setChecked(switch_on_message);
		btn_switch_message_information.setChecked(switch_message_information);
		btn_switch_on_voice.setChecked(switch_on_voice);
		btn_switch_on_shock.setChecked(switch_on_shock);

		btn_switch_on_message.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setNotifyEnable(isChecked);
			}
		});
		btn_switch_message_information.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setNotifyDetialVis(isChecked);
			}
		});
		btn_switch_on_voice.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setNotifySoundEnable(isChecked);
			}
		});
		btn_switch_on_shock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				setNotifyShakeEnable(isChecked);
			}
		});

		tv_voice_select.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Request code 100 is the one onActivityResult looks for.
				startActivityForResult(new Intent(SettingUserActivity.this, VoiceSelectActivity.class), 100);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any other result, such as a cancel, leaves the label as it was.
		if (requestCode == 100 && resultCode == RESULT_OK) {
			setVoiceText();
		}
	}

	private void setVoiceText() {
		// The ringtone name comes from VoiceSelectActivity, which keeps the ring choice.
		tv_voice_select.setText(VoiceSelectActivity.getCurrentRingName());
	}

	private void setNotifyEnable(boolean isChecked) {
		editors.putBoolean("switch_on_message", isChecked);
		editors.commit();
	}

	public static boolean isNotifyEnable() {
		// The default of true means every notification switch is on until the user turns it off.
		return shareds.getBoolean("switch_on_message", true);
	}

	private void setNotifyShakeEnable(boolean isChecked) {
		editors.putBoolean("switch_on_shock", isChecked);
		editors.commit();

	}

	public static boolean isNotifyShakeEnable() {
		return shareds.getBoolean("switch_on_shock", true);
	}

	private void setNotifySoundEnable(boolean isChecked) {
		editors.putBoolean("switch_on_voice", isChecked);
		editors.commit();
	}

	public static boolean isNotifySoundEnable() {
		return shareds.getBoolean("switch_on_voice", true);
	}

	private void setNotifyDetialVis(boolean isChecked) {
		editors.putBoolean("switch_message_information", isChecked);
		editors.commit();
	}

	public static boolean isNotifyDetialVis() {
		return shareds.getBoolean("switch_message_information", true);
	}

}
