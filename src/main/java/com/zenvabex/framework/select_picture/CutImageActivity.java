/*
 * Crops a picture to a square. onCreate decodes the "path" extra at about 640 px, cuts the centred
 * square, and shrinks it to at most 640 x 640. The result is shown in a plain ImageView. When
 * decoding fails, the screen toasts and finishes without setting a result.
 */
package com.zenvabex.framework.select_picture;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.zenvabex.framework.base.FFBaseActivity;
import com.zenvabex.framework.utils.FFImageUtil;
import com.zenvabex.framework.utils.FileUitl;

/**
 * Shows the centre square of a picture; 确定 saves it as a JPEG in the cache and returns its
 * path in the "path" extra.
 */
public class CutImageActivity extends FFBaseActivity {

	/** Longest side of the saved square, in px. */
	private static final int MAX_SIZE = 640;

	private Bitmap mSquare;

	public static void skipToForResult(Activity activity, String srcPath, int requestCode) {
		activity.startActivityForResult(new Intent(activity, CutImageActivity.class).putExtra("path", srcPath), requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("裁剪图片");
		Bitmap src = FFImageUtil.bitmapFromPath(getIntent().getStringExtra("path"), MAX_SIZE, MAX_SIZE, null);
		if (src == null) {
			showToast("图片读取失败", null);
			finish();
			return;
		}
		int size = Math.min(src.getWidth(), src.getHeight());
		// The square is centred. For an 800 x 600 picture, size is 600, with x offset 100 and y
		// offset 0.
		mSquare = Bitmap.createBitmap(src, (src.getWidth() - size) / 2, (src.getHeight() - size) / 2, size, size);
		// Only larger squares are shrunk, e.g. 1000 becomes 640; smaller squares are kept as they
		// are.
		if (size > MAX_SIZE) {
			mSquare = Bitmap.createScaledBitmap(mSquare, MAX_SIZE, MAX_SIZE, true);
		}
		ImageView iv = new ImageView(this);
		iv.setImageBitmap(mSquare);
		setContentView(iv);
		addMenu("确定", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each tap writes a new file named by the clock. AllFolderImagesActivity forwards
				// this intent as its own result.
				String path = FileUitl.getCacheFileDir() + "/cut_" + System.currentTimeMillis() + ".jpg";
				FFImageUtil.saveBitmap(path, mSquare);
				setResult(RESULT_OK, new Intent().putExtra("path", path));
				finish();
			}
		});
	}
}
