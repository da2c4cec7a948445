/*
 * Single-completion task whose state (complete, result, exception) is guarded by lock, while
 * listeners wait in a CompletionQueue as dispatchers. Each add method enqueues a dispatcher and
 * then calls dispatchIfComplete, so a listener added after completion still fires. Each set method
 * records the outcome under the lock and then drains the queue outside it. A task counts as failed
 * only when its stored exception is non-null.
 */
package app.install.tasks;

import app.install.common.Checks;

import java.util.concurrent.Executor;

final class TaskImpl<ResultT> extends Task<ResultT> {
  private final Object lock = new Object();
  private final CompletionQueue completionQueue = new CompletionQueue();

  private boolean complete;

  private Object result;

  private Exception exception;

  private final void checkComplete() {
    Checks.checkState(complete, "Task is not yet complete");
  }

  private final void checkNotComplete() {
    Checks.checkState(!complete, "Task is already complete");
  }

  private final void dispatchIfComplete() {
    synchronized (lock) {
      // Before completion the dispatcher stays queued, and the set call that completes the task
      // drains it.
      if (!complete) {
        return;
      }
    }
    // Draining happens outside lock, so dispatchers and their executors never run while the task's
    // lock is held.
    completionQueue.drain(this);
  }

  public final boolean isComplete() {
    synchronized (lock) {
      return complete;
    }
  }

  public final Exception getException() {
    synchronized (lock) {
      return exception;
    }
  }

  public final ResultT getResult() {
    synchronized (lock) {
      checkComplete();
      if (exception != null) {
        // A failed task throws its exception wrapped in InternalTaskException rather than
        // returning a null result, and an incomplete one fails checkComplete above.
        throw new InternalTaskException(exception);
      }
      return (ResultT) result;
    }
  }

  public final Task<ResultT> addOnCompleteListener(TaskCompleteListener<ResultT> listener) {
    completionQueue.enqueue(
        new CompleteDispatcher(TaskExecutors.mainThreadExecutor, listener));
    dispatchIfComplete();
    return this;
  }

  public final Task<ResultT> addOnSuccessListener(Executor executor, SuccessListener<? super ResultT> listener) {
    completionQueue.enqueue(new SuccessDispatcher(executor, listener));
    dispatchIfComplete();
    return this;
  }

  public final Task<ResultT> addOnFailureListener(Executor executor, FailureListener listener) {
    completionQueue.enqueue(new FailureDispatcher(executor, listener));
    dispatchIfComplete();
    return this;
  }

  public final boolean isSuccessful() {
    synchronized (lock) {
      // For example, setResult(null) still counts as success, because only a non-null exception
      // marks failure.
      return complete && exception == null;
    }
  }

  public final void setException(Exception exception) {
    synchronized (lock) {
      // A second completion fails here before any field changes, so the first outcome always
      // stands.
      checkNotComplete();
      complete = true;
      this.exception = exception;
    }
    completionQueue.drain(this);
  }

  public final boolean trySetException(Exception exception) {
    synchronized (lock) {
      // Unlike setException, this returns false on an already completed task and leaves its
      // outcome unchanged.
      if (complete) {
        return false;
      }
      complete = true;
      this.exception = exception;
    }
    completionQueue.drain(this);
    return true;
  }

  public final void setResult(Object result) {
    synchronized (lock) {
      checkNotComplete();
      complete = true;
      this.result = result;
    }
    completionQueue.drain(this);
  }

  public final boolean trySetResult(Object result) {
    synchronized (lock) {
      if (complete) {
        return false;
      }
      complete = true;
      this.result = result;
    }
    completionQueue.drain(this);
    return true;
  }
}
