/*
 * Runnable posted by SuccessDispatcher that holds the dispatcher's lock and passes the task's
 * result to onSuccess when a listener is set.
 */
package app.install.tasks;

final class SuccessNotifier implements Runnable {
  final SuccessDispatcher owner;
  final Task task;

  public final void run() {
    synchronized (SuccessDispatcher.getLock(owner)) {
      if (SuccessDispatcher.getListener(owner) != null) {
        SuccessDispatcher.getListener(owner).onSuccess(task.getResult());
      }
    }
  }

  SuccessNotifier(SuccessDispatcher owner, Task task) {
    this.owner = owner;
    this.task = task;
  }
}
