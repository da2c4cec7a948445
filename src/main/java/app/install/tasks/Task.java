package app.install.tasks;

import java.util.concurrent.Executor;

/**
 * Outcome of an asynchronous operation, holding a result or an exception. Listener methods return
 * the task so calls can be chained, and listeners added after completion still run.
 */
public abstract class Task<ResultT> {
  /** Returns the result value; throws if the task is not yet complete or failed. */
  public abstract ResultT getResult();

  /** Adds a listener that is called on the given executor if this task fails. */
  public abstract Task<ResultT> addOnFailureListener(Executor executor, FailureListener failureListener);

  /** Whether this task has completed, successfully or with an exception. */
  public abstract boolean isComplete();

  /** Returns true if this task has completed without an exception. */
  public abstract boolean isSuccessful();

  /** Adds a listener that will be called when this task completes. */
  public abstract Task<ResultT> addOnCompleteListener(TaskCompleteListener<ResultT> taskCompleteListener);

  /** Adds a listener that is called on the given executor if this task succeeds. */
  public abstract Task<ResultT> addOnSuccessListener(Executor executor, SuccessListener<? super ResultT> successListener);

  /** Access the task's exception. */
  public abstract Exception getException();
}
