package utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a step on the main thread after a delay. The step asks for the next run with nextStep();
 * a step is scheduled at most once at a time.
 */
public class StepRunner {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final int delayMs;
    private final Runnable step;

    public StepRunner(int delayMs, Runnable step) {
        this.delayMs = delayMs;
        this.step = step;
    }

    public void start() {
        nextStep();
    }

    public void nextStep() {
        handler.removeCallbacks(step);
        handler.postDelayed(step, delayMs);
    }

    public void stop() {
        handler.removeCallbacks(step);
    }
}
