package floating;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.volcengine.VolcApiEngine.pip.FloatingWindowService;

import scheduling.DelayedTask;

/**
 * Touch on the video: a tap shows or hides the controls, a double tap toggles large and small, a
 * drag moves the window. A tap waits out the double-tap time in a DelayedTask, so the first tap
 * of a double tap does nothing.
 */
public final class TouchListener implements View.OnTouchListener {
    private final FloatingWindowService service;
    private final int touchSlop;
    private float downRawX;
    private float downRawY;
    private int startX;
    private int startY;
    private boolean dragging;
    private boolean secondTap;

    public TouchListener(FloatingWindowService service) {
        this.service = service;
        this.touchSlop = ViewConfiguration.get(service).getScaledTouchSlop();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        WindowManager.LayoutParams lp = service.layoutParams;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downRawX = event.getRawX();
                downRawY = event.getRawY();
                startX = lp.x;
                startY = lp.y;
                dragging = false;
                // A tap still pending makes this the second tap of a double tap.
                secondTap = service.pendingTask != null;
                if (secondTap) {
                    service.mainHandler.removeCallbacks(service.pendingTask);
                    service.pendingTask = null;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - downRawX;
                float dy = event.getRawY() - downRawY;
                if (!dragging && Math.hypot(dx, dy) > touchSlop) {
                    dragging = true;
                }
                if (dragging) {
                    lp.x = startX + Math.round(dx);
                    lp.y = startY + Math.round(dy);
                    placeWindow();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragging) {
                    saveState();
                } else if (secondTap) {
                    toggleSize();
                } else {
                    service.pendingTask = new DelayedTask(service);
                    service.mainHandler.postDelayed(service.pendingTask, ViewConfiguration.getDoubleTapTimeout());
                }
                break;
            default:
                break;
        }
        return true;
    }

    /** Large is defaultWidth, small half of it; the height follows the start aspect ratio. */
    private void toggleSize() {
        boolean toSmall = !service.isSmall;
        int width = toSmall ? service.defaultWidth / 2 : service.defaultWidth;
        service.layoutParams.width = width;
        service.layoutParams.height = (int) (width / service.aspectRatio);
        service.applySizeLayout(toSmall);
        placeWindow();
        saveState();
    }

    /** Keeps the window inside the margins onStartCommand uses and updates it in place. */
    private void placeWindow() {
        int[] screen = service.getScreenSize();
        WindowManager.LayoutParams lp = service.layoutParams;
        lp.x = Math.max(20, Math.min(lp.x, screen[0] - lp.width - 20));
        lp.y = Math.max(40, Math.min(lp.y, screen[1] - lp.height - 40));
        service.windowManager.updateViewLayout(service.rootView, lp);
    }

    /** Writes the keys that onStartCommand reads with remember_state. */
    private void saveState() {
        service.getSharedPreferences("floating_window_state", Context.MODE_PRIVATE).edit()
                .putBoolean("saved_start_small", service.isSmall)
                .putInt("saved_width", service.layoutParams.width)
                .putInt("saved_height", service.layoutParams.height)
                .putInt("saved_x", service.layoutParams.x)
                .putFloat("saved_aspect_ratio", service.aspectRatio)
                .apply();
    }
}
