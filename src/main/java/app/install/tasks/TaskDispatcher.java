/*
 * One queued callback that CompletionQueue.drain runs with the completed task.
 */
package app.install.tasks;

interface TaskDispatcher {
  void dispatch(Task task);
}
