/*
 * Callback that receives the exception of a task that failed.
 */
package app.install.tasks;

public interface FailureListener {
  void onFailure(Exception e);
}
