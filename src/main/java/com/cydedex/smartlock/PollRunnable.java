package com.cydedex.smartlock;

import android.view.View;

/**
 * Runnable that runs on the main thread during a poll timer tick.
 *
 * Checks the current tick count and activity state to update the UI:
 * - Hides the mask overlay on the 2nd tick.
 * - Sets the failed state while the lock status is still unknown.
 */
class PollRunnable implements Runnable {
    final PollTimer timer;

    PollRunnable(PollTimer timer) {
        this.timer = timer;
    }

    @Override // java.lang.Runnable
    public void run() {
        // tickCount is read when this runs. The second tick comes 5 s after start, so the mask
        // lifts then.
        if (timer.tickCount == 2) {
            timer.activity.maskLayout.setVisibility(View.GONE);
        }
        if (timer.activity.lockStatus == -1) {
            timer.activity.setUiState(10);
        }
    }
}
