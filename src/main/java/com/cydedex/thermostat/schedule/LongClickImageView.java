/*
 * Provides an ImageView that keeps calling a RepeatListener for as long as it is held after a long
 * press. The long press starts a worker thread that polls isPressed and, at the listener's
 * interval, posts a message to a Handler built in the constructor. That way repeatAction runs on
 * the thread that created the view, not on the worker.
 */
package com.cydedex.thermostat.schedule;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * 长按可以重复的按钮
 */
public class LongClickImageView extends ImageView {

    public LongClickImageView(Context context) {
        super(context);
        setupListeners();
    }

    public LongClickImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupListeners();
    }

    public LongClickImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setupListeners();
    }


    private RepeatListener repeatListener;

    private RepeatHandler repeatHandler;

    private long repeatInterval;

    private void setupListeners() {
        repeatHandler = new RepeatHandler(this);

        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Each long press starts its own thread with a fresh counter; returning true
                // consumes the long click.
                new Thread(new RepeatRunnable()).start();
                return true;
            }
        });
    }

    /**
     * 定制重复策略
     */
    public interface RepeatListener {
        /**
         * 设置操作的逻辑
         */
        void repeatAction();
    }

    public void setLongClickRepeatListener(RepeatListener repeatListener, long repeatInterval) {
        this.repeatListener = repeatListener;
        this.repeatInterval = repeatInterval;
    }

    public void setLongClickRepeatListener(RepeatListener repeatListener) {
        // Uses a default interval of 100 ms.
        setLongClickRepeatListener(repeatListener, 100);
    }


    /**
     * Holds the view weakly, so a queued message does not keep a discarded view alive. Messages
     * that arrive after the view is gone, or before a listener is set, do nothing.
     */
    private static class RepeatHandler extends Handler {

        private WeakReference<LongClickImageView> viewRef;


        RepeatHandler(LongClickImageView view) {
            viewRef = new WeakReference<>(view);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            LongClickImageView view = viewRef.get();
            if (null != view) {
                if (null != view.repeatListener) {
                    view.repeatListener.repeatAction();
                }
            }
        }
    }


    private class RepeatRunnable implements Runnable {

        private int count;

        @Override
        public void run() {
            // Wakes five times per interval and sends a message on every fifth wake. With 100 the
            // loop sleeps 20 ms, so a message goes out about every 100 ms, the first only after a
            // full interval. The loop ends once the view is no longer pressed.
            while (LongClickImageView.this.isPressed()) {
                count++;
                if (count % 5 == 0) {
                    repeatHandler.sendEmptyMessage(1);
                }
                SystemClock.sleep(repeatInterval / 5);
            }
        }
    }
}
