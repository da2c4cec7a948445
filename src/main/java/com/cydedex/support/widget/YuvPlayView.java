/*
 * Shows a decoded video stream and plays its audio, with drag, pinch, double-tap zoom and edge
 * auto-scroll. When OpenGL is available, YUV planes go to YuvRenderer through setVideoData and
 * requestRender; otherwise RGB pixels are copied into a bitmap and drawn on the holder canvas by
 * setRenderRgb. onLayout fits mLayoutView, the scale-1 video area; mDrawView is the zoomed and
 * panned target rectangle that gestures, auto-scroll and the renderer viewport all share.
 * setVideoSize must be called with a positive size before frames are drawn, because it sizes the
 * renderer or bitmap and sets mIsLayoutOk. Frames and audio are accepted only between
 * surfaceCreated and surfaceDestroyed.
 */
package com.cydedex.support.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;

import java.lang.reflect.Field;

import com.cydedex.R;
import com.cydedex.audio.AudioPlayer;
import com.cydedex.engine.YuvRenderer;
import com.cydedex.support.util.DeviceSupport;
import com.cydedex.support.util.NetworkUtils;

@SuppressLint("HandlerLeak")
public class YuvPlayView extends GLSurfaceView {
	/**
	 * Evaluated once at class load, so every instance takes the same path: GL renderer with
	 * gestures, or canvas bitmap drawing with touch gestures ignored.
	 */
	public static final boolean isSupportOpengl = DeviceSupport.isOpenGlSupported();

	/**
	 * Decides how onLayout fits mLayoutView: FIT_XY fills the view, FIT_X uses full width with
	 * height width/mViewRatio centred vertically, and FIT_Y uses full height with width
	 * height*mViewRatio centred horizontally. initAttrs picks a constant by ordinal, so the order
	 * must match the attribute's integer values.
	 */
	public static enum ScaleType {
		FIT_XY(0),
		FIT_X(1),
		FIT_Y(2);

		final int nativeInt;
		private ScaleType(int num) {
			nativeInt = num;
		}
	}

	/**
	 * Names the edge of the content to reveal during auto-scroll; NULL makes both setAutoScroll
	 * and checkNeedMove do nothing.
	 */
	public static enum Direction{
		LEFT,
		UP,
		RIGHT,
		DOWN,
		NULL
	}

	/**
	 * Called from onActionUp when a horizontal swipe of more than 40 px ends after the last drag
	 * step could not pan horizontally; move_x is the signed x distance since touch down, and
	 * move_y is always 0.
	 */
	public interface YuvPlayViewMoveListener {
		public void canMoveFrame(float move_x, float move_y);
	}

	public static final int MSG_REQUEST_LAYOUT = 1;
	public static final int MSG_INVALID_BITMAP = 2;
	public static final int MSG_SIMGLE_CLICK_EVENT = 3;
	public static final int MSG_AUTO_SCROLL = 4;
	/**
	 * Milliseconds a single tap's click is held back; a second tap inside this window cancels the
	 * click and toggles zoom instead.
	 */
	private static final int DOUBLE_CLICK_MAX_TIME_STEP = 200;

	protected GestureDetector mGestureDetector;
	protected SurfaceHolder	mHolder;
	protected YuvRenderer		mYUVRender = null;
	protected Bitmap	mRenderBitmap = null;
	
	final AudioPlayer mAudioPlayer = new AudioPlayer();

	protected int mStreamWidth = 0;
	protected int mStreamHeight = 0;

	/**
	 * Width/height ratio used by onMeasure and by FIT_X/FIT_Y in onLayout; while it is positive it
	 * overrides the stream's own aspect.
	 */
	protected float	mViewRatio = (16.0f/9.0f);
	/**
	 * Set only once the stream size has reached the renderer (on the GL thread) or the bitmap
	 * exists; frame delivery is dropped while false.
	 */
	protected boolean mIsLayoutOk = false;
	/**
	 * True from surfaceCreated to surfaceDestroyed; gates video frames and audio.
	 */
	protected boolean mIsSurfaceOk = false;
	/**
	 * Zoom factor everywhere is mDrawView.width() / mLayoutView.width(), so this rectangle is the
	 * 1.0 reference.
	 */
	final Rect mLayoutView = new Rect(0, 0, 0, 0);
	/**
	 * Bitmap的目标区域
	 */
	final Rect mDrawView = new Rect(0, 0, 0, 0);
	/**是否滑动到边**/
	private boolean canMoveFrame = true;
	/** 最大的比例**/
	protected float maxScale = 3.0f;
	/** 最小的比例**/
	protected float minScale = 1.0f;
	/** 拉伸视屏样式 **/
	protected ScaleType scaleType = ScaleType.FIT_XY;
	/** true 可以缩放**/
	protected boolean scaleEnabled = true;
	/**
	 * Kept here instead of passed to super; the internal touch listener and the delayed click
	 * message invoke them.
	 */
	OnClickListener onClickListener;
	OnTouchListener onTouchListener;
	protected
	/** 多哟缩放 **/
	enum TouchMode {NONE, DRAG, ZOOM}
	/**
	 * DRAG after a first finger goes down and ZOOM after a second one; reset to NONE on any
	 * pointer or final up.
	 */
	TouchMode touchMode = TouchMode.NONE;
	/**
	 * Touch-down position; onActionUp measures the whole swipe from it.
	 */
	PointF startPoint = new PointF(0, 0);
	/**
	 * Position at which the last drag step was applied, so each move step is the delta since then.
	 */
	PointF endPoint = new PointF(0, 0);
	/**
	 * Zoom focus in view pixels, shifted up by statusHeight when not full screen.
	 */
	Point centerPoint = new Point();
	/**
	 * startDist is replaced after every applied zoom step, so each ratio compares against the
	 * previous step rather than the gesture's start.
	 */
	float 	startDist, endDist;
	long singleClickTime = 0;
	boolean mIsFullScreen = false;

