/*
 * Shows decoded video frames in a surface and lets the user pan and zoom them. When the feature
 * switch is on, frames arrive as separate Y, U and V planes and go to a YuvRenderer that draws
 * only when a render is requested. When it is off, RGB pixel arrays are copied into a bitmap and
 * drawn onto the surface canvas. Two rectangles drive the display: mLayoutView is the unzoomed
 * frame computed in onLayout, and mDrawView is the current enlarged or shifted frame. Drags,
 * pinches, double taps, gyroscope readings, flings and auto-scroll messages rewrite mDrawView
 * through setMoveFrame, setScale and setSpecialScale. Frames are accepted only once the surface
 * and the renderer size are both ready, as tracked by mIsSurfaceOk and mIsLayoutOk.
 */
package com.cydedex.support.widget.playview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.VelocityTracker;
import android.view.View;
import android.widget.Scroller;

import java.lang.reflect.Field;

import com.cydedex.R;
import com.cydedex.engine.YuvRenderer;
import com.cydedex.support.util.Logger;
import com.cydedex.support.util.FeatureSwitch;
import com.cydedex.support.util.SystemUtils;

public class YuvPlayView extends AbsPlayView {

    /**
     * Message codes for mHandler, which acts on the request-layout, single-click and auto-scroll
     * codes.
     */
    public static final int MSG_REQUEST_LAYOUT = 0x1;
    public static final int MSG_INVALID_BITMAP = 0x2;
    public static final int MSG_SINGLE_CLICK_EVENT = 0x3;
    public static final int MSG_AUTO_SCROLL = 0x4;
    /**
     * Minimum finger travel in pixels, along the dominant axis, before onActionUp reports a
     * blocked swipe to the move listener.
     */
    public static final int GLIDE_MIN_PIX = 40;
    /**
     * Delay in milliseconds before a single tap is reported; a second tap inside this window
     * cancels the pending click and becomes a double tap.
     */
    private static final int DOUBLE_CLICK_MAX_TIME_STEP = 200;
    /**
     * Read once when the class loads, so every instance takes the same GL-or-bitmap path.
     */
    public static final boolean isSupportOpengl = FeatureSwitch.isEnabled();
    /**
     * Fling state for the gyroscope listener's velocity-based drift; setMoveFrame stops it when
     * horizontal movement would leave the bounds.
     */
    private Scroller mScroller = new Scroller(getContext());
    /**
     * Results of the last drag's vertical and horizontal bound checks; when one is false,
     * onActionUp passes the swipe on to the move listener.
     */
    private boolean canMoveFramePort = true;
    private boolean canMoveFrameLand = true;
    private SensorManager mSensorManager;
    // Gyroscope sensor listener
    private GySensorEventListener mSensorListener;
    private VelocityTracker mVelocityTracker;
    /**
     * Used only on the GL path; the bitmap path uses mRenderBitmap instead.
     */
    private YuvRenderer mYUVRender = null;
    private Bitmap mRenderBitmap = null;
    /**
     * Stay zero until setVideoSize; SetRenderWH skips renderer sizing while either is not
     * positive.
     */
    private int mStreamWidth = 0;  // 不一定要默认值。

    private int mStreamHeight = 0;   // 不一定要默认值
    /**
     * Width over height of the displayed frame, 16:9 by default; used by onMeasure, onLayout and
     * resetScale.
     */
    private float mViewRatio = 1.7777778f;

    /**
     * Set on the render thread once the renderer has its size; the frame setters drop input while
     * either flag is false.
     */
    private boolean mIsLayoutOk = false;
    private boolean mIsSurfaceOk = false;

    private final Rect mLayoutView = new Rect(0, 0, 0, 0);//记录默认的view的高度和宽度,用于连续放大和缩小,不需要变动
    private final Rect mDrawView = new Rect(0, 0, 0, 0);//绘制出来的view的宽和高

    /**
     * Scale is mDrawView width divided by mLayoutView width; onLayout rewrites both limits on each
     * pass when fullscreen or canNarrowDown is set.
     */
    private float maxScale = 3.0f;
    private float minScale = 1.0f;

    private AbsPlayView.ScaleType scaleType = AbsPlayView.ScaleType.FIT_XY;
    //是否可以缩放
    private boolean scaleEnabled = true;

    private PlayerObserver mPlayerObserver;
    private PlayViewMoveListener mPlayViewMoveListener;
    /********************************************************************************************/
    private TouchMode touchMode = TouchMode.NONE;
    //上一次直接放下去的手指的坐标
    private PointF startPoint = new PointF(0, 0);

