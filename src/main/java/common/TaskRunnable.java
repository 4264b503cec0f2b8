package common;

import com.samsung.android.beaconmanager.setup.ui.CircularDotsView;

/**
 * A posted task chosen by its number. Task 6 moves a CircularDotsView's highlight to the next dot
 * and comes back every 200 ms while the view is attached.
 */
public final class TaskRunnable implements Runnable {
    private final int task;
    private final Object target;

    public TaskRunnable(int task, Object target) {
        this.task = task;
        this.target = target;
    }

    @Override
    public void run() {
        if (task == 6) {
            CircularDotsView view = (CircularDotsView) target;
            if (view.isAttachedToWindow()) {
                view.highlightIndex = (view.highlightIndex + 1) % 4;
                view.highlightColorIndex = 1;
                view.invalidate();
                view.postDelayed(this, 200L);
            }
        }
    }
}
