package com.cydedex.smartlock;

import android.os.CountDownTimer;

/**
 * Countdown timer that fires onTick() at regular intervals (every 5 seconds as used).
 *
 * Increments a tick counter and posts a PollRunnable to the main thread.
 * The runnable hides the mask on the second tick and shows the failed
 * state while the lock status remains unknown.
 */
class PollTimer extends CountDownTimer {
    // Activity reference for UI updates
    final SmartLockEntryActivity activity;
    // Current tick count, used by the runnable to detect the second tick
    int tickCount = 0;

    PollTimer(SmartLockEntryActivity activity, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        this.activity = activity;
    }

    @Override // android.os.CountDownTimer
    public void onTick(long millisUntilFinished) {
        // Every tick is counted so the runnable can spot the second one. The first tick fires
        // right after start.
        tickCount++;
        // UI changes are posted through runOnUiThread to run on the activity's UI thread.
        activity.runOnUiThread(new PollRunnable(this));
    }

    @Override // android.os.CountDownTimer
    public void onFinish() {
    }
}
