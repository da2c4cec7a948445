/*
 * Runs repeating and one-shot callbacks for registered listeners, keeping at most one job per
 * listener in the timers map. Repeating jobs use a daemon java.util.Timer whose task only posts
 * message 0x10 to the shared handler, while one-shot jobs post that message to the handler
 * directly with a delay. The handler is bound to the Looper of the thread that created this
 * object, so every onTimer call runs there rather than on a timer thread. Removing or clearing a
 * job stops it, so messages already queued for it no longer reach the listener.
 */
package com.cydedex.support.util;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 计时器。
 */
@SuppressLint("HandlerLeak")
public class CountdownTimer {

    /**
     * 计时器事件处理对象。
     */
    public interface TimerListener {
        /**
         * 处理一次时间事件。
         * 
         * @param cnt
         *            当前次数
         */
        public void onTimer(int cnt);
    }

    /**
     * Keyed by listener; both scheduling methods refuse a listener already present, so one
     * listener cannot hold a repeating and a one-shot job at the same time.
     */
    final Map<TimerListener, TimerJob> timers = new HashMap<TimerListener, TimerJob>();

    /**
     * Common view of both job kinds used by the handler: fire delivers one callback, isRunning
     * gates delivery of queued messages, and stop ends the job.
     */
    public interface TimerJob {

        public void fire();

        public boolean isRunning();

        public void stop();
    }

    /**
     * 启动定时器。
     * 
     * @param listener
     *            事件处理对象。
     * @param firstDelay
     *            开始延迟。
     * @param pace
     *            开始后重复间隔。
     */
    public void scheduleTimer(TimerListener listener, long firstDelay, long pace) {
        Logger.logInfo("addTimer---1");
        // A null or already registered listener is ignored silently, so rescheduling a listener
        // needs removeTimer first.
        if (listener == null || timers.containsKey(listener)) {
            return;
        }

        Logger.logInfo("addTimer---2");

        ScheduledTimer timer = new ScheduledTimer(handler, listener);
        timers.put(listener, timer);
        // Timer.schedule repeats with fixed delay between runs, and it throws if firstDelay is
        // negative or pace is not positive.
        timer.start(firstDelay, pace);
    }

    /**
     * 添加计时器。
     * @param listener 事件处理器
     * @param delay 延迟时间
     */
    public void addTimer(TimerListener listener, long delay) {
        // The same value serves as first delay and period, e.g. 1000 fires at 1 s, 2 s, 3 s and so
        // on.
        scheduleTimer(listener, delay, delay);
    }

    /**
     * 移除计时器事件。
     * 
     * @param listener
     *            事件处理器。
     */
    public void removeTimer(TimerListener listener) {
        // Unknown listeners, including null, make this a no-op.
        if (timers.containsKey(listener)) {
            TimerJob job = timers.remove(listener);
            job.stop();
        }
    }

    /**
     * 清除所有定时器。
     */
    public void clearTimers() {
        // Every job is stopped before the map is emptied; the map is not modified inside the loop,
        // which keeps the iteration valid.
        for (TimerJob job : timers.values()) {
            job.stop();
        }
        timers.clear();
    }

    /**
     * 判断是否存在定时器。
     * @param listener 事件处理器
     * @return 存在返回true,否则返回false。
     */
    public boolean hasTimer(TimerListener listener) {
        return listener != null && timers.containsKey(listener);
    }

    /**
     * 尾部发送延迟定时调用。
     * 
     * @param listener
     *            事件处理器。
     * @param delayMills
     *            延迟时间。
     */
    public void postTimer(TimerListener listener, long delayMills) {
        // Same duplicate rule as scheduleTimer; this job fires once and unregisters itself in the
        // handler.
        if (listener == null || timers.containsKey(listener)) {
            return;
        }

        HandlerTimer timer = new HandlerTimer(handler, listener);
        timers.put(listener, timer);
        // Only the delay matters, since HandlerTimer.start ignores its second argument.
        timer.start(delayMills, 0xFFFFFF);
    }

    final Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Both job kinds send what 0x10 with the job itself as obj, so one branch serves them.
            if (msg.what == 0x10) {
                TimerJob job = (TimerJob) msg.obj;
                // Read before removeTimer below, because removing a HandlerTimer calls stop and
                // clears the flag; reading it afterwards would drop every one-shot callback.
                boolean running = job.isRunning();

                // 自定义handler timer只执行1次
                if (job instanceof HandlerTimer) {
                    HandlerTimer timer = (HandlerTimer) job;
                    removeTimer(timer.listener);
                }

                // Ticks already queued when a repeating job was stopped arrive with running false
                // and are dropped here.
                if (running) {
                    job.fire();
                }
            }
        }

    };

    /**
     * Timer subclass owning one daemon thread that posts a message on each tick; a cancelled Timer
     * cannot be scheduled again, so a stopped instance is discarded rather than restarted.
     */
    static class ScheduledTimer extends Timer implements TimerJob {
        private boolean running = false;
        private final TimerListener listener;
        private final Handler handler;
        /**
         * Counts delivered callbacks and is pre-incremented, so the first onTimer receives 1.
         */
        private int tickCount = 0;

        public ScheduledTimer(Handler handler, TimerListener listener) {
            super(true);
            this.handler = handler;
            this.listener = listener;
        }

        @Override
        public void stop() {
            running = false;
            task.cancel();

            super.cancel();
        }

        public void start(long firstDelay, long pace) {
            if (!running) {
                running = true;

                super.schedule(task, firstDelay, pace);
            }
        }

        final TimerTask task = new TimerTask() {

            @Override
            public void run() {
                // Runs on the timer thread, so it only hands the job to the handler and the
                // listener runs later on the handler's thread.
                Message msg = handler.obtainMessage(0x10, ScheduledTimer.this);
                handler.sendMessage(msg);
            }
        };

        @Override
        public void fire() {
            listener.onTimer(++tickCount);
        }

        @Override
        public boolean isRunning() {
            return running;
        }
    }

    /**
     * One-shot job built on the handler alone: start posts one delayed message carrying this job,
     * and stop removes that message if it is still pending.
     */
    static class HandlerTimer implements TimerJob {
        private final Handler handler;
        private final TimerListener listener;
        private boolean running = false;

        public HandlerTimer(Handler handler, TimerListener listener) {
            this.handler = handler;
            this.listener = listener;
        }

        @Override
        public void fire() {
            // Always reports count 1, since this job fires at most once.
            listener.onTimer(1);
        }

        @Override
        public boolean isRunning() {
            return running;
        }

        @Override
        public void stop() {
            running = false;
            // Removes only messages whose obj is this instance, leaving pending ticks of other
            // jobs untouched.
            handler.removeMessages(0x10, this);
        }

        public void start(long delay, @SuppressWarnings("unused") long pace) {
            if (!running) {
                running = true;
                // 发送消息
                Message message = Message.obtain(handler, 0x10, this);
                handler.sendMessageDelayed(message, delay);
            }
        }
    }
}
