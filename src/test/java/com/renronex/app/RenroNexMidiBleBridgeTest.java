/*
 * Tests the Bluetooth MIDI helpers of RenroNexMidiBleBridge on a plain Activity. statusLine
 * reports whether the device supports Bluetooth LE, whether the adapter is on, and whether both
 * BLUETOOTH_CONNECT and BLUETOOTH_SCAN are granted. The request helper asks only for grants that
 * are missing. The app-settings helper acts only once a denial can no longer be asked about. The
 * Bluetooth settings helper falls back to the general settings screen and does nothing for a
 * finishing activity.
 */
package com.renronex.app;

import static android.Manifest.permission.BLUETOOTH_CONNECT;
import static android.Manifest.permission.BLUETOOTH_SCAN;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class RenroNexMidiBleBridgeTest {
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
  private final ShadowPackageManager packages = shadowOf(activity.getPackageManager());

  @Test
  public void statusLineTellsSupportAdapterAndGrants() {
    // With no Bluetooth feature declared, the line stops at ble=unsupported without reporting the
    // adapter or the grants.
    assertEquals("ble=unsupported", RenroNexMidiBleBridge.statusLine(activity, activity));
    packages.setSystemFeature(PackageManager.FEATURE_BLUETOOTH, true);
    packages.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH_CONNECT);
    shadowOf(activity.getApplication()).denyPermissions(BLUETOOTH_SCAN);
    // perms is 1 only when both grants are held; with SCAN denied it is 0.
    assertEquals("ble=ok enabled=1 perms=0", RenroNexMidiBleBridge.statusLine(activity, activity));
    shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH_SCAN);
    assertEquals("ble=ok enabled=1 perms=1", RenroNexMidiBleBridge.statusLine(activity, activity));
  }

  @Test
  public void requestAsksOnlyForTheMissingGrants() {
    shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH_CONNECT);
    shadowOf(activity.getApplication()).denyPermissions(BLUETOOTH_SCAN);
    // Returns true when a request was made; CONNECT is already held, so only SCAN is requested,
    // under request code 12.
    assertTrue(RenroNexMidiBleBridge.requestMidiBlePermissions(activity, 12));
    ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
    assertArrayEquals(new String[] {BLUETOOTH_SCAN}, request.requestedPermissions);
    assertEquals(12, request.requestCode);

    shadowOf(activity.getApplication()).grantPermissions(BLUETOOTH_SCAN);
    // With both grants held nothing is requested, and the result is false.
    assertFalse(RenroNexMidiBleBridge.requestMidiBlePermissions(activity, 13));
  }

  @Test
  public void appSettingsOpenOnlyWhenDeniedForGood() {
    shadowOf(activity.getApplication()).denyPermissions(BLUETOOTH_CONNECT, BLUETOOTH_SCAN);
    // A rationale to show means the user can still be asked, so the settings stay closed.
    packages.setShouldShowRequestPermissionRationale(BLUETOOTH_SCAN, true);
    assertFalse(RenroNexMidiBleBridge.openAppSettingsIfMidiBleBlocked(activity));
    assertNull(shadowOf(activity).getNextStartedActivity());

    // Denied with no rationale counts as denied for good, so the app's details page opens for this
    // package.
    packages.setShouldShowRequestPermissionRationale(BLUETOOTH_SCAN, false);
    assertTrue(RenroNexMidiBleBridge.openAppSettingsIfMidiBleBlocked(activity));
    Intent details = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
    assertEquals(Uri.parse("package:com.renronex.app"), details.getData());
  }

  @Test
  public void bluetoothSettingsFallBackToSettingsAndNotForAFinishingActivity() {
    // Only the settings screen is installed.
    shadowOf(activity.getApplication()).checkActivities(true);
    ResolveInfo settings = new ResolveInfo();
    settings.activityInfo = new ActivityInfo();
    settings.activityInfo.packageName = "com.android.settings";
    settings.activityInfo.name = "Settings";
    packages.addResolveInfoForIntent(new Intent(Settings.ACTION_SETTINGS), settings);
    assertTrue(RenroNexMidiBleBridge.openBluetoothSettings(activity));
    assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

    // A finishing activity opens nothing and gets false.
    activity.finish();
    assertFalse(RenroNexMidiBleBridge.openBluetoothSettings(activity));
    assertNull(shadowOf(activity).getNextStartedActivity());
  }
}
