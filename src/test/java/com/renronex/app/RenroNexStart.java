/*
 * Launches RenroNexActivity as the launcher would, then idles the main looper so the posted
 * licence answer arrives. It prints the screen orientation, the keep-screen-on flag, whether the
 * Nord folder exists, the started audio service and the licence outcome. A finishing activity is
 * then taken through to destroy, and whether the service was stopped is printed. Nothing is
 * asserted, so the run passes whatever it prints.
 */
package com.renronex.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.WindowManager;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

/**
 * The start (README): launches the app under Robolectric as the launcher does and prints what it
 * did. Kept out of the test suite; run it with mvn -q test -Dtest=RenroNexStart.
 */
@RunWith(RobolectricTestRunner.class)
public class RenroNexStart {
  @Test
  public void start() {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    // These are the lifecycle steps setup() runs, plus a window focus change.
    ActivityController<RenroNexActivity> controller =
        Robolectric.buildActivity(RenroNexActivity.class, launcher)
            .create().start().postCreate(null).resume().visible().windowFocusChanged(true);
    // The licence answer is posted to the main looper; idling runs it, which shows the refusal and
    // finishes the activity before anything is printed.
    shadowOf(Looper.getMainLooper()).idle();
    RenroNexActivity activity = controller.get();
    ShadowApplication app = shadowOf(activity.getApplication());
    // Robolectric keeps each external files type in a folder of its name.
    File nord = new File(activity.getExternalFilesDir(null), "Nord");

    System.out.println("requested orientation: " + activity.getRequestedOrientation()
        + " (SCREEN_ORIENTATION_SENSOR_LANDSCAPE is 6)");
    System.out.println("screen kept on: " + ((activity.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0));
    System.out.println("Nord folder: " + nord + (nord.isDirectory() ? " (made)" : " (missing)"));
    Intent started = app.getNextStartedService();
    System.out.println("audio service started: "
        + (started == null ? "no" : started.getComponent().getClassName()));
    // A null toast means no licence answer arrived.
    System.out.println("licence: " + (ShadowToast.getTextOfLatestToast() == null ? "no answer"
        : "\"" + ShadowToast.getTextOfLatestToast() + "\"")
        + ", activity finishing: " + activity.isFinishing());
    if (activity.isFinishing()) {
      controller.pause().stop().destroy();
      System.out.println("audio service stopped: " + (app.getNextStoppedService() != null));
    }
  }
}
