/*
 * Runs submitted requests one at a time on a single background thread and hands each result back
 * on the main thread. postLast or postFirst wraps a request in a Task2, queues it, and starts the
 * thread on the first post. run then takes tasks from the shared deque, calls execute, and calls
 * deliver, which posts the result to the task's main-looper Handler when the worker is a
 * ResponseCallback. A state value on each Task2 is checked and changed by execute, deliver,
 * handleMessage, cancel and stop, so a cancelled or stopped task is skipped or its result dropped.
 */
package com.cydedex.http;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.cydedex.CydedexApp;
import com.cydedex.support.util.Logger;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * Single worker thread that runs queued tasks one by one and
 * delivers their results on the main thread.
 */
@SuppressLint("HandlerLeak")
public class WorkThread extends Thread
{

    /**
     * Shared between posting threads and the worker thread; take() blocks the worker while it is
     * empty, and cancel or stop remove queued tasks from it directly.
     */
    final LinkedBlockingDeque<Task2> taskQueue = new LinkedBlockingDeque<Task2>();
    protected boolean running = false;
    protected boolean started = false;
    protected boolean busy = false;

    public WorkThread()
    {

    }

    public boolean isBusy()
    {
        return busy;
    }

    /**
     * Interrupting wakes a blocked take() with InterruptedException, so run leaves through its
     * catch and finally. A task already executing still returns, and its result is not delivered
     * if running is false by then.
     */
    public void quit()
    {
        Logger.logInfoMessage("WorkThread -- Stop()");
        clearTasks();
        interrupt();
        busy = false;
        running = false;
    }

    public boolean isRunning()
    {
        return running;
    }

    public CancellableTask postLast(int what, Object data, RequestHandler worker)
    {
        return enqueue(what, data, worker, true);
    }

    public int getQueueSize(){
        return taskQueue.size();
    }

    public CancellableTask postFirst(int what, Object data, RequestHandler worker)
    {
        return enqueue(what, data, worker, false);
    }

    /**
     * Returns the queued task as a handle for cancel or stop, or null when worker is null or the
     * try body throws. start() is called only while started is false, since a Thread cannot be
     * started twice.
     */
    protected CancellableTask enqueue(int what, Object data, RequestHandler worker, boolean bLast)
    {
        if (null != worker)
        {
            try
            {
                Task2 task = new Task2(what, data, worker);

                if (bLast)
                    taskQueue.addLast(task);
                else
                    taskQueue.addFirst(task);

                if (!started)
                {
                    started = true;
                    start();
                }
                return task;
            }
            catch (RuntimeException e)
            {
            }
        }

        return null;
    }

    @Override
    public void run()
    {
        try
        {
            running = true;
            do
            {
                Task2 task = taskQueue.take();
                // A task taken after quit has set running to false is discarded without executing.
                if (running && null != task)
                {
                    busy = true;
                    Object result = null;
                    try
                    {
                        result = task.execute();
                    }
                    finally
                    {
                        if (running)
                            task.deliver(result);
                        // busy drops only when nothing else is waiting; with two tasks queued it
                        // stays true across both.
                        if (0 == taskQueue.size())
                        {
                            busy = false;
                        }
                    }
                }
            } while (running && !Thread.currentThread().isInterrupted());
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            busy = false;
            running = false;
        }
    }

    public void clearTasks()
    {
        taskQueue.clear();
    }

    class Task2 extends Handler implements CancellableTask
    {
        final Object data;
        final RequestHandler worker;
        final int what;
        // 0: queued, 1: executing, 2: result posted, -1: done, -2: cancelled, -3: stopped
        volatile int state = 0;

        public Task2(int what, Object data, RequestHandler handler)
        {
            // Bound to the main looper whatever thread creates the task, so handleMessage and
            // onResult run on the main thread.
            super(CydedexApp.getContext().getMainLooper());
            this.what = what;
            this.data = data;
            this.worker = handler;
        }

        /**
         * Only a task that execute moved to state 1 is delivered, so a task cancelled or stopped
         * mid-run has a negative state and its result is dropped. A worker that is not a
         * ResponseCallback goes straight to done.
         */
        public void deliver(Object result)
        {
            if (state == 1)
            {
                if (worker instanceof ResponseCallback)
                {
                    state = 2;
                    Message msg = obtainMessage(16);
                    msg.obj = result;
                    sendMessage(msg);
                }
                else
                    state = -1;
            }
        }

        @Override
        public void handleMessage(Message msg)
        {
            // Rechecking for state 2 means a cancel or stop that lands between posting and
            // handling sets a negative state and suppresses onResult.
            if (msg.what == 16 && state == 2)
            {
                ResponseCallback callback = (ResponseCallback) worker;
                if (null != callback)
                    callback.onResult(msg.obj);
                state = -1;
            }
        }

        public Object execute()
        {
            Object obj = null;
            boolean bRun;
            // This check-and-set from 0 to 1 shares the lock with the state writes in cancel and
            // stop, so a task already marked cancelled or stopped never reaches process.
            synchronized (this)
            {
                bRun = state == 0;
                if (bRun)
                    state = 1;
            }
            if (bRun)
            {
                try
                {
                    obj = worker.process(what, data);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
            return obj;
        }

        @Override
        public boolean cancel()
        {
            // Returns false once the task is done, cancelled or stopped. A Cancelable worker
            // decides for itself. Otherwise cancelling succeeds unless the result is already
            // posted (state 2). On success the state becomes -2, which blocks execute, deliver and
            // handleMessage, and the task is pulled from the queue if still there.
            boolean bSuccess = false;
            if (state < 0)
                return false;

            try
            {
                if (worker instanceof Cancelable)
                {
                    bSuccess = ((Cancelable) worker).cancel();
                }
                else if (state != 2)
                    bSuccess = true;

                if (bSuccess)
                {
                    synchronized (this)
                    {
                        state = -2;
                    }
                    // 如果仍在队列中, 则直接移除
                    if (taskQueue.contains(this))
                        taskQueue.remove(this);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
            }
            return bSuccess;
        }

        @Override
        public boolean stop()
        {
            // Same flow as cancel, but it asks a Stoppable worker and marks the task -3, with the
            // same effect on execution and delivery.
            boolean bSuccess = false;
            if (state < 0)
                return false;

            try
            {
                if (worker instanceof Stoppable)
                {
                    bSuccess = ((Stoppable) worker).stop();
                }
                else if (state != 2)
                    bSuccess = true;

                if (bSuccess)
                {
                    synchronized (this)
                    {
                        state = -3;
                    }
                    // 如果仍在队列中, 则直接移除
                    if (taskQueue.contains(this))
                        taskQueue.remove(this);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
            finally
            {
            }
            return bSuccess;
        }
    }
}
