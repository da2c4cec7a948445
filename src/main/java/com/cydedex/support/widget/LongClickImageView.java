/*
 * A long press on this image view repeats an action for as long as the view stays pressed. Each
 * long press starts a background thread that polls isPressed every intervalTime/5 ms and posts to
 * MyHandler on every fifth iteration. MyHandler then calls repeatAction on the handler's thread.
 * With the default 100 ms interval, the thread sleeps 20 ms per loop and the action fires about
 * every 100 ms. The handler holds only a weak reference, so queued messages do not keep the view
 * alive.
 */
package com.cydedex.support.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

public class LongClickImageView extends ImageView
{

    private LongClickRepeatListener repeatListener;

    private MyHandler handler;
    private long intervalTime;

    public interface LongClickRepeatListener
    {
        void repeatAction();
    }

    public LongClickImageView(Context context) {
        super(context);
        init();
    }

    public LongClickImageView(Context context, AttributeSet attrs) { super(context, attrs);
        init();
    }

    public LongClickImageView(Context context, AttributeSet attrs,
                              int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init()
    {
        // Created during construction, so repeatAction runs on the thread that built the view.
        handler = new MyHandler(this);
        // 长按事件
        setOnLongClickListener(new OnLongClickListener() {

            @Override
            public boolean onLongClick(View v)
            {
                // Returning true consumes the long click. Each long press starts a new polling
                // thread.
                new Thread(new LongClickThread()).start();
                return true;
            }
        });

    }

    private static class MyHandler extends Handler {
        private WeakReference<LongClickImageView> ref;
        MyHandler(LongClickImageView view) {
            this.ref = new WeakReference<LongClickImageView>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            LongClickImageView view = ref.get();
            if (view != null && view.repeatListener != null) {
                view.repeatListener.repeatAction();
            }
        }
    }

    private class LongClickThread implements Runnable
    {
        /**
         * Starts at 0 for each thread, so the first message is posted on the fifth iteration.
         */
        private int num; // 循环次数

        @Override
        public void run()
        {
            while (isPressed())
            {
                num += 1;

                if (num % 5 == 0)
                {
                    handler.sendEmptyMessage(1);
                }

                // Sleeping a fifth of the interval means a release is noticed within that time,
                // not after a full interval.
                SystemClock.sleep(intervalTime / 5);
            }
        }

    }

    public void setLongClickRepeatListener(LongClickRepeatListener listener)
    {
        // Defaults the repeat interval to 100 ms.
        setLongClickRepeatListener(listener, 100);
    }

    public void setLongClickRepeatListener(LongClickRepeatListener listener,
                                           long intervalTime)
    {
        this.repeatListener = listener;
        this.intervalTime = intervalTime;
    }

}
