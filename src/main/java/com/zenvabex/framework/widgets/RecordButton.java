/*
 * A button that records the microphone as AMR-NB into a new timestamped file in the cache
 * directory for as long as it is pressed. Touch down starts MediaRecorder and swaps the label. Up
 * stops it, checks how long it ran, and then either reports the file or deletes it. Cancel stops
 * the recording and deletes the file. A non-null mRecorder marks a recording in progress, and each
 * path that ends one releases it and sets it back to null.
 */
package com.zenvabex.framework.widgets;

import android.content.Context;
import android.media.MediaRecorder;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

import com.zenvabex.framework.base.FFApplication;
import com.zenvabex.framework.utils.FFLogUtil;
import com.zenvabex.framework.utils.FileUitl;

import java.io.File;

/**
 * Press and hold to record a voice message; releasing hands the file and its length in seconds
 * to the listener. A press shorter than a second, or a cancelled touch, is thrown away.
 */
public class RecordButton extends Button {

	/**
	 * Milliseconds.
	 */
	private static final long MIN_INTERVAL_TIME = 1000;

	private OnFinishedRecordListener mListener;
	private MediaRecorder mRecorder;
	private String mFile;
	private long mStartTime;
	private CharSequence mNormalText;

	public RecordButton(Context context) {
		super(context);
	}

	public RecordButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RecordButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnFinishedRecordListener(OnFinishedRecordListener listener) {
		mListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startRecording();
			break;
		case MotionEvent.ACTION_UP:
			finishRecord();
			break;
		case MotionEvent.ACTION_CANCEL:
			cancelRecord();
			break;
		}
		// Returning true keeps the button receiving the rest of the gesture after ACTION_DOWN, so
		// UP and CANCEL arrive.
		return true;
	}

	private void startRecording() {
		mFile = FileUitl.getCacheFileDir() + "/" + System.currentTimeMillis() + ".amr";
		mRecorder = new MediaRecorder();
		try {
			mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			mRecorder.setOutputFile(mFile);
			mRecorder.prepare();
			mRecorder.start();
		} catch (Exception e) {
			FFLogUtil.e("RecordButton", e);
			// Clearing the recorder after a failed start makes the later UP or CANCEL do nothing
			// to it.
			mRecorder.release();
			mRecorder = null;
			FFApplication.showToast("录音失败", null);
			return;
		}
		// Timing starts only after start succeeded.
		mStartTime = System.currentTimeMillis();
		mNormalText = getText();
		setText("松开 结束");
	}

	private boolean stopRecording() {
		if (mRecorder == null) {
			return false;
		}
		setText(mNormalText);
		boolean ok = true;
		try {
			mRecorder.stop();
		} catch (RuntimeException e) {
			// stop throws when nothing was recorded yet
			ok = false;
		}
		mRecorder.release();
		mRecorder = null;
		return ok;
	}

	private void finishRecord() {
		if (mRecorder == null) {
			return;
		}
		// The elapsed time is measured before stop, so stop's own duration is not counted.
		long length = System.currentTimeMillis() - mStartTime;
		if (!stopRecording() || length < MIN_INTERVAL_TIME) {
			new File(mFile).delete();
			FFApplication.showToast("录音时间太短", null);
			return;
		}
		if (mListener != null) {
			// The length is rounded to whole seconds: 1499 ms gives "1", and 1500 ms gives "2".
			mListener.onFinishedRecord(mFile, String.valueOf(Math.round(length / 1000f)));
		}
	}

	private void cancelRecord() {
		// When no recording is running, stopRecording returns false and only the file is deleted.
		stopRecording();
		if (mFile != null) {
			new File(mFile).delete();
		}
	}

	public interface OnFinishedRecordListener {
		void onFinishedRecord(String audioPath, String length);
	}
}
