// Stand-in for the PullToRefresh library: a vertical layout with a header line above the view it
// wraps. Dragging down by more than 60dp while the wrapped view is at its top fires onRefresh;
// onRefreshComplete() ends the refresh (and does nothing when none is running).
package com.handmark.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Only a drag down from the top is handled, and the header is a plain line of text that is shown
 * or hidden. The library's PullToRefreshBase also supports pulling from the end, selected through
 * its Mode setting, and scrolls an animated loading header into view as the user drags.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onRefresh(PullToRefreshBase<V> refreshView);
	}

	private final T refreshableView;
	private final TextView header;
	private final int touchSlop;
	private final float pullDistance;
	private OnRefreshListener<T> listener;
	private boolean refreshing;
	private float downY = -1;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		pullDistance = 60 * context.getResources().getDisplayMetrics().density;
		header = new TextView(context);
		header.setGravity(Gravity.CENTER);
		header.setPadding(0, touchSlop, 0, touchSlop);
		header.setVisibility(GONE);
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		refreshableView = createRefreshableView(context, attrs);
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Whether the wrapped view shows its top, so that a drag down means a refresh. */
	protected abstract boolean isReadyForPull();

	public final T getRefreshableView() {
		return refreshableView;
	}

	public final void setOnRefreshListener(OnRefreshListener<T> listener) {
		this.listener = listener;
	}

	public final void onRefreshComplete() {
		refreshing = false;
		header.setVisibility(GONE);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (refreshing) {
			return false;
		}
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			downY = isReadyForPull() ? ev.getY() : -1;
		} else if (ev.getAction() == MotionEvent.ACTION_MOVE && downY >= 0) {
			return ev.getY() - downY > touchSlop;
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (refreshing) {
			return false;
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = isReadyForPull() ? ev.getY() : -1;
			return downY >= 0;
		case MotionEvent.ACTION_MOVE:
			if (downY < 0) {
				return false;
			}
			header.setText(ev.getY() - downY > pullDistance ? "松开刷新" : "下拉刷新");
			header.setVisibility(ev.getY() > downY ? VISIBLE : GONE);
			return true;
		case MotionEvent.ACTION_UP:
			if (downY >= 0 && ev.getY() - downY > pullDistance) {
				refreshing = true;
				header.setText("正在刷新...");
				header.setVisibility(VISIBLE);
				if (listener != null) {
					listener.onRefresh(this);
				}
			} else {
				header.setVisibility(GONE);
			}
			downY = -1;
			return true;
		case MotionEvent.ACTION_CANCEL:
			header.setVisibility(GONE);
			downY = -1;
			return true;
		}
		return false;
	}
}
