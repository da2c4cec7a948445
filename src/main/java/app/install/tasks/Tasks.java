/*
 * Static helpers: await blocks until a task completes and then returns its result or throws
 * ExecutionException wrapping its exception. forResult and forException build tasks that are
 * already complete. await releases the waiting thread through a BlockingListener attached as both
 * success and failure listener on the background executor.
 */
package app.install.tasks;

import app.install.common.Checks;

import java.util.concurrent.ExecutionException;

public final class Tasks {
  public static <ResultT> ResultT await(Task<ResultT> task) throws InterruptedException, ExecutionException {
    Checks.checkNotNull(task, "Task must not be null");
    // An already completed task skips the latch and the listeners entirely.
    if (task.isComplete()) {
      return (ResultT) getResultOrThrow(task);
    }
    BlockingListener blockingListener = new BlockingListener(null);
    attachListener(task, blockingListener);
    blockingListener.await();
    return (ResultT) getResultOrThrow(task);
  }

  public static Task forResult(Object result) {
    TaskImpl taskImpl = new TaskImpl();
    // The new task has no queued dispatchers, so the drain inside setResult returns at once.
    taskImpl.setResult(result);
    return taskImpl;
  }

  public static Task forException(Exception e) {
    TaskImpl taskImpl = new TaskImpl();
    taskImpl.setException(e);
    return taskImpl;
  }

  private static Object getResultOrThrow(Task task) throws ExecutionException {
    // Checking success first makes a failure surface as ExecutionException instead of the
    // InternalTaskException that getResult would throw.
    if (!task.isSuccessful()) {
      throw new ExecutionException(task.getException());
    }
    return task.getResult();
  }

  private static void attachListener(Task task, ResultListener listener) {
    // Only one of these two dispatchers acts, since each checks isSuccessful, so the latch is
    // released exactly once.
    task.addOnSuccessListener(TaskExecutors.backgroundExecutor, listener);
    task.addOnFailureListener(TaskExecutors.backgroundExecutor, listener);
  }
}
