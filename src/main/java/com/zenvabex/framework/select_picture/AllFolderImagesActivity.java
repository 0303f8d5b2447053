/*
 * Lets the user pick one picture or several from the device. onCreate reads the mode from the
 * intent extras, builds a square-celled grid, and starts a background thread that runs findImages;
 * the thread posts the found paths back to the main thread. In multiple-choice mode, taps toggle
 * paths in selected and refresh the confirm menu, which returns the list. In single-choice mode, a
 * tap returns the path at once, or first passes it through CutImageActivity via onActivityResult.
 */
package com.zenvabex.framework.select_picture;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.zenvabex.framework.base.FFBaseActivity;
import com.zenvabex.framework.utils.FFLogUtil;
import com.zenvabex.framework.utils.FFUtils;
import com.zenvabex.framework.utils.FileUitl;
import com.valrirex.valrirex.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;

/**
 * Picks pictures of the device. Multiple choice returns the paths in the ArrayList extra "data";
 * single choice returns one in "path", cropped by CutImageActivity first when asked.
 */
public class AllFolderImagesActivity extends FFBaseActivity {

	private static final int REQUEST_CUT = 0x51;
	private static final String[] IMAGE_SUFFIXES = { ".jpg", ".jpeg", ".png", ".gif", ".webp", ".bmp" };

	private final ArrayList<String> images = new ArrayList<String>();
	private final ArrayList<String> selected = new ArrayList<String>();
	private boolean mutil;
	private boolean crop;
	/** -1: no limit. */
	private int max;
	private String confirmText;
	private Button confirm;
	private BaseAdapter adapter;

	/**
	 * Pass max -1 for no limit. confirmText becomes the menu label, followed by the selection
	 * count.
	 */
	public static void skipToForResultMutil(Activity activity, int requestCode, int max, String confirmText) {
		activity.startActivityForResult(new Intent(activity, AllFolderImagesActivity.class).putExtra("mutil", true).putExtra("max", max)
				.putExtra("confirmText", confirmText), requestCode);
	}

	public static void skipToForResult(Activity activity, boolean crop, int requestCode) {
		activity.startActivityForResult(new Intent(activity, AllFolderImagesActivity.class).putExtra("crop", crop), requestCode);
	}

