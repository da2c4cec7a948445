/*
 * Callback that receives the result of a task that succeeded.
 */
package app.install.tasks;

public interface SuccessListener<ResultT> {
  void onSuccess(ResultT result);
}
