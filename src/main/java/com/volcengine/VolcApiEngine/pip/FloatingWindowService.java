/*
 * Runs a movable overlay window that hosts a video surface, started as an Android service and
 * drawn above other apps when overlay permission is granted. onCreate must run first, since it
 * creates the main-thread handler and the auto-hide task that the control methods rely on. Each
 * onStartCommand reads sizing and position extras from the intent and computes a large and a small
 * window size from the screen size and aspect ratio. When asked, it also restores size and
 * position state from the "floating_window_state" preferences, then clamps the position into
 * screen margins. After that it inflates the layout, inserts either a TextureView or a
 * SurfaceView, and wires the on-screen controls, whose visibility showControls and hideControls
 * toggle with a three-second auto-hide. launchApp brings the app's launcher activity forward and
 * registers a stop-action receiver once, and onDestroy releases the receiver, the pending
 * callbacks and the overlay view.
 */
package com.volcengine.VolcApiEngine.pip;

import compat.ReceiverRegistrar;

import tasks.HideControlsTask;

import logging.Logger;

import floating.ActivityLaunchReceiver;
import floating.ControlClickListener;
import floating.CornerRadiusRunnable;
import floating.LayoutListener;
import floating.PipSettings;
import floating.TintedDrawable;
import floating.TouchListener;

import scheduling.DelayedTask;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.mechat.app.R;

import java.util.List;

public class FloatingWindowService extends Service {
    public static final Logger log = Logger.getInstance();
    /**
     * The inflated overlay layout, added to windowManager; a later start removes this view before
     * adding a fresh one, and onDestroy removes it.
     */
    public View rootView;
    public WindowManager windowManager;
    public WindowManager.LayoutParams layoutParams;
    public SurfaceView surfaceView;
    public TextureView textureView;
    /**
     * Whichever of textureView or surfaceView the latest start created, so layout and touch setup
     * can treat both the same way.
     */
    public View surface;
    /**
     * Always the large width computed in onStartCommand, even when the window opens small or with
     * a restored saved size.
     */
    public int defaultWidth = 0;
    // The ratio the window was started with; the size toggle and the saved state use it.
    public float aspectRatio;
    /**
     * Written only by applySizeLayout, so it mirrors the size class the control buttons were last
     * laid out for.
     */
    public boolean isSmall = false;
    public int placeholderInt = 0;
    /**
     * Created lazily by the first successful launch-intent lookup and reused afterwards, so the
     * stop filter is registered at most once until unregisterLaunchReceiver clears it.
     */
    public ActivityLaunchReceiver launchReceiver;
    public PipSettings pipSettings;

    public View playButton;
    public View pauseButton;
    public View progressContainer;
    public View closeButton;
    public View newWindowButton;
    /**
     * Set to true by showControls and to false by hideControls; neither method reads it to decide
     * whether to act.
     */
    public boolean controlsVisible = false;
    /**
     * Bound to the main looper so tasks posted from any thread touch views on the UI thread.
     */
    public Handler mainHandler;
    public HideControlsTask hideControlsTask;
    /**
     * Cancelled and cleared in onDestroy so nothing posted through it runs after teardown.
     */
    public DelayedTask pendingTask;

