/*
 * Queued dispatcher that acts only for successful tasks, posting a SuccessNotifier to its
 * executor. The lock and the static accessors let the notifier call the listener under this same
 * lock.
 */
package app.install.tasks;

import java.util.concurrent.Executor;

final class SuccessDispatcher implements TaskDispatcher {
  private final Object lock = new Object();
  private final Executor executor;
  private final SuccessListener listener;

  public SuccessDispatcher(Executor executor, SuccessListener listener) {
    this.executor = executor;
    this.listener = listener;
  }

  static Object getLock(SuccessDispatcher dispatcher) {
    return dispatcher.lock;
  }

  static SuccessListener getListener(SuccessDispatcher dispatcher) {
    return dispatcher.listener;
  }

  public final void dispatch(Task task) {
    // Failed tasks are skipped here, so getResult is only reached once the task has succeeded.
    if (!task.isSuccessful()) {
      return;
    }
    synchronized (lock) {
      if (listener == null) {
        return;
      }
    }
    executor.execute(new SuccessNotifier(this, task));
  }
}
