/*
 * Shows an image with a four-corner selection outline drawn over it, storing each corner as a
 * fraction (0 to 1) of the view's width and height. onDraw outlines the polygon and, when the view
 * is selected, also shades it and marks the corners. A press within EFFECTIVE_TOUCH_AREA of a
 * corner picks that corner, each move shifts it by the pointer delta scaled to the view size and
 * clamps it, and up or cancel ends the drag. Every ACTION_UP also sends the view's position
 * attribute and the touch point to the PosListener. isFullScreen chooses between normal measuring
 * and the screen width scaled by the drawable's aspect ratio.
 */
package com.cydedex.support.widget.cropper;

import android.content.Context;
import android.content.res.TypedArray;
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

public class AreaView extends AppCompatImageView {

    /**
     * Set only when a press lands near a node, and cleared on up or cancel; moves are ignored
     * while it is false.
     */
    private boolean mIsTouchable = false;
    /**
     * Index into mNodes of the corner picked by the last successful hit test.
     */
    private int mTouchNode;

    /**
     * Set on each move whose step is larger than mTouchSlop on either axis, and cleared on up or
     * cancel.
     */
    private boolean mIsDragging;
    private int mTouchSlop;
    private CropTouchStatus mTouchStatus;
    /**
     * Corners in fractions of the view size; edges join neighbours in list order, and drawBlock
     * reads indices 0 to 3.
     */
    private List<Node> mNodes;
    private boolean isFullScreen = true;
    boolean isSelect = false;
    boolean isDelete = false;

    /**
     * Pointer position in pixels at the previous event, used to compute each move's delta.
     */
    float mLastX = 0;
    float mLastY = 0;

    private Paint mPaint;
    private Paint mPaintEdgeLine;
    private Paint mPathPaint;
    private Path mPath;
    /**
     * Hit radius in pixels around each corner.
     */
    private int EFFECTIVE_TOUCH_AREA;

    public AreaView(Context context) {
        this(context, null);
    }

    public AreaView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Value of the position styled attribute (default 0), passed back in every PosListener
     * callback.
     */
    private int position;

    public interface PosListener {
        void onRecv(int position, float x, float y);
    }

    PosListener listener;

