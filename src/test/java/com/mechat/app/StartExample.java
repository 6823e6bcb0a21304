/*
 * Drives the same path a user does: MainActivity's leave hint produces the service intent, that
 * intent starts a Robolectric-built service, and the run prints the window's layout params and the
 * visibility of its controls, or a message when no window was made.
 */
package com.mechat.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.volcengine.VolcApiEngine.pip.FloatingWindowService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

/**
 * The README's start, not a test: Robolectric plays the phone (1080x2340). It opens the app, grants
 * the overlay permission unless -Doverlay=false, goes Home, starts the service from the intent the
 * app sent (with -Dview_type=N added when given) and prints what the window shows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class StartExample {
    @Test
    public void run() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        // Set before the service starts, since the service decides whether to add a window when it
        // handles its start command.
        ShadowSettings.setCanDrawOverlays(!"false".equals(System.getProperty("overlay")));
        // The activity sends the start intent from onUserLeaveHint, so this intent carries
        // remember_state true.
        app.userLeaving().pause().stop();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        if (System.getProperty("view_type") != null) {
            // Per the service tests, view_type 1 gives a TextureView instead of the default
            // SurfaceView.
            intent.putExtra("view_type", Integer.getInteger("view_type"));
        }
        FloatingWindowService service = Robolectric.buildService(FloatingWindowService.class, intent)
                .create().startCommand(0, 1).get();
        // Runs work the service posted to the main thread so the window is attached before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The service leaves rootView null when it may not draw overlays.
        if (service.rootView == null) {
            System.out.println("No window: the overlay permission is not granted");
            return;
        }
        // Prints the layout params the service asked for, not the measured view size.
        System.out.printf("Window %dx%d at (%d, %d), %s in surface_container%n", service.layoutParams.width,
                service.layoutParams.height, service.layoutParams.x, service.layoutParams.y,
                service.surface.getClass().getSimpleName());
        System.out.printf("Visible controls: close %b, new window %b, progress %b, play %b, pause %b%n",
                shown(service.closeButton), shown(service.newWindowButton), shown(service.progressContainer),
                shown(service.playButton), shown(service.pauseButton));
    }

    private static boolean shown(View view) {
        // Both INVISIBLE and GONE count as not shown.
        return view.getVisibility() == View.VISIBLE;
    }
}
