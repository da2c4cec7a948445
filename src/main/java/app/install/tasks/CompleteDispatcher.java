/*
 * Queued dispatcher that posts a CompleteNotifier to its executor for any finished task,
 * successful or not. The lock and the static accessors let the notifier call the listener under
 * this same lock.
 */
package app.install.tasks;

import java.util.concurrent.Executor;

final class CompleteDispatcher implements TaskDispatcher {
  private final Object lock = new Object();
  private final Executor executor;
  private final TaskCompleteListener listener;

  public CompleteDispatcher(Executor executor, TaskCompleteListener listener) {
    this.executor = executor;
    this.listener = listener;
  }

  static Object getLock(CompleteDispatcher dispatcher) {
    return dispatcher.lock;
  }

  static TaskCompleteListener getListener(CompleteDispatcher dispatcher) {
    return dispatcher.listener;
  }

  public final void dispatch(Task task) {
    synchronized (lock) {
      // With no listener, nothing is posted to the executor.
      if (listener == null) {
        return;
      }
    }
    executor.execute(new CompleteNotifier(this, task));
  }
}
