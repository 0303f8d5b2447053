/*
 * A snapping wheel built on ScrollView. setItems pads the list with offset empty rows at each end
 * and adds one TextView per row, so setOffset has to come first. onMeasure shrinks the rows when
 * the height is short and recentres the selection. On touch-up, scrollerTask polls the scroll
 * position until it stops, then snaps and reports. onScrollChanged recolours rows as the wheel
 * moves.
 */
package com.valrirex.valrirex.widgets;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of text rows. offset empty rows pad the items above and below, so
 * offset * 2 + 1 rows show and the middle one is selected. A row is 40dp high, or less where the
 * wheel is given less height, so that all those rows fit. When scrolling stops the wheel snaps
 * to a row and reports it: selectedIndex counts the padding rows, so the first item is reported
 * as offset.
 */
public class WhellViews extends ScrollView {

	public interface OnWheelViewListener {
		void onSelected(int selectedIndex, String item);
	}

	/**
	 * Poll interval in milliseconds: a scroll counts as stopped when two readings 50 ms apart
	 * match.
	 */
	private static final int NEWCHECK = 50;

	private final LinearLayout views;
	private final int maxItemHeight;
	private int itemHeight;
	private List<String> items;
	private int offset = 1;
	/**
	 * Index into the padded items list, so the first real item is offset, not 0.
	 */
	private int selectedIndex = 1;
	private int initialY;
	private OnWheelViewListener onWheelViewListener;

	private final Runnable scrollerTask = new Runnable() {

		@Override
		public void run() {
			int newY = getScrollY();
			// Still moving, so store the position and check again later; fling scrolling goes on
			// after ACTION_UP.
			if (initialY != newY) {
				initialY = newY;
				postDelayed(scrollerTask, NEWCHECK);
				return;
			}
			// Rounds to the nearest row. With itemHeight 120 and a stop at y 250, remainder 10 is
			// not over 60, so divided stays 2; the wheel scrolls to 240 and, with offset 1,
			// reports index 3.
			int remainder = initialY % itemHeight;
			int divided = initialY / itemHeight;
			if (remainder > itemHeight / 2)
				divided++;
			selectedIndex = clamp(divided) + offset;
			smoothScrollTo(0, clamp(divided) * itemHeight);
			// With no listener or no items yet, the snap still happens but nothing is reported.
			if (onWheelViewListener != null && items != null)
				onWheelViewListener.onSelected(selectedIndex, items.get(selectedIndex));
		}
	};

	public WhellViews(Context context) {
		this(context, null);
	}

	public WhellViews(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 40dp in pixels, kept as the ceiling; onMeasure may lower itemHeight but never raise it
		// above this.
		maxItemHeight = itemHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, getResources().getDisplayMetrics());
		setVerticalScrollBarEnabled(false);
		views = new LinearLayout(context);
		views.setOrientation(LinearLayout.VERTICAL);
		addView(views);
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public void setItems(List<String> list) {
		items = new ArrayList<String>();
		for (int i = 0; i < offset; i++)
			items.add("");
		items.addAll(list);
		for (int i = 0; i < offset; i++)
			items.add("");
		views.removeAllViews();
		for (String item : items) {
			TextView tv = new TextView(getContext());
			tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
			tv.setGravity(Gravity.CENTER);
			tv.setSingleLine(true);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
			tv.setText(item);
			views.addView(tv);
		}
		// Selection resets to the first real item; the scroll position itself is left alone.
		selectedIndex = offset;
		refreshItemView(getScrollY());
		requestLayout();
	}

	/**
	 * Shows the item at position (0-based, padding rows not counted) without reporting it.
	 */
	public void setSeletion(int position) {
		// position is clamped to the real items, so callers may pass an out-of-range value.
		final int p = clamp(position);
		selectedIndex = p + offset;
		refreshItemView(p * itemHeight);
		// The scroll is posted so that it runs after the new rows are laid out; before that, the
		// content may be too short to scroll to p * itemHeight.
		post(new Runnable() {

			@Override
			public void run() {
				scrollTo(0, p * itemHeight);
			}
		});
	}

	public void setOnWheelViewListener(OnWheelViewListener onWheelViewListener) {
		this.onWheelViewListener = onWheelViewListener;
	}

	private int clamp(int position) {
		// count is the number of real items. With items null, count is 0 and any position clamps
		// to 0.
		int count = items == null ? 0 : items.size() - offset * 2;
		return Math.max(0, Math.min(position, count - 1));
	}

	private void refreshItemView(int y) {
		// The row nearest the top, shifted by offset, is the middle one. With itemHeight 120,
		// offset 1 and y 250, (250 + 60) / 120 = 2, plus 1 gives row 3.
		int position = (y + itemHeight / 2) / itemHeight + offset;
		for (int i = 0; i < views.getChildCount(); i++) {
			((TextView) views.getChildAt(i)).setTextColor(i == position ? Color.parseColor("#0288CE") : Color.parseColor("#BBBBBB"));
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (items != null) {
			// With offset 1 there are 3 rows, wanting 360 px at a 120 px row. If the parent allows
			// only 300, rows become 100 px each.
			int rows = offset * 2 + 1, height = maxItemHeight * rows;
			if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED)
				height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
			// Integer division can leave a few pixels unused; the wheel is then measured at
			// exactly itemHeight * rows.
			if (height / rows != itemHeight) {
				itemHeight = height / rows;
				for (int i = 0; i < views.getChildCount(); i++)
					views.getChildAt(i).getLayoutParams().height = itemHeight;
				// the selected row stays in the middle
				setSeletion(selectedIndex - offset);
			}
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(itemHeight * rows, MeasureSpec.EXACTLY);
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		refreshItemView(t);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_UP) {
			// Polling starts from the release position, and any earlier pending check is dropped
			// so that only one loop runs.
			initialY = getScrollY();
			removeCallbacks(scrollerTask);
			postDelayed(scrollerTask, NEWCHECK);
		}
		return super.onTouchEvent(ev);
	}
}
