/*
 * Tests RenroNexUpdateBridge on a plain Activity. The eligibility query compares the installed
 * version code with a required one. The confirmed requirement is kept in the
 * renronex_update_bridge preferences until it is met. openWebsiteUpdate picks an intent for a
 * store link or an APK link. Robolectric reports version code 1 for the installed app; the first
 * test asserts this, and the required versions elsewhere are offsets from it.
 */
package com.renronex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.SharedPreferences;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RenroNexUpdateBridgeTest {
  private static final String STORE_URL =
      "https://play.google.com/store/apps/details?id=com.renronex.app";
  private static final String APK_URL =
      "https://app-downloads.example/app/android/RenroNex-1.2.3-signed.apk";
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  /**
   * Read once for each test instance, so every required version below is written as an offset from
   * it.
   */
  private final int installed = RenroNexUpdateBridge.getInstalledVersionCode(activity);

  @Test
  public void eligibilityComparesTheInstalledVersionWithTheRequiredOne() {
    assertEquals(1, installed);
    assertEquals(RenroNexUpdateBridge.ELIGIBILITY_CONFIRMED,
        RenroNexUpdateBridge.queryImmediateUpdateEligibilityBlocking(activity, installed + 1));
    assertEquals(RenroNexUpdateBridge.ELIGIBILITY_NOT_REQUIRED,
        RenroNexUpdateBridge.queryImmediateUpdateEligibilityBlocking(activity, installed));
    // An activity that reports another package name makes the query return
    // ELIGIBILITY_QUERY_FAILED instead of a comparison.
    Activity other = new Activity() {
      @Override
      public String getPackageName() {
        return "com.example.other";
      }
    };
    assertEquals(RenroNexUpdateBridge.ELIGIBILITY_QUERY_FAILED,
        RenroNexUpdateBridge.queryImmediateUpdateEligibilityBlocking(other, installed + 1));
  }

  @Test
  public void confirmedRequirementIsStoredUntilMet() {
    SharedPreferences prefs =
        activity.getSharedPreferences("renronex_update_bridge", Context.MODE_PRIVATE);
    // A requirement above the installed code, here 1 + 5 = 6, is stored and returned.
    assertEquals(installed + 5, RenroNexUpdateBridge.setConfirmedRequiredVersion(activity, installed + 5));
    assertEquals(installed + 5, prefs.getInt("confirmed_required_version", 0));
    // A requirement that is already met removes the stored key and returns 1.
    assertEquals(1, RenroNexUpdateBridge.setConfirmedRequiredVersion(activity, installed));
    assertFalse(prefs.contains("confirmed_required_version"));
  }

  @Test
  public void storeUrlGoesToTheStoreAppOrAnyHandlerWithoutIt() {
    // By default the link goes to the store app's package.
    assertTrue(RenroNexUpdateBridge.openWebsiteUpdate(activity, STORE_URL));
    Intent store = shadowOf(activity).getNextStartedActivity();
    assertEquals("com.android.vending", store.getPackage());
    assertEquals(Uri.parse(STORE_URL), store.getData());

    // No store app: only a browser handles the link.
    shadowOf(activity.getApplication()).checkActivities(true);
    ResolveInfo browser = new ResolveInfo();
    browser.activityInfo = new ActivityInfo();
    browser.activityInfo.packageName = "org.example.browser";
    browser.activityInfo.name = "Browser";
    shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
        new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URL)).addCategory(Intent.CATEGORY_BROWSABLE),
        browser);
    assertTrue(RenroNexUpdateBridge.openWebsiteUpdate(activity, STORE_URL));
    Intent anyHandler = shadowOf(activity).getNextStartedActivity();
    assertNull(anyHandler.getPackage());
    assertEquals(Uri.parse(STORE_URL), anyHandler.getData());
  }

  @Test
  public void apkUrlOpensInABrowserUnlessPlayInstalledTheApp() {
    // An APK link on the app's own download host opens as a browsable link with no package.
    assertTrue(RenroNexUpdateBridge.openWebsiteUpdate(activity, APK_URL));
    Intent browser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Uri.parse(APK_URL), browser.getData());
    assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
    assertNull(browser.getPackage());

    // The same file name on another host is refused: the result is false and nothing starts.
    assertFalse(RenroNexUpdateBridge.openWebsiteUpdate(activity,
        "https://downloads.example.org/app/android/RenroNex-1.2.3-signed.apk"));
    assertNull(shadowOf(activity).getNextStartedActivity());

    // Once the store is recorded as the installer, the APK link is replaced by the store page.
    activity.getPackageManager().setInstallerPackageName("com.renronex.app", "com.android.vending");
    assertTrue(RenroNexUpdateBridge.openWebsiteUpdate(activity, APK_URL));
    assertEquals(Uri.parse(STORE_URL), shadowOf(activity).getNextStartedActivity().getData());
  }
}
