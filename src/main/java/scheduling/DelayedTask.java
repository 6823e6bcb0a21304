package scheduling;

import com.volcengine.VolcApiEngine.pip.FloatingWindowService;

/**
 * A single tap on the video, run once the double-tap time has passed with no second tap: it shows
 * the controls when they are hidden and hides them when they are shown.
 */
public final class DelayedTask implements Runnable {
    private final FloatingWindowService service;

    public DelayedTask(FloatingWindowService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.pendingTask = null;
        if (service.controlsVisible) {
            service.hideControls();
        } else {
            service.showControls();
        }
    }
}
