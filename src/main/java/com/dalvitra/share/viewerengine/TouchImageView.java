package com.dalvitra.share.viewerengine;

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
 * An image page that zooms with two fingers (1x to 4x) and pans with one while zoomed. The
 * pagers set refitOnLayout before they build a page and after they destroy one: the next image laid out is
 * then fitted to the view anew.
 */
public class TouchImageView extends ImageView {

	public static boolean refitOnLayout = false;

	private static final float MAX_SCALE = 4f;
	private final Matrix matrix = new Matrix();
	private final ScaleGestureDetector scaleDetector;
	private final PointF last = new PointF();
	private float fitScale = 1f;
	private float scale = 1f;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context,
				new ScaleGestureDetector.SimpleOnScaleGestureListener() {
					@Override
					public boolean onScale(ScaleGestureDetector detector) {
						float factor = Math.max(1f / scale,
								Math.min(detector.getScaleFactor(), MAX_SCALE / scale));
						scale *= factor;
						matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
						keepInside();
						return true;
					}
				});
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed || refitOnLayout) {
			refitOnLayout = false;
			fit();
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		fit();
	}

	/** The whole image, centred, as large as the view allows. */
	private void fit() {
		Drawable d = getDrawable();
		if (d == null || getWidth() == 0 || getHeight() == 0 || d.getIntrinsicWidth() <= 0) {
			return;
		}
		float w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
		fitScale = Math.min(getWidth() / w, getHeight() / h);
		scale = 1f;
		matrix.setScale(fitScale, fitScale);
		matrix.postTranslate((getWidth() - w * fitScale) / 2, (getHeight() - h * fitScale) / 2);
		setImageMatrix(matrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			last.set(event.getX(), event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			if (!scaleDetector.isInProgress() && scale > 1f) {
				matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
				keepInside();
			}
			last.set(event.getX(), event.getY());
			break;
		}
		// While not zoomed the pager keeps the swipe.
		getParent().requestDisallowInterceptTouchEvent(scale > 1f);
		return true;
	}

	/** Keeps the image over the view: centred where it is smaller, edge to edge where larger. */
	private void keepInside() {
		Drawable d = getDrawable();
		if (d == null) {
			return;
		}
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		matrix.mapRect(r);
		float dx = r.width() <= getWidth() ? (getWidth() - r.width()) / 2 - r.left
				: Math.min(0, -r.left) + Math.max(0, getWidth() - r.right);
		float dy = r.height() <= getHeight() ? (getHeight() - r.height()) / 2 - r.top
				: Math.min(0, -r.top) + Math.max(0, getHeight() - r.bottom);
		matrix.postTranslate(dx, dy);
		setImageMatrix(matrix);
	}
}
