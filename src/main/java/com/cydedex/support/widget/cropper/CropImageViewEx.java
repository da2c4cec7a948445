/*
 * Lets the user drag the eight points of a closed polygon over an image. Points are kept as
 * fractions of the view's width and height, so they follow any view size. Each draw pass converts
 * them to pixels, strokes the edges, shades everything outside the polygon and marks each point
 * with a dot. On touch-down the first node within a radius is picked, and it then moves by the
 * finger's delta. Down and up are also reported to an optional CropTouchStatus listener.
 */
package com.cydedex.support.widget.cropper;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.view.ViewConfigurationCompat;

import com.cydedex.R;
import com.cydedex.support.util.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

public class CropImageViewEx extends AppCompatImageView {

	/**
	 * Touch radius in pixels around a node's centre, read from a dimension resource in init.
	 */
	private int EFFECTIVE_TOUCH_AREA;
	/**
	 * Order matters: each node is joined to the next one, and the last is joined back to the
	 * first.
	 */
	private List<Node> mNodes;
	private CropTouchStatus mTouchStatus;

	private Paint mPaint, mPaintEdgeLine, mPathPaint;
	private Path mPath;

	// 判断是否是可以滑动
	private boolean mIsTouchable = false;
	private boolean isFullScreen = false;
	/**
	 * Index into mNodes of the node grabbed on ACTION_DOWN; it is only meaningful while
	 * mIsTouchable is true.
	 */
	private int mTouchNode;

	public CropImageViewEx(Context context) {
		this(context, null);
	}

	public CropImageViewEx(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public CropImageViewEx(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context, attrs);
	}

