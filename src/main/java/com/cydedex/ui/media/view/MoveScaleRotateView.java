/*
 * Hosts one inflated child that one finger can drag, and rotates and scales that child from a
 * two-finger gesture the layout handles itself. dispatchTouchEvent saves each incoming event in
 * currentEvent before passing it on, so the child's listener reads pointer positions in this
 * layout's coordinates rather than the child's own. Dragging keeps the gap between the finger and
 * the child's corner in offsetX and offsetY. Rotation compares the line through two pointers with
 * the line they formed when the second one landed, and scaling replaces the child's layout params
 * in steps as the pointers spread or close.
 */
package com.cydedex.ui.media.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.cydedex.R;

public class MoveScaleRotateView extends RelativeLayout {
    private View m_innerView;
    private Context context;

    /**当前正在用于移动图片的event_id**/
    private int pointId = MotionEvent.INVALID_POINTER_ID;

    /**新增加了但还不能确定是否应该用于移动图片的event_id**/
    private int pendingId = MotionEvent.INVALID_POINTER_ID;
    /**
     * Last event seen by this layout; it is null until the first touch, and the drag listener
     * skips its offset and move steps while it is null.
     */
    private MotionEvent currentEvent;
    /**
     * Pointer position minus the child's position at the first touch, so a move to (250,180) with
     * offsets (30,20) puts the child at (220,160).
     */
    private float offsetX = 0;
    private float offsetY = 0;


