/*
 * Exercises FloatingWindowService under Robolectric on a 1080x2340 px screen (360x780 dp at
 * density 3). Most tests start the service from an intent, idle the main looper, then check the
 * window's layout params, the views the service exposes and the window manager's view list. Touch
 * tests feed MotionEvents into the surface, so tap, double-tap and auto-hide timing run on the
 * looper's virtual clock. Saved-state tests destroy one service and start another that reads the
 * same preferences.
 */
package com.volcengine.VolcApiEngine.pip;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageButton;

import com.mechat.app.MainActivity;
import com.mechat.app.R;

import floating.ActivityLaunchReceiver;
import floating.TintedDrawable;

import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-xxhdpi")
public class FloatingWindowServiceTest {
    /**
     * Heights below are width divided by ratio, truncated, e.g. 520 / (16/9) = 292.5, which
     * becomes 292.
     */
    private static final float WIDE = 16f / 9f;
    private static final float TALL = 9f / 16f;
    /**
     * Kept so a test can send a second start command to the same instance or destroy it.
     */
    private ServiceController<FloatingWindowService> controller;
    private FloatingWindowService service;
    /**
     * Set on each ACTION_DOWN and reused, so all events of one gesture share it.
     */
    private long downTime;

    @Before
    public void grantOverlayPermission() {
        // Runs before every test; the permission test turns it off again itself.
        ShadowSettings.setCanDrawOverlays(true);
    }

    /** Starts the service from the intent MainActivity sends when the user leaves it. */
    private FloatingWindowService startFromApp() {
        // userLeaving fires onUserLeaveHint, which starts the service with remember_state true;
        // the next started service is that intent.
        Robolectric.buildActivity(MainActivity.class).setup().userLeaving();
        return start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    private FloatingWindowService start(Intent intent) {
        controller = Robolectric.buildService(FloatingWindowService.class, intent).create().startCommand(0, 1);
        // Runs what the service posted to the main thread, so the window is attached and rounded
        // before assertions.
        shadowOf(getMainLooper()).idle();
        return service = controller.get();
    }

    private FloatingWindowService start(float ratio, boolean small, boolean remember) {
        return start(new Intent().putExtra("aspect_ratio", ratio).putExtra("start_small", small)
                .putExtra("remember_state", remember));
    }

    /** Whether the window manager holds a floating window (the app's own activity may be there too). */
    private boolean windowShown() {
        return floatingWindows() > 0;
    }

    private long floatingWindows() {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(service.windowManager)).getViews();
        // The manager may also hold the activity's window; only views containing surface_container
        // count.
        return views.stream().filter(v -> v.findViewById(R.id.surface_container) != null).count();
    }

    private void assertWindow(int width, int height, int x, int y) {
        // One string comparison shows all four values when it fails.
        assertEquals(width + "x" + height + "@" + x + "," + y, service.layoutParams.width + "x"
                + service.layoutParams.height + "@" + service.layoutParams.x + "," + service.layoutParams.y);
    }

