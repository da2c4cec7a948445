/*
 * Callback that receives the finished task whatever its outcome.
 */
package app.install.tasks;

public interface TaskCompleteListener<ResultT> {
  void onComplete(Task<ResultT> task);
}
