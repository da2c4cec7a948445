/*
 * Unchecked base for task errors, with each subclass supplying its own integer error code.
 */
package app.install.tasks;

public abstract class TaskException extends RuntimeException {
  public TaskException(String message) {
    super(message);
  }

  public TaskException(Throwable cause) {
    super(cause);
  }

  public abstract int getErrorCode();
}
