package tasks;

import com.volcengine.VolcApiEngine.pip.FloatingWindowService;

/**
 * Hides the window's controls; the service posts it 3 s after they are shown.
 */
public final class HideControlsTask implements Runnable {
    private final FloatingWindowService service;

    // The service passes an int first; what the task does does not depend on it.
    public HideControlsTask(int tag, FloatingWindowService service) {
        this.service = service;
    }

    @Override
    public void run() {
        service.hideControls();
    }
}
