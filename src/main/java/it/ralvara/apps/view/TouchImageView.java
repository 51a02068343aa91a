/*
 * matrix holds the image transform, and saveScale holds the zoom relative to the fitted size. fit
 * resets both whenever the drawable or the view size changes. Pinches and zoomed drags change the
 * matrix, and each change ends in keepInside, which moves the image back so it is centred or
 * leaves no gap.
 */
package it.ralvara.apps.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView fitted to its size that zooms with a pinch, between the fitted
 * size and MAX_SCALE times it, and is dragged while zoomed.
 */
public class TouchImageView extends ImageView {

	private static final float MAX_SCALE = 4f;
	private Matrix matrix = new Matrix();
	private float saveScale = 1f;
	private PointF last = new PointF();
	private ScaleGestureDetector scaleDetector;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// The new total zoom is clamped to [1, MAX_SCALE], and the matrix is scaled by its
				// ratio to the old one. At 3.5, a factor of 1.5 gives 5.25, clamped to 4, so
				// postScale uses 4/3.5.
				float scale = Math.max(1f, Math.min(MAX_SCALE, saveScale * detector.getScaleFactor()));
				matrix.postScale(scale / saveScale, scale / saveScale, detector.getFocusX(), detector.getFocusY());
				saveScale = scale;
				keepInside();
				return true;
			}
		});
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		// Drags only while zoomed and with no pinch under way; the shift is measured from the
		// previous event's point.
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress() && saveScale > 1f) {
			matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
			keepInside();
		}
		// Updated on every event, so the first move after a finger goes down is measured from the
		// down point.
		last.set(event.getX(), event.getY());
		return true;
	}

	/** The whole image centred in the view, unzoomed. */
	private void fit() {
		Drawable drawable = getDrawable();
		// setImageDrawable can run inside the ImageView constructor, before this class's field
		// initialisers, while matrix is still null. With no size yet, the next onSizeChanged does
		// the fit instead.
		if (matrix == null || drawable == null || drawable.getIntrinsicWidth() <= 0 || getWidth() == 0 || getHeight() == 0)
			return;
		// A 2000x2000 image in a 1000x500 view scales by min(0.5, 0.25) = 0.25 to 500x500, then
		// moves 250 right to be centred.
		float scale = Math.min((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight());
		matrix.setScale(scale, scale);
		matrix.postTranslate((getWidth() - scale * drawable.getIntrinsicWidth()) / 2, (getHeight() - scale * drawable.getIntrinsicHeight()) / 2);
		saveScale = 1f;
		setImageMatrix(matrix);
	}

	/** Centres the image where it is smaller than the view, else leaves no gap at its edges. */
	private void keepInside() {
		Drawable drawable = getDrawable();
		if (drawable != null) {
			RectF rect = new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			matrix.mapRect(rect);
			matrix.postTranslate(shift(rect.left, rect.right, getWidth()), shift(rect.top, rect.bottom, getHeight()));
		}
		setImageMatrix(matrix);
	}

	private static float shift(float start, float end, int size) {
		// A side that fits is centred: length 300 in 500 starting at 50 moves by 50. A longer side
		// is pulled until no gap remains: start 20 moves by -20, and an end at 400 in 500 moves by
		// 100.
		if (end - start <= size)
			return (size - (end - start)) / 2 - start;
		if (start > 0)
			return -start;
		return end < size ? size - end : 0;
	}
}
