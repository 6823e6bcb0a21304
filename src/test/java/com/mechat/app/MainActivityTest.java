/*
 * Checks under Robolectric that MainActivity starts the floating window service when the user
 * leaves it and broadcasts the stop action when it is resumed.
 */
package com.mechat.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.volcengine.VolcApiEngine.pip.FloatingWindowService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /** Home starts the window with remember_state; coming back sends STOP_PIP_SERVICE. */
    @Test
    public void leavingStartsTheWindowAndComingBackStopsIt() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // setup() already ran onResume, which sent one STOP broadcast; without clearing it, get(0)
        // below would return that earlier broadcast.
        app.clearBroadcastIntents();

        // userLeaving() fires onUserLeaveHint, the call that starts the service.
        controller.userLeaving().pause().stop();
        Intent started = app.getNextStartedService();
        assertEquals(FloatingWindowService.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("remember_state", false));

        // Resuming again runs onResume, which sends the broadcast checked below.
        controller.restart().resume();
        Intent stop = app.getBroadcastIntents().get(0);
        assertEquals("com.volcengine.VolcApiEngine.pip.STOP_PIP_SERVICE", stop.getAction());
        // setPackage limits the broadcast to the app itself, whose package here is com.mechat.app.
        assertEquals("com.mechat.app", stop.getPackage());
    }
}
