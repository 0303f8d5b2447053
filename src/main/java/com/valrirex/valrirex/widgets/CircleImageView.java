/*
 * An ImageView that clips its drawing to a circle centred in the view. Each onDraw rebuilds a
 * circle path from the current size, clips the canvas to it, and lets ImageView draw inside that
 * clip.
 */
package com.valrirex.valrirex.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView drawn inside the largest circle that fits it.
 */
public class CircleImageView extends ImageView {

	private final Path path = new Path();

	public CircleImageView(Context context) {
		this(context, null);
	}

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Older hardware canvases cannot clip to a path.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			setLayerType(LAYER_TYPE_SOFTWARE, null);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The path is rebuilt each time, so a view that changes size still gets a centred circle;
		// for example, 200 by 120 px gives centre (100, 60) and radius 60.
		path.reset();
		path.addCircle(getWidth() / 2f, getHeight() / 2f, Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
		// Saving and then restoring to this count keeps the clip from reaching whatever the canvas
		// draws after this view.
		int save = canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restoreToCount(save);
	}
}
