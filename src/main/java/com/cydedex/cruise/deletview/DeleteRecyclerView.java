/*
 * A list whose rows can be dragged left to reveal edit and delete buttons, then snap fully open or
 * shut on lift. Touch-down picks the row under the finger, widens it so the buttons sit past the
 * screen edge, and wires the buttons to the ItemActionListener with that row's adapter position.
 * Moves scroll the row's content within 0..maxScrollX; lift starts a Scroller animation toward
 * open or closed, chosen by fling speed or drag distance, and computeScroll drives that animation
 * and settles swipeState. While a row is open or animating, a touch-down closes it or is ignored
 * instead of starting a new swipe.
 */
package com.cydedex.cruise.deletview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.Scroller;

import androidx.recyclerview.widget.RecyclerView;

import com.cydedex.R;
import com.cydedex.support.util.DisplayUtils;

/*
   拖动删除
 */
public class DeleteRecyclerView extends RecyclerView {

    private Context context;
    /**
     * Moved with scrollTo/scrollBy, so a positive scrollX shifts its content left and exposes the
     * buttons.
     */
    private View swipeView; // 具备滑动功能的item
    private ImageView editButton, deleteButton;

    private Scroller scroller; // 滑动控制器
    private VelocityTracker velocityTracker; // 速度追踪

    /**
     * Recomputed on every touch-down from the delete button width plus margin; e.g. a 192 px
     * button with a 128 px margin gives 320.
     */
    private int maxScrollX; // 最大滑动距离
    /**
     * States 1 and 2 turn into 0 and 3 only when computeScroll sees the lift animation finish.
     */
    private int swipeState = 0; // 滑动状态：0是未开始，1是正在恢复原状，2是正在滑动到最大位置，3是已滑动到最大位置（侧拉菜单打开状态）
    private ItemActionListener listener;

    private int lastX, lastY;
    private boolean isHorizontalSwipe; // 是否是侧向滑动
    private boolean isDragging; // 是否是拖动状态
    private boolean isFlinging; // 是否在fling阶段
    /**
     * Adapter position captured at touch-down and passed to the edit and delete callbacks.
     */
    private int position;

    int margin = 0;// 删除按钮之外的额外滑动距离
    int screenWidth = 0;// 一个是item内容的
    /**
     * Screen width plus 96 dp; e.g. 1080 px at density 3 gives 1080 + 288 = 1368 px.
     */
    int itemWidth;// 一个是整个item的宽度
    int originalWidth;

    public DeleteRecyclerView(final Context context) {
        this(context, null);
    }

    /**
     * The row becomes itemWidth wide while its main part mMain stays at screenWidth, so the main
     * content still fills the screen and the extra 96 dp holding the buttons lies off to the
     * right, reachable only by scrolling.
     */
    public void showDeleteButton(View view) {

        view.findViewById(R.id.item_delete).setVisibility(VISIBLE); // 把删除按钮显示出来

        // 设置当前选中的itemcell宽度
        ViewGroup.LayoutParams allParams = view.getLayoutParams();
        allParams.width = itemWidth;
        view.setLayoutParams(allParams);

        View noActionView = view.findViewById(R.id.mMain);

        ViewGroup.LayoutParams layoutParams = noActionView.getLayoutParams();
        layoutParams.width = screenWidth;
        noActionView.setLayoutParams(layoutParams);
    }

