/*
 * Producer side of a task: it owns one TaskImpl, forwards each completion call to it and hands it
 * out through getTask. The set methods fail on a second completion, while the try methods return
 * false instead.
 */
package app.install.tasks;

public final class TaskCompletionSource {
  private final TaskImpl task = new TaskImpl();

  public final void setResult(Object result) {
    task.setResult(result);
  }

  public final void setException(Exception exception) {
    task.setException(exception);
  }

  public final boolean trySetException(Exception exception) {
    return task.trySetException(exception);
  }

  public final boolean trySetResult(Object result) {
    return task.trySetResult(result);
  }

  public final Task getTask() {
    return task;
  }
}
