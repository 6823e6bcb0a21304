package com.mechat.app;

import android.app.Activity;
import android.content.Intent;

import com.volcengine.VolcApiEngine.pip.FloatingWindowService;

/**
 * The app's start. Leaving it for Home opens the floating window where it was last; coming back
 * to it closes the window.
 */
public class MainActivity extends Activity {
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        startService(new Intent(this, FloatingWindowService.class).putExtra("remember_state", true));
    }

    @Override
    protected void onResume() {
        super.onResume();
        sendBroadcast(new Intent("com.volcengine.VolcApiEngine.pip.STOP_PIP_SERVICE").setPackage(getPackageName()));
    }
}