    public AreaView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        // The attributes are read and recycled before the painters, default nodes and path are set
        // up.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AreaView);
        position = a.getInteger(R.styleable.AreaView_position, 0);
        a.recycle();
        initPainters();
        initDefaultNodes();
        mPath = new Path();
        mTouchSlop = ViewConfigurationCompat.getScaledPagingTouchSlop(ViewConfiguration.get(context));
        EFFECTIVE_TOUCH_AREA = getResources().getDimensionPixelOffset(R.dimen.x24);
    }

    private void initPainters() {
        int color = getResources().getColor(R.color.color_accent);
        mPaint = new Paint();
        mPaint.setColor(color);
        mPaint.setAntiAlias(true);

        mPaintEdgeLine = new Paint();
        mPaintEdgeLine.setColor(getResources().getColor(R.color.color_accent));
        mPaintEdgeLine.setAntiAlias(true);
        mPaintEdgeLine.setStrokeWidth(getResources().getDimension(R.dimen.x2));

        mPathPaint = new Paint();
        mPathPaint.setColor(getResources().getColor(R.color.transparent));
        // Alpha 0 makes the path drawn in drawSelectedArea invisible.
        mPathPaint.setAlpha(0x0);
        mPathPaint.setAntiAlias(true);
    }

    /**
     * Default square with corners at quarter and three-quarter positions, listed top-left,
     * bottom-left, bottom-right, top-right so consecutive nodes form its edges.
     */
    private void initDefaultNodes() {
        mNodes = new ArrayList<>(4);
        mNodes.add(new Node(0.25f, 0.25f));
        mNodes.add(new Node(0.25f, 0.75f));
        mNodes.add(new Node(0.75f, 0.75f));
        mNodes.add(new Node(0.75f, 0.25f));
    }

    /**
     * Keeps a dragged corner inside the view, so x = 1.07 becomes 1.
     */
    private void checkNode(Node node) {
        if (node.x < 0) node.x = 0;
        if (node.x > 1) node.x = 1;
        if (node.y < 0) node.y = 0;
        if (node.y > 1) node.y = 1;
    }

    public List<Node> getNodes() {
        return mNodes;
    }

    // if true, is touched
    private boolean chekcTouchable(float x, float y) {
        int width = getWidth();
        int height = getHeight();
        for (int i = 0; i < mNodes.size(); i++) {
            Node node = mNodes.get(i);
            float nodeX = node.x * width;
            float nodeY = node.y * height;
            // The touch point lies within EFFECTIVE_TOUCH_AREA of the node
            if ((nodeX - x) * (nodeX - x) + (nodeY - y) * (nodeY - y)
                    < EFFECTIVE_TOUCH_AREA * EFFECTIVE_TOUCH_AREA) {
                mTouchNode = i;
                return true;
            }
        }
        return false;
    }

    /**
     * When not full screen, the width is the screen width and the height follows the drawable's
     * ratio, so a 1080 px screen and an 800×600 drawable give 1080 × 0.75 = 810; this path needs a
     * drawable to be set.
     */
    public int[] getPicSize() {
        if (isFullScreen) {
            return new int[]{getWidth(), getHeight()};
        }

        int[] ret = new int[2];
        // Automatically adjust the drawable to the width of the screen
        ret[0] = DisplayUtils.getScreenWidth(getContext());
        Drawable drawable = getDrawable();
        float ratio = 1.0f * drawable.getIntrinsicHeight() / (1.0f * drawable.getIntrinsicWidth());
        ret[1] = (int) ((int) ret[0] * ratio);
        return ret;
    }

    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (isFullScreen) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int[] ret = getPicSize();
            setMeasuredDimension(ret[0], ret[1]);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // drawNodeLines must run first, because it rebuilds mPath and drawSelectedArea then adds
        // to that path.
        super.onDraw(canvas);
        // Draw the edge of the selection
        drawNodeLines(canvas);
        // Draw the selected area
        drawSelectedArea(canvas);
        if (isSelect) {
            drawBlock(canvas);
            drawCircles(canvas);
        }
    }

    /**
     * Draws the edge from each node to the next and from the last node back to the first, building
     * the same closed polygon in mPath. mPath is reset only at node 0.
     */
    private void drawNodeLines(Canvas canvas) {
        int width = getWidth();
        int height = getHeight();
        for (int i = 0; i < mNodes.size(); i++) {
            Node node = mNodes.get(i);
            if (i == 0) {
                mPath.reset();
                mPath.moveTo(node.x * width, node.y * height);
            }
            if (i == mNodes.size() - 1) {
                // Draw a line between the first point and the last point
                Node firstNode = mNodes.get(0);
                canvas.drawLine(node.x * width, node.y * height, firstNode.x * width, firstNode.y * height, mPaintEdgeLine);
                mPath.lineTo(firstNode.x * width, firstNode.y * height);
                mPath.close();
            } else {
                Node node2 = mNodes.get(i + 1);
                // Draw a line between two points
                canvas.drawLine(node.x * width, node.y * height, node2.x * width, node2.y * height, mPaintEdgeLine);
                mPath.lineTo(node2.x * width, node2.y * height);
            }
        }
    }

    private void drawSelectedArea(Canvas canvas) {
        // 画出选中的范围
        mPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CCW);
        canvas.drawPath(mPath, mPathPaint);
    }

    private void drawCircles(Canvas canvas) {
        int height = getHeight();
        int width = getWidth();
        // Draw a circle at each node
        for (int i = 0; i < mNodes.size(); i++) {
            Node node = mNodes.get(i);
            // Fixed 16 px radius, not scaled to the screen density.
            canvas.drawCircle(node.x * width, node.y * height, 16, mPaint);
        }
    }

    /**
     * Fills the quadrilateral of the first four nodes with a half-transparent grey.
     */
    private void drawBlock(Canvas canvas) {
        Paint paint = new Paint();
        int color = 0x88888888;
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);//Set the paint to fill and stroke mode
        paint.setAntiAlias(true);                   //Settings paint for anti-aliasing
        Path path = new Path();
        int height = getHeight();
        int width = getWidth();
        // Connect the four nodes into a closed shape
        path.moveTo(mNodes.get(0).x * width, mNodes.get(0).y * height);
        path.lineTo(mNodes.get(1).x * width, mNodes.get(1).y * height);
        path.lineTo(mNodes.get(2).x * width, mNodes.get(2).y * height);
        path.lineTo(mNodes.get(3).x * width, mNodes.get(3).y * height);
        path.close();
        canvas.drawPath(path, paint);               // Draw this path
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Stops a scrolling parent from taking the gesture; this is released again on up or
        // cancel.
        getParent().requestDisallowInterceptTouchEvent(true);
        // The listener is told before the switch clears the drag state.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            if (listener != null) {
                listener.onRecv(position, event.getX(), event.getY());
            }
        }
        // Get the x y coordinates of the current touch point
        float x = event.getX();
        float y = event.getY();

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: // Press down
                if (mTouchStatus != null) {
                    mTouchStatus.onTouchDown();
                }
                mIsTouchable = chekcTouchable(x, y);
                if (mIsTouchable) {
                    mLastX = x;
                    mLastY = y;
                }
                break;
            case MotionEvent.ACTION_MOVE: // Move
                // Calculate the offset
                float offsetX = x - mLastX;
                float offsetY = y - mLastY;
                if (mIsTouchable) {
                    if (Math.abs(offsetX) > mTouchSlop || Math.abs(offsetY) > mTouchSlop) {
                        mIsDragging = true;
                    } else {
                        mIsDragging = false;
                    }
                    Node node = mNodes.get(mTouchNode);
                    node.x += offsetX / getWidth();
                    node.y += offsetY / getHeight();
                    checkNode(node);
                    mLastX = x;
                    mLastY = y;
                    invalidate();
                }
                break;
            // Cancel gets the same cleanup as up but does not notify the listener.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: // Bounce
                if (mTouchStatus != null) {
                    mTouchStatus.onTouchUp();
                }
                getParent().requestDisallowInterceptTouchEvent(false);
                mIsDragging = false;
                mIsTouchable = false;
                break;
            default:
                break;
        }
        // Consuming every event, including presses that miss the nodes, keeps the later moves and
        // the up coming to this view.
        return true;
    }

    public void setTouchStatus(CropTouchStatus touchStatus) {
        this.mTouchStatus = touchStatus;
    }

    /**
     * Replaces the contents of mNodes with the given list's Node objects, so later drags change
     * those same objects.
     */
    public void updateDatas(List<Node> list) {
        if (mNodes == null) {
            mNodes = new ArrayList<>();
        } else {
            mNodes.clear();
        }
        mNodes.addAll(list);
        invalidate();
    }

    public boolean isSelect() {
        return isSelect;
    }

    /**
     * Does not redraw; the shading and corner marks change only at the next invalidate.
     */
    public void setSelect(boolean select) {
        isSelect = select;
    }

    public boolean isDelete() {
        return isDelete;
    }

    public void setDelete(boolean delete) {
        isDelete = delete;
    }

    public void setPosListener(PosListener listener) {
        this.listener = listener;
    }

    /**
     * Takes effect at the next measure pass; this method does not request a new layout.
     */
    public void setFullScreen(boolean fullScreen) {
        isFullScreen = fullScreen;
    }
}
