/*
 * Runnable posted by CompleteDispatcher that holds the dispatcher's lock and calls onComplete with
 * the task when a listener is set.
 */
package app.install.tasks;

final class CompleteNotifier implements Runnable {
  final CompleteDispatcher owner;
  final Task task;

  public final void run() {
    synchronized (CompleteDispatcher.getLock(owner)) {
      if (CompleteDispatcher.getListener(owner) != null) {
        CompleteDispatcher.getListener(owner).onComplete(task);
      }
    }
  }

  CompleteNotifier(CompleteDispatcher owner, Task task) {
    this.owner = owner;
    this.task = task;
  }
}