	private void init(Context context, AttributeSet attrs) {
		initPainters();
		initDefaultNodes();
		mPath = new Path();
		mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(context));
		EFFECTIVE_TOUCH_AREA = getResources().getDimensionPixelOffset(R.dimen.x24);
	}

	/**
	 * The default outline runs down the left side, across the bottom, up the right side and back
	 * along the top at quarter positions, so it frames the middle half of the view.
	 */
	private void initDefaultNodes() {
		mNodes = new ArrayList<Node>(8);
		mNodes.add(new Node(0.25f, 0.25f));
		mNodes.add(new Node(0.25f, 0.5f));
		mNodes.add(new Node(0.25f, 0.75f));
		mNodes.add(new Node(0.5f, 0.75f));
		mNodes.add(new Node(0.75f, 0.75f));
		mNodes.add(new Node(0.75f, 0.5f));
		mNodes.add(new Node(0.75f, 0.25f));
		mNodes.add(new Node(0.5f, 0.25f));
	}

	private void initPainters() {
		int edgecolor = getResources().getColor(R.color.color_accent);
		mPaint = new Paint();
		mPaint.setColor(edgecolor);
		mPaint.setAntiAlias(true);

		mPaintEdgeLine = new Paint();
		mPaintEdgeLine.setColor(edgecolor);
		mPaintEdgeLine.setAntiAlias(true);
		mPaintEdgeLine.setStrokeWidth(getResources().getDimension(R.dimen.x2));

		mPathPaint = new Paint();
		mPathPaint.setColor(getResources().getColor(R.color.alpha_65_black));
		mPathPaint.setAlpha(100);
		mPathPaint.setAntiAlias(true);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		drawNodeLines(canvas);
		// Must follow drawNodeLines, which rebuilds the mPath that this call fills.
		drawSelectedArea(canvas);
		drawCircles(canvas);
	}

	private void drawNodeLines(Canvas canvas) {
		int h = getHeight();
		int w = getWidth();
		for (int i = 0; i < mNodes.size(); i++) {
			Node node = mNodes.get(i);
			if (i == 0) {
				// The path is reset only when starting from node 0, so each frame rebuilds it from
				// scratch.
				mPath.reset();
				mPath.moveTo(node.x * w, node.y * h);
			}
			if (i == mNodes.size() - 1) {
				// 画最后一条边
				Node nodef = mNodes.get(0);
				canvas.drawLine(node.x * w, node.y * h, nodef.x * w, nodef.y * h, mPaintEdgeLine);
				mPath.lineTo(nodef.x * w, nodef.y * h);
				mPath.close();
			} else {
				Node nodef = mNodes.get(i + 1);
				canvas.drawLine(node.x * w, node.y * h, nodef.x * w, nodef.y * h, mPaintEdgeLine);
				mPath.lineTo(nodef.x * w, nodef.y * h);
			}
		}

	}

	private void drawSelectedArea(Canvas canvas) {
		// Adding the whole-view rectangle under EVEN_ODD turns the polygon into a hole, so only
		// the area outside it is shaded.
		mPath.setFillType(Path.FillType.EVEN_ODD);
		mPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CCW);
		canvas.drawPath(mPath, mPathPaint);
	}

	private void drawCircles(Canvas canvas) {
		int h = getHeight();
		int w = getWidth();

		// 画圆点
		for (int i = 0; i < mNodes.size(); i++) {
			Node node = mNodes.get(i);
			// The radius is a fixed 20 pixels and is not scaled by density.
			canvas.drawCircle(node.x * w, node.y * h, 20, mPaint);
		}
	}

	/**
	 * Clamps a node into the 0..1 range so it cannot leave the view; for example, x = 1.08 becomes
	 * 1.
	 */
	private void checkNode(Node node) {
		if (node.x < 0)
			node.x = 0;
		if (node.x > 1)
			node.x = 1;
		if (node.y < 0)
			node.y = 0;
		if (node.y > 1)
			node.y = 1;
	}

	private boolean chekcTouchable(float x, float y) {
		int w = getWidth();
		int h = getHeight();

		for (int i = 0; i < mNodes.size(); i++) {
			// Compares squared distances to avoid a square root. With a 24-pixel radius, a touch
			// 10 px off in both axes gives 200 < 576 and counts as a hit. The first matching node
			// in list order wins.
			if ((mNodes.get(i).x * w - x) * (mNodes.get(i).x * w - x)
					+ (mNodes.get(i).y * h - y) * (mNodes.get(i).y * h - y) < EFFECTIVE_TOUCH_AREA
							* EFFECTIVE_TOUCH_AREA) {
				mTouchNode = i;
				return true;
			}
		}
		return false;
	}

	public List<Node> getNodes() {
		return mNodes;
	}

	/**
	 * Outside full-screen mode, the width is the screen width and the height keeps the drawable's
	 * aspect ratio. For example, a 1000x500 drawable on a 1080-pixel screen gives 1080x540. A
	 * drawable must be set on that path.
	 */
	public int[] getPicSize() {
		int[] imagesize = null;
		if (isFullScreen) {
			imagesize = new int[] { getWidth(), getHeight() };
		} else {
			imagesize = new int[2];
			imagesize[0] = DisplayUtils.getScreenWidth(getContext());
			Drawable drawable = getDrawable();
			imagesize[1] = (int) ((1f * drawable.getIntrinsicHeight()) / drawable.getIntrinsicWidth() * imagesize[0]);
		}
		return imagesize;

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (isFullScreen || getDrawable() == null) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			int[] imagesize = getPicSize();
			setMeasuredDimension(imagesize[0], imagesize[1]);
		}
	}

	float mLastX = 0, mLastY = 0;

	private int mTouchSlop;
	private boolean mIsDragging;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 获取当前滑动的坐标
		getParent().requestDisallowInterceptTouchEvent(true);
		float curX = event.getX();
		float curY = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mTouchStatus != null) {
				mTouchStatus.onTouchDown();
			}
			mIsTouchable = chekcTouchable(curX, curY);
			if (mIsTouchable) {
				mLastX = curX;
				mLastY = curY;
			}
			break;

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mTouchStatus != null) {
				mTouchStatus.onTouchUp();
			}
			getParent().requestDisallowInterceptTouchEvent(false);
			mIsDragging = false;
			mIsTouchable = false;
			break;

		case MotionEvent.ACTION_MOVE:
			float dx = curX - mLastX;
			float dy = curY - mLastY;
			if (mIsTouchable) {
				if (Math.abs(dx) > mTouchSlop || Math.abs(dy) > mTouchSlop) {
					mIsDragging = true;
				} else {
					mIsDragging = false;
				}
				Node node = mNodes.get(mTouchNode);
				// The pixel delta is turned into a fraction of the view; 30 px in a 600 px wide
				// view adds 0.05.
				node.x += dx / getWidth();
				node.y += dy / getHeight();
				checkNode(node);

				// Keeping the last point means each move applies only the change since the
				// previous event.
				mLastX = curX;
				mLastY = curY;
				invalidate();
			}
			break;

		default:
			break;
		}

		// Always returns true so the view keeps receiving the rest of the gesture.
		return true;
	}

	public void setFullScreen(boolean isFullScreen) {
		this.isFullScreen = isFullScreen;
	}

	/**
	 * Replaces the list contents in place, so the list object returned by getNodes stays the same.
	 * The Node objects from out are shared, so later drags change them.
	 */
	public void updateDatas(List<Node> out) {
		if (null == mNodes) {
			mNodes = new ArrayList<>();
		} else {
			mNodes.clear();
		}
		mNodes.addAll(out);
		invalidate();
	}

	public void setTouchStatus(CropTouchStatus touchStatus) {
		this.mTouchStatus = touchStatus;
	}
}
