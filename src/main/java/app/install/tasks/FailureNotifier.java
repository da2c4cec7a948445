/*
 * Runnable posted by FailureDispatcher that holds the dispatcher's lock and passes the task's
 * exception to onFailure when a listener is set.
 */
package app.install.tasks;

final class FailureNotifier implements Runnable {
  final FailureDispatcher owner;
  final Task task;

  public final void run() {
    synchronized (FailureDispatcher.getLock(owner)) {
      if (FailureDispatcher.getListener(owner) != null) {
        FailureDispatcher.getListener(owner).onFailure(task.getException());
      }
    }
  }

  FailureNotifier(FailureDispatcher owner, Task task) {
    this.owner = owner;
    this.task = task;
  }
}