    //用户离开屏幕的坐标，作出拖动方向的判断
    private PointF endPoint = new PointF(0, 0);
    //上一次放下去的时候的两根手指相对于控件的中心点的坐标，作为放大缩小的中心点
    private Point centerPoint = new Point();
    //上一次两指间的距离
    private float startDist;
    //结束一次缩放后，手指的距离
    private float endDist;
    /**
     * Time of the last single tap-up; zero means no tap is waiting to be paired with a double tap.
     */
    private long singleClickTime = 0;
    private boolean mIsFullScreen = false;
    /**
     * When set, non-fullscreen layout limits zoom so the frame can only shrink; together with
     * FIT_Y and doseNeedScaled false it also selects the narrowed default frame.
     */
    private boolean canNarrowDown = true;
    private boolean doseNeedScaled = true;
    private boolean isInMultiScreen = false;
    private boolean singleCamera = false;
    @SuppressLint("HandlerLeak")
    final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            final int id = msg.what;
            if (id == MSG_REQUEST_LAYOUT) {
                requestLayout();
            } else if (id == MSG_SINGLE_CLICK_EVENT) {
                if (onClickListener != null) {
                    onClickListener.onClick(YuvPlayView.this);
                }
            } else if (id == MSG_AUTO_SCROLL) {
                setAutoScroll((Direction) msg.obj);
            }
        }
    };
    /**
     * Subtracted from touch Y in setCenterPoint outside fullscreen; getStatusHeight fills it
     * lazily.
     */
    private int statusHeight = 0;
    private SurfaceHolder mHolder;

    public YuvPlayView(Context context) {
        this(context, null);
    }

    public YuvPlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Logger.logInfoCaller();
        initAttrs(attrs);
        mHolder = getHolder();
        // The surface format is set before either path starts drawing.
        mHolder.setFormat(PixelFormat.RGB_565);
        if (isSupportOpengl) {
            setEGLContextClientVersion(2);
            // Create our own renderer
            mYUVRender = new YuvRenderer(getContext());
            if (mYUVRender != null) {
                // At construction the rects are still empty; onLayout later pushes the real
                // viewport.
                mYUVRender.setViewport(mDrawView, mLayoutView.height());
                // Render the view only when there is a frame to show
                setRenderer(mYUVRender);
                setRenderMode(RENDERMODE_WHEN_DIRTY);
                // Calls the overridden surfaceChanged directly, which resets mDrawView to
                // mLayoutView before handing the size to the parent.
                surfaceChanged(mHolder, PixelFormat.RGB_565, mDrawView.width(), mDrawView.height());

                requestRender();
            } // end if
        } else {
            // On the bitmap path, mIsSurfaceOk is driven only by these holder callbacks.
            mHolder.addCallback(this);
        }

        mGestureDetector = new GestureDetector(context, simpleOnGestureListener);
        // Installed through super because this class's setOnTouchListener only stores the external
        // listener. Drag and zoom handling always runs first, and the gesture detector sees only
        // events the external listener did not consume.
        super.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Logger.logInfo("-- onTouch  -- ");
                onActionEvent(event);
                boolean consume = false;

                //外部监听已消费时不再交给手势识别
                if (null != onTouchListener) {
                    consume |= onTouchListener.onTouch(v, event);
                }
                if (!consume) {
                    consume |= mGestureDetector.onTouchEvent(event);
                }
                return consume;
            }
        });
    }

    /**
     * Cached after the first non-zero result. Reads the platform's internal status-bar dimension
     * id by reflection and returns 0 when any step throws.
     */
    private int getStatusHeight(Context context) {
        if (statusHeight != 0) {
            return statusHeight;
        }
        try {
            Class<?> c = Class.forName("com.android.internal.R$dimen");
            Object obj = c.newInstance();
            Field field = c.getField("status_bar_height");
            int x = Integer.parseInt(field.get(obj).toString());
            statusHeight = context.getResources().getDimensionPixelSize(x);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusHeight;
    }

    /**
     * On the GL path, clears mIsLayoutOk and then queues the renderer resize on the render thread.
     * The flag turns true there, so frames are dropped until the resize has happened. On the
     * bitmap path, allocates an ARGB_8888 bitmap of the stream size right away.
     */
    private void SetRenderWH() {
        if (isSupportOpengl) {
            if (mYUVRender == null || mStreamWidth <= 0 || mStreamHeight <= 0) {
                return;
            }

            mIsLayoutOk = false;
            queueEvent(new Runnable() {
                public void run() {
                    mYUVRender.setSize(mStreamWidth, mStreamHeight);
                    mIsLayoutOk = true;
                }
            });
        } else {
            mRenderBitmap = Bitmap.createBitmap(mStreamWidth, mStreamHeight, Bitmap.Config.ARGB_8888);
            mIsLayoutOk = true;
        }
    }

    /*********************************************************************************/
    @Override
    public void setVideoSize(int w, int h) {
        // Repeating the same size does nothing, so the renderer or bitmap is not rebuilt for every
        // frame.
        if (mStreamWidth != w || mStreamHeight != h) {
            mStreamWidth = w;
            mStreamHeight = h;

            // Layout is requested through the handler so it runs on the handler's thread rather
            // than the caller's.
            mHandler.sendEmptyMessage(MSG_REQUEST_LAYOUT);
            SetRenderWH();
        }
    }

    @Override
    public void setViewRatio(float dRatio) {
        // Values outside the open range 0 to 10 are ignored and the previous ratio is kept.
        if (0.0f < dRatio && dRatio < 10.0f) {
            mViewRatio = dRatio;
        }
    }

    /**
     * 初始化背景图的大小
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // mLayoutView is recomputed only when the bounds change; the mDrawView reset below runs on
        // every pass.
        if (changed) {
            int viewW = getWidth();
            int viewH = getHeight();
            switch (scaleType) {
                // Full height, width from the ratio, centred horizontally. Example: a 1000x400
                // view at 16:9 gives w = 711, left = 144, right = 855.
                case FIT_Y:
                    int w = (int) (viewH * mViewRatio);
                    mLayoutView.left = mDrawView.left = (viewW - w) / 2;
                    mLayoutView.right = mDrawView.right = (viewW + w) / 2;
                    mLayoutView.top = mDrawView.top = 0;
                    mLayoutView.bottom = mDrawView.bottom = viewH;
                    break;

                // Full width, height from the ratio (w holds a height here), centred vertically.
                // Example: a 1080x1920 view at 16:9 gives 607, top = 656, bottom = 1263.
                case FIT_X:
                    w = (int) (viewW / mViewRatio);
                    mLayoutView.left = mDrawView.left = 0;
                    mLayoutView.right = mDrawView.right = viewW;
                    mLayoutView.top = mDrawView.top = (viewH - w) / 2;
                    mLayoutView.bottom = mDrawView.bottom = (viewH + w) / 2;
                    break;

                case FIT_XY:
                default:
                    mLayoutView.left = mDrawView.left = 0;
                    mLayoutView.right = mDrawView.right = viewW;
                    mLayoutView.top = mDrawView.top = 0;
                    mLayoutView.bottom = mDrawView.bottom = viewH;
            }

            // The renderer needs the new viewport; a redraw is requested only when a frame can
            // actually be drawn.
            if (isSupportOpengl && mYUVRender != null) {
                mYUVRender.setViewport(mDrawView, mLayoutView.height());
                if (mIsSurfaceOk && mIsLayoutOk) {
                    requestRender();
                }
            }
        }

        // Same default-frame rule as resetScale, so each layout pass discards any zoom or pan held
        // in mDrawView.
        if (scaleType == ScaleType.FIT_Y && canNarrowDown && !doseNeedScaled) {
            int viewW = getWidth();
            int viewH = getHeight();
            int w = (int) (viewW / mViewRatio);
            mDrawView.left = 0;
            mDrawView.right = viewW;
            mDrawView.top = (viewH - w) / 2;
            mDrawView.bottom = (viewH + w) / 2;
        } else {
            mDrawView.left = mLayoutView.left;
            mDrawView.right = mLayoutView.right;
            mDrawView.top = mLayoutView.top;
            mDrawView.bottom = mLayoutView.bottom;
        }

        // Only a frame wider than the view, which FIT_Y can produce, lowers the cap to 1.88; the
        // branches below overwrite it when fullscreen or canNarrowDown is set.
        if (mLayoutView.width() > mLayoutView.height() && mLayoutView.width() > getWidth()) {
            maxScale = 1.88f;
        }

        calcViewAngle();
        // Fullscreen allows zoom from 1 to 3. Otherwise canNarrowDown allows only shrinking, down
        // to the scale at which a 16:9 frame of view width fits the view height. Example: a
        // 1080x800 view gives 1080*9/16/800 ≈ 0.76.
        if (mIsFullScreen) {
            setMaxScale(3.0f);
            setMinScale(1.0f);
        } else {
            if (canNarrowDown) {
                setMaxScale(1);
                setMinScale(getWidth() * 9f / 16f / getHeight());
            }
        }
    }

    @Override
    public Point getVideoSize() {
        return new Point(mStreamWidth, mStreamHeight);
    }

    /**
     * 根据调整后的背景图大小,调整可变界面的大小
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The parent measures first; setMeasuredDimension at the end overrides its result.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int wMode = MeasureSpec.getMode(widthMeasureSpec);
        final int hMode = MeasureSpec.getMode(heightMeasureSpec);
        final int wSize = MeasureSpec.getSize(widthMeasureSpec);
        final int hSize = MeasureSpec.getSize(heightMeasureSpec);

        int nNewWidth = wSize;
        int nNewHeight = hSize;
        int nDefaultW, nDefaultH;
        // Fullscreen ignores the specs and uses the display size, halved on each axis in
        // multi-screen mode.
        if (mIsFullScreen) {
            if (isInMultiScreen) {
                DisplayMetrics metrics;
                metrics = getResources().getDisplayMetrics();
                nNewWidth = metrics.widthPixels / 2;
                nNewHeight = metrics.heightPixels / 2;
            } else {
                DisplayMetrics metrics;
                metrics = getResources().getDisplayMetrics();
                nNewWidth = metrics.widthPixels;
                nNewHeight = metrics.heightPixels;
            }
        } else {
            // Exact width with flexible height: the height comes from the ratio. Example: exact
            // 1080 with AT_MOST 1920 at 16:9 gives 607, which is below 1920, so the height becomes
            // 607. With UNSPECIFIED, the derived height is used only when the spec size is zero or
            // less.
            if (wMode == MeasureSpec.EXACTLY && (hMode == MeasureSpec.AT_MOST || hMode == MeasureSpec.UNSPECIFIED)) {
                nDefaultW = nNewWidth;
                if (0.0f < mViewRatio) {
                    // ViewRatio有定义时,使用其值
                    nDefaultH = (int) (nDefaultW / mViewRatio);
                } else if (mStreamWidth != 0 && mStreamHeight != 0) {
                    // 流宽度、高度有值, 使用其宽高比值
                    nDefaultH = (nNewWidth * mStreamHeight / mStreamWidth);
                } else {
                    // 都没有, 使用view的尺寸
                    nDefaultH = nNewHeight;
                }

                if ((nDefaultH < nNewHeight && hMode == MeasureSpec.AT_MOST) || (nNewHeight <= 0 && hMode == MeasureSpec.UNSPECIFIED)) {
                    nNewHeight = nDefaultH;
                }
            } else if ((wMode == MeasureSpec.AT_MOST || wMode == MeasureSpec.UNSPECIFIED) && hMode == MeasureSpec.EXACTLY) {
                nDefaultH = nNewHeight;
                if (0.0f < mViewRatio) {
                    // ViewRatio有定义时,使用其值
                    nDefaultW = (int) (nDefaultH * mViewRatio);
                } else if (mStreamWidth != 0 && mStreamHeight != 0) {
                    // 流宽度、高度有值, 使用其宽高比值
                    nDefaultW = (nNewHeight * mStreamWidth / mStreamHeight);
                } else {
                    // 都没有, 使用view的尺寸
                    nDefaultW = nNewWidth;
                }

                if ((nDefaultW < nNewWidth && wMode == MeasureSpec.AT_MOST) || (nNewWidth <= 0 && wMode == MeasureSpec.UNSPECIFIED)) {
                    nNewWidth = nDefaultW;
                }
            } else if (wMode == MeasureSpec.AT_MOST && hMode == MeasureSpec.AT_MOST) {
                float fRatio = mViewRatio;
                // The stream's own ratio is used only when mViewRatio is not positive.
                if (0.0f >= fRatio && mStreamWidth != 0 && mStreamHeight != 0) {
                    fRatio = (float) mStreamWidth / (float) mStreamHeight;
                }

                if (0.0f < fRatio) {
                    nDefaultW = (int) (nNewWidth / fRatio);
                    if (nDefaultW < nNewHeight) {
                        nNewHeight = nDefaultW;
                    } else {
                        nNewWidth = (int) (fRatio * nNewHeight);
                    }
                }
            }
        }

        setMeasuredDimension(nNewWidth, nNewHeight);
    }

    //更新其中的图片内容
    @Override
    public void setVideoData(byte[] yBuffer, byte[] uBuffer, byte[] vBuffer) {
        // Only the GL path consumes YUV planes; the bitmap path takes frames through setRenderRgb
        // instead. Frames arriving before the surface and size are ready are dropped.
        if (isSupportOpengl) {
            // Safety check
            if (!mIsSurfaceOk || !mIsLayoutOk || mYUVRender == null) {
                return;
            }
            mYUVRender.updateFrame(yBuffer, uBuffer, vBuffer);
            requestRender();
        }
    }


    /*********************************************************************************/
    @Override
    public void setRenderRgb(int[] rgbData) {
        // RGB frames are drawn only when GL is off.
        if (isSupportOpengl) {
            return;
        }

        // Safety check
        if (!mIsSurfaceOk || !mIsLayoutOk || mHolder == null || mRenderBitmap == null || mRenderBitmap.isRecycled()) {
            return;
        }

        // Prepare bitmap
        synchronized (mRenderBitmap) {
            // rgbData must hold at least mStreamWidth*mStreamHeight ints, row by row with a stride
            // equal to the stream width.
            mRenderBitmap.setPixels(rgbData, 0, mStreamWidth, 0, 0, mStreamWidth, mStreamHeight);
            // Render view
            Canvas canvasRender;
            canvasRender = mHolder.lockCanvas();
            if (canvasRender == null || mRenderBitmap == null || mRenderBitmap.isRecycled()) {
                return;   // Failed to retrieve canvas from surface
            }
            Rect srcRect = new Rect(0, 0, mStreamWidth, mStreamHeight);
            // The whole frame is scaled into mDrawView, so zoom and pan show up as parts of the
            // frame falling outside the canvas.
            canvasRender.drawBitmap(mRenderBitmap, srcRect, mDrawView, null);
            mHolder.unlockCanvasAndPost(canvasRender);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Only the GL path forwards to the parent; exceptions are printed so creating the surface
        // cannot crash the view.
        if (isSupportOpengl) {
            try {
                super.surfaceCreated(holder);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mIsSurfaceOk = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Logger.logInfoCaller();
        // Cleared before forwarding, so the frame setters stop before the parent releases the
        // surface.
        mIsSurfaceOk = false;
        try {
            super.surfaceDestroyed(holder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (isSupportOpengl) {
            try {
                // Zoom is reset before the parent handles the new surface size.
                resetScale();
                super.surfaceChanged(holder, format, width, height);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*********************************************************************************/
    @Override
    public void resetScale() {
        Logger.logInfoWithCaller();
        // The narrowed frame is full width, with its height taken from the ratio and centred
        // vertically; in every other case mDrawView goes back to mLayoutView.
        if (scaleType == ScaleType.FIT_Y && canNarrowDown && !doseNeedScaled) {
            int viewW = getWidth();
            int viewH = getHeight();
            int w = (int) (viewW / mViewRatio);
            mDrawView.left = 0;
            mDrawView.right = viewW;
            mDrawView.top = (viewH - w) / 2;
            mDrawView.bottom = (viewH + w) / 2;
        } else {
            mDrawView.left = mLayoutView.left;
            mDrawView.right = mLayoutView.right;
            mDrawView.top = mLayoutView.top;
            mDrawView.bottom = mLayoutView.bottom;
        }
        requestRender();
    }

    /**
     * Does nothing on the bitmap path, where no renderer exists.
     */
    public void cleanRenderbuffer() {
        if (mYUVRender != null) {
            mYUVRender.clearBuffers();
        }
    }

    /*********************************************************************************/
    @Override
    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void setScaleEnabled(boolean scaleEnabled) {
        this.scaleEnabled = scaleEnabled;
    }

    public void setMaxScale(float maxScale) {
        this.maxScale = maxScale;
    }

    public void setMinScale(float minScale) {
        this.minScale = minScale;
    }

    public void setPlayerObserver(PlayerObserver observer) {
        this.mPlayerObserver = observer;
    }

    @Override
    public void setPlayViewMoveListener(PlayViewMoveListener moveListener) {
        this.mPlayViewMoveListener = moveListener;
    }

    /*********************************************************************************/
    private float getDistance(final MotionEvent event) {
        // Needs at least two pointers; only pointers 0 and 1 are measured.
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    //设置选择和缩放的中心点
    private void setCenterPoint(MotionEvent event) {
        if (event == null) {
            return;
        }

        float focusX;
        float focusY;
        // The pivot is the midpoint of the first two fingers, or the single finger itself.
        if (event.getPointerCount() > 1) {
            focusX = (event.getX(0) + event.getX(1)) / 2;
            focusY = (event.getY(0) + event.getY(1)) / 2;
        } else {
            focusX = event.getX();
            focusY = event.getY();
        }

        // Outside fullscreen, Y is shifted up by statusHeight.
        if (mIsFullScreen) {
            centerPoint.set(Math.round(focusX), Math.round(focusY));
        } else {
            centerPoint.set(Math.round(focusX), Math.round(focusY) - statusHeight);
        }
    }

    //判断移动是否会超出边界，不能则设置新坐标并返回true,超出则返回false
    private boolean setMoveFrame(Rect frame, float x, float y) {
        // Each axis is checked on its own, and a blocked axis has its offset zeroed; a horizontal
        // block also stops a running fling.
        if (!checkLeftAndRight(frame.left + x, frame.right + x)) {
            if (mScroller.computeScrollOffset()) {
                mScroller.forceFinished(true);
            }
            x = 0;
        }

        if (!checkUpAndDown(frame.top + y, frame.bottom + y)) {
            y = 0;
        }

        if (x + y != 0) {
            // The move is rounded to whole pixels, the view angle is reported and a render is
            // requested.
            mDrawView.set(Math.round(frame.left + x), Math.round(frame.top + y),
                          Math.round(frame.right + x), Math.round(frame.bottom + y));
            calcViewAngle();
            requestRender();
            return true;
        } else {
            return false;
        }
    }

    //判断是否移动或者缩小越界(相对centerPoint,缩放大小为newScale,然后经过其他的平移),能则设置新坐标并返回true,不能则返回false
    private boolean setScale(float scale) {
        // Only the direction of the pinch ratio matters, since the scale moves 0.05 per call and
        // is then clamped to the limits. Example: current 1.0, max 3, pinch ratio 1.2 gives 1.05.
        // The new frame from computeDrawView is applied only if check accepts it; otherwise
        // mDrawView stays unchanged.
        if (!scaleEnabled) {
            Logger.logInfo("setScale  scaleEnabled:" + scaleEnabled);
            return false;
        }

        float currentScale = (float) mDrawView.width() / (float) mLayoutView.width();
        float newScale = currentScale;

        if (1.0f < scale && currentScale < maxScale) {
            newScale += 0.05f;
        } else if (scale < 1.0f && minScale < currentScale) {
            newScale -= 0.05f;
        }
        if (newScale < minScale) {
            newScale = minScale;
        }
        if (newScale > maxScale) {
            newScale = maxScale;
        }

        Rect newFrame = computeDrawView(newScale, currentScale);
        Logger.logInfo("setScale  before check:");
        if (check(newFrame.left, newFrame.top, newFrame.right, newFrame.bottom)) {
            Logger.logInfo("setScale  check:");
            mDrawView.set(newFrame);
            calcViewAngle();
            requestRender();

            return true;
        } else {
            return false;
        }
    }

    /**
     * Jumps straight to the given scale around centerPoint. Unlike setScale it does not run check
     * or calcViewAngle.
     */
    private boolean setSpecialScale(float maxScale, float currentScale) {
        if (!scaleEnabled) {
            return false;
        }
        Rect newFrame = computeDrawView(maxScale, currentScale);
        mDrawView.set(newFrame);
        requestRender();
        return true;
    }

    //判断当前矩形大于是否小于最大矩阵,并且位置是否越界
    private boolean check(float left, float top, float right, float bottom) {
        float currentW = right - left;
        float currentH = bottom - top;

        float maxW = widthRange(true);
        float maxH = heightRange(true);
        float minW = widthRange(false);
        float minH = heightRange(false);
        float viewW = getWidth();
        float viewH = getHeight();
        boolean result = true;
        if (right < viewW ||//右边
            0 < left ||//左边
            left < viewW - maxW ||//左边越界
            top < viewH - maxH ||//上边越界
            currentW > maxW ||//当前的移动框的宽大于最大宽
            currentH > maxH ||//当前的移动框的高大于最大高
            currentW < minW ||//当前的移动框的宽小于最小宽
            currentH < minH) {//当前的移动框的高小于最小高

            result = false;
        }

        return result;
    }

    /**
     * Horizontal half of check, used for drags so each axis can be blocked on its own.
     */
    private boolean checkLeftAndRight(float left, float right) {
        float currentW = right - left;
        float maxW = widthRange(true);
        float minW = widthRange(false);
        float viewW = getWidth();
        boolean result = true;
        if (right < viewW ||//右边
            0 < left ||//左边
            left < viewW - maxW ||//左边越界
            currentW < minW ||//当前的移动框的宽小于最小宽
            currentW > maxW) {//当前的移动框的宽大于最大宽

            result = false;

        }
        return result;
    }

    /**
     * Vertical counterpart; unlike check it also requires top ≤ 0 and bottom ≥ view height.
     */
    private boolean checkUpAndDown(float top, float bottom) {
        float currentH = bottom - top;

        float maxH = heightRange(true);
        float minH = heightRange(false);
        float viewH = getHeight();
        boolean result = true;
        if (bottom < viewH ||
            0 < top ||
            top < viewH - maxH ||
            currentH < minH ||
            currentH > maxH) {
            result = false;
        }
        return result;
    }

    //按当前的缩放随之移动
    private Rect computeDrawView(float targetScale, float currentScale) {
        // Calculate the drag ratio
        Rect resultRect = new Rect();
        // Left edge of the frame before the current scale. Example: left −500, scale 2, pivot 500
        // gives 500 − 1000/2 = 0.
        float offsetL = centerPoint.x - (centerPoint.x - mDrawView.left) / currentScale;
        offsetL = offsetL - mLayoutView.left;

        float offsetT = centerPoint.y - (centerPoint.y - mDrawView.top) / currentScale;
        offsetT = offsetT - mLayoutView.top;

        resultRect.left = Math.round(mLayoutView.left + offsetL);
        resultRect.top = Math.round(mLayoutView.top + offsetT);
        resultRect.right = Math.round(mLayoutView.right + offsetL);
        resultRect.bottom = Math.round(mLayoutView.bottom + offsetT);

        // These four steps shift the unscaled frame so it touches or covers every view edge before
        // it is scaled.
        if (0 <= resultRect.left) {
            resultRect.right = resultRect.right - resultRect.left;
            resultRect.left = 0;
        }

        if (0 < resultRect.top) {
            resultRect.bottom = resultRect.bottom - resultRect.top;
            resultRect.top = 0;
        }

        if (getWidth() > resultRect.right) {
            resultRect.left = resultRect.left + (getWidth() - resultRect.right);
            resultRect.right = getWidth();
        }

        if (getHeight() > resultRect.bottom) {
            resultRect.top = resultRect.top + (getHeight() - resultRect.bottom);
            resultRect.bottom = getHeight();
        }

        Rect scaledRect = new Rect();
        // Scaling about the pivot uses p' = s*p + (1 − s)*c, with 0.5 added before rounding.
        scaledRect.left = Math.round(targetScale * resultRect.left + (1 - targetScale) * centerPoint.x + 0.5f);
        scaledRect.top = Math.round(targetScale * resultRect.top + (1 - targetScale) * centerPoint.y + 0.5f);
        scaledRect.right =
                Math.round(targetScale * resultRect.right + (1 - targetScale) * centerPoint.x + 0.5f);
        scaledRect.bottom =
                Math.round(targetScale * resultRect.bottom + (1 - targetScale) * centerPoint.y + 0.5f);

        //对图片进行居中显示
        int centerY = (mLayoutView.top + mLayoutView.bottom) / 2 - (scaledRect.top + scaledRect.bottom) / 2;
        scaledRect.top += centerY;
        scaledRect.bottom += centerY;
        int centerX = (mLayoutView.left + mLayoutView.right) / 2 - (scaledRect.left + scaledRect.right) / 2;
        scaledRect.left += centerX;
        scaledRect.right += centerX;

        // If the frame sticks out on one side but leaves a gap on the other, the axis snaps to the
        // view bounds. Example: left −10 and right 990 in a 1000-wide view become 0 and 1000.
        if ((scaledRect.left < 0 && scaledRect.right < getWidth()) ||
            (scaledRect.left > 0 && scaledRect.right > getWidth())) {
            scaledRect.left = 0;
            scaledRect.right = getWidth();
        }
        if ((scaledRect.top < 0 && scaledRect.bottom < getHeight()) ||
            (scaledRect.top > 0 && scaledRect.bottom > getHeight())) {
            scaledRect.top = 0;
            scaledRect.bottom = getHeight();
        }

        return scaledRect;
    }

    //根据缩放比例、默认宽度来计算当前支持移动的最大范围
    private float widthRange(boolean isMax) {
        // Example: layout width 1080 gives 3240 at max scale 3 and 821 at min scale 0.76.
        return Math.round((mLayoutView.right - mLayoutView.left) * (isMax ? maxScale : minScale));
    }

    //根据缩放比例、默认高度来计算当前支持移动的最大范围
    private float heightRange(boolean isMax) {
        return Math.round((mLayoutView.bottom - mLayoutView.top) * (isMax ? maxScale : minScale));
    }

    //计算角度
    private void calcViewAngle() {
        if (mPlayerObserver == null) {
            return;
        }

        // Maps the frame width to 180 degrees: dEntire is the visible share and dOffset is the
        // angle from the frame's left edge to the view centre. Example: view 1000, frame 2000 wide
        // at left −500 gives dEntire 90 and dOffset (500 + 500)*180/2000 = 90.
        float dEntire = (float) getWidth() / mDrawView.width() * 180.0f;
        float dOffset = (getWidth() / 2 - mDrawView.left) * 180.0f / mDrawView.width();
        if (!mIsFullScreen) {
            mPlayerObserver.onAngleChanged(dOffset, dEntire);
        }
    }

    @Override
    public Bitmap getSnapBitmap() {
        return getSnapBitmap(-1, -1);
    }

    @Override
    public Bitmap getSnapBitmap(int nWidth, int nHeight) {
        // Non-positive sizes mean the stream size; the method returns null when there is no
        // renderer or live bitmap.
        if (nWidth <= 0 || nHeight <= 0) {
            nWidth = mStreamWidth;
            nHeight = mStreamHeight;
        }
        if (isSupportOpengl) {
            if (mYUVRender != null) {
                return mYUVRender.toBitmap(nWidth, nHeight);
            }
        } else {
            if (mRenderBitmap != null && !mRenderBitmap.isRecycled()) {
                // Same monitor as setRenderRgb, so a snapshot never sees a half-copied frame.
                synchronized (mRenderBitmap) {
                    return SystemUtils.scaleBitmap(mRenderBitmap, nWidth, nHeight);
                }
            }
        }
        return null;
    }

    @Override
    public void setFullscreen(boolean isFullscreen) {
        // The layout pass that follows applies the display-sized measure and the fullscreen zoom
        // limits.
        if (mIsFullScreen != isFullscreen) {
            mIsFullScreen = isFullscreen;
            requestLayout();
        }
    }

    @Override
    public void setOnClickListener(final OnClickListener clickListener) {
        // The listener is kept for the delayed single-tap message rather than handed to the
        // superclass.
        if (!isClickable()) {
            setClickable(true);
        }
        onClickListener = clickListener;
    }

    @Override
    public void setOnTouchListener(final OnTouchListener touchListener) {
        // Stored only; the internal touch listener installed in the constructor forwards events to
        // it.
        onTouchListener = touchListener;
    }

    /*********************************************************************************/
    private enum TouchMode {
        NONE,
        DRAG,
        ZOOM
    }

    private OnTouchListener onTouchListener;
    private OnClickListener onClickListener;
    // 双击手势识别
    private GestureDetector mGestureDetector;
    /**
     * onSingleTapUp records the time and schedules the click 200 ms later. onDoubleTap, if it
     * arrives inside that window, cancels the click and toggles the zoom.
     */
    final GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new
            GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                    return false;
                }

                @Override
                public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                    return false;
                }

                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    singleClickTime = System.currentTimeMillis();
                    mHandler.sendEmptyMessageDelayed(MSG_SINGLE_CLICK_EVENT, DOUBLE_CLICK_MAX_TIME_STEP);

                    return false;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    Logger.logInfoWithTag("jdoe", "---onDoubleTap---scaleEnabled:" + scaleEnabled);
                    if (!scaleEnabled) {
                        return false;
                    }

                    long tmp = System.currentTimeMillis();
                    if (tmp - singleClickTime <= DOUBLE_CLICK_MAX_TIME_STEP) {
                    mHandler.removeMessages(MSG_SINGLE_CLICK_EVENT);
                    singleClickTime = 0;
                    float oldscale = (float) mDrawView.width() / (float) mLayoutView.width();
                    // Below the midpoint of the limits, zooms to max around the tap; otherwise
                    // zooms to min around the layout centre. Example: limits 1 and 3 give a
                    // midpoint of 2, so at scale 1 a double tap zooms to 3.
                    if (oldscale < (minScale + maxScale) / 2) {
                        setCenterPoint(e);
                        setSpecialScale(maxScale, oldscale);
                    } else {
                        // The event's coordinates are moved to the layout centre so the zoom-out
                        // pivots there.
                        e.setLocation(mLayoutView.centerX(), mLayoutView.centerY());
                        setCenterPoint(e);
                        setSpecialScale(minScale, oldscale);
                    }
                        return true;
                    }

                    return false;
                }

                @Override
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    return false;
                }
            };

    // ACTION_DOWN事件
    private void onActionDown(MotionEvent event) {
        //记录下这个点的位置
        touchMode = TouchMode.DRAG;
        // startPoint keeps the down position for the whole-swipe test in onActionUp; endPoint
        // tracks the last applied drag position.
        startPoint.set(event.getX(), event.getY());
        endPoint.set(event.getX(), event.getY());
    }

    // ACTION_MOVE事件
    private void onActionMove(MotionEvent event) {
        Logger.logInfo("onActionMove  touchMode:" + touchMode);
        if (touchMode == TouchMode.DRAG) {
            // The offset is measured from the last applied point, so moves of 10 px or less build
            // up until one axis crosses the threshold.
            float moveX = event.getX() - endPoint.x;
            float moveY = event.getY() - endPoint.y;

            if (Math.abs(moveX) > 10 || Math.abs(moveY) > 10) {
                //不能动的时候，通知列表做跟随移动的效果
                canMoveFramePort = checkUpAndDown(mDrawView.top + moveY, mDrawView.bottom + moveY);
                //不能动的时候，通知列表做跟随移动的效果
                canMoveFrameLand = checkLeftAndRight(mDrawView.left + moveX, mDrawView.right + moveX);
                // 单机时才屏蔽触摸事件
                if (singleCamera) {
                    // In single-camera mode, the parent may not intercept while horizontal
                    // movement is still possible.
                    getParent().requestDisallowInterceptTouchEvent(canMoveFrameLand);
                }
                setMoveFrame(mDrawView, moveX, moveY);
                endPoint.set(event.getX(), event.getY());
            }
        } else if (touchMode == TouchMode.ZOOM) {
            // The pinch ratio compares the current finger distance with the last one; startDist is
            // reset after each applied step. The pivot is updated after the scale, ready for the
            // next step.
            endDist = getDistance(event);
            float newDist = endDist - startDist;
            Logger.logInfo("onActionMove  dist:" + newDist);
            if (Math.abs(newDist) > 10) {
                float scale = endDist / startDist;  // 得到缩放倍数
                startDist = endDist;
                setScale(scale);
                setCenterPoint(event);
            }
        }
    }

    // ACTION_POINTER_DOWN事件
    private void onActionPointerDown(MotionEvent event) {
        // A second finger switches to zoom and sets the starting distance and pivot.
        if (event.getPointerCount() > 1) {
            touchMode = TouchMode.ZOOM;
            startDist = getDistance(event);
            setCenterPoint(event);
        }
    }

    // ACTION_UP事件
    private void onActionUp(MotionEvent event) {
        endPoint.set(event.getX(), event.getY());
        // Total displacement since the down event. Example: upX 10 and upY −80 with vertical moves
        // blocked reports a vertical swipe. The flags come from the last drag, so a tap without
        // movement reuses earlier values.
        float upX = event.getX() - startPoint.x;
        float upY = event.getY() - startPoint.y;
        // 竖直方向移动
        if (!canMoveFramePort && (Math.abs(upY) > GLIDE_MIN_PIX && Math.abs(upY) > Math.abs(upX))) {
            if (null != mPlayViewMoveListener) {
                mPlayViewMoveListener.canMoveFrame(upX, upY, true);
            }
        }

        // 横向
        if (!canMoveFrameLand && (Math.abs(upX) > GLIDE_MIN_PIX && Math.abs(upX) > Math.abs(upY))) {
            if (null != mPlayViewMoveListener) {
                mPlayViewMoveListener.canMoveFrame(upX, upY, false);
            }
        }
    }

    // ACTION_POINTER_UP事件
    private void onActionPointerUp(MotionEvent ev) {
    }

    // 处理单击,双击, 拖动和滑动事件
    private void onActionEvent(final MotionEvent e) {


        // The sensor listener sees every event first to feed its velocity tracker.
        if (mSensorListener != null) {
            mSensorListener.onActionEvent(e);
        }

        // Drag and zoom run only on the GL path; any pointer-up or unlisted action ends the
        // current mode.
        if (isSupportOpengl) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    Logger.logInfo("-- ACTION_DOWN  -- ");
                    onActionDown(e);
                    break;
                case MotionEvent.ACTION_MOVE:
                    Logger.logInfo("-- ACTION_MOVE  -- ");
                    onActionMove(e);
                    break;
                case MotionEvent.ACTION_UP:
                    Logger.logInfo("-- ACTION_UP  -- ");
                    onActionUp(e);
                    touchMode = TouchMode.NONE;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    Logger.logInfo("-- ACTION_POINTER_DOWN  -- ");
                    onActionPointerDown(e);
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    Logger.logInfo("-- ACTION_POINTER_UP  -- ");
                    onActionPointerUp(e);
                    touchMode = TouchMode.NONE;
                    break;
                default:
                    touchMode = TouchMode.NONE;
                    break;
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        try {
            super.onDetachedFromWindow();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mHandler != null) {
            // Drops pending click and auto-scroll messages so none run after detaching.
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void sendAutoScrollMsg(Direction dir) {
        // Starts a loop only when none is pending, so two auto-scroll loops never overlap.
        if (!mHandler.hasMessages(MSG_AUTO_SCROLL)) {
            setAutoScroll(dir);
        }
    }

    @Override
    public void cancelAutoScroll() {
        mHandler.removeMessages(MSG_AUTO_SCROLL);
    }

    @Override
    public boolean checkNeedMove(Direction dir) {
        // True while the frame extends more than 24 px past the view edge in that direction.
        switch (dir) {
            case LEFT:
                if (mDrawView.left < -24) {
                    return true;
                } else {
                    return false;
                }
            case RIGHT:
                if (mDrawView.right > getWidth() + 24) {
                    return true;
                } else {
                    return false;
                }
            case UP:
                if (mDrawView.top < -24) {
                    return true;
                } else {
                    return false;
                }
            case DOWN:
                if (mDrawView.bottom > getHeight() + 24) {
                    return true;
                } else {
                    return false;
                }
            default:
                return false;
        }
    }

    private void setAutoScroll(Direction dir) {
        // Scrolling toward a side shifts the frame 24 px the opposite way to reveal that side,
        // repeating every 40 ms until checkNeedMove fails or cancelAutoScroll runs. Example: left
        // −60 moves to −36 and then −12, and the loop stops because −12 is not below −24.
        int x = 0, y = 0;
        switch (dir) {
            case LEFT:
                x = 24;
                break;

            case UP:
                y = 24;
                break;

            case RIGHT:
                x = -24;
                break;

            case DOWN:
                y = -24;
                break;

            default:
                break;
        }
        if (checkNeedMove(dir)) {
            setMoveFrame(mDrawView, x, y);
            final Message message = new Message();
            message.what = MSG_AUTO_SCROLL;
            message.arg1 = x;
            message.arg2 = y;
            message.obj = dir;
            mHandler.sendMessageDelayed(message, 40);
        }
    }

    /*********************************************************************************/
    private class GySensorEventListener implements SensorEventListener {
        /**
         * Last and current Scroller positions; computerScroll moves the frame by their difference.
         */
        private int oldX, oldY;
        private int newX, newY;

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (!mIsFullScreen) {
                float[] lXYZ = event.values;
                setMoveFrame(mDrawView, lXYZ[1] * 15, lXYZ[0] * 15);
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }

        public void onActionEvent(MotionEvent event) {
            // A down event stops any running fling; an up event starts one from 1000,1000 within 0
            // to 2000 on each axis, so either direction has room.
            if (isSupportOpengl) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        mVelocityTracker = VelocityTracker.obtain();
                        if (mVelocityTracker != null) {
                            mVelocityTracker.addMovement(event);
                        }

                        if (mScroller.computeScrollOffset()) {
                            mScroller.forceFinished(true);
                        }
                        break;

                    case MotionEvent.ACTION_MOVE:
                        if (mVelocityTracker != null) {
                            mVelocityTracker.addMovement(event);
                        }
                        break;

                    case MotionEvent.ACTION_UP:
                        if (mVelocityTracker != null) {
                            mVelocityTracker.addMovement(event);
                            // Velocity is in pixels per second.
                            mVelocityTracker.computeCurrentVelocity(1000);
                            mScroller.fling(1000, 1000, (int) (mVelocityTracker.getXVelocity()), (int) (mVelocityTracker
                                    .getYVelocity()), 0, 2000, 0, 2000);
                            oldX = 1000;
                            oldY = 1000;
                        }
                        break;

                    default:
                        break;
                }
            }
        }

        /**
         * Applies the fling step since the last call. Example: a current X that goes from 1000 to
         * 1030 shifts the frame 30 px right, subject to the bound checks.
         */
        public void computerScroll() {
            if (mScroller != null) {
                if (mScroller.computeScrollOffset()) {
                    newX = mScroller.getCurrX();
                    newY = mScroller.getCurrY();
                    setMoveFrame(mDrawView, newX - oldX, newY - oldY);
                    oldX = newX;
                    oldY = newY;
                }
            }
        }
    }

    /*********************************************************************************/
    //陀螺仪控制画面移动
    public void initSensor() {
        // Gyroscope panning and fling are active only after this call; releaseSensor unregisters
        // the listener.
        mSensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        mSensorListener = new GySensorEventListener();
        mSensorManager.registerListener(mSensorListener, mSensor, SensorManager.SENSOR_DELAY_GAME);
    }

    /*********************************************************************************/
    //释放我绑定陀螺仪控制画面移动
    public void releaseSensor() {
        if (mSensorManager != null && mSensorListener != null) {
            mSensorManager.unregisterListener(mSensorListener);
        }
    }

    @Override
    public void computeScroll() {
        // Each time the framework calls this, the sensor listener's fling advances one step.
        super.computeScroll();
        if (mSensorListener != null) {
            mSensorListener.computerScroll();
        }
    }

    private void initAttrs(AttributeSet attrs) {
        // Only attributes present in the XML overwrite the field defaults; the array is recycled
        // even if reading fails.
        if (attrs != null) {
            TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.ViewPlay);
            try {
                // The scale type is
                // read as an enum ordinal, so it must be a valid ScaleType index.
                for (int i = 0; i < typedArray.getIndexCount(); i++) {
                    int attr = typedArray.getIndex(i);
                    switch (attr) {
                        case R.styleable.ViewPlay_canNarrowDown:
                            canNarrowDown = typedArray.getBoolean(R.styleable.ViewPlay_canNarrowDown, canNarrowDown);
                            break;
                        case R.styleable.ViewPlay_playMaxScale:
                            maxScale = typedArray.getFloat(R.styleable.ViewPlay_playMaxScale, maxScale);
                            break;

                        case R.styleable.ViewPlay_playMinScale:
                            minScale = typedArray.getFloat(R.styleable.ViewPlay_playMinScale, minScale);
                            break;

                        case R.styleable.ViewPlay_scaleEnabled:
                            scaleEnabled = typedArray.getBoolean(R.styleable.ViewPlay_scaleEnabled, scaleEnabled);
                            break;

                        case R.styleable.ViewPlay_playScaleType:
                            int type = typedArray.getInt(R.styleable.ViewPlay_playScaleType, scaleType.ordinal());
                            scaleType = ScaleType.values()[type];
                            break;

                        case R.styleable.ViewPlay_playViewRatio:
                            mViewRatio = typedArray.getFloat(R.styleable.ViewPlay_playViewRatio, mViewRatio);
                            break;
                    }
                }
            } finally {
                typedArray.recycle();
            }
        }
    }

    /**
     * Takes effect on the next layout pass or resetScale.
     */
    public void doseNeedDefaultScaled(boolean doseNeedScaled) {
        this.doseNeedScaled = doseNeedScaled;
    }

    public void setIsInMultiScreen(boolean isInMultiScreen) {
        this.isInMultiScreen = isInMultiScreen;
    }

    /**
     * Enables the parent-interception block during horizontal drags in onActionMove.
     */
    public void IsSingleCamera(boolean singleCameraMode) {
        this.singleCamera = singleCameraMode;
    }
}
