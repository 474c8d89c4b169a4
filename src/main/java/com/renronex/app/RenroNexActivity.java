/*
 * Hosts the app's single landscape screen. It draws edge to edge with the system bars hidden,
 * keeps the screen on and starts the audio foreground service. In onCreate it sets up the
 * audio-device and license bridges. It also passes resume events and activity results on to the
 * update bridge, and stops the service only when the activity is truly finishing.
 */
package com.renronex.app;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

public final class RenroNexActivity extends Activity {

    /**
     * Before VANILLA_ICE_CREAM the current UI flags are read and written back. Below R the three
     * layout flags are added; on R and later setDecorFitsSystemWindows(false) does that job
     * instead. From Q the contrast scrims are turned off: the navigation bar always, the status
     * bar only below VANILLA_ICE_CREAM.
     */
    private void initEdgeToEdge() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            final View decor = getWindow().getDecorView();
            int systemUiVisibility = decor.getSystemUiVisibility();
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
                systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
                systemUiVisibility |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            }
            decor.setSystemUiVisibility(systemUiVisibility);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                getWindow().setStatusBarContrastEnforced(false);
            }
            getWindow().setNavigationBarContrastEnforced(false);
        }
    }

    /**
     * Hides both system bars. A swipe shows them only briefly, through the insets controller on R
     * and later or the immersive-sticky flags before it.
     */
    private void applyImmersiveSticky() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            final WindowInsetsController c = getWindow().getDecorView().getWindowInsetsController();
            if (c != null) {
                c.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
            }
        } else {
            final View decor = getWindow().getDecorView();
            decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Landscape follows the sensor, so either landscape side works.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        initEdgeToEdge();
        super.onCreate(savedInstanceState);
        getWindow().setSoftInputMode(
                android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Keep the screen on while the activity is in front.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        applyImmersiveSticky();
        // Both bridges are initialized here, before the service starts.
        RenroNexAudioDeviceBridge.initialize(getApplicationContext());
        RenroNexLicenseBridge.initialize(this);

        // Makes sure the app's external "Nord" folder exists; failures are ignored.
        try {
            getApplicationContext().getExternalFilesDir("Nord");
        } catch (Throwable ignored) {
        }

        RenroNexAudioService.start(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Bars can reappear while the activity is away or another window has focus, so they are
        // hidden again on resume and whenever focus returns.
        applyImmersiveSticky();
        RenroNexAudioDeviceBridge.onResume();
        RenroNexUpdateBridge.resumeImmediateUpdate(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) applyImmersiveSticky();
    }

    @Override
    protected void onDestroy() {
        // The service is stopped only when the activity is finishing, not when it is destroyed for
        // recreation.
        if (isFinishing()) RenroNexAudioService.stop(this);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded so the update bridge can act on the result of its update flow.
        RenroNexUpdateBridge.handleActivityResult(this, requestCode, resultCode);
    }
}