    public DeleteRecyclerView(final Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DeleteRecyclerView(final Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        screenWidth = DisplayUtils.getScreenWidth(context);

        itemWidth = screenWidth + DisplayUtils.dpToPx(context, 96);
        originalWidth = screenWidth;

        margin = DisplayUtils.dpToPx(context, 64);

        this.context = context;
        scroller = new Scroller(this.context, new LinearInterpolator());
        // Obtained here, recycled on detach and re-obtained on attach.
        velocityTracker = VelocityTracker.obtain();
    }

    /**
     * Called while drawing; each call applies the Scroller's current offset and invalidates to
     * request the next frame. isFlinging marks an animation started on lift, so only those promote
     * state 1 to 0 and 2 to 3.
     */
    @Override
    public void computeScroll() {
        // 1、调用startScroll()的时候scroller.computeScrollOffset()返回true；
        // 2、判断滑动是否结束；
        // 3、获取滑动偏移位置；
        // 4、请求重绘View树，即draw()过程，然后会调用computeScroll()方法；
        if (scroller.computeScrollOffset()) {
            swipeView.scrollTo(scroller.getCurrX(), scroller.getCurrY());
            invalidate();
        } else {
            if (isFlinging) {
                isFlinging = false;
                // 真正恢复原状
                if (swipeState == 1) {
                    swipeState = 0;
                }
                // 真正滑动到了最大位置
                if (swipeState == 2) {
                    swipeState = 3;
                }
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        velocityTracker.recycle();
        // Cleared so that onAttachedToWindow obtains a fresh tracker.
        velocityTracker = null;
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        isDragging = (state == RecyclerView.SCROLL_STATE_DRAGGING);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Every event is recorded, so the velocity read on lift covers the gesture since the last
        // clear.
        velocityTracker.addMovement(e);

        int x = (int) e.getX();
        int y = (int) e.getY();

        switch (e.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 如果之前已经有itemview处于从右向左滑动状态恢复原状，则立即将其还原不再执行之后的代码
                if (swipeState != 0) {
                    if (swipeState == 3) {
                        scroller.startScroll(swipeView.getScrollX(), 0, -maxScrollX, 0, 200);
                        invalidate();
                        swipeState = 0;
                    }
                    return false;
                }
                // 获取当前点击位置的View
                View view = findChildViewUnder(x, y);
                if (null == view) {
                    return false;
                }

                CachedViewHolder viewHolder = (CachedViewHolder) getChildViewHolder(view);
                swipeView = viewHolder.getView(R.id.item_layout);

                showDeleteButton(swipeView);
                position = viewHolder.getAdapterPosition();

                editButton = viewHolder.getView(R.id.item_edit);
                deleteButton = viewHolder.getView(R.id.item_delete);

                // Both buttons are looked up after the row is widened and the delete button is
                // made visible.
                maxScrollX = deleteButton.getWidth() + margin; // 菜单的总长度

                // Set again on every touch-down so each click reports the current row; the row
                // jumps shut without animation and the state resets before the listener is told.
                editButton.setOnClickListener(new OnClickListener() {
                    //弹出修改对话框
                    @Override
                    public void onClick(View v) {
                        swipeView.scrollTo(0, 0);
                        swipeState = 0;
                        listener.onItemEdit(position);
                    }
                });

                deleteButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        swipeView.scrollTo(0, 0);
                        swipeState = 0;
                        listener.onItemDelete(position);
                    }
                });
                break;
            case MotionEvent.ACTION_MOVE:
                // lastX - x is positive when the finger moves left; e.g. 500 to 470 gives dx 30,
                // raising scrollX by 30.
                int dx = lastX - x;
                int dy = lastY - y;
                // 获取原有滑动距离
                int originScroll = swipeView.getScrollX();
                // 如果是侧滑
                if (Math.abs(dx) > Math.abs(dy)) {
                    isHorizontalSwipe = true;
                    // Clamping: scrollX 300 plus dx 30 reaches 330 ≥ 320, so the row pins at 320.
                    // Returning true consumes the event and also skips the lastX/lastY update
                    // below.
                    if (originScroll + dx >= maxScrollX) {
                        swipeView.scrollTo(maxScrollX, 0);
                        return true;
                    } else if (originScroll + dx <= 0) {
                        // 不能向右滑动
                        swipeView.scrollTo(0, 0);
                        return true;
                    }
                    swipeView.scrollBy(dx, 0);
                }
                break;
            case MotionEvent.ACTION_UP:
                isHorizontalSwipe = false;
                // 计算Tracker中的即时速度要先调用该方法
                velocityTracker.computeCurrentVelocity(1000);
                // 获取横向速度（向左滑是负值，向右滑是正值）
                float xV = velocityTracker.getXVelocity();
                float yV = velocityTracker.getYVelocity();

                int distance = 0;
                int nowScroll = swipeView.getScrollX();

                // 判断是否fling
                if (Math.abs(xV) > Math.abs(yV) && Math.abs(xV) >= 100) {
                    // 向右fling
                    if (xV >= 100) {
                        distance = -nowScroll;
                        swipeState = 1;
                    } else if (xV <= -100) {
                        distance = maxScrollX - nowScroll;
                        swipeState = 2;
                    }
                } else {
                    if (nowScroll >= maxScrollX / 2) {
                        distance = maxScrollX - nowScroll;
                        swipeState = 2;
                    } else {
                        distance = -nowScroll;
                        swipeState = 1;
                    }
                }

                // A 200 ms animation from the current offset; isFlinging lets computeScroll settle
                // the state once it ends.
                scroller.startScroll(nowScroll, 0, distance, 0, 200);
                isFlinging = true;
                invalidate();
                // Cleared so the next gesture's speed starts fresh.
                velocityTracker.clear();
                break;
        }

        // Saved as the reference point for the next move's dx.
        lastX = x;
        lastY = y;

        // Passing every event on keeps vertical scrolling and the list's own touch handling
        // working.
        return super.onTouchEvent(e);
    }

    public void setOnItemClickListener(ItemActionListener listener) {
        this.listener = listener;
    }
}