	/**
	 * Runs only on OpenGL devices. After ACTION_POINTER_UP the mode is NONE, so the remaining
	 * finger neither drags nor zooms until a new ACTION_DOWN.
	 */
	protected void onActionEvent(MotionEvent event) {
		if(isSupportOpengl){
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				onActionDown(event);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				onActionPterDown(event);
				break;
			case MotionEvent.ACTION_MOVE:
				onActionMove(event);
				break;
			case MotionEvent.ACTION_POINTER_UP:
				onActionPterUp(event);
				touchMode = TouchMode.NONE;
				break;
			case MotionEvent.ACTION_UP:
				onActionUp(event);
				touchMode = TouchMode.NONE;
				break;
			default:
				touchMode = TouchMode.NONE;
				break;
			}
		}
	}

	protected void onActionDown(MotionEvent event) {
		touchMode = TouchMode.DRAG;
		startPoint.set(event.getX(), event.getY());
		endPoint.set(event.getX(), event.getY());
	}

	/**
	 * Steps under 10 px on both axes are skipped without moving endPoint, so small moves
	 * accumulate until one passes the threshold. canMoveFrame records only whether this horizontal
	 * step fits the bounds; setMoveFrame clamps each axis separately. For zoom only the direction
	 * of the ratio matters: fingers going from 200 to 215 px apart give 1.075, which is one 0.05
	 * zoom-in step in setScale.
	 */
	protected void onActionMove(MotionEvent event) {
		if (touchMode == TouchMode.DRAG) {
			float move_x = event.getX() - endPoint.x;
			float move_y = event.getY() - endPoint.y;
			if (Math.abs(move_x) > 10 || Math.abs(move_y) > 10) {
				canMoveFrame = checkLeftAndRight(mDrawView.left+move_x, mDrawView.right + move_x);
				setMoveFrame(mDrawView, move_x, move_y);
				endPoint.set(event.getX(), event.getY());
			}
		} else if (touchMode == TouchMode.ZOOM) {
			endDist = getDistance(event);
			if (Math.abs(endDist - startDist) > 10) {
				float smallScrale = endDist / startDist;
				startDist = endDist;
				setScale(smallScrale);
				setCenterPoint(event);
			}
		}
	}

	/**
	 * Uses the total x travel since touch down, not the last step.
	 */
	protected void onActionUp(MotionEvent event) {
		endPoint.set(event.getX(), event.getY());
		float move = event.getX() - startPoint.x;
		if(!canMoveFrame && Math.abs(move) > 40){
			if(mYuvPlayViewMoveListener != null)
				mYuvPlayViewMoveListener.canMoveFrame(move, 0);
		}
	}

	/**
	 * Zoom starts only with at least two pointers, because getDistance reads pointers 0 and 1.
	 */
	protected void onActionPterDown(MotionEvent event) {
		if (event.getPointerCount() > 1) {
			touchMode = TouchMode.ZOOM;
			startDist = getDistance(event);
			setCenterPoint(event);
		}
	}

	protected void onActionPterUp(MotionEvent event) {}

	/**
	 * Uses the midpoint of the first two pointers, or the single pointer's position. Outside full
	 * screen, statusHeight is subtracted from y.
	 */
	protected void setCenterPoint(MotionEvent event) {
		if (event != null) {
			float centerX = 0;
			float centerY = 0;
			if (event.getPointerCount() > 1) {
				centerX = (event.getX(0) + event.getX(1)) / 2;
				centerY = (event.getY(0) + event.getY(1)) / 2;
			} else {
				centerX = event.getX();
				centerY = event.getY();
			}
			if(mIsFullScreen)
				centerPoint.set(Math.round(centerX), Math.round(centerY));
			else
				centerPoint.set(Math.round(centerX), Math.round(centerY)-statusHeight);
		}
	}

	/**
	 * 双击事件
	 */
	final GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// The click is delivered later through MSG_SIMGLE_CLICK_EVENT unless onDoubleTap
			// removes it within 200 ms.
			singleClickTime = System.currentTimeMillis();
			mHandler.sendEmptyMessageDelayed(MSG_SIMGLE_CLICK_EVENT, DOUBLE_CLICK_MAX_TIME_STEP);
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Toggles zoom: below 1.15 it targets maxScale - 0.05, otherwise minScale. For
			// example, a layout width of 1080 and draw width of 1080 give 1.0, so with maxScale 3
			// the target is 2.95. It returns true even if check rejects the rectangle and nothing
			// changes.
			if (scaleEnabled && (System.currentTimeMillis()-singleClickTime <= DOUBLE_CLICK_MAX_TIME_STEP)) {
				mHandler.removeMessages(MSG_SIMGLE_CLICK_EVENT);
				singleClickTime = 0L;
				setCenterPoint(e);
				float smallScale = (float) mDrawView.width()/mLayoutView.width();
				float scale = smallScale < 1.15 ? maxScale - 0.05f : minScale;
				setSpecialScale(scale, smallScale);
				return true;
			}
			return false;

		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			return false;
		}
	};

	/**
	 * Needs at least two pointers; returns the Euclidean distance between pointers 0 and 1.
	 */
	protected float getDistance(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float) Math.sqrt(x * x + y * y);
	}

	/**
	 * Created without an explicit Looper, so it handles messages on the constructing thread;
	 * delayed clicks, layout requests and auto-scroll steps all run there.
	 */
	@SuppressLint("HandlerLeak")
	final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_REQUEST_LAYOUT) {
				requestLayout();
			}else if(msg.what == MSG_SIMGLE_CLICK_EVENT){
				if (onClickListener != null) {
					onClickListener.onClick(YuvPlayView.this);
				}
			}else if(msg.what ==MSG_AUTO_SCROLL){
				setAutoScroll((Direction) msg.obj);
			}
		}
	};

	/**
	 * Moves 24 px per step, with the sign chosen to bring the named edge into view: LEFT shifts
	 * content right (dx +24). While checkNeedMove stays true it moves and reschedules itself every
	 * 40 ms, so the loop ends near the edge or through cancelAutoScroll. The move uses
	 * setMoveFrame, so an out-of-bounds step is dropped.
	 */
	final void setAutoScroll(Direction direction) {
		int dx = 0, dy = 0;
		final int moveSpeed = 24;
		switch (direction) {
		case LEFT:
			dx = moveSpeed;
			break;
		case UP:
			dy = moveSpeed;
			break;
		case RIGHT:
			dx = -moveSpeed;
			break;
		case DOWN:
			dy = -moveSpeed;
			break;
		default:
			break;
		}
		if (checkNeedMove(direction)) {
			setMoveFrame(mDrawView, dx, dy);
			Message msg = new Message();
			msg.what = MSG_AUTO_SCROLL;
			msg.arg1 = dx;
			msg.arg2 = dy;
			msg.obj = direction;
			mHandler.sendMessageDelayed(msg, 40);
		}
	}

	public YuvPlayView(Context context) {
		super(context);
		Init(context, null);
	}

	public YuvPlayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		Init(context, attrs);
	}

	/**
	 * On GL devices it requests an OpenGL ES 2 context, renders only on request, and primes the
	 * renderer and zoom with the still-empty rectangles. The internal touch listener always feeds
	 * the zoom/pan state machine first, then the user listener, and passes the event to the
	 * GestureDetector only when the user listener did not consume it.
	 */
	private void Init(Context context, AttributeSet attrs) {
		initAttrs(attrs);
		mHolder = getHolder();
		mHolder.setFormat(PixelFormat.RGB_565);
		if (isSupportOpengl) {
			setEGLContextClientVersion(2);
			mYUVRender = new YuvRenderer(getContext());
			mYUVRender.setViewport(mDrawView, mLayoutView.height());
			setRenderer(mYUVRender);
			setRenderMode(RENDERMODE_WHEN_DIRTY);
			surfaceChanged(mHolder, 4, mDrawView.width(), mDrawView.height());
			requestRender();
		} else {
			mHolder.addCallback(this);
		}
		mGestureDetector = new GestureDetector(context, simpleOnGestureListener);
		super.setOnTouchListener(new OnTouchListener(){
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				onActionEvent(event);
				boolean err = false;
				if(onTouchListener!=null){
					err |= onTouchListener.onTouch(view, event);
				}
				if(!err){
					err |= mGestureDetector.onTouchEvent(event);
				}
				return err;
			}
			
		});
	}

	/**
	 * In GL mode mIsLayoutOk is cleared, then the new size is applied on the GL thread through
	 * queueEvent, so setVideoData drops frames until the renderer knows the size. The bitmap path
	 * needs positive dimensions, since Bitmap.createBitmap throws otherwise.
	 */
	private void SetRenderWH() {

		if (isSupportOpengl) {
			if (mYUVRender != null && mStreamWidth > 0 && mStreamHeight > 0) {
				mIsLayoutOk = false;
				queueEvent(new Runnable() {

					@Override
					public void run() {
						mYUVRender.setStreamSize(mStreamWidth, mStreamHeight);
						mIsLayoutOk = true;
					}
				});
			}
		} else {
			mRenderBitmap = Bitmap.createBitmap(mStreamWidth, mStreamHeight, Bitmap.Config.ARGB_8888);
			mIsLayoutOk = true;
		}
	}

	/****
	 * 重新计算 图片位置=[目标图片scaleWarp,目标图片scaleHeap,源图片比例ScaleOnly,缩放屏幕中心]
	 * 
	 * @param scaleWarp
	 * @param scaleOnly
	 * @return
	 */
	private Rect computeDrawView(float scaleWarp, float scaleOnly) {
		// First undoes the current zoom scaleOnly around centerPoint to find the offset of a
		// scale-1 rectangle, then shifts that rectangle so it covers the view edges, then scales
		// it by scaleWarp around centerPoint. Example: layout and draw both 0..1000, centre x 500,
		// scaleOnly 1, scaleWarp 1.05 gives offset 0, then left -25 and right 1025.
		Rect scaleView = new Rect();
		float offsetX = centerPoint.x-(centerPoint.x-mDrawView.left)/scaleOnly-mLayoutView.left;
		float offsetY = centerPoint.y-(centerPoint.y-mDrawView.top)/scaleOnly-mLayoutView.top;
		scaleView.left = Math.round(mLayoutView.left+offsetX);
		scaleView.top = Math.round(mLayoutView.top+offsetY);
		scaleView.right = Math.round(offsetX+mLayoutView.right);
		scaleView.bottom = Math.round(mLayoutView.bottom+offsetY);
		if(scaleView.left>=0){//将显示区域移到云台预览区域之内
			scaleView.right = scaleView.right - scaleView.left;
			scaleView.left = 0;
		}
		if(scaleView.top>0){
			scaleView.bottom = scaleView.bottom - scaleView.top;
			scaleView.top = 0;
		}
		if(scaleView.right<getWidth()){
			scaleView.left = scaleView.left + getWidth()-scaleView.right;
			scaleView.right = getWidth();
		}
		if(scaleView.bottom<getHeight()){
			scaleView.top = scaleView.top+getHeight()-scaleView.bottom;
			scaleView.bottom =  getHeight();
		}
		Rect r = new Rect();
		r.left = Math.round(scaleView.left*scaleWarp + centerPoint.x*(1-scaleWarp));
		r.top = Math.round(scaleView.top*scaleWarp + centerPoint.y*(1-scaleWarp));
		r.right = Math.round(scaleView.right*scaleWarp + centerPoint.x*(1-scaleWarp));
		r.bottom = Math.round(scaleView.bottom*scaleWarp + centerPoint.y*(1-scaleWarp));
		return r;
	}

	/**
	 * Bounds for the draw rectangle's width: layout width times maxScale (true) or minScale
	 * (false).
	 */
	protected float widthRange(boolean isMaxWidth) {
		float width = mLayoutView.right-mLayoutView.left;
		float bmpWidth = width * (isMaxWidth?maxScale:minScale);
		return bmpWidth;
	}

	protected float heightRange(boolean isMaxHeight) {
		float height = mLayoutView.bottom-mLayoutView.top;
		float bmpHeight = height * (isMaxHeight?maxScale:minScale);
		return bmpHeight;
	}

	/**
	 * True only when the span covers the view horizontally (left <= 0, right >= getWidth()), left
	 * is no further out than getWidth() - maxWidth, and the width lies between the min and max
	 * ranges. With view and layout 1000 and maxScale 3, left -2100 fails because it is below
	 * -2000.
	 */
	public boolean checkLeftAndRight(float left, float right) {
		float scaleWidth = right - left;
		float maxWidth = widthRange(true);
		float minWidth = widthRange(false);
		if(right<getWidth() || 0< left || left < getWidth()-maxWidth){
			return false;
		}else{
			if(scaleWidth< minWidth || scaleWidth >maxWidth){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Vertical counterpart of checkLeftAndRight, using heightRange and getHeight().
	 */
	public boolean checkTopAndBottom(float top, float bottom) {
		float scaleHeight = bottom - top;
		float maxHeight = heightRange(true);
		float minHeight = heightRange(false);
		if(bottom<getHeight() || 0< top || top < getHeight()-maxHeight){
			return false;
		}else{
			if( scaleHeight< minHeight || scaleHeight >maxHeight){
				return false;
			}
		}
		return true;
	}

	/**
	 * Both axes at once; setScale and setSpecialScale apply a computed rectangle only when this
	 * passes.
	 */
	public boolean check(float left, float top, float right, float bottom) {
		float scaleWidth = right - left;
		float scaleHeight = bottom - top;
		float maxWidth = widthRange(true);
		float maxHeight = heightRange(true);
		float minWidth = widthRange(false);
		float minHeight = heightRange(false);
		if(right<getWidth() || bottom<getHeight() || 0<left || 0< top
								|| left<getWidth()-maxWidth || top<getHeight()-maxHeight ){
			return false;
		}else{
			if( maxWidth<scaleWidth || maxHeight<scaleHeight 
										|| scaleWidth<minWidth || scaleHeight<minHeight){
				return false;
			}
		}
		return true;
	}

	public Point getVideoSize() {
		return new Point(mStreamWidth, mStreamHeight);
	}

	/**
	 * 用RGB数据直接更新视频画面
	 * @param rgb_int32
	 */
	public void setRenderRgb(int[] rgb_int32) {
		// Non-GL path only. The array must hold at least mStreamWidth * mStreamHeight ARGB pixels
		// in rows of mStreamWidth. Locking on the bitmap keeps getSnapBitmap from scaling a
		// half-written frame. The whole stream is drawn scaled into mDrawView.
		if (!isSupportOpengl && mIsSurfaceOk && mIsLayoutOk && mHolder != null && mRenderBitmap != null) {
			synchronized (mRenderBitmap){
				mRenderBitmap.setPixels(rgb_int32, 0, mStreamWidth, 0, 0, mStreamWidth, mStreamHeight);
				Canvas canvas = mHolder.lockCanvas();
				if (canvas != null) {
					if (mRenderBitmap != null) {
						canvas.drawBitmap(mRenderBitmap, new Rect(0, 0, mStreamWidth, mStreamHeight), mDrawView, null);
							mHolder.unlockCanvasAndPost(canvas);
						}
				}
			}
				
		}
	}


	/**
	 * 直接用于更新视频画面
	 *
	 * @param mFrameYy
	 * @param mFrameUu
	 * @param mFrameVv
	 */
	public void setVideoData(byte[] mFrameYy, byte[] mFrameUu, byte[] mFrameVv) {
		// Frames arriving before the surface and layout are ready are dropped silently; each
		// accepted frame triggers one render.
		if (isSupportOpengl && mIsSurfaceOk && mIsLayoutOk && mYUVRender != null) {
			mYUVRender.updateFrame(mFrameYy, mFrameUu, mFrameVv);
			requestRender();
		}
	}

	/**
	 *
	 * @param rawAudio
	 * @param nLen
	 */
	public void setAudioData(byte[] rawAudio, int nLen) {
		// mAudioPlayer is started in surfaceCreated and stopped in surfaceDestroyed, so audio is
		// played only while the surface exists.
		if (mIsSurfaceOk && mAudioPlayer != null) {
			mAudioPlayer.playData(rawAudio, nLen);
		}
	}

	/**
	 * 获取当前帧 图片
	 *
	 * @return
	 */
	public Bitmap getSnapBitmap() {
		return getSnapBitmap(-1, -1);
	}

	/**
	 * 获取当前帧 图片
	 * @param reqW
	 * @param reqH
	 * @return
	 */
	public Bitmap getSnapBitmap(int reqW, int reqH) {
		// A non-positive width or height falls back to the stream size. Returns null when neither
		// a renderer nor a bitmap exists.
		Bitmap snapBitmap = null;
		if (reqW <= 0 || reqH <= 0) {
			reqW = mStreamWidth;
			reqH = mStreamHeight;
		}
		if (isSupportOpengl) {
			if (mYUVRender != null) {
				snapBitmap = mYUVRender.snapshot(reqW, reqH);
			}
		} else if (mRenderBitmap != null) {
			synchronized (mRenderBitmap) {
				snapBitmap = NetworkUtils.scaleBitmap(mRenderBitmap, reqW, reqH);
			}
		}
		return snapBitmap;
	}

	/**
	 * Exceptions from the superclass are caught and ignored here.
	 */
	protected void onDetachedFromWindow() {
		try {
			super.onDetachedFromWindow();
		} catch (Exception ex) {}
	}

	/**
	 * The GL superclass callback runs only in GL mode, but audio start and the surface flag apply
	 * in both modes.
	 */
	public void surfaceCreated(SurfaceHolder holder) {
		if (isSupportOpengl) {
			try {
				super.surfaceCreated(holder);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		mAudioPlayer.start();
		mIsSurfaceOk = true;
	}


	/**
	 * Zoom is reset to the layout rectangle before the GL superclass sees the new size; in canvas
	 * mode nothing happens.
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (isSupportOpengl) {
			try {
				resetScale();
				super.surfaceChanged(holder, format, width, height);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		try {
			super.surfaceDestroyed(holder);
		} catch (Exception ex) {
		}
		mIsSurfaceOk = false;
		mAudioPlayer.stop();
	}

	/**
	 * Full screen uses the display size and ignores the spec. With an exact width and loose
	 * height, height becomes width / mViewRatio (or the stream aspect when the ratio is not
	 * positive): 1080 wide at 16:9 gives 607, used if below an AT_MOST limit. The mirrored case
	 * derives width, and when both are AT_MOST the box is shrunk on one axis to keep the aspect.
	 */
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int measuredWidthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int measuredHeightMode = MeasureSpec.getMode(heightMeasureSpec);
		int viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		int viewHeight = MeasureSpec.getSize(heightMeasureSpec);
		if(mIsFullScreen){
			viewWidth = getResources().getDisplayMetrics().widthPixels;
			viewHeight = getResources().getDisplayMetrics().heightPixels;
		}else{
			if (MeasureSpec.EXACTLY == measuredWidthMode && (MeasureSpec.AT_MOST == measuredHeightMode || MeasureSpec.UNSPECIFIED == measuredHeightMode)) {
				int adjustHeight;
				if (0 < mViewRatio) {
					adjustHeight = (int) (viewWidth / mViewRatio);
				} else {
					if (mStreamWidth == 0 || mStreamHeight == 0) {
						adjustHeight = viewHeight;
					} else {
						adjustHeight = (viewWidth * mStreamHeight / mStreamWidth);
					}
				}
				if (adjustHeight < viewHeight && measuredHeightMode == MeasureSpec.AT_MOST) {
					viewHeight = adjustHeight;
				} else if (viewHeight <= 0 && measuredHeightMode == MeasureSpec.UNSPECIFIED) {
					viewHeight = adjustHeight;
				}
			}else if ((MeasureSpec.EXACTLY == measuredHeightMode) && (MeasureSpec.AT_MOST == measuredWidthMode || MeasureSpec.UNSPECIFIED == measuredWidthMode)) {
				int adjustWidth;
				if (0 < mViewRatio) {
					adjustWidth = (int) (viewHeight * mViewRatio);
				} else {
					if (mStreamWidth == 0 || mStreamHeight == 0) {
						adjustWidth = viewWidth;
					} else {
						adjustWidth = (viewHeight * mStreamWidth / mStreamHeight);
					}
				}
				if (adjustWidth < viewWidth && measuredWidthMode == MeasureSpec.AT_MOST) {
					viewWidth = adjustWidth;
				} else if (viewWidth <= 0 && measuredWidthMode == MeasureSpec.UNSPECIFIED) {
					viewWidth = adjustWidth;
				}
			} else if ((MeasureSpec.AT_MOST == measuredWidthMode && MeasureSpec.AT_MOST == measuredHeightMode)) {
				float aspectRatio = mViewRatio;
				if (aspectRatio <= 0) {
					if (mStreamWidth == 0 || mStreamHeight == 0) {
						aspectRatio = 0;
					} else {
						aspectRatio = ((float) mStreamWidth) / mStreamHeight;
					}
				}
				if (0 < aspectRatio) {
					final int preferHeight = (int) (viewWidth / aspectRatio);
					final int preferWidth = (int) (viewHeight * aspectRatio);
					if (preferHeight < viewHeight) {
						viewHeight = preferHeight;
					} else {
						viewWidth = preferWidth;
					}
				}
			}
		}
		setMeasuredDimension(viewWidth, viewHeight);
	}

	/**
	 * Cached status bar height in pixels; stays 0 until getStatusHeight computes it.
	 */
	private int statusHeight = 0;
	/**
	 * On a change, both rectangles are reset to the fitted area, which drops any zoom. For
	 * example, FIT_X in a 1080x1920 view at 16:9 gives height 607, top 656 and bottom 1263. The
	 * final check runs on every layout: when the fitted area is landscape and wider than the view,
	 * maxScale is lowered to 1.88.
	 */
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (changed) {
			int viewWidth = getWidth();
			int viewHeight = getHeight();

			switch (scaleType) {
			case FIT_X: {
				int adjustHeight = (int) (viewWidth / mViewRatio);
				mLayoutView.left = 0;
				mDrawView.left = 0;
				mLayoutView.right = viewWidth;
				mDrawView.right = viewWidth;
				mLayoutView.top = (viewHeight - adjustHeight) / 2;
				mDrawView.top = mLayoutView.top;
				mLayoutView.bottom = (viewHeight + adjustHeight) / 2;
				mDrawView.bottom = mLayoutView.bottom;
				break;
			}
			case FIT_Y: {
				int adjustWidth = (int) (viewHeight * mViewRatio);
				mLayoutView.top = 0;
				mDrawView.top = 0;
				mLayoutView.bottom = viewHeight;
				mDrawView.bottom = viewHeight;
				mLayoutView.left = (viewWidth - adjustWidth) / 2;
				mDrawView.left = mLayoutView.left;
				mLayoutView.right = (viewWidth + adjustWidth) / 2;
				mDrawView.right = mLayoutView.right;
				break;
			}
			case FIT_XY: {
				mLayoutView.top = 0;
				mDrawView.top = 0;
				mLayoutView.left = 0;
				mDrawView.left = 0;
				mLayoutView.right = viewWidth;
				mDrawView.right = viewWidth;
				mLayoutView.bottom = viewHeight;
				mDrawView.bottom = viewHeight;
				break;
			}
			}

			if (isSupportOpengl && mYUVRender != null) {
				mYUVRender.setViewport(mDrawView, mLayoutView.height());
				if (mIsSurfaceOk && mIsLayoutOk) {
					requestRender();
				}
			}
		}
		if(mLayoutView.width()>mLayoutView.height()){
			if(mLayoutView.width()>getWidth())
				maxScale = 1.88f;
		}
	}

	/**
	 * Renders the unzoomed frame; the gesture bounds treat this rectangle as scale 1.
	 */
	public void resetScale(){
		mDrawView.left = mLayoutView.left;
		mDrawView.top = mLayoutView.top;
		mDrawView.right = mLayoutView.right;
		mDrawView.bottom = mLayoutView.bottom;
		requestRender();
	}

	/**
	 * scaleWarp is the absolute target zoom and scaleOnly the current one; when check fails
	 * mDrawView is left unchanged and false is returned.
	 */
	final boolean setSpecialScale(float scaleWarp, float scaleOnly) {
		if (scaleEnabled) {
			Rect r = computeDrawView(scaleWarp, scaleOnly);
			if (check(r.left, r.top, r.right, r.bottom)) {
				mDrawView.set(r);
				requestRender();
				return true;
			}
		}
		return false;
	}

	/**
	 * @param scale
	 *            大于1即时放大操作，否则缩小
	 * @return
	 */
	protected boolean setScale(float scale) {
		boolean checkScale = false;
		if (!scaleEnabled) {
			return checkScale;
		}
		float scaleOnly = (float) mDrawView.width()/mLayoutView.width();
		float newScale = scaleOnly;
		if (1.f < scale && scaleOnly < maxScale) {
			newScale = scaleOnly + 0.05f;
		} else if (scale < 1.f && minScale < scaleOnly) {
			newScale = scaleOnly - 0.05f;
		}
		if(newScale < minScale){
			newScale = minScale;
		}
		float scaleWarp = newScale>maxScale?maxScale:newScale;
		Rect r = computeDrawView(scaleWarp, scaleOnly);
		if (check(r.left, r.top, r.right, r.bottom)) {
			mDrawView.set(r);
			requestRender();
			checkScale = true;
		}
		return checkScale;

	}

	/**
	 * The listener is not handed to super, so View's own click handling does not call it; it is
	 * called only from the delayed single-tap message.
	 */
	public void setOnClickListener(View.OnClickListener l) {
		if (!isClickable()) {
			setClickable(true);
		}
		onClickListener = l;
	}

	/** 是否全屏 **/
	public void setFullscreen(boolean isFullScreen){
		maxScale = isFullScreen ? 3.0f : 1.88f;
		if(mIsFullScreen != isFullScreen){
			mIsFullScreen = isFullScreen;
			requestLayout();
		}
	}

	public void setOnTouchListener(View.OnTouchListener onTouchListener) {
		this.onTouchListener = onTouchListener;
	}

	/**
	 * Each axis that would break its bounds is zeroed separately, so a diagonal drag can still
	 * slide along one axis. The new rectangle is built from rc before being copied into mDrawView,
	 * which is what callers pass as rc.
	 */
	protected boolean setMoveFrame(Rect rc, float moveX, float moveY) {
		boolean onmove = false;
		if(!checkLeftAndRight(rc.left+moveX, rc.right+moveX)){
			moveX = 0;
		}
		if(!checkTopAndBottom(rc.top+moveY, rc.bottom+moveY)){
			moveY = 0;
		}
		if(moveX + moveY != 0){
			Rect r = new Rect();
			r.left = Math.round(rc.left+moveX);
			r.top = Math.round(rc.top+moveY);
			r.right = Math.round(rc.right+moveX);
			r.bottom = Math.round(rc.bottom+moveY);
			mDrawView.set(r);
			requestRender();
			onmove = true;
		}
		return onmove;
	}

	/**
	 * The scaleType attribute must be a valid ordinal, because values()[index] throws for anything
	 * else.
	 */
	private void initAttrs(AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.ViewPlay);
			try {
				for (int i = 0; i < a.getIndexCount(); i++) {
					switch (a.getIndex(i)) {
					case R.styleable.ViewPlay_viewRatio:
						mViewRatio = a.getFloat(R.styleable.ViewPlay_viewRatio, mViewRatio);
						break;
					case R.styleable.ViewPlay_maxScale:
						maxScale = a.getFloat(R.styleable.ViewPlay_maxScale, maxScale);
						break;
					case R.styleable.ViewPlay_minScale:
						minScale = a.getFloat(R.styleable.ViewPlay_minScale, minScale);
						break;
					case R.styleable.ViewPlay_scaleType:
						int index = a.getInt(R.styleable.ViewPlay_scaleType, scaleType.ordinal());
						scaleType = ScaleType.values()[index];
						break;
					case R.styleable.ViewPlay_scaleEnabled:
						scaleEnabled = a.getBoolean(R.styleable.ViewPlay_scaleEnabled, scaleEnabled);
						break;
					}
				}
			} finally {
				a.recycle();
			}
		}
	}

	public void setScaleEnabled(boolean scaleEnabled) {
		this.scaleEnabled = scaleEnabled;
	}

	public void setScaleType(ScaleType scaleType) {
		this.scaleType = scaleType;
	}

	/**
	 * True while more than 24 px of content remain beyond that edge, so one more step cannot pass
	 * it: a left of -30 allows a move to -6, after which LEFT stops.
	 */
	public boolean checkNeedMove(Direction direction) {
		switch (direction) {
			case LEFT:
				if (-24 > mDrawView.left)
					return true;
				break;
			case UP:
				if (-24 > mDrawView.top)
					return true;
				break;
			case RIGHT:
				if (getWidth()+24 < mDrawView.right)
					return true;
				break;
			case DOWN:
				if (getHeight()+24 < mDrawView.bottom)
					return true;
				break;
			default:
				break;
		}
		return false;
	}

	/**
	 * Values outside (0, 10) are ignored, and no relayout is requested here.
	 */
	public void setViewRatio(float viewRatio){
		if(0< viewRatio && 10 > viewRatio){
			mViewRatio = viewRatio;
		}
	}

	/**
	 * Repeating the current size does nothing. The layout request goes through mHandler, so it
	 * runs on the handler's thread rather than the caller's.
	 */
	public void setVideoSize(int width, int height) {
		if(mStreamWidth != width || mStreamHeight != height) {
			resetScale();
			mStreamWidth = width;
			mStreamHeight = height;
			mHandler.sendEmptyMessage(MSG_REQUEST_LAYOUT);
			SetRenderWH();
		}
	}

	/**
	 * Reads the platform status bar dimension through reflection and caches it; on any failure it
	 * prints the exception and returns the cached value, 0 if none.
	 */
	final private int getStatusHeight(Context context) {
		if(statusHeight != 0)
			return statusHeight;
		try {
			Class<?> c = Class.forName("com.android.internal.R$dimen");
			Object o = c.newInstance();
			Field field = c.getField("status_bar_height");
			int x = Integer.parseInt(field.get(o).toString());
			statusHeight = context.getResources().getDimensionPixelSize(x);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return statusHeight;
	}

	/**
	 * Starts a loop only if no auto-scroll step is pending, so repeated calls do not stack
	 * parallel loops.
	 */
	public void sendAutoScrollMsg(Direction direction) {
		if(!mHandler.hasMessages(MSG_AUTO_SCROLL)){
			setAutoScroll(direction);
		}
	}

	public void cancelAutoScroll() {
		mHandler.removeMessages(MSG_AUTO_SCROLL);
	}

	private YuvPlayViewMoveListener mYuvPlayViewMoveListener;
	public void setYuvPlayViewMoveListener(YuvPlayViewMoveListener yuvPlayViewMoveListener){
		mYuvPlayViewMoveListener = yuvPlayViewMoveListener;
	}
}
