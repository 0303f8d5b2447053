/*
 * Shows one user's posts (the "uid" extra) in a paged list, titled with the "name" extra. refresh
 * posts myshowlist with the id of the last loaded post as a cursor, appends the results to data,
 * which backs the adapter, and tells the adapter whether more pages exist. The adapter's loadMore
 * calls refresh. Each row shows up to three square thumbnails, a date, and text that folds at five
 * lines, with each post's expand state kept in isSpan.
 */
package com.valrirex.valrirex;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenvabex.framework.appbase.BaseActivity;
import com.zenvabex.framework.appbase.SP;
import com.zenvabex.framework.base.FFContext;
import com.zenvabex.framework.http.FFExtraParams;
import com.zenvabex.framework.http.FFNetWorkCallBack;
import com.zenvabex.framework.imageloader.FFImageLoader;
import com.zenvabex.framework.utils.FFUtils;
import com.valrirex.valrirex.adapter.MyBaseAdapter;
import com.valrirex.valrirex.resultbean.DynamicDetial;
import com.valrirex.valrirex.resultbean.DynamicListResult;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class UserDynamicActivity extends BaseActivity {

	public static class UserDynamicHolder {
		private ImageView imageView1;
		private ImageView imageView2;
		private ImageView imageView3;
		private ImageView[] ivs;
		private TextView tv_time;
		private TextView tv_content;
		protected TextView tv_display_all;
		protected TextView tv_num;
	}

	private ListView lv_dynamic;
	private MyBaseAdapter<UserDynamicHolder, DynamicDetial> adapter;
	private int lastId;
	/**
	 * Maps a post id to its expanded flag; an id with no entry counts as collapsed.
	 */
	private HashMap<Integer, Boolean> isSpan = new HashMap<Integer, Boolean>();

	private boolean isSpan(int id) {
		Boolean is = isSpan.get(id);
		if (is == null)
			return false;
		return is;
	}

	private final List<DynamicDetial> data = new ArrayList<DynamicDetial>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_dynamic);
		lv_dynamic = (ListView) findViewById(R.id.lv_dynamic);
		adapter = new MyBaseAdapter<UserDynamicHolder, DynamicDetial>(this, UserDynamicHolder.class, R.layout.item_ones_dynamic, data) {
			// Thumbnail side, e.g. with a 1080 px display, getPx(22)=66 and getPx(8)=24:
			// contentWidth is 1014 and width is 1014/3 - 24 = 314.
			final int contentWidth = FFUtils.getDisWidth() - FFUtils.getPx(22);
			final int width = contentWidth / 3 - FFUtils.getPx(8);
			final SimpleDateFormat sdf = new SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA);

			@Override
			public void initView(UserDynamicHolder holder, int position, final DynamicDetial item) {
				// Recycled rows are reset first; the third image's parent is INVISIBLE rather than
				// GONE, so it keeps its space until a third image exists.
				for (ImageView view : holder.ivs)
					view.setVisibility(View.GONE);
				int size = FFUtils.isListEmpty(item.getImage()) ? 0 : item.getImage().size();
				((View) holder.imageView3.getParent()).setVisibility(View.INVISIBLE);
				for (int i = 0; i < size && i < 3; i++) {
					holder.ivs[i].setVisibility(View.VISIBLE);
					if (i == 2)
						((View) holder.imageView3.getParent()).setVisibility(View.VISIBLE);
					FFImageLoader.load_base((FFContext) activity, item.getImage().get(i), holder.ivs[i], true, width, width,
						R.drawable.shape_image_defult, false, null);
					holder.ivs[i].setTag(item.getImage().get(i));
				}
				// With more than three images, the third slot is loaded again with a different
				// last flag and a count is shown, e.g. 5 images gives "共5张图片".
				if (size > 3) {
					FFImageLoader.load_base((FFContext) activity, item.getImage().get(2), holder.ivs[2], true, width, width,
						R.drawable.shape_image_defult, true, null);
					holder.ivs[2].setTag(item.getImage().get(2));
					holder.tv_num.setVisibility(View.VISIBLE);
					holder.tv_num.setText("共" + size + "张图片");
				} else
					holder.tv_num.setVisibility(View.GONE);
				holder.tv_content.setText(item.getContent());
				// createtime is in seconds; the 1000l literal makes the conversion to milliseconds
				// a long multiplication.
				holder.tv_time.setText(sdf.format(new Date(item.getCreatetime() * 1000l)));
				// The toggle appears only when the measured text is longer than five widths of the
				// display minus getPx(30); such posts show 5 lines collapsed or up to 1000
				// expanded, and shorter posts show up to 100.
				if (FFUtils.getTextViewLength(holder.tv_content, item.getContent()) > (FFUtils.getDisWidth() - FFUtils.getPx(30)) * 5) {
					holder.tv_display_all.setVisibility(View.VISIBLE);
					if (UserDynamicActivity.this.isSpan(item.getId())) {
						holder.tv_content.setMaxLines(1000);
						holder.tv_display_all.setText("收起");
					} else {
						holder.tv_content.setMaxLines(5);
						holder.tv_display_all.setText("全部");
					}
					holder.tv_display_all.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Flips this post's flag by id and redraws, so the state survives row
							// recycling.
							isSpan.put(item.getId(), !UserDynamicActivity.this.isSpan(item.getId()));
							notifyDataSetChanged();
						}
					});
				} else {
					holder.tv_content.setMaxLines(100);
					holder.tv_display_all.setVisibility(View.GONE);
				}
			}

			@Override
			public void onGetView(UserDynamicHolder holder) {
				// Runs once per new holder: sizes each thumbnail to a width-by-width square, and a
				// tap opens BigPicActivity with the URL that initView stored in the view's tag.
				holder.ivs = new ImageView[] { holder.imageView1, holder.imageView2, holder.imageView3 };
				for (ImageView iv : holder.ivs) {
					iv.getLayoutParams().width = width;
					iv.getLayoutParams().height = width;
				}
				for (ImageView iv : holder.ivs)
					iv.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							startActivity(new Intent(UserDynamicActivity.this.context(), BigPicActivity.class).putExtra("img", v.getTag().toString()));
						}
					});
			}

			@Override
			public void loadMore() {
				UserDynamicActivity.this.refresh();
			}
		};
		adapter.setLoadMore(true);
		lv_dynamic.setAdapter(adapter);
		lv_dynamic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (adapter.getItem(position) != null)
					startActivity(new Intent(context(), DynamicActivity.class).putExtra("id", adapter.getItem(position).getId()));
			}
		});
		setTitle(getIntent().getStringExtra("name") + "的动态");
	}

	private void refresh() {
		// "正在获取" is passed only for the first page (lastId 0); later pages send the last post's id
		// as the cursor.
		post("https://api.service.example/api/show/myshowlist", lastId == 0 ? "正在获取" : null, null, DynamicListResult.class,
			new FFNetWorkCallBack<DynamicListResult>() {
				@Override
				public void onSuccess(DynamicListResult response, FFExtraParams extra) {
					if (response.getData() != null)
						data.addAll(response.getData());
					// An empty or null page ends paging; lastId moves only when a page has items,
					// so a retry after failure sends the same cursor.
					adapter.setHasMore(response.getData() != null && response.getData().size() != 0);
					adapter.loadSuccess();
					if (!FFUtils.isListEmpty(response.getData()))
						lastId = response.getData().get(response.getData().size() - 1).getId();
					adapter.notifyDataSetChanged();
				}

				@Override
				public boolean onFail(FFExtraParams extra) {
					adapter.loadFaile();
					return false;
				}
			}, "token", SP.getToken(), "uid", getIntent().getIntExtra("uid", 0), "id", lastId);
	}
}
