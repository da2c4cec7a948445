/*
 * Queued dispatcher that acts only for failed tasks, posting a FailureNotifier to its executor.
 * The lock and the static accessors let the notifier call the listener under this same lock.
 */
package app.install.tasks;

import java.util.concurrent.Executor;

final class FailureDispatcher implements TaskDispatcher {
  private final Object lock = new Object();
  private final Executor executor;
  private final FailureListener listener;

  public FailureDispatcher(Executor executor, FailureListener listener) {
    this.executor = executor;
    this.listener = listener;
  }

  static Object getLock(FailureDispatcher dispatcher) {
    return dispatcher.lock;
  }

  static FailureListener getListener(FailureDispatcher dispatcher) {
    return dispatcher.listener;
  }

  public final void dispatch(Task task) {
    // Successful tasks are skipped here, so the failure listener never sees them.
    if (task.isSuccessful()) {
      return;
    }
    synchronized (lock) {
      if (listener == null) {
        return;
      }
    }
    executor.execute(new FailureNotifier(this, task));
  }
}
