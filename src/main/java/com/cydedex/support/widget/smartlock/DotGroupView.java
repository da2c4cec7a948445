/*
 * Animates six stacked dots as a looping loading indicator by stepping their opacity. A
 * java.util.Timer task runs every 200 ms on its own thread and advances a shared index modulo 6.
 * It then posts that index to mHandler, which recolours four dots on the thread that built the
 * view. Attaching the view starts the cycle and detaching stops it. startAnimation does nothing
 * while a task already exists, and stopAnimation clears both the timer and the task so the cycle
 * can start again.
 */
package com.cydedex.support.widget.smartlock;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cydedex.R;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class DotGroupView extends LinearLayout {

    private ImageView mIv0;
    private ImageView mIv1;
    private ImageView mIv2;
    private ImageView mIv3;
    private ImageView mIv4;
    private ImageView mIv5;
    TimerTask mTask;
    Timer mTimer;
    private ArrayList<ImageView> viewList= new ArrayList<>();

    public DotGroupView(Context context) {
        this(context, null);
    }

    public DotGroupView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DotGroupView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * msg.what is the leading dot. For what = 2, dot 0 gets 0.4, dot 1 gets 0.6, dot 2 gets 0.8
     * and dot 3 gets 1.0. Dots 4 and 5 are not touched and keep their earlier alpha.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int mIndex = msg.what;
            int mIndex_1 = (mIndex + 4) % 6;
            int mIndex_2 = (mIndex + 5) % 6;
            int mIndex_3 = (mIndex + 1) % 6;
            changePic(viewList.get(mIndex_1), -2);
            changePic(viewList.get(mIndex_2), -1);
            changePic(viewList.get(mIndex), 0);
            changePic(viewList.get(mIndex_3), 1);
        }
    };

    int index = 0;

    /**
     * Maps an offset from -2 to 1 onto alpha 0.4 to 1.0. Any other value leaves the view's alpha
     * as it is.
     */
    public void changePic(ImageView view, int alpha) {
        switch (alpha) {
            case -2: {
                view.setAlpha(0.4f);
                break;
            }
            case -1: {
                view.setAlpha(0.6f);
                break;
            }
            case 0: {
                view.setAlpha(0.8f);
                break;
            }
            case 1: {
                view.setAlpha(1.0f);
                break;
            }
        }
    }

    public void init() {
        setOrientation(VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.view_dot_group, this);
        mIv0 = (ImageView) findViewById(R.id.mIv_0);
        mIv1 = (ImageView) findViewById(R.id.mIv_1);
        mIv2 = (ImageView) findViewById(R.id.mIv_2);
        mIv3 = (ImageView) findViewById(R.id.mIv_3);
        mIv4 = (ImageView) findViewById(R.id.mIv_4);
        mIv5 = (ImageView) findViewById(R.id.mIv_5);
        // The list order sets the positions 0 to 5 that the handler indexes. Clearing the list
        // keeps it at exactly six entries if init runs again.
        viewList.clear();
        viewList.add(mIv0);
        viewList.add(mIv1);
        viewList.add(mIv2);
        viewList.add(mIv3);
        viewList.add(mIv4);
        viewList.add(mIv5);
    }

    // The animation runs from attach until detach.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startAnimation();
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        stopAnimation();
    }

    public void startAnimation() {
        if (mTask != null) {
            return;
        }
        if (mTimer == null) {
            mTimer = new Timer();
        }
        // mTask is always null here because of the early return above.
        if(mTask == null){
            mTask = new TimerTask() {
                @Override
                public void run() {
                    // The increment comes before the send, so the first message carries 1, not 0.
                    index ++;
                    index = index % 6;
                    mHandler.sendEmptyMessage(index);
                }
            };
        }
        // No initial delay, then a 200 ms period.
        mTimer.schedule(mTask, 0, 200);
    }

    public void stopAnimation(){
        if(mTimer != null){
            // A cancelled Timer cannot schedule again, so it is dropped here and startAnimation
            // builds a new one. Nulling mTask lets the guard in startAnimation pass on the next
            // start.
            mTimer.cancel();
            mTimer = null;
        }
        if(mTask != null){
            mTask.cancel();
            mTask = null;
        }
    }

}
