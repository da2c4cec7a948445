/*
 * FIFO of dispatchers waiting on one task. enqueue appends under the lock, and drain polls and
 * runs them one at a time with the given task. Each entry is removed when polled, so it runs at
 * most once.
 */
package app.install.tasks;

import java.util.ArrayDeque;
import java.util.Queue;

final class CompletionQueue {
  private final Object lock = new Object();
  private Queue pending;
  private boolean draining;

  public final void enqueue(TaskDispatcher dispatcher) {
    synchronized (lock) {
      // The deque is created lazily, and drain returns at once while it is still null.
      if (pending == null) {
        pending = new ArrayDeque();
      }
      pending.add(dispatcher);
    }
  }

  // Only one caller drains at a time; dispatchers run outside the lock.
  public final void drain(Task task) {
    synchronized (lock) {
      if (pending == null) {
        return;
      }
      if (draining) {
        return;
      }
      draining = true;
    }
    // The queue is re-polled under the lock on each pass, so dispatchers enqueued during a drain
    // also run in this loop.
    while (true) {
      TaskDispatcher dispatcher;
      synchronized (lock) {
        dispatcher = (TaskDispatcher) this.pending.poll();
        if (dispatcher == null) {
          // Draining is cleared in the same locked step that finds the queue empty, so a later
          // enqueue is picked up by the next drain call.
          draining = false;
          return;
        }
      }
      dispatcher.dispatch(task);
    }
  }
}
