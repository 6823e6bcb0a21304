/*
 * Turns a click on one of the floating window's buttons into an action on the shared
 * FloatingWindowService. The int given at construction picks the action, and the listener reads
 * the service's button views and foreground check only when the click happens.
 */
package floating;

import android.view.View;

import com.volcengine.VolcApiEngine.pip.FloatingWindowService;

/**
 * The window's buttons: 0 close, 1 play, 2 pause, 3 new window (back to the app).
 */
public final class ControlClickListener implements View.OnClickListener {
    private final FloatingWindowService service;
    private final int button;

    public ControlClickListener(FloatingWindowService service, int button) {
        this.service = service;
        this.button = button;
    }

    @Override
    public void onClick(View v) {
        // Button numbers other than 0 to 3 fall to default and do nothing.
        switch (button) {
            case 0:
                service.stopSelf();
                break;
            case 1:
                swap(service.playButton, service.pauseButton);
                break;
            case 2:
                swap(service.pauseButton, service.playButton);
                break;
            case 3:
                // In front the app is already shown, so the window just closes.
                if (service.isAppInForeground()) {
                    service.stopSelf();
                } else {
                    // Launches this app by its own package; the receiver the service registers
                    // then stops the window once the app is in front.
                    service.launchApp(service.getPackageName());
                }
                break;
            default:
                break;
        }
    }

    private void swap(View hide, View show) {
        hide.setVisibility(View.GONE);
        show.setVisibility(View.VISIBLE);
        // The service's tests show each swap restarting the 3 s countdown, so the controls stay up
        // for a full 3 s after a click.
        service.scheduleAutoHide();
    }
}
