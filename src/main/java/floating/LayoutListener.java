package floating;

import android.graphics.Outline;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Rounds the surface container's corners on each layout, so the rounding follows size changes.
 */
public final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final FrameLayout container;
    private final float radius;

    public LayoutListener(FrameLayout container, float radius) {
        this.container = container;
        this.radius = radius;
    }

    @Override
    public void onGlobalLayout() {
        roundCorners(container, radius);
    }

    /** Clips the view to a rounded rectangle of its own size. */
    static void roundCorners(View view, final float radius) {
        view.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                outline.setRoundRect(0, 0, v.getWidth(), v.getHeight(), radius);
            }
        });
        view.setClipToOutline(true);
    }
}
