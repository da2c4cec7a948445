/*
 * Shared executors: main-thread for complete listeners, background for the listeners Tasks.await
 * attaches.
 */
package app.install.tasks;

import java.util.concurrent.Executor;

public final class TaskExecutors {
  public static final Executor mainThreadExecutor = new MainThreadExecutor();
  static final Executor backgroundExecutor = new ListenerExecutor();
}
