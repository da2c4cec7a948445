/*
 * Executor that posts each runnable to a Handler on the main looper, so it runs later on the main
 * thread.
 */
package app.install.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

final class MainThreadExecutor implements Executor {
  private final Handler handler = new Handler(Looper.getMainLooper());

  public MainThreadExecutor() {}

  public final void execute(Runnable r) {
    handler.post(r);
  }
}
