/*
 * A ListView that reports the finger's vertical drag direction through OnScrollChange and
 * remembers the latest list scroll state. onTouchEvent compares each move event's Y with the
 * previous event's Y and calls ScrollDown or ScrollUp only when the direction changes. Lifting the
 * finger resets this tracking. Registering through setOnScrollListener(OnScrollChange) also
 * installs an AbsListView listener whose state feeds bannerClickable.
 */
package com.cydedex.support.widget.device_swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

public class DeviceListView extends ListView {


    enum status{
        STATUS_IDLE,
        STATUS_UP,
        STATUS_DOWN
    }

    public DeviceListView(Context context) {
        super(context);
    }
    public DeviceListView(Context context, AttributeSet attrs){
        super(context,attrs);
    }

    public DeviceListView(Context context, AttributeSet attrs,int defStyle){
        super(context,attrs,defStyle);
    }

    /**
     * Last scroll state reported by AbsListView. It stays -1 until
     * setOnScrollListener(OnScrollChange) has been called and a state has arrived.
     */
    int statuspre=-1;
    /**
     * Returns true when no state is known or the list is idle (SCROLL_STATE_IDLE is 0).
     * Touch-scroll and fling states return false.
     */
    public boolean bannerClickable(){
        if (statuspre==0||statuspre==-1){
            return true;
        }else{
            return false;
        }
    }


    OnScrollChange listener;

    boolean isFrist=true;
    float lastY;
    float fristY;

    status CurrentStatus=status.STATUS_IDLE;
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                fristY=ev.getY();
                break;

            case MotionEvent.ACTION_MOVE:
                lastY=ev.getY();
                // The first move after a reset only clears the flag, so direction is judged from
                // the second move onward.
                if (isFrist){
                    isFrist=false;
                }else{
                    // A rising Y means the finger moves down the screen: 100 to 130 gives 30, so
                    // ScrollDown fires. An unchanged Y falls into the up branch.
                    if (lastY-fristY>0){
                        if (CurrentStatus!=status.STATUS_DOWN){
                            CurrentStatus=status.STATUS_DOWN;
                            if (listener!=null)
                                listener.ScrollDown();
                        }
                    }else{
                        if (CurrentStatus!=status.STATUS_UP){
                            CurrentStatus=status.STATUS_UP;
                            if (listener!=null)
                                listener.ScrollUp();
                        }
                    }

                }
                // Storing this event's Y makes the next comparison relative to the previous event
                // rather than to the down point.
                fristY=ev.getY();
                break;

            case MotionEvent.ACTION_UP:
                fristY=0;
                lastY=0;
                isFrist=true;
                CurrentStatus=status.STATUS_IDLE;
                break;
        }

        return super.onTouchEvent(ev);
    }

    public interface  OnScrollChange{
        void ScrollUp();
        void ScrollDown();
    }

    public  void setOnScrollListener(OnScrollChange listener) {
        this.listener = listener;
        setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
               statuspre=scrollState;
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
    }
}
