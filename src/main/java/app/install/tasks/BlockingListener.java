/*
 * One-shot latch released by either success or failure, so Tasks.await can block until a task
 * completes.
 */
package app.install.tasks;

import java.util.concurrent.CountDownLatch;

final class BlockingListener implements ResultListener {
  private final CountDownLatch latch;

  BlockingListener(AccessMarker unused) {
    // With a count of 1, the first callback releases await and any later countDown has no effect.
    this.latch = new CountDownLatch(1);
  }

  public final void await() throws InterruptedException {
    latch.await();
  }

  public final void onFailure(Exception exception) {
    latch.countDown();
  }

  public final void onSuccess(Object result) {
    latch.countDown();
  }
}
