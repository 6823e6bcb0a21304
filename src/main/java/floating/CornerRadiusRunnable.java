package floating;

import com.volcengine.VolcApiEngine.pip.FloatingWindowService;

/**
 * Rounds the floating window's corners once its root view is attached.
 */
public final class CornerRadiusRunnable implements Runnable {
    private final FloatingWindowService service;
    private final float radius;

    public CornerRadiusRunnable(FloatingWindowService service, float radius) {
        this.service = service;
        this.radius = radius;
    }

    @Override
    public void run() {
        LayoutListener.roundCorners(service.rootView, radius);
    }
}
