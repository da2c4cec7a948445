package com.cydedex.support.widget.cropper;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import com.cydedex.R;
import com.cydedex.support.util.DisplayUtils;
import com.cydedex.support.util.Logger;
import com.cydedex.support.widget.cropper.edge.Edge;
import com.cydedex.support.widget.cropper.handle.Handle;
import com.cydedex.support.widget.cropper.util.HandleUtil;

/**
 * Image view with a rectangular crop window on top. The window's edges are held in Edge
 * coordinates, in view pixels, and corners or sides are dragged through a Handle.
 */
public class CropImageView extends AppCompatImageView {
	private static final String TAG = CropImageView.class.getName();

	private CropTouchStatus mTouchStatus;

	/**
	 * ImageView中图片的坐标点
	 */
	private RectF mBitmapRect = new RectF();

	/**
	 * 边框线条宽度
	 */
	private float mBorderThickness;

	/**
	 * 边框线条画笔
	 */
	private Paint mBorderPaint;

	/**
	 * 四角线条宽度
	 */
	private float mCornerThickness;

	/**
	 * 四角线条长度
	 */
	private float mCornerLength;

	/**
	 * 四角线条画笔
	 */
	private Paint mCornerPaint;

	/**
	 * 辅助线画笔
	 */
	private Paint mGuidelinePaint;

	/**
	 * 区域以外画笔
	 */
	private Paint mSurroundingAreaOverlayPaint;

	/**
	 * 拖动点的范围
	 */
	private float mHandleRadius;

	/**
	 * 临界点
	 */
	private float mSnapRadius;

	/**
	 * 已选择的点
	 */
	private Handle mPressedHandle;
	private PointF mTouchOffset = new PointF();

