/*
 * Wraps a failed task's stored exception when getResult is called, reporting error code -100.
 */
package app.install.tasks;

public class InternalTaskException extends TaskException {
  public InternalTaskException(Throwable cause) {
    super(cause);
  }

  public final int getErrorCode() {
    return -100;
  }
}
