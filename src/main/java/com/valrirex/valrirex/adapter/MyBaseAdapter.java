package com.valrirex.valrirex.adapter;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valrirex.valrirex.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * List adapter over a list of I, with one holder H per row view. The holder is made by its no-arg
 * constructor, and each View field is filled with the view whose R.id has the field's name;
 * fields whose id is not in the row layout stay null.
 * With setLoadMore(true), a footer row follows the data while hasMore is true. Binding it starts
 * loadMore() unless a load is running; loadSuccess()/loadFaile() end the load, and a failed footer
 * retries on click.
 */
public abstract class MyBaseAdapter<H, I> extends BaseAdapter {

	private static final HashMap<String, Integer> ids = new HashMap<String, Integer>();
	private static final Handler handler = new Handler(Looper.getMainLooper());

	protected Activity activity;
	private final Class<? extends H> holderClass;
	private final int layoutId;
	private List<I> data;

	private boolean loadMore;
	private boolean hasMore = true;
	private boolean isLoading;
	private boolean isFaile;

	public MyBaseAdapter(Activity activity, Class<? extends H> holderClass, int layoutId) {
		this.activity = activity;
		this.holderClass = holderClass;
		this.layoutId = layoutId;
	}

	public MyBaseAdapter(Activity activity, Class<? extends H> holderClass, int layoutId, List<I> data) {
		this(activity, holderClass, layoutId);
		this.data = data;
	}

	public abstract void initView(H holder, int position, I item);

	/**
	 * Called once for each new holder.
	 */
	public void onGetView(H holder) {
	}

	/**
	 * Called once for each new holder, with the position it is first made for.
	 */
	public void onGetView(H holder, int position) {
	}

	/**
	 * Layout of the row; 0 keeps the adapter's layout.
	 */
	public int getItemViewId(int position) {
		return 0;
	}

	public int getViewTypeCount1() {
		return 1;
	}

	public int getItemViewType1(int position) {
		return 0;
	}

	public void loadMore() {
	}

	private int getDataSize() {
		return data == null ? 0 : data.size();
	}

	private boolean isFooter(int position) {
		return loadMore && hasMore && position == getDataSize();
	}

	@Override
	public int getCount() {
		return getDataSize() + (loadMore && hasMore ? 1 : 0);
	}

	@Override
	public I getItem(int position) {
		return position >= 0 && position < getDataSize() ? data.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// The last type is the load-more footer's.
		return getViewTypeCount1() + 1;
	}

	@Override
	public int getItemViewType(int position) {
		return isFooter(position) ? getViewTypeCount1() : getItemViewType1(position);
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (isFooter(position)) {
			return getFooterView(convertView, parent);
		}
		View view = convertView;
		H holder;
		if (view == null || view.getTag() == null) {
			int id = getItemViewId(position);
			view = LayoutInflater.from(activity).inflate(id == 0 ? layoutId : id, parent, false);
			holder = newHolder(view);
			view.setTag(holder);
			onGetView(holder);
			onGetView(holder, position);
		} else {
			holder = (H) view.getTag();
		}
		initView(holder, position, getItem(position));
		return view;
	}

	private H newHolder(View view) {
		try {
			Constructor<? extends H> constructor = holderClass.getDeclaredConstructor();
			constructor.setAccessible(true);
			H holder = constructor.newInstance();
			for (Class<?> c = holderClass; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					if (Modifier.isStatic(field.getModifiers()) || !View.class.isAssignableFrom(field.getType()))
						continue;
					int id = getId(field.getName());
					View v = id == 0 ? null : view.findViewById(id);
					if (field.getType().isInstance(v)) {
						field.setAccessible(true);
						field.set(holder, v);
					}
				}
			}
			return holder;
		} catch (Exception e) {
			throw new RuntimeException("holder " + holderClass.getName(), e);
		}
	}

	private static int getId(String name) {
		Integer id = ids.get(name);
		if (id == null) {
			try {
				id = R.id.class.getField(name).getInt(null);
			} catch (Exception e) {
				id = 0;
			}
			ids.put(name, id);
		}
		return id;
	}

	private View getFooterView(View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = LayoutInflater.from(activity).inflate(R.layout.ff_item_bottom_more, parent, false);
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (isFaile) {
						isFaile = false;
						notifyDataSetChanged();
					}
				}
			});
		}
		view.findViewById(R.id.progress_bar_parent).setVisibility(isFaile ? View.GONE : View.VISIBLE);
		((TextView) view.findViewById(R.id.tv_message)).setText(isFaile ? "加载失败，点击重试" : "正在加载...");
		if (!isFaile && !isLoading) {
			isLoading = true;
			// Started after this layout pass, so loadMore may change the data.
			handler.post(new Runnable() {

				@Override
				public void run() {
					loadMore();
				}
			});
		}
		return view;
	}

	public void setLoadMore(boolean loadMore) {
		this.loadMore = loadMore;
	}

	public void loadSuccess() {
		isLoading = false;
		isFaile = false;
	}

	public void loadFaile() {
		isLoading = false;
		isFaile = true;
		notifyDataSetChanged();
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	public boolean isHasMore() {
		return hasMore;
	}

	/**
	 * Empties the data and starts paging again from the first page.
	 */
	public void reset() {
		if (data != null)
			data.clear();
		hasMore = true;
		isLoading = false;
		isFaile = false;
	}

	public List<I> getData() {
		return data;
	}

	public void setData(List<I> data) {
		this.data = data;
	}

	public void addData(List<I> data) {
		if (this.data == null)
			this.data = new ArrayList<I>();
		this.data.addAll(data);
	}
}