    private void touch(int action, float x, float y) {
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = System.currentTimeMillis();
        }
        // Raw coordinates equal x and y here, and the touch listener works from their differences.
        service.surface.dispatchTouchEvent(MotionEvent.obtain(downTime, downTime, action, x, y, 0));
    }

    private void tap() {
        touch(MotionEvent.ACTION_DOWN, 300, 300);
        // DOWN and UP at the same point never pass the touch slop, so this is a tap.
        touch(MotionEvent.ACTION_UP, 300, 300);
    }

    private void drag(float dx, float dy) {
        touch(MotionEvent.ACTION_DOWN, 300, 300);
        // A single MOVE past the slop starts the drag and moves the window by the whole offset at
        // once.
        touch(MotionEvent.ACTION_MOVE, 300 + dx, 300 + dy);
        touch(MotionEvent.ACTION_UP, 300 + dx, 300 + dy);
    }

    private void idle(long millis) {
        // Advances the looper's clock and runs the delayed posts that fall due, such as a pending
        // tap or the auto-hide.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void assertControlsShown(boolean shown) {
        int visibility = shown ? View.VISIBLE : View.GONE;
        assertEquals(visibility, service.closeButton.getVisibility());
        assertEquals(visibility, service.newWindowButton.getVisibility());
        assertEquals(visibility, service.progressContainer.getVisibility());
        assertEquals(visibility, service.playButton.getVisibility());
        // Pause stays GONE either way; only the play click shows it.
        assertEquals(View.GONE, service.pauseButton.getVisibility());
    }

    private void assertButtonSize(int dp) {
        // Density 3 makes 40 dp 120 px; TintedDrawable reports an icon half the button, 60 px.
        int px = dp * 3;
        assertEquals(px, service.closeButton.getLayoutParams().width);
        assertEquals(px / 2, ((ImageButton) service.closeButton).getDrawable().getIntrinsicWidth());
    }

    // Opening the window

    @Test
    public void opensTheWindowAtTheComputedSizeInsideTheMargins() {
        // Both positions lie off screen, to show the clamping.
        start(new Intent().putExtra("x_pos", -100).putExtra("y_pos", 5000));
        assertTrue(windowShown());
        // 1040 = 1080 - 2x20 margins, 585 = 1040 / (16/9); x rises to the 20 px margin and y drops
        // to 2340 - 585 - 40 = 1715.
        assertWindow(1040, 585, 20, 2340 - 585 - 40);
        assertTrue(service.surface instanceof SurfaceView);
        assertEquals(R.id.surface_container, ((View) service.surface.getParent()).getId());
        assertTrue(service.rootView.getClipToOutline());
        assertTrue(service.rootView.findViewById(R.id.surface_container).getClipToOutline());
        assertControlsShown(false);
        assertTrue(((ImageButton) service.closeButton).getDrawable() instanceof TintedDrawable);
        assertButtonSize(40);
    }

    @Test
    public void aStickyRestartWithoutAnIntentOpensTheDefaultWindow() {
        service = Robolectric.buildService(FloatingWindowService.class).create().get();
        // A null intent is what Android passes when it restarts a sticky service; x 300 is clamped
        // to 1080 - 1040 - 20 = 20.
        service.onStartCommand(null, 0, 1);
        assertWindow(1040, 585, 20, 300);
        assertTrue(windowShown());
    }

    @Test
    public void startingAgainReplacesTheWindow() {
        startFromApp();
        // A second start command, id 2, on the same instance.
        controller.withIntent(new Intent().putExtra("aspect_ratio", TALL)).startCommand(0, 2);
        assertEquals(1, floatingWindows());
        // The surface's root is the current rootView, so it belongs to the new window.
        assertSame(service.rootView, service.surface.getRootView());
    }

    @Test
    public void viewTypeOneGivesATextureView() {
        start(new Intent().putExtra("view_type", 1));
        assertTrue(service.surface instanceof TextureView);
        assertSame(service.surface, service.rootView.findViewById(R.id.surface_view));
    }

    @Test
    public void withoutOverlayPermissionNoWindowIsAdded() {
        ShadowSettings.setCanDrawOverlays(false);
        startFromApp();
        assertNull(service.rootView);
        assertFalse(windowShown());
    }

    @Test
    public void sizesFollowContentShapeOnAPortraitScreen() {
        start(TALL, false, false);
        // 520 is half of 1040 and 520 x 16/9 = 924; the small window halves this to 260x462.
        assertWindow(520, 924, 300, 300);
        start(TALL, true, false);
        assertWindow(260, 462, 300, 300);
        start(WIDE, true, false);
        assertWindow(520, 292, 300, 300);
        // A very tall small window is clamped to the available height.
        start(1f / 16f, true, false);
        // Height is capped at 2340 - 2x40 = 2260 and width is 2260/16 = 141; y can only be 2340 -
        // 2260 - 40 = 40.
        assertWindow(141, 2260, 300, 40);
    }

    @Test
    @Config(qualifiers = "w780dp-h360dp-xxhdpi")
    public void sizesFollowContentShapeOnALandscapeScreen() {
        start(WIDE, false, false);
        // Landscape is 2340x1080 px; here the large wide window is 500 high and 500 x 16/9 =
        // 888.9, truncated to 888, wide.
        assertWindow(888, 500, 300, 300);
        start(WIDE, true, false);
        assertWindow(444, 250, 300, 300);
        start(TALL, false, false);
        // Height is capped at 1080 - 80 = 1000, width 1000 x 9/16 = 562, and y is clamped to 1080
        // - 1000 - 40 = 40.
        assertWindow(562, 1000, 300, 40);
        // A very wide large window is clamped to the available width.
        start(10f, false, false);
        // Width is 2340 - 40 = 2300 and height 2300/10 = 230; x is clamped to 2340 - 2300 - 20 =
        // 20.
        assertWindow(2300, 230, 20, 300);
    }

    // A tap, a double tap and a drag on the video

    @Test
    public void aTapShowsTheControlsAndASecondTapHidesThem() {
        startFromApp();
        tap();
        // The tap waits in a DelayedTask for the double-tap timeout, so nothing changes yet.
        assertControlsShown(false);
        idle(ViewConfiguration.getDoubleTapTimeout());
        assertControlsShown(true);
        tap();
        // This tap comes after the timeout, so it is a new single tap, which hides the controls.
        idle(ViewConfiguration.getDoubleTapTimeout());
        assertControlsShown(false);
    }

    @Test
    public void shownControlsHideAfterThreeSeconds() {
        startFromApp();
        tap();
        idle(ViewConfiguration.getDoubleTapTimeout());
        // The auto-hide falls due 3000 ms after the controls are shown, so at 2999 ms they are
        // still visible.
        idle(2999);
        assertControlsShown(true);
        idle(1);
        assertControlsShown(false);
    }

    @Test
    public void aDoubleTapTogglesSmallAndLargeAndIsNotTwoTaps() {
        startFromApp();
        tap();
        // The second DOWN cancels the pending tap and its UP toggles the size, so the controls
        // never appear.
        tap();
        idle(ViewConfiguration.getDoubleTapTimeout());
        assertControlsShown(false);
        assertTrue(service.isSmall);
        // 1040 halves to 520, 520 / (16/9) = 292, and x stays at 20.
        assertWindow(520, 292, 20, 300);
        idle(1000);
        // Idling lets the resized window lay out, so the view's width matches the params.
        assertEquals(520, service.rootView.getWidth());
        // The small layout uses 20 dp buttons, 60 px with a 30 px icon.
        assertButtonSize(20);
        tap();
        tap();
        // The size changes on UP, so no idle is needed before checking.
        assertWindow(1040, 585, 20, 300);
        assertButtonSize(40);
    }

    @Test
    public void aDragMovesTheWindowInsideTheMarginsAndIsNotATap() {
        start(WIDE, true, false);
        drag(100, 200);
        // From (300, 300) by (100, 200).
        assertWindow(520, 292, 400, 500);
        drag(5000, 5000);
        // The right bound is 1080 - 520 - 20 = 540 and the bottom bound 2340 - 292 - 40 = 2008.
        assertWindow(520, 292, 1080 - 520 - 20, 2340 - 292 - 40);
        drag(-5000, -5000);
        assertWindow(520, 292, 20, 40);
        idle(ViewConfiguration.getDoubleTapTimeout());
        // A drag's UP saves state instead of posting a tap.
        assertControlsShown(false);
    }

    // Remembering the window

    @Test
    public void theWindowComesBackAsItWasLeft() {
        startFromApp();
        tap();
        tap();
        // The double tap makes the window small; the drag saves x 540 together with the small size
        // and ratio.
        drag(5000, 0);
        // Destroying this instance leaves the saved preferences for the next start to read.
        controller.destroy();
        start(WIDE, false, true);
        assertWindow(520, 292, 300, 300);
        // start_small was false, but the saved small state comes back.
        assertTrue(service.isSmall);
        assertButtonSize(20);
        // With another ratio the saved size is not used, but the right edge is kept.
        start(TALL, false, true);
        // The saved right edge is 540 + 520 = 1060, so x = 1060 - 260 = 800.
        assertWindow(260, 462, 800, 300);
    }

    @Test
    public void aChangedRatioKeepsTheLeftEdge() {
        start(WIDE, true, false);
        // Saves x at the 20 px left margin.
        drag(-5000, 0);
        start(TALL, false, true);
        // Keeping the right edge would give 540 - 260 = 280; the assertion expects the left edge
        // at 20.
        assertWindow(260, 462, 20, 300);
    }

    // The buttons

    @Test
    public void closeStopsTheServiceAndRemovesTheWindow() {
        startFromApp();
        service.closeButton.performClick();
        // Close only calls stopSelf; the window goes away when the service is destroyed.
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        assertFalse(windowShown());
    }

    @Test
    public void playAndPauseSwapAndRestartTheAutoHide() {
        startFromApp();
        tap();
        // This leaves the controls 2000 ms into their 3000 ms auto-hide.
        idle(ViewConfiguration.getDoubleTapTimeout() + 2000);
        service.playButton.performClick();
        assertEquals(View.GONE, service.playButton.getVisibility());
        assertEquals(View.VISIBLE, service.pauseButton.getVisibility());
        // 4000 ms have passed since they were shown, so they are still visible only because the
        // play click restarted the countdown.
        idle(2000);
        service.pauseButton.performClick();
        assertEquals(View.VISIBLE, service.playButton.getVisibility());
        assertEquals(View.GONE, service.pauseButton.getVisibility());
        // The pause click restarts it again: visible at 2999 ms, gone at 3000 ms.
        idle(2999);
        assertEquals(View.VISIBLE, service.closeButton.getVisibility());
        idle(1);
        assertEquals(View.GONE, service.closeButton.getVisibility());
    }

    @Test
    public void newWindowInTheBackgroundOpensTheAppWhichClosesTheWindow() {
        startFromApp();
        ActivityManager.RunningAppProcessInfo process =
                new ActivityManager.RunningAppProcessInfo("com.mechat.app", 1, new String[0]);
        // A cached importance makes the app count as not in front, so the button launches it.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

        service.newWindowButton.performClick();
        Intent launch = app.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        // launchApp registered a receiver for the STOP broadcast.
        assertNotNull(service.launchReceiver);
        // The launched activity's onResume sends STOP_PIP_SERVICE, and the receiver turns it into
        // stopSelf.
        Robolectric.buildActivity(MainActivity.class, launch).setup();
        shadowOf(getMainLooper()).idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        controller.destroy();
        // Destroying the service unregisters the receiver and clears the field.
        assertNull(service.launchReceiver);
        assertFalse(windowShown());
    }

    @Test
    public void newWindowWithTheAppInFrontJustCloses() {
        startFromApp();
        // No process list is set; with Robolectric's default the app counts as in front, so the
        // click only stops the service.
        service.newWindowButton.performClick();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertNull(service.launchReceiver);
    }

    @Test
    public void launchAndUnregisterFailuresAreLoggedAndKept() {
        startFromApp();
        // An unknown package cannot be launched; launchApp returns false and logs a warning.
        assertFalse(service.launchApp("no.such.package"));
        ActivityLaunchReceiver receiver = new ActivityLaunchReceiver(0, service);
        service.launchReceiver = receiver;
        // This receiver was never registered, so unregistering fails, the field is kept and a
        // warning is logged.
        service.unregisterLaunchReceiver();
        assertSame(receiver, service.launchReceiver);
        long warnings = ShadowLog.getLogsForTag("PIP").stream().filter(l -> l.type == android.util.Log.WARN).count();
        // Exactly these two warnings appear under the PIP tag.
        assertEquals(2, warnings);
    }
}
