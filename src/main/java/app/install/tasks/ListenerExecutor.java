package app.install.tasks;

import java.util.concurrent.Executor;

/**
 * Runs each listener at once on the thread that completes the task, so a thread blocked in
 * Tasks.await is released without needing another thread.
 */
final class ListenerExecutor implements Executor {
  public final void execute(Runnable r) {
    r.run();
  }
}
