/*
 * Checks whether Bluetooth LE MIDI can be used on this device and sends the user to the system
 * screens that can fix it. Feature and adapter checks need only a Context. Permission checks need
 * an Activity, because Android 12 (API 31) added the runtime BLUETOOTH_CONNECT and BLUETOOTH_SCAN
 * grants, and every method treats older releases as already granted. A caller can read statusLine,
 * request the missing permissions, then fall back to the app or Bluetooth settings screens. Null
 * input gives false or a fallback value instead of an exception.
 */
package com.renronex.app;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

public final class RenroNexMidiBleBridge {
  private RenroNexMidiBleBridge() {
  }

  /**
   * Needs both the classic Bluetooth feature and the LE feature, so a device with only one of them
   * reports false.
   */
  public static boolean deviceSupportsBluetooth(Context context) {
    if (context == null) return false;
    PackageManager pm = context.getPackageManager();
    return pm != null && pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH) &&
        pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
  }

  /**
   * A missing Bluetooth service or adapter reads as disabled instead of throwing, which covers
   * devices without a radio.
   */
  public static boolean isBluetoothEnabled(Context context) {
    if (context == null) return false;
    BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    if (manager == null) return false;
    BluetoothAdapter adapter = manager.getAdapter();
    return adapter != null && adapter.isEnabled();
  }

  public static boolean hasMidiBlePermissions(Activity activity) {
    if (activity == null) return false;
    // Before Android 12 these permissions are granted at install time, so there is nothing to
    // check at runtime.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true;
    return activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED &&
        activity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) == PackageManager.PERMISSION_GRANTED;
  }

  /**
   * Asks only for the permissions still missing, and returns true only when a system dialog was
   * actually launched. The outcome arrives later in the activity's onRequestPermissionsResult
   * under requestCode. False means nothing is missing or the release has no runtime Bluetooth
   * permissions, so the caller should re-check with hasMidiBlePermissions instead of waiting for a
   * result.
   */
  public static boolean requestMidiBlePermissions(Activity activity, int requestCode) {
    if (activity == null) return false;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false;
    List<String> requested = new ArrayList<>();
    if (activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
      requested.add(Manifest.permission.BLUETOOTH_CONNECT);
    }
    if (activity.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
      requested.add(Manifest.permission.BLUETOOTH_SCAN);
    }
    if (requested.isEmpty()) return false;
    activity.requestPermissions(requested.toArray(new String[0]), requestCode);
    return true;
  }

  public static boolean openAppSettingsIfMidiBleBlocked(Activity activity) {
    if (activity == null) return false;
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false;
    if (hasMidiBlePermissions(activity)) return false;
    // Only send the user to settings when the permissions were permanently denied.
    if (activity.shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_CONNECT) ||
        activity.shouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN)) return false;
    // Opens this app's details page, where the user can grant the permissions by hand; a failed
    // launch returns false.
    try {
      Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
          Uri.fromParts("package", activity.getPackageName(), null));
      activity.startActivity(intent);
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  /**
   * Tries the Bluetooth settings screen first, then general settings if no handler exists. Returns
   * false only when both launches throw, or when the activity is finishing or destroyed.
   */
  public static boolean openBluetoothSettings(Activity activity) {
    if (activity == null || activity.isFinishing()) return false;
    if (activity.isDestroyed()) return false;
    try {
      activity.startActivity(new Intent(Settings.ACTION_BLUETOOTH_SETTINGS));
      return true;
    } catch (Throwable t) {
      try {
        activity.startActivity(new Intent(Settings.ACTION_SETTINGS));
        return true;
      } catch (Throwable ignored) {
        return false;
      }
    }
  }

  /**
   * Builds a compact diagnostic string; for example, an enabled adapter with missing grants gives
   * "ble=ok enabled=1 perms=0". An unsupported device omits the other fields. A null activity
   * counts as permission granted, so a caller with only a Context gets perms=1.
   */
  public static String statusLine(Context context, Activity activity) {
    if (!deviceSupportsBluetooth(context)) return "ble=unsupported";
    boolean enabled = isBluetoothEnabled(context);
    boolean perms = activity == null || hasMidiBlePermissions(activity);
    return "ble=ok enabled=" + (enabled ? "1" : "0") + " perms=" + (perms ? "1" : "0");
  }
}
