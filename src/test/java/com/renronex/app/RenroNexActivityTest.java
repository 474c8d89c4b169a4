/*
 * Tests RenroNexActivity as the launcher starts it: screen setup, starting and stopping the audio
 * service, the licence refusal, and the update requirement check on resume. The LicenseChecker
 * here answers every check with a refusal posted to the main looper. Because setup runs that
 * looper, every launch in these tests has received its refusal by the time the assertions run. The
 * update test stores a requirement and then changes the installed version code between resumes.
 */
package com.renronex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.view.WindowManager;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RenroNexActivityTest {
  /** As the launcher starts it; the main looper runs, so the licence answer has arrived. */
  private static ActivityController<RenroNexActivity> launch() {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    return Robolectric.buildActivity(RenroNexActivity.class, launcher).setup();
  }

  @Test
  public void launchPreparesTheScreenAndStartsAudioUntilFinished() {
    // getExternalFilesDir creates the folder, so it is deleted first; its return after launch
    // shows the activity made it again.
    File nord = RuntimeEnvironment.getApplication().getExternalFilesDir("Nord");
    assertTrue(nord.delete());
    ActivityController<RenroNexActivity> controller = launch();
    RenroNexActivity activity = controller.get();
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
    assertNotEquals(0, activity.getWindow().getAttributes().flags
        & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    assertTrue(nord.isDirectory());
    Intent started = shadowOf(activity.getApplication()).getNextStartedService();
    assertEquals(RenroNexAudioService.class.getName(), started.getComponent().getClassName());

    // Destroying the activity must stop the service it started.
    controller.pause().stop().destroy();
    Intent stopped = shadowOf(activity.getApplication()).getNextStoppedService();
    assertEquals(RenroNexAudioService.class.getName(), stopped.getComponent().getClassName());
  }

  @Test
  public void aRefusedLicenceEndsThisLaunchAndEveryLaterOne() {
    // Both launches run in one process: the second finds the refusal already held in the bridge's
    // static flag and ends at once with the same message; resetting the toasts makes sure each
    // launch shows its own.
    for (int launch = 1; launch <= 2; launch++) {
      RenroNexActivity activity = launch().get();
      assertEquals("Licença não confirmada: o RenroNex vai fechar.", ShadowToast.getTextOfLatestToast());
      assertTrue(activity.isFinishing());
      ShadowToast.reset();
    }
  }

  @Test
  public void resumeSendsToTheStoreUntilTheStoredRequirementIsMet() {
    ActivityController<RenroNexActivity> controller = launch();
    RenroNexActivity activity = controller.get();
    int installed = RenroNexUpdateBridge.getInstalledVersionCode(activity);
    // setConfirmedRequiredVersion returns the stored requirement, here one above the installed
    // code.
    assertEquals(installed + 1, RenroNexUpdateBridge.setConfirmedRequiredVersion(activity, installed + 1));

    // Pausing and resuming runs the resume check, which sends the user to the app's store page in
    // the store app.
    controller.pause().resume();
    Intent store = shadowOf(activity).getNextStartedActivity();
    assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.renronex.app"),
        store.getData());
    assertEquals("com.android.vending", store.getPackage());

    // The update is installed: the next resume opens nothing and forgets the requirement.
    shadowOf(activity.getPackageManager())
        .getInternalMutablePackageInfo(activity.getPackageName()).setLongVersionCode(installed + 1);
    controller.pause().resume();
    assertNull(shadowOf(activity).getNextStartedActivity());
    SharedPreferences prefs =
        activity.getSharedPreferences("renronex_update_bridge", Context.MODE_PRIVATE);
    assertFalse(prefs.contains("confirmed_required_version"));
  }
}
