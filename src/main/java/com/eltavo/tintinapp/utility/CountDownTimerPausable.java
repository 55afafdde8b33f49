package com.eltavo.tintinapp.utility;

import android.os.CountDownTimer;
import android.os.SystemClock;

/**
 * A CountDownTimer that can be paused: start() begins the countdown, or resumes it from the time
 * left after pause(); it does nothing while the timer runs. cancel() ends the countdown for good
 * (nothing left, start() does nothing). Callbacks arrive on the thread that calls start().
 */
public abstract class CountDownTimerPausable {

    private static final String TAG = CountDownTimerPausable.class.getSimpleName();

    private final long countDownInterval;
    private long millisRemaining;
    private long stopTimeInFuture;
    private CountDownTimer countDownTimer;
    private boolean isPaused = true;

    public CountDownTimerPausable(long millisInFuture, long countDownInterval) {
        this.millisRemaining = millisInFuture;
        this.countDownInterval = countDownInterval;
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinish();

    public synchronized CountDownTimerPausable start() {
        if (isPaused && millisRemaining > 0) {
            countDownTimer = new CountDownTimer(millisRemaining, countDownInterval) {
                @Override
                public void onTick(long millisUntilFinished) {
                    millisRemaining = millisUntilFinished;
                    CountDownTimerPausable.this.onTick(millisUntilFinished);
                }

                @Override
                public void onFinish() {
                    millisRemaining = 0;
                    isPaused = true;
                    CountDownTimerPausable.this.onFinish();
                }
            };
            stopTimeInFuture = SystemClock.elapsedRealtime() + millisRemaining;
            countDownTimer.start();
            isPaused = false;
        }
        return this;
    }

    /**
     * Stops the countdown and keeps the time left for the next start().
     */
    public synchronized void pause() {
        if (!isPaused) {
            countDownTimer.cancel();
            // at least 1 ms, so a timer paused just before its end still finishes after start()
            millisRemaining = Math.max(1, stopTimeInFuture - SystemClock.elapsedRealtime());
        }
        isPaused = true;
    }

    public boolean isPaused() {
        return isPaused;
    }

    public synchronized void cancel() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        millisRemaining = 0;
        isPaused = true;
    }

    public long getMillisRemaining() {
        return millisRemaining;
    }
}
