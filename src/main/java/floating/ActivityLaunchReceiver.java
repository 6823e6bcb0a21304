package floating;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.volcengine.VolcApiEngine.pip.FloatingWindowService;

/**
 * Stops the service when the app's activity, opened from the window, reports it is in front
 * (com.volcengine.VolcApiEngine.pip.STOP_PIP_SERVICE).
 */
public final class ActivityLaunchReceiver extends BroadcastReceiver {
    private final FloatingWindowService service;

    // The service passes an int first; what the receiver does does not depend on it.
    public ActivityLaunchReceiver(int tag, FloatingWindowService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        FloatingWindowService.log.info("[PIP][%s] Received %s, stopping service",
                ActivityLaunchReceiver.class.getSimpleName(), intent.getAction());
        service.stopSelf();
    }
}
