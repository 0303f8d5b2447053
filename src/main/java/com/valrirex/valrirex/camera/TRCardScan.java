package com.valrirex.valrirex.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.widget.TextView;

import com.zenvabex.framework.imageloader.FFImageCallBack;
import com.zenvabex.framework.utils.FFImageUtil;
import com.zenvabex.framework.utils.FFUtils;
import com.zenvabex.framework.utils.FileUitl;
import com.valrirex.valrirex.fragment.ChatFragment;

import java.io.File;

/**
 * 拍摄车票: photographs the ticket with the device's camera app and has ChatFragment recognise
 * it. It finishes once recognition is done, so ChatFragment.onResum finds the result in cardInfo.
 * It finishes at once when no camera app answers or nothing was taken.
 */
public class TRCardScan extends Activity {

	private static final int TAKE_PICTURE = 1;

	private String path;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			path = savedInstanceState.getString("path");
			return;
		}
		path = FileUitl.getCacheFileDir() + "/ticket.jpg";
		new File(path).delete();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(path)));
		if (intent.resolveActivity(getPackageManager()) == null) {
			finish();
			return;
		}
		try {
			startActivityForResult(intent, TAKE_PICTURE);
		} catch (RuntimeException e) {
			// No camera app, or the system refuses to hand a file path to one.
			finish();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("path", path);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Bitmap bitmap = null;
		if (resultCode == RESULT_OK) {
			bitmap = FFImageUtil.bitmapFromPath(path, FFUtils.getDisHight(), FFUtils.getDisHight(), null);
			// A camera app that ignores EXTRA_OUTPUT hands back only a small picture.
			if (bitmap == null && data != null && data.getExtras() != null)
				bitmap = (Bitmap) data.getExtras().get("data");
		}
		if (bitmap == null || ChatFragment.instance == null) {
			finish();
			return;
		}
		TextView tv = new TextView(this);
		tv.setGravity(Gravity.CENTER);
		tv.setText("正在识别...");
		setContentView(tv);
		ChatFragment.instance.ImageCrop(bitmap, new FFImageCallBack() {

			@Override
			public void imageLoaded(Bitmap b, String url) {
				// ImageCrop sets cardInfo only when the engine read the ticket; it counts as read
				// when the train number was found. onResum then verifies it with the server, or
				// shows the not-recognised dialog.
				if (ChatFragment.cardInfo == null)
					ChatFragment.cardInfo = new ChatFragment.CardInfo();
				ChatFragment.cardInfo.issuccess = !FFUtils.isStringEmpty(ChatFragment.cardInfo.TIC_NUM);
				finish();
			}
		});
	}
}