	/**
	 * A new file path in the cache, for a camera picture.
	 */
	public static String getCameraCache() {
		// Only builds a path string. Uniqueness rests on the millisecond clock, so two calls in
		// the same millisecond give the same path.
		return FileUitl.getCacheFileDir() + "/camera_" + System.currentTimeMillis() + ".jpg";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ff_activity_select_pic_gallery);
		setTitle("选择图片");
		mutil = getIntent().getBooleanExtra("mutil", false);
		crop = getIntent().getBooleanExtra("crop", false);
		max = getIntent().getIntExtra("max", -1);
		confirmText = getIntent().getStringExtra("confirmText");
		if (mutil) {
			confirm = addMenu(confirmText, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (selected.isEmpty()) {
						showToast("请选择图片", null);
						return;
					}
					setResult(RESULT_OK, new Intent().putStringArrayListExtra("data", selected));
					finish();
				}
			});
			// confirm exists only in multiple-choice mode, so refreshConfirm must only run on
			// mutil paths; onPick returns before reaching it in single mode.
			refreshConfirm();
		}
		// Each cell is a third of the display width, square, e.g. 1080 px gives 360 x 360. The
		// same size is passed to the loader so pictures are decoded near cell size.
		final int size = FFUtils.getDisWidth() / 3;
		adapter = new BaseAdapter() {
			@Override
			public int getCount() {
				return images.size();
			}

			@Override
			public String getItem(int position) {
				return images.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				if (convertView == null) {
					convertView = getLayoutInflater().inflate(R.layout.ff_item_selectpic_images_single_folder, parent, false);
					// Layout params are set only on inflation; recycled cells keep them.
					convertView.setLayoutParams(new AbsListView.LayoutParams(size, size));
				}
				String path = getItem(position);
				// The loader tags the view with this path, so a recycled cell ignores a decode
				// still running for its previous position.
				NativeImageLoader.loadImage((ImageView) convertView.findViewById(R.id.image), path, size, size);
				ImageView check = (ImageView) convertView.findViewById(R.id.iv_check);
				check.setVisibility(mutil ? View.VISIBLE : View.GONE);
				check.setImageResource(selected.contains(path) ? R.drawable.btn_yes_selected : R.drawable.btn_no_selected);
				return convertView;
			}
		};
		GridView gridView = getView(R.id.gridview);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onPick(images.get(position));
			}
		});
		// The MediaStore query and the directory walk can be slow, so they run off the main
		// thread. images itself is only changed in the posted runnable on the main thread, where
		// the adapter reads it.
		new Thread() {
			@Override
			public void run() {
				final ArrayList<String> found = findImages();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						images.addAll(found);
						adapter.notifyDataSetChanged();
						if (found.isEmpty()) {
							showToast("没有找到图片", null);
						}
					}
				});
			}
		}.start();
	}

	private void onPick(String path) {
		if (!mutil) {
			if (crop) {
				CutImageActivity.skipToForResult(this, path, REQUEST_CUT);
			} else {
				setResult(RESULT_OK, new Intent().putExtra("path", path));
				finish();
			}
			return;
		}
		// The contains check comes first, so an already chosen picture can be unselected even at
		// the limit. With max 3 and three chosen, a fourth tap only shows the toast and changes
		// nothing.
		if (selected.contains(path)) {
			selected.remove(path);
		} else if (max != -1 && selected.size() >= max) {
			showToast("最多只能选择" + max + "张图片", null);
			return;
		} else {
			selected.add(path);
		}
		refreshConfirm();
		adapter.notifyDataSetChanged();
	}

	private void refreshConfirm() {
		// With confirmText "OK" this gives "OK(2/9)" when max is 9, or "OK(2)" with no limit.
		confirm.setText(confirmText + "(" + selected.size() + (max == -1 ? "" : "/" + max) + ")");
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a confirmed crop is forwarded, with CutImageActivity's "path" extra. A cancelled
		// crop leaves the grid open for another choice.
		if (requestCode == REQUEST_CUT && resultCode == RESULT_OK) {
			setResult(RESULT_OK, data);
			finish();
		}
	}

	/**
	 * The pictures that MediaStore knows, newest first, then any other picture files under
	 * Pictures and DCIM.
	 */
	private ArrayList<String> findImages() {
		// Keeps insertion order and drops duplicates, so a file found both by MediaStore and by
		// the folder walk appears once, at its MediaStore position.
		LinkedHashSet<String> paths = new LinkedHashSet<String>();
		// A failing query, such as a SecurityException without storage permission, is logged, and
		// the folder walk below still runs.
		try {
			Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] { MediaStore.Images.Media.DATA }, null, null,
					MediaStore.Images.Media.DATE_ADDED + " DESC");
			if (cursor != null) {
				while (cursor.moveToNext()) {
					String path = cursor.getString(0);
					// Skips MediaStore rows whose file no longer exists.
					if (path != null && new File(path).isFile()) {
						paths.add(path);
					}
				}
				cursor.close();
			}
		} catch (RuntimeException e) {
			FFLogUtil.e("AllFolderImagesActivity", e);
		}
		ArrayList<File> files = new ArrayList<File>();
		collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), files);
		collect(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), files);
		Collections.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				// Arguments are reversed to sort by lastModified descending, so the newest files
				// come first.
				return Long.compare(b.lastModified(), a.lastModified());
			}
		});
		for (File file : files) {
			paths.add(file.getAbsolutePath());
		}
		return new ArrayList<String>(paths);
	}

	private static void collect(File dir, ArrayList<File> out) {
		// A null directory or a null listing (not a directory, or unreadable) ends this branch of
		// the recursion.
		File[] children = dir == null ? null : dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				collect(child, out);
			} else {
				// Lower-cased so that ".JPG" also matches the suffix list.
				String name = child.getName().toLowerCase();
				for (String suffix : IMAGE_SUFFIXES) {
					if (name.endsWith(suffix)) {
						out.add(child);
						// Stops at the first matching suffix so each file is added once.
						break;
					}
				}
			}
		}
	}
}