	public CropImageView(Context context) {
		super(context);
		init(context, null);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	public CropImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	/**
	 * The four strips are drawn inside the crop edges, so the border never reaches past the crop
	 * window. The window must be wider and taller than mBorderThickness.
	 */
	private void drawBorder(Canvas canvas) {
		float sx = Edge.LEFT.getCoordinate();
		float sy = Edge.TOP.getCoordinate();
		float ex = Edge.RIGHT.getCoordinate();
		float ey = Edge.BOTTOM.getCoordinate();
		Logger.logInfo("left = " + sx + ", top = " + sy + ", right = " + ex + ", bottom = " + ey);
		canvas.drawRect(sx, sy, ex, sy + mBorderThickness, mBorderPaint);
		canvas.drawRect(sx, sy, sx + mBorderThickness, ey, mBorderPaint);
		canvas.drawRect(ex - mBorderThickness, sy, ex, ey, mBorderPaint);
		canvas.drawRect(sx, ey - mBorderThickness, ex, ey, mBorderPaint);
	}

	/**
	 * Each corner is an L of two filled bars, lineLength long and lineThickness wide, drawn inside
	 * the crop window.
	 */
	private void drawCorners(Canvas canvas) {

		float left = Edge.LEFT.getCoordinate();
		float top = Edge.TOP.getCoordinate();
		float right = Edge.RIGHT.getCoordinate();
		float bottom = Edge.BOTTOM.getCoordinate();

		float lineLength = mCornerLength;
		float lineThickness = mCornerThickness;

		// Top-left corner: left side
		canvas.drawRect(left, top, left + lineThickness, top + lineLength, mCornerPaint);

		// Top-left corner: top side
		canvas.drawRect(left, top, left + lineLength, top + lineThickness, mCornerPaint);

		// Top-right corner: right side
		canvas.drawRect(right - lineLength, top, right, top + lineThickness, mCornerPaint);

		// Top-right corner: top side
		canvas.drawRect(right - lineThickness, top, right, top + lineLength, mCornerPaint);

		// Bottom-left corner: left side
		canvas.drawRect(left, bottom - lineLength, left + lineThickness, bottom, mCornerPaint);

		// Bottom-left corner: bottom side
		canvas.drawRect(left, bottom - lineThickness, left + lineLength, bottom, mCornerPaint);

		// Bottom-right corner: right side
		canvas.drawRect(right - lineThickness, bottom - lineLength, right, bottom, mCornerPaint);

		// Bottom-right corner: bottom side
		canvas.drawRect(right - lineLength, bottom - lineThickness, right, bottom, mCornerPaint);
	}

	/**
	 * The top and bottom strips span the full bitmap width. The side strips only run between top
	 * and bottom, so no area gets the translucent overlay twice.
	 */
	private void drawDarkenedSurroundingArea(Canvas canvas) {
		RectF bitmapRect = mBitmapRect;

		float left = Edge.LEFT.getCoordinate();
		float top = Edge.TOP.getCoordinate();
		float right = Edge.RIGHT.getCoordinate();
		float bottom = Edge.BOTTOM.getCoordinate();

		canvas.drawRect(bitmapRect.left, bitmapRect.top, bitmapRect.right, top, mSurroundingAreaOverlayPaint);
		canvas.drawRect(bitmapRect.left, bottom, bitmapRect.right, bitmapRect.bottom, mSurroundingAreaOverlayPaint);
		canvas.drawRect(bitmapRect.left, top, left, bottom, mSurroundingAreaOverlayPaint);
		canvas.drawRect(right, top, bitmapRect.right, bottom, mSurroundingAreaOverlayPaint);
	}

	/**
	 * The guidelines show only while a handle is held. Releasing the touch hides them on the next
	 * draw.
	 */
	private void drawGuidelines(Canvas canvas) {
		if (mPressedHandle == null) {
			return;
		}
		float left = Edge.LEFT.getCoordinate();
		float top = Edge.TOP.getCoordinate();
		float right = Edge.RIGHT.getCoordinate();
		float bottom = Edge.BOTTOM.getCoordinate();
		// For a crop width of 300, the vertical lines fall at left + 100 and right - 100.
		float oneThirdCropWidth = Edge.getWidth() / 3;

		// Draw vertical guidelines.
		float x1 = left + oneThirdCropWidth;
		canvas.drawLine(x1, top, x1, bottom, mGuidelinePaint);
		float x2 = right - oneThirdCropWidth;
		canvas.drawLine(x2, top, x2, bottom, mGuidelinePaint);

		// Draw horizontal guidelines.
		float y1 = top + Edge.getHeight() / 3;
		canvas.drawLine(left, y1, right, y1, mGuidelinePaint);
		float y2 = bottom - Edge.getHeight() / 3;
		canvas.drawLine(left, y2, right, y2, mGuidelinePaint);
	}

	/**
	 * Returns the part of the view the image covers, clipped to the view bounds. With no drawable
	 * it returns an empty rect.
	 */
	private RectF getBitmapRect() {
		Drawable drawable = getDrawable();
		if (drawable == null) {
			return new RectF();
		}

		float[] matrixValues = new float[9];
		getImageMatrix().getValues(matrixValues);
		final float scaleX = matrixValues[Matrix.MSCALE_X];
		final float scaleY = matrixValues[Matrix.MSCALE_Y];
		final float transX = matrixValues[Matrix.MTRANS_X];
		final float transY = matrixValues[Matrix.MTRANS_Y];
		int[] imagesize = getPicSize();
		// For example, a picture width of 2000 at scale 0.5 gives w = 1000.
		int w = Math.round(imagesize[0] * scaleX);
		int h = Math.round(imagesize[1] * scaleY);

		// A negative translation means the image starts off-screen, so the visible rect starts at
		// the view edge.
		float left = Math.max(transX, 0f);
		float top = Math.max(transY, 0f);
		float right = Math.min(w + left, getWidth());
		float bottom = Math.min(h + top, getHeight());
		Logger.logInfo("left = " + left + ", top = " + top + ", right = " + right + ", bottom = " + bottom);
		return new RectF(left, top, right, bottom);

	}

	private void init(Context context, AttributeSet attrs) {
		final Resources resources = context.getResources();

		// Sets up the paint for the guidelines and border.

		mBorderPaint = new Paint();
		mBorderPaint.setStyle(Paint.Style.FILL);
		mBorderPaint.setColor(resources.getColor(R.color.white));

		mGuidelinePaint = new Paint();
		mGuidelinePaint.setStyle(Paint.Style.STROKE);
		mGuidelinePaint.setStrokeWidth(resources.getDimension(R.dimen.crop_guideline_thickness));
		mGuidelinePaint.setColor(resources.getColor(R.color.alpha_65_white));

		mSurroundingAreaOverlayPaint = new Paint();
		mSurroundingAreaOverlayPaint.setStyle(Paint.Style.FILL);
		mSurroundingAreaOverlayPaint.setColor(resources.getColor(R.color.alpha_65_black));

		mCornerPaint = new Paint();
		mCornerPaint.setStyle(Paint.Style.FILL);
		mCornerPaint.setColor(resources.getColor(R.color.color_accent));

		mHandleRadius = resources.getDimension(R.dimen.crop_target_radius);
		mSnapRadius = resources.getDimension(R.dimen.crop_snap_radius);
		mBorderThickness = resources.getDimension(R.dimen.crop_border_thickness);
		mCornerThickness = resources.getDimension(R.dimen.crop_corner_thickness);
		mCornerLength = resources.getDimension(R.dimen.crop_corner_length);
		// The image is stretched to the view, so the image matrix holds only scale and
		// translation.
		setScaleType(ImageView.ScaleType.FIT_XY);
	}

	/**
	 * Initialize the crop window edges from the image bitmap rect.
	 * 
	 * @param bitmapRect the image bitmap rect
	 */
	private void initCropWindow(RectF bitmapRect) {
		// The crop window starts out covering the whole visible image.
		Edge.LEFT.setCoordinate(bitmapRect.left + 0);
		Edge.TOP.setCoordinate(bitmapRect.top + 0);
		Edge.RIGHT.setCoordinate(bitmapRect.right - 0);
		Edge.BOTTOM.setCoordinate(bitmapRect.bottom - 0);
	}

	private void onActionDown(float x, float y) {

		float left = Edge.LEFT.getCoordinate();
		float top = Edge.TOP.getCoordinate();
		float right = Edge.RIGHT.getCoordinate();
		float bottom = Edge.BOTTOM.getCoordinate();

		// A touch that lands on no handle within mHandleRadius leaves mPressedHandle null, so the
		// move and up events do nothing.
		mPressedHandle = HandleUtil.getPressedHandle(x, y, left, top, right, bottom, mHandleRadius);
		if (mPressedHandle == null) {
			return;
		}
		// Calculate the offset.
		HandleUtil.getOffset(mPressedHandle, x, y, left, top, right, bottom, mTouchOffset);

		invalidate();
	}

	private void onActionMove(float x, float y) {
		if (mPressedHandle == null) {
			return;
		}
		// Adjust the coordinates for the finger position's offset (i.e. the
		// distance from the initial touch to the precise handle location).
		// We want to maintain the initial touch's distance to the pressed
		// handle so that the crop window size does not "jump".
		x += mTouchOffset.x;
		y += mTouchOffset.y;

		// Now perform the move.
		mPressedHandle.updateCropWindow(x, y, mBitmapRect, mSnapRadius);
		invalidate();
	}

	private void onActionUp() {
		if (mPressedHandle == null) {
			return;
		}
		// Clearing the handle ends the drag and hides the guidelines.
		mPressedHandle = null;
		invalidate();
	}

	/**
	 * Returns the crop in bitmap pixels, or null when the drawable is not a BitmapDrawable.
	 */
	public Bitmap getCroppedImage() {
		Bitmap croppedBitmap = null;
		Drawable d = getDrawable();
		if (d != null && (d instanceof BitmapDrawable)) {
			final float[] matrixValues = new float[9];
			getImageMatrix().getValues(matrixValues);

			// Get the scale and offset of the output original
			// bitmap size compared to the current Bitmap size.
			Bitmap b = ((BitmapDrawable) d).getBitmap();
			// FIT_XY stretches the bitmap over the view through the drawable's bounds, which the
			// image matrix does not hold.
			final float scaleX = matrixValues[Matrix.MSCALE_X] * getWidth() / b.getWidth();
			final float scaleY = matrixValues[Matrix.MSCALE_Y] * getHeight() / b.getHeight();
			final float transX = matrixValues[Matrix.MTRANS_X];
			final float transY = matrixValues[Matrix.MTRANS_Y];

			// If the user crops while the image is scaled over the
			// view bounds, part of the image may not be in view.
			// Therefore, add the part of the image outside of the
			// bounds as well to the offset value.
			final float offsetX = transX < 0 ? Math.abs(transX) : 0;
			final float offsetY = transY < 0 ? Math.abs(transY) : 0;


			// Maps view coordinates back to bitmap pixels. With scaleX 0.5, LEFT 100 and transX 0,
			// x = 200.
			float x = (offsetX + Edge.LEFT.getCoordinate()) / scaleX;
			float y = (offsetY + Edge.TOP.getCoordinate()) / scaleY;

			// The width and height of the output bitmap the
			// current bitmap size.
			float width = Math.min(Edge.getWidth() / scaleX, b.getWidth() - x);
			// Width and height are clamped so the region stays inside the bitmap. The int casts
			// then round them down.
			float height = Math.min(Edge.getHeight() / scaleY, b.getHeight() - y);

			// Finally, create the output bitmap.
			croppedBitmap = Bitmap.createBitmap(b, (int) x, (int) y, (int) width, (int) height);
		}
		return croppedBitmap;
	}

	/**
	 * Returns {x, y, width, height} in getPicSize units, not in bitmap pixels.
	 */
	public float[] getCroppedImageScale() {

		float[] matrixValues = new float[9];
		getImageMatrix().getValues(matrixValues);

		// Get the scale and offset of the output original
		// bitmap size compared to the current Bitmap size.
		float scaleX = matrixValues[Matrix.MSCALE_X];
		float scaleY = matrixValues[Matrix.MSCALE_Y];
		float transX = matrixValues[Matrix.MTRANS_X];
		float transY = matrixValues[Matrix.MTRANS_Y];

		// If the user crops while the image is scaled over the
		// view bounds, part of the image may not be in view.
		// Therefore, add the part of the image outside of the
		// bounds as well to the offset value.
		float offsetX = transX < 0 ? Math.abs(transX) : 0;
		float offsetY = transY < 0 ? Math.abs(transY) : 0;

		float x = (offsetX + Edge.LEFT.getCoordinate()) / scaleX;
		float y = (offsetY + Edge.TOP.getCoordinate()) / scaleY;

		int[] imageSize = getPicSize();
		// The width and height of the crop area in picture
		// coordinates.
		float width = Math.min(Edge.getWidth() / scaleX, imageSize[0] - x);
		float height = Math.min(Edge.getHeight() / scaleY, imageSize[1] - y);
		return new float[] {x, y, width, height};
	}

	/**
	 * When not full screen, the size is the screen width with the drawable's aspect ratio kept. In
	 * that mode a drawable must be set.
	 */
	public int[] getPicSize() {
		int[] imagesize = null;
		if (isFullScreen) {
			imagesize = new int[] {getWidth(), getHeight()};
		} else {
			imagesize = new int[2];
			imagesize[0] = DisplayUtils.getScreenWidth(getContext());
			Drawable drawable = getDrawable();
			// For example, a 1920x1080 drawable on a screen 1080 wide gives 1080 * 1080 / 1920 =
			// 607.
			imagesize[1] = (int) ((1f * drawable.getIntrinsicHeight()) / drawable.getIntrinsicWidth() * imagesize[0]);
		}
		return imagesize;

	}

	/**
	 * Order matters: the overlay goes over the image, then the guidelines, border and corners go
	 * on top of the overlay.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		// Draw outside of the crop window.
		super.onDraw(canvas);
		drawDarkenedSurroundingArea(canvas);

		// Draw rule of thirds guidelines.
		drawGuidelines(canvas);

		// Draw border
		drawBorder(canvas);

		// Draw the corner edges
		drawCorners(canvas);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The rect is rebuilt after every layout, because size and image matrix may have changed.
		mBitmapRect = getBitmapRect();

		// This resets the crop window to the full image on each layout, replacing any earlier
		// setDetectionAera or drag.
		initCropWindow(mBitmapRect);
	}

	private boolean isFullScreen = false;

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (isFullScreen || getDrawable() == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			// When not full screen, the view is sized to the picture, so the stretched image keeps
			// its aspect ratio.
			int[] imagesize = getPicSize();
			setMeasuredDimension(imagesize[0], imagesize[1]);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// A disabled view ignores touches and lets them pass to other views.
		if (!isEnabled()) {
			return false;
		}

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mTouchStatus != null) {
				mTouchStatus.onTouchDown();
			}
			onActionDown(event.getX(), event.getY());
			// Returning true on down is what makes the later move and up events arrive here.
			return true;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mTouchStatus != null) {
				mTouchStatus.onTouchUp();
			}
			// Lets the parent intercept touches again once the drag ends.
			getParent().requestDisallowInterceptTouchEvent(false);
			onActionUp();
			return true;

		case MotionEvent.ACTION_MOVE:
			onActionMove(event.getX(), event.getY());
			// Keeps a scrolling parent from taking over the gesture while a handle is dragged.
			if (mPressedHandle != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return true;

		default:
			return false;
		}
	}

	/**
	 * 设置边框位置
	 */
	public void setDetectionAera(float sx, float sy, float ex, float ey) {
		RectF bitmapRect = getBitmapRect();
		float left = bitmapRect.left;
		float top = bitmapRect.top;
		float right = bitmapRect.right;
		float bottom = bitmapRect.bottom;
		float w = right - left;
		float h = bottom - top;

		Logger.logInfo("bitmapRect.left = " + left + ", top = " + top + ", right = " + right + ", bottom = " + bottom);
		// With left 0 and w 1000, sx 0.1 and ex 0.5 give LEFT 100 and RIGHT 500 + 100 = 600.
		Edge.LEFT.setCoordinate(left + w * sx);
		Edge.TOP.setCoordinate(top + h * sy);
		Edge.RIGHT.setCoordinate(right - (right - ex * w - w * sx));
		Edge.BOTTOM.setCoordinate(bottom - (bottom - ey * h - h * sy));
		Logger.logInfo("Edge.LEFT.getCoordinate() = " + Edge.LEFT.getCoordinate()
		    + ", TOP = " + Edge.TOP.getCoordinate()
		    + ", RIGHT = " + Edge.RIGHT.getCoordinate()
		    + ", BOTTOM = " + Edge.BOTTOM.getCoordinate());
		invalidate();
	}

	public void setFullScreen(boolean isFullScreen) {
		this.isFullScreen = isFullScreen;
	}

	public void setTouchStatus(CropTouchStatus touchStatus) {
		this.mTouchStatus = touchStatus;
	}
}