    public MoveScaleRotateView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupView(context);
    }

    public MoveScaleRotateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupView(context);
    }

    public MoveScaleRotateView(Context context) {
        super(context);
        setupView(context);
    }


    private void setupView(Context context) {
        this.context = context;
        // Inflated with no root, then added as the only child, starting 100 pixels in from the
        // top-left corner.
        m_innerView = View.inflate(context, R.layout.layout_test_rela_view, null);
        addView(m_innerView);

        m_innerView.setX(100);
        m_innerView.setY(100);
        m_innerView.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Masking strips the pointer index, so secondary-pointer down and up events reach
                // their own cases.
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        pointId = event.getPointerId(event.getActionIndex());

                        if (currentEvent != null) {
                            offsetX = currentEvent.getX(event.findPointerIndex(pointId)) - m_innerView.getX();
                            offsetY = currentEvent.getY(event.findPointerIndex(pointId)) - m_innerView.getY();
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_UP:
                        pendingId = MotionEvent.INVALID_POINTER_ID;
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        pendingId = event.getPointerId(event.getActionIndex());
                        break;
                    case MotionEvent.ACTION_UP:
                        pointId = MotionEvent.INVALID_POINTER_ID;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        pointId = MotionEvent.INVALID_POINTER_ID;
                        pendingId = MotionEvent.INVALID_POINTER_ID;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (currentEvent != null) {
                            float viewX = currentEvent.getX(currentEvent.findPointerIndex(pointId));
                            float viewY = currentEvent.getY(currentEvent.findPointerIndex(pointId));

                            m_innerView.setX(viewX - offsetX);
                            m_innerView.setY(viewY - offsetY);
                        }
                        break;
                }
                // Returning true consumes ACTION_DOWN, so the child keeps receiving the rest of
                // that gesture.
                return true;
            }
        });
    }

    /**
     * Pointer ids of the first and second finger in the layout's own gesture; -1 means none.
     */
    private int touch1 = -1;
    private int touch2 = -1;

    /**
     * Positions of touch1 and touch2 when the second finger landed; each move measures rotation
     * against the line between them.
     */
    private float startX = 0, pivotX = 0;
    private float StartY = 0, pivotY = 0;

    /**
     * Pointer distance at the last applied resize, not at gesture start, so each resize is
     * relative to the previous one.
     */
    private float spacing = 0;

    /**
     * rotation is the child's current angle; baseRotation is the angle it had before the current
     * pair of fingers started turning it.
     */
    private float rotation;
    private float baseRotation;


    /**
     * Straight-line distance. The arguments are pointer ids, mapped to pointer indices before
     * getX and getY. Points (0,0) and (3,4) give 5.
     */
    private float pointDistance(MotionEvent event, int pointId1, int pointId2) {
        int index1 = event.findPointerIndex(pointId1);
        int index2 = event.findPointerIndex(pointId2);
        float x = event.getX(index1) - event.getX(index2);
        float y = event.getY(index1) - event.getY(index2);

        return (float) Math.sqrt(x * x + y * y);
    }

    /** Signed angle in degrees between the two lines, normalized to [-180, 180]. */
    private float angleBetween2Points(float _x1, float _y1, float _x2, float _y2, float _x3, float _y3, float _x4, float _y4) {
        // Each direction is the first point minus the second, so after negation the result is the
        // second line's angle minus the first's: direction (1,0) against (0,1) gives 0 − 90 = −90,
        // returned as 90.
        float x_1 = _x1 - _x2;
        float y_1 = _y1 - _y2;
        float x_2 = _x3 - _x4;
        float y_2 = _y3 - _y4;

        float angle1 = (float) Math.atan2(y_1, x_1);
        float angle2 = (float) Math.atan2(y_2, x_2);
        float angle = angle1 - angle2;
        float result = ((float) Math.toDegrees(angle)) % 360;

        // The remainder lies in (−360, 360); folding brings it into [−180, 180], so 170° against
        // −170° gives 340, folded to −20 and returned as 20.
        if (result < -180.f) result += 360.0f;
        if (result > 180.f) result -= 360.0f;
        return -result;
    }

    /**
     * Replaces the view's layout params with new ones sized from its current laid-out size, so 200
     * by 100 at s = 1.2 becomes 240 by 120.
     */
    private void scaleView(float s, View view) {

        int width = view.getWidth();
        int height = view.getHeight();

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (width * s), (int) (height * s));
        view.setLayoutParams(params);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Kept for the child's drag listener, which reads positions in this layout's coordinates.
        currentEvent = event;
        return super.dispatchTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        currentEvent = event;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // A first finger that lands on the child is taken by the child's listener, so this
                // path runs for touches elsewhere in the layout.
                touch1 = event.getPointerId(event.getActionIndex());

                startX = event.getX(event.findPointerIndex(touch1));
                StartY = event.getY(event.findPointerIndex(touch1));
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // If the first finger lifts, the second takes its place; touch2 is then cleared,
                // and the rotation reached so far becomes the base for the next pair.
                if (event.getPointerId(event.getActionIndex()) == touch1) {
                    touch1 = touch2;
                }
                touch2 = -1;
                baseRotation = rotation;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                touch2 = event.getPointerId(event.getActionIndex());

                // Both start points are re-read here because the first finger may have moved since
                // it landed.
                startX = event.getX(event.findPointerIndex(touch1));
                StartY = event.getY(event.findPointerIndex(touch1));

                pivotX = event.getX(event.findPointerIndex(touch2));
                pivotY = event.getY(event.findPointerIndex(touch2));

                spacing = pointDistance(event, touch1, touch2);
                break;
            case MotionEvent.ACTION_UP:
                touch1 = -1;
                break;
            case MotionEvent.ACTION_CANCEL:
                touch1 = -1;
                touch2 = -1;
                break;
            case MotionEvent.ACTION_MOVE:
                // Only a two-finger gesture rotates or scales; one finger alone changes nothing
                // here.
                if (touch1 != -1 && touch2 != -1) {
                    float x1 = event.getX(event.findPointerIndex(touch1));
                    float y1 = event.getY(event.findPointerIndex(touch1));

                    float x2 = event.getX(event.findPointerIndex(touch2));
                    float y2 = event.getY(event.findPointerIndex(touch2));

                    // The angle is relative to the start line, so adding baseRotation continues
                    // from where the previous pair left off.
                    float angle = angleBetween2Points(startX, StartY, pivotX, pivotY, x1, y1, x2, y2);
                    rotation = angle + baseRotation;
                    m_innerView.setRotation(rotation);

                    float newSpacing = pointDistance(event, touch1, touch2);
                    float scale = newSpacing / spacing;
                    // Resizes only when spacing changed by more than one pixel; with spacing 100
                    // and newSpacing 120, scale 1.2 is applied and 120 becomes the new reference.
                    if (newSpacing > spacing + 1) {
                        scaleView(scale, m_innerView);
                        spacing = newSpacing;
                    }
                    if (newSpacing < spacing - 1) {
                        scaleView(scale, m_innerView);
                        spacing = newSpacing;
                    }
                }

                break;
        }

        // Returning true keeps this layout receiving the rest of a gesture after its ACTION_DOWN.
        return true;
    }
}