    /**
     * Rounds rather than truncates, so 5 dp at density 2.625 is 13.125 and becomes 13 px, while 20
     * dp becomes 52.5 and rounds up to 53 px.
     */
    public final int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Returns {width, height} in pixels; windowManager must already be set, which onStartCommand
     * does before calling this.
     */
    public final int[] getScreenSize() {
        int width;
        int height;
        // Android 11 and later read the current window bounds, because the older display-metrics
        // call is deprecated there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Rect bounds = windowManager.getCurrentWindowMetrics().getBounds();
            width = bounds.width();
            height = bounds.height();
        } else {
            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);
            width = metrics.widthPixels;
            height = metrics.heightPixels;
        }
        return new int[]{width, height};
    }

    /**
     * Leaves views that are not ImageButtons, or that have no drawable, untouched.
     */
    public static void tintImageButton(View button, int targetSize) {
        if (button instanceof ImageButton) {
            ImageButton imageButton = (ImageButton) button;
            Drawable originalDrawable = imageButton.getDrawable();
            if (originalDrawable != null) {
                // mutate gives this button its own drawable state, so wrapping and resizing it
                // does not alter other views that were loaded from the same resource.
                Drawable mutableDrawable = originalDrawable.mutate();
                TintedDrawable tintedDrawable = new TintedDrawable(mutableDrawable, targetSize);
                imageButton.setImageDrawable(tintedDrawable);
                // CENTER draws the wrapped drawable at its own size instead of stretching it to
                // the button, which is why the inner size is passed in.
                imageButton.setScaleType(ImageView.ScaleType.CENTER);
                imageButton.setAdjustViewBounds(false);
            }
        }
    }

    /**
     * Switches every control between the small and large size sets; any control that is null is
     * skipped, so it is safe to call before the layout has every view.
     */
    public final void applySizeLayout(boolean toSmall) {
        this.isSmall = toSmall;
        int targetButtonSize = dpToPx(toSmall ? 20 : 40);
        int targetButtonPadding = toSmall ? dpToPx(5) : dpToPx(10);

        int targetControlSize = dpToPx(toSmall ? 28 : 50);
        int targetControlPadding = dpToPx(toSmall ? 6 : 10);

        int targetProgressHeight = dpToPx(toSmall ? 2 : 4);

        // The icon area is the button size minus padding on both sides: small 20 − 2×5 = 10 dp and
        // large 40 − 2×10 = 20 dp. Because each value is rounded on its own, at density 2.625 the
        // small case gives 53 − 2×13 = 27 px.
        int buttonInnerSize = targetButtonSize - (2 * targetButtonPadding);
        int controlsInnerSize = targetControlSize - (2 * targetControlPadding);

        if (closeButton != null) {
            ViewGroup.LayoutParams lp = closeButton.getLayoutParams();
            if (lp != null) {
                lp.width = targetButtonSize;
                lp.height = targetButtonSize;
                closeButton.setLayoutParams(lp);
            }
            closeButton.setPadding(targetButtonPadding, targetButtonPadding, targetButtonPadding, targetButtonPadding);
            tintImageButton(closeButton, buttonInnerSize);
        }

        if (newWindowButton != null) {
            ViewGroup.LayoutParams lp = newWindowButton.getLayoutParams();
            if (lp != null) {
                lp.width = targetButtonSize;
                lp.height = targetButtonSize;
                newWindowButton.setLayoutParams(lp);
            }
            newWindowButton.setPadding(targetButtonPadding, targetButtonPadding, targetButtonPadding, targetButtonPadding);
            tintImageButton(newWindowButton, buttonInnerSize);
        }

        // Play and pause only get a minimum size, so the layout can still grow them; close and
        // new-window get exact layout sizes instead.
        if (playButton != null) {
            playButton.setMinimumWidth(targetControlSize);
            playButton.setMinimumHeight(targetControlSize);
            playButton.setPadding(targetControlPadding, targetControlPadding, targetControlPadding, targetControlPadding);
            tintImageButton(playButton, controlsInnerSize);
        }

        if (pauseButton != null) {
            pauseButton.setMinimumWidth(targetControlSize);
            pauseButton.setMinimumHeight(targetControlSize);
            pauseButton.setPadding(targetControlPadding, targetControlPadding, targetControlPadding, targetControlPadding);
            tintImageButton(pauseButton, controlsInnerSize);
        }

        // The progress bar is looked up inside its container, so only its height changes between 2
        // dp and 4 dp and its width stays as the layout sets it.
        View progressBar = progressContainer != null ? progressContainer.findViewById(R.id.progress_bar) : null;
        if (progressBar != null) {
            ViewGroup.LayoutParams lp = progressBar.getLayoutParams();
            if (lp != null) {
                lp.height = targetProgressHeight;
                progressBar.setLayoutParams(lp);
            }
        }
    }

    /**
     * Shows play and hides pause, so showing the controls always offers play first.
     */
    public final void showControls() {
        controlsVisible = true;
        log.info("[PIP][%s] Showing controls", FloatingWindowService.class.getSimpleName());

        if (controlsVisible) {
            if (playButton != null) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (pauseButton != null) {
                pauseButton.setVisibility(View.GONE);
            }
        }

        // bringToFront is called in sequence, so views raised later end up above earlier ones:
        // play and pause are raised last and sit on top of the progress bar and the corner
        // buttons.
        if (closeButton != null) {
            closeButton.setVisibility(View.VISIBLE);
            closeButton.bringToFront();
        }
        if (newWindowButton != null) {
            newWindowButton.setVisibility(View.VISIBLE);
            newWindowButton.bringToFront();
        }

        if (progressContainer != null) {
            progressContainer.setVisibility(View.VISIBLE);
            progressContainer.bringToFront();
        }

        if (playButton != null) {
            playButton.bringToFront();
        }
        if (pauseButton != null) {
            pauseButton.bringToFront();
        }

        // Each call restarts the three-second timer, so repeated taps keep the controls visible.
        scheduleAutoHide();
    }

    /**
     * Hides every control and cancels any pending auto-hide, so a hide scheduled earlier cannot
     * fire later against the new state.
     */
    public final void hideControls() {
        controlsVisible = false;
        log.info("[PIP][%s] Hiding controls", FloatingWindowService.class.getSimpleName());

        if (playButton != null) {
            playButton.setVisibility(View.GONE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(View.GONE);
        }
        if (progressContainer != null) {
            progressContainer.setVisibility(View.GONE);
        }
        if (closeButton != null) {
            closeButton.setVisibility(View.GONE);
        }
        if (newWindowButton != null) {
            newWindowButton.setVisibility(View.GONE);
        }

        cancelAutoHide();
    }

    /**
     * Cancelling first means at most one hideControlsTask is queued at a time; without it, every
     * showControls would stack another delayed run.
     */
    public final void scheduleAutoHide() {
        cancelAutoHide();
        if (mainHandler != null && hideControlsTask != null) {
            // Does nothing before onCreate has created the handler and task.
            mainHandler.postDelayed(hideControlsTask, 3000);
        }
    }

    public final void cancelAutoHide() {
        if (mainHandler != null && hideControlsTask != null) {
            mainHandler.removeCallbacks(hideControlsTask);
        }
    }

    /**
     * Matches only a process whose name equals the package name, so other processes of the app do
     * not count; it returns false when the process list or activity manager is unavailable.
     */
    public final boolean isAppInForeground() {
        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null) return false;

        String packageName = getPackageName();
        boolean isInForeground = false;

        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
                if (appProcess.processName.equals(packageName) &&
                    appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    isInForeground = true;
                    break;
                }
            }
        }

        if (isInForeground) {
            log.info("[PIP][%s] App is running in foreground: %s", FloatingWindowService.class.getSimpleName(), packageName);
            return true;
        }
        log.info("[PIP][%s] App is not running in foreground: %s", FloatingWindowService.class.getSimpleName(), packageName);
        return false;
    }

    /**
     * Returns true only when startActivity ran without throwing; it returns false when the package
     * has no launcher intent or the start fails.
     */
    public final boolean launchApp(String packageName) {
        PackageManager pm = getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        
        if (launchIntent != null) {
            log.info("[PIP][%s] Launching app with intent: %s", FloatingWindowService.class.getSimpleName(), launchIntent);
            // NEW_TASK is required to start an activity from a service context, and CLEAR_TOP
            // reuses an existing instance by finishing activities above it.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
            // 注册用于停止服务的广播接收器
            if (launchReceiver == null) {
                // The receiver is registered before the activity starts, and it stays registered
                // even if startActivity then fails.
                launchReceiver = new ActivityLaunchReceiver(0, this);
                IntentFilter filter = new IntentFilter("com.volcengine.VolcApiEngine.pip.STOP_PIP_SERVICE");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    int receiverExportedFlag;
                    try {
                        // Reads the constant reflectively and falls back to the compile-time value
                        // on any lookup failure, so both paths pass RECEIVER_NOT_EXPORTED, which
                        // Android 13 and later expect for runtime receivers.
                        Object constant = Context.class.getField("RECEIVER_NOT_EXPORTED").get(null);
                        receiverExportedFlag = constant instanceof Integer ? (Integer) constant : Context.RECEIVER_NOT_EXPORTED;
                    } catch (NoSuchFieldException | IllegalAccessException e) {
                        receiverExportedFlag = Context.RECEIVER_NOT_EXPORTED;
                    }
                    ReceiverRegistrar.register(this, launchReceiver, filter, receiverExportedFlag);
                } else {
                    registerReceiver(launchReceiver, filter);
                }
                log.info("[PIP][%s] ActivityLaunchReceiver registered", FloatingWindowService.class.getSimpleName());
            }
            
            boolean launchSuccess = false;
            try {
                startActivity(launchIntent);
                launchSuccess = true;
            } catch (Exception e) {
                log.warn("[PIP][%s] Error launching app: %s", FloatingWindowService.class.getSimpleName(), e.getMessage());
            }
            
            return launchSuccess;
        } else {
            log.warn("[PIP][%s] Could not create launch intent for package: %s", FloatingWindowService.class.getSimpleName(), packageName);
            return false;
        }
    }
    
    /**
     * Clears launchReceiver only after a successful unregister; if the system reports it was not
     * registered, the exception is logged and the field keeps its value.
     */
    public final void unregisterLaunchReceiver() {
        if (launchReceiver != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    unregisterReceiver(launchReceiver);
                } else {
                    unregisterReceiver(launchReceiver);
                }
                launchReceiver = null;
                log.info("[PIP][%s] ActivityLaunchReceiver unregistered", FloatingWindowService.class.getSimpleName());
            } catch (IllegalArgumentException e) {
                log.warn("[PIP][%s] Receiver not registered: %s", FloatingWindowService.class.getSimpleName(), e.getMessage());
            }
        }
    }

    @Override
    public final void onCreate() {
        log.info("[PIP][%s] onCreate", FloatingWindowService.class.getSimpleName());
        super.onCreate();
        // The handler and auto-hide task must exist before any show or hide call, and
        // onStartCommand calls hideControls, which relies on them.
        mainHandler = new Handler(Looper.getMainLooper());
        hideControlsTask = new HideControlsTask(1, this);
        
        // 初始化 PipSettings 单例
        pipSettings = PipSettings.getInstance();
    }

    /**
     * Returning null makes the service start-only: clients cannot bind to it.
     */
    @Override
    public final IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        log.info("[PIP][%s] onStartCommand", FloatingWindowService.class.getSimpleName());
        // A sticky restart after the process was killed passes a null intent; it opens the
        // default window.
        if (intent == null) {
            intent = new Intent();
        }

        // View type 1 selects a TextureView; any other value, including the default 0, selects a
        // SurfaceView.
        int viewType = intent.getIntExtra("view_type", 0);
        boolean requestStartSmall = intent.getBooleanExtra("start_small", false);
        boolean rememberState = intent.getBooleanExtra("remember_state", false);
        // Defaults to 16:9 when the extra is absent; a ratio of zero or less is not guarded and
        // would make the width and height divisions below meaningless.
        float aspectRatio = intent.getFloatExtra("aspect_ratio", 16f / 9f);
        this.aspectRatio = aspectRatio;
        int x_pos = intent.getIntExtra("x_pos", 300);
        int y_pos = intent.getIntExtra("y_pos", 300);

        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        layoutParams = new WindowManager.LayoutParams();

        // Android 8 and later require TYPE_APPLICATION_OVERLAY for app overlay windows; older
        // releases use TYPE_PHONE.
        layoutParams.type = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;

        layoutParams.format = PixelFormat.RGBA_8888;
        layoutParams.gravity = Gravity.START | Gravity.TOP;
        // NOT_TOUCH_MODAL passes touches outside the window through to whatever lies behind it, so
        // the app below stays usable.
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;

        int[] screenSize = getScreenSize();
        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];
        // Margins: 20 px on the left and right and 40 px at the top and bottom; screenRight is the
        // right margin line used for the edge-distance test further down.
        int screenRight = screenWidth - 20;
        int maxAvailableWidth = screenWidth - 40;
        int maxAvailableHeight = screenHeight - 80;
        boolean isPortraitScreen = screenHeight > screenWidth;

        // With rememberState the saved flag replaces the intent's flag completely, defaulting to
        // large when nothing was saved.
        boolean startSmall = requestStartSmall;
        if (rememberState) {
            SharedPreferences prefs = getSharedPreferences("floating_window_state", Context.MODE_PRIVATE);
            startSmall = prefs.getBoolean("saved_start_small", false);
            log.info("[PIP][%s] rememberState enabled, using saved startSmall=%b instead of passed startSmall=%b",
                    FloatingWindowService.class.getSimpleName(), startSmall, requestStartSmall);
        }

        int windowWidth;
        int windowHeight;
        log.info("[PIP][%s] calculateWindowDimensionsWithNewLogic: aspectRatio=%f, isPortrait=%b",
                FloatingWindowService.class.getSimpleName(), aspectRatio, isPortraitScreen);

        // A ratio below 1 means a tall video; a ratio of exactly 1 takes the wide path.
        int aspectComparison = Float.compare(aspectRatio, 1.0f);
        if (aspectComparison < 0) {
            if (isPortraitScreen) {
                // Tall video on a portrait screen: half the usable width, capped by height. On a
                // 1080×2400 screen at 9:16 the usable width is 1040, giving 520 wide and 520 /
                // 0.5625 = 924.4, so 924 tall.
                windowWidth = maxAvailableWidth / 2;
                windowHeight = (int) (windowWidth / aspectRatio);
                if (windowHeight > maxAvailableHeight) {
                    windowHeight = maxAvailableHeight;
                    windowWidth = (int) (windowHeight * aspectRatio);
                }
            } else {
                windowWidth = (int) (maxAvailableHeight * aspectRatio);
                windowHeight = maxAvailableHeight;
                if (windowWidth > maxAvailableWidth) {
                    windowWidth = maxAvailableWidth;
                    windowHeight = (int) (windowWidth / aspectRatio);
                }
            }
        } else {
            // Wide video on a portrait screen takes the full usable width. At 16:9 on 1080×2400
            // this is 1040 wide and 585 tall, well under the 2320 height limit.
            if (isPortraitScreen) {
                windowWidth = maxAvailableWidth;
                windowHeight = (int) (windowWidth / aspectRatio);
                if (windowHeight > maxAvailableHeight) {
                    windowHeight = maxAvailableHeight;
                    windowWidth = (int) (windowHeight * aspectRatio);
                }
            } else {
                // Wide video on a landscape screen uses half the usable height. On 2400×1080 at
                // 16:9 that is 1000 / 2 = 500 tall and 500 × 1.778 = 888.9, so 888 wide.
                windowHeight = maxAvailableHeight / 2;
                windowWidth = (int) (windowHeight * aspectRatio);
                if (windowWidth > maxAvailableWidth) {
                    windowWidth = maxAvailableWidth;
                    windowHeight = (int) (windowWidth / aspectRatio);
                }
            }
        }

        // 大窗口尺寸
        int largeWidth = windowWidth;
        int largeHeight = windowHeight;

        // The small size uses half the fraction of the large one on the same axis, so for 16:9 on
        // 1080×2400 it is 520 wide and 292 tall.
        int smallWidth;
        int smallHeight;
        if (aspectComparison < 0) {
            if (isPortraitScreen) {
                smallWidth = maxAvailableWidth / 4;
                smallHeight = (int) (smallWidth / aspectRatio);
            } else {
                smallHeight = maxAvailableHeight / 2;
                smallWidth = (int) (smallHeight * aspectRatio);
            }
        } else {
            if (isPortraitScreen) {
                smallWidth = maxAvailableWidth / 2;
                smallHeight = (int) (smallWidth / aspectRatio);
            } else {
                smallHeight = maxAvailableHeight / 4;
                smallWidth = (int) (smallHeight * aspectRatio);
            }
        }

        // These caps run in order, so a height cap applied second can shrink the width that the
        // first cap set.
        if (smallWidth > maxAvailableWidth) {
            smallWidth = maxAvailableWidth;
            smallHeight = (int) (smallWidth / aspectRatio);
        }
        if (smallHeight > maxAvailableHeight) {
            smallHeight = maxAvailableHeight;
            smallWidth = (int) (smallHeight * aspectRatio);
        }

        // These are the computed sizes; a valid saved size below can replace them.
        int targetWidth = startSmall ? smallWidth : largeWidth;
        int targetHeight = startSmall ? smallHeight : largeHeight;

        if (rememberState) {
            SharedPreferences prefs = getSharedPreferences("floating_window_state", Context.MODE_PRIVATE);
            int savedWidth = prefs.getInt("saved_width", -1);
            int savedHeight = prefs.getInt("saved_height", -1);
            float savedAspectRatio = prefs.getFloat("saved_aspect_ratio", -1);
            // The saved size is reused only if all three saved values are positive and the saved
            // ratio matches within 0.001, so a change of video shape always falls back to the
            // computed size.
            if (savedWidth > 0 && savedHeight > 0 && savedAspectRatio > 0 &&
                    Math.abs(savedAspectRatio - aspectRatio) < 0.001f) {
                // 宽高比未改变，使用保存的尺寸
                targetWidth = savedWidth;
                targetHeight = savedHeight;
                log.info("[PIP][%s] Restored saved window size: width=%d, height=%d",
                        FloatingWindowService.class.getSimpleName(), savedWidth, savedHeight);
            }
        }

        // Keeps both dimensions at least 1 px, because a very small ratio could truncate a
        // computed side to 0.
        layoutParams.width = Math.max(1, targetWidth);
        layoutParams.height = Math.max(1, targetHeight);
        this.defaultWidth = largeWidth;

        // With rememberState on, a changed ratio tries to keep the window on the same screen edge
        // it was saved at. Without rememberState, or when no ratio was saved or it is unchanged,
        // the intent position is simply clamped into the margins.
        if (rememberState) {
            SharedPreferences prefs = getSharedPreferences("floating_window_state", Context.MODE_PRIVATE);
            float savedAspectRatio = prefs.getFloat("saved_aspect_ratio", -1);

            // 检测宽高比是否改变
            if (savedAspectRatio > 0 && Math.abs(savedAspectRatio - aspectRatio) > 0.001f) {
                // 宽高比改变了
                int savedWidth = prefs.getInt("saved_width", -1);
                int savedHeight = prefs.getInt("saved_height", -1);
                int savedX = prefs.getInt("saved_x", -1);

                boolean wasAtLeftEdge = false;
                boolean wasAtRightEdge = false;

                // The edge test needs a saved width and x; without them both flags stay false and
                // the middle-of-screen branch decides.
                if (savedWidth > 0 && savedX >= 0) {
                    // 已保存位置：左边缘=20，右边缘=屏幕宽度-窗口宽度-20
                    int savedLeftMargin = 20;
                    // The right-edge x for the old width. For example, with a 1080 screen and a
                    // saved width of 520 this is 540, so a saved x from 535 to 545 counts as the
                    // right edge and a saved x of 25 or less counts as the left.
                    int savedRightMargin = screenWidth - savedWidth - 20;

                    // 判断是否曾在左边或右边
                    wasAtLeftEdge = savedX - savedLeftMargin <= 5;
                    wasAtRightEdge = Math.abs(savedX - savedRightMargin) <= 5;
                }

                // The right-edge x is recomputed from the new width, so the window stays flush
                // right even though its size changed.
                if (wasAtLeftEdge) {
                    // 窗口曾在左边缘，新比例也在左边
                    layoutParams.x = 20;
                    log.info("[PIP][%s] Aspect ratio changed, window was at left edge, snapping to left: x=%d",
                            FloatingWindowService.class.getSimpleName(), 20);
                } else if (wasAtRightEdge) {
                    // 窗口曾在右边缘，新比例也在右边
                    layoutParams.x = screenWidth - layoutParams.width - 20;
                    log.info("[PIP][%s] Aspect ratio changed, window was at right edge, snapping to right: x=%d",
                            FloatingWindowService.class.getSimpleName(), layoutParams.x);
                } else {
                    // 窗口曾在中间，判断吸附到最近的水平边缘
                    int minX = 20;
                    // The computed widths never exceed screenWidth − 40, so maxX is at least 20;
                    // for a wider saved size the outer max would return minX.
                    int maxX = screenWidth - layoutParams.width - 20;
                    int clampedX = Math.max(minX, Math.min(x_pos, maxX));

                    // 原X超出范围时，吸附到离的更近的边缘
                    if (clampedX != x_pos) {
                        // Snaps to the nearer edge only when the requested x was out of range. For
                        // example, with a width of 520 and x_pos 600 on a 1080 screen, distToLeft
                        // is 580 and distToRight is 1060 − 1120 = −60, so the window snaps right
                        // to 540.
                        int distToLeft = x_pos - minX;
                        int distToRight = screenRight - (x_pos + layoutParams.width);
                        layoutParams.x = distToLeft <= distToRight ? minX : maxX;
                        log.info("[PIP][%s] Aspect ratio changed, snapped window to horizontal edge: x=%d",
                                FloatingWindowService.class.getSimpleName(), layoutParams.x);
                    } else {
                        // 原X在范围内，直接使用
                        layoutParams.x = x_pos;
                    }
                }

                // Y坐标：上下各保留40像素边距进行约束
                int minY = 40;
                // Same 40 px vertical clamp as the other branches; only x handling differs when
                // the ratio changes.
                int maxY = screenHeight - layoutParams.height - 40;
                layoutParams.y = Math.max(minY, Math.min(y_pos, maxY));
            } else {
                // 宽高比未改变，约束传入的位置
                layoutParams.x = Math.max(20, Math.min(x_pos, screenWidth - layoutParams.width - 20));
                layoutParams.y = Math.max(40, Math.min(y_pos, screenHeight - layoutParams.height - 40));
            }
        } else {
            // 正常启动，使用默认位置或当前位置
            layoutParams.x = Math.max(20, Math.min(x_pos, screenWidth - layoutParams.width - 20));
            // With the default 300 and a 1040-wide window on a 1080 screen, maxX is 1080 − 1040 −
            // 20 = 20, so x becomes 20, while y stays at 300 inside [40, 1775].
            layoutParams.y = Math.max(40, Math.min(y_pos, screenHeight - layoutParams.height - 40));
        }

        // Without overlay permission nothing is shown, and the size and position computed above go
        // unused for this start.
        if (Settings.canDrawOverlays(this)) {
            // A start while the window is shown replaces it instead of adding a second one.
            if (rootView != null) {
                windowManager.removeView(rootView);
            }
            // Inflated with a null parent because the window manager, not a view group, owns this
            // root.
            rootView = LayoutInflater.from(this).inflate(R.layout.floating_window_layout, null);
            windowManager.addView(rootView, layoutParams);

            // 12 dp corner radius; for example, 31.5 px at density 2.625.
            final float radius = 12 * getResources().getDisplayMetrics().density;

            // Posted so it runs on the main thread after addView returns rather than inside this
            // call.
            rootView.post(new CornerRadiusRunnable(this, radius));

            FrameLayout surfaceContainer = rootView.findViewById(R.id.surface_container);
            if (surfaceContainer != null) {
                // The view with the surface_view id is swapped for a newly built surface of the
                // requested kind, and the new one takes the same id.
                View oldSurfaceView = surfaceContainer.findViewById(R.id.surface_view);
                if (oldSurfaceView != null) {
                    surfaceContainer.removeView(oldSurfaceView);
                }

                if (viewType == 1) {
                    textureView = new TextureView(this);
                    textureView.setId(R.id.surface_view);
                    surface = textureView;
                    log.info("[PIP][%s] Created TextureView", FloatingWindowService.class.getSimpleName());
                } else {
                    surfaceView = new SurfaceView(this);
                    surfaceView.setId(R.id.surface_view);
                    surface = surfaceView;
                    try {
                        // The z-order calls run in their own try block, so an error there is
                        // logged and the SurfaceView is still added.
                        this.surfaceView.setZOrderOnTop(false);
                        this.surfaceView.setZOrderMediaOverlay(false);
                    } catch (Throwable e) {
                        log.error("[PIP][%s] setZOrder calls failed: %s",
                                FloatingWindowService.class.getSimpleName(), e.getMessage());
                    }
                    log.info("[PIP][%s] Created SurfaceView", FloatingWindowService.class.getSimpleName());
                }

                // MATCH_PARENT makes the surface fill the container, so its size follows the
                // window size set above.
                FrameLayout.LayoutParams surfaceViewParams = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT);
                surface.setLayoutParams(surfaceViewParams);

                // Making the surface clickable lets it receive the full gesture stream that the
                // touch listener below handles.
                surface.setClickable(true);
                surface.setFocusableInTouchMode(true);

                surfaceContainer.addView(surface);

                // 添加OnGlobalLayoutListener来设置surface的圆角
                float surfaceViewRadius = 12 * getResources().getDisplayMetrics().density;
                // Registered on the container rather than on the surface, so it sees every layout
                // pass of the area that holds the video.
                surfaceContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                        new LayoutListener(surfaceContainer, surfaceViewRadius));

                surface.setOnTouchListener(new TouchListener(this));
            }

            // These lookups must come before hideControls and applySizeLayout, which both act
            // through these fields; on a repeat start the fields would otherwise still point at
            // the removed window's views.
            playButton = rootView.findViewById(R.id.play_btn);
            pauseButton = rootView.findViewById(R.id.pause_btn);
            progressContainer = rootView.findViewById(R.id.progress_container);
            ProgressBar progressBar = rootView.findViewById(R.id.progress_bar);
            closeButton = rootView.findViewById(R.id.close_btn);
            newWindowButton = rootView.findViewById(R.id.new_window_btn);

            // 默认隐藏控制图标
            hideControls();

            // 应用大小布局与样式
            applySizeLayout(startSmall);

            // All four buttons share one listener class, each constructed with its own integer
            // argument.
            closeButton.setOnClickListener(new ControlClickListener(this, 0));
            playButton.setOnClickListener(new ControlClickListener(this, 1));
            pauseButton.setOnClickListener(new ControlClickListener(this, 2));
            newWindowButton.setOnClickListener(new ControlClickListener(this, 3));
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public final void onDestroy() {
        log.info("[PIP][%s] onDestroy", FloatingWindowService.class.getSimpleName());
        super.onDestroy();

        // The receiver is unregistered first, and later teardown steps still run if it was never
        // registered.
        unregisterLaunchReceiver();

        if (mainHandler != null && hideControlsTask != null) {
            mainHandler.removeCallbacks(hideControlsTask);
        }

        // hideControlsTask stays set after removal, but pendingTask is cleared so no reference to
        // it outlives the service.
        if (mainHandler != null && pendingTask != null) {
            mainHandler.removeCallbacks(pendingTask);
            pendingTask = null;
        }

        // A failure to remove the view is caught and logged, so it does not stop onDestroy.
        if (rootView != null) {
            try {
                windowManager.removeView(rootView);
            } catch (Exception e) {
                log.warn("[PIP][%s] Error removing view: %s", FloatingWindowService.class.getSimpleName(), e.getMessage());
            }
        }
    }
}
