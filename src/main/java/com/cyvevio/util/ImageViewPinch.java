/*
 * All zoom and pan state lives in one Matrix, which is changed in place and reapplied after each
 * change. onSizeChanged resets it to fit the picture, a pinch scales it and a one-finger drag
 * moves it.
 */
package com.cyvevio.util;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * Image view that shows its picture fitted and centred in its bounds, then zooms with a pinch and
 * pans with one finger, through its image matrix.
 */
public class ImageViewPinch extends ImageView {
	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private float lastX;
	private float lastY;

	public ImageViewPinch(Context context) {
		super(context);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Scaling builds on the current matrix, so a factor of 1.1 applied at 2x zoom
				// gives 2.2x, centred on the fingers.
				matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				setImageMatrix(matrix);
				return true;
			}
		});
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		Drawable picture = getDrawable();
		if (picture != null) {
			// For example, a 200x100 picture in a 400x400 view scales by 2 to 400x200 and sits 100
			// pixels down.
			matrix.setRectToRect(new RectF(0, 0, picture.getIntrinsicWidth(), picture.getIntrinsicHeight()),
					new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
			setImageMatrix(matrix);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			lastX = event.getX();
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			// Panning pauses during a pinch or while several fingers are down, but lastX and lastY
			// are still updated below, so a later drag starts from the current position.
			if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
				matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
				setImageMatrix(matrix);
			}
			lastX = event.getX();
			lastY = event.getY();
			break;
		}
		// Returning true claims the gesture from its first down event, so the detector and this
		// view receive every later event.
		return true;
	}
}
