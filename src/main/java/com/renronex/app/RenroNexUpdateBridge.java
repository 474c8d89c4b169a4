/*
 * Decides whether the running app is older than a required version and sends the user to an update
 * source. Each public entry first checks that the activity's package is the expected application
 * id, and returns a failure value otherwise. Version codes come from PackageManager, required
 * versions are clamped to 1..1,000,000,000, and a confirmed requirement can be stored in private
 * SharedPreferences. Updates go to the Play Store when the URL is the store listing or Play
 * installed the app; otherwise a browser opens a download URL that passes a strict shape check.
 * Each resume reads a stored requirement back and sends the user to the store until it is met.
 */
package com.renronex.app;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;

public final class RenroNexUpdateBridge {
  /**
   * Results of queryImmediateUpdateEligibilityBlocking: 0 means the installed version could not be
   * read, 1 means it is below the required code, and 2 means it already meets it.
   */
  public static final int ELIGIBILITY_QUERY_FAILED = 0;
  public static final int ELIGIBILITY_CONFIRMED = 1;
  public static final int ELIGIBILITY_NOT_REQUIRED = 2;

  private static final String APP_PACKAGE = "com.renronex.app";
  private static final String PLAY_STORE_PACKAGE = "com.android.vending";
  private static final String PLAY_STORE_URL =
      "https://play.google.com/store/apps/details?id=com.renronex.app";
  private static final String UPDATE_PREFS = "renronex_update_bridge";
  private static final String REQUIRED_VERSION_KEY = "confirmed_required_version";

  private RenroNexUpdateBridge() {
  }

  /**
   * Returns 0 on any failure, so callers treat 0 as unknown. From Android 9 the long version code
   * is read, and a value above Integer.MAX_VALUE, for example one with a nonzero major part, also
   * yields 0.
   */
  public static int getInstalledVersionCode(Activity activity) {
    if (activity == null || !APP_PACKAGE.equals(activity.getPackageName())) return 0;
    try {
      PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        long code = info.getLongVersionCode();
        return code > 0L && code <= Integer.MAX_VALUE ? (int) code : 0;
      }
      return info.versionCode;
    } catch (Exception ignored) {
      return 0;
    }
  }

  /**
   * Example: installed 55 and required 57 give ELIGIBILITY_CONFIRMED. A required code of 0 is
   * clamped to 1, so any readable install gives ELIGIBILITY_NOT_REQUIRED.
   */
  public static int queryImmediateUpdateEligibilityBlocking(
      Activity activity,
      int requiredVersionCode) {
    if (activity == null || !APP_PACKAGE.equals(activity.getPackageName())) {
      return ELIGIBILITY_QUERY_FAILED;
    }
    int installed = getInstalledVersionCode(activity);
    if (installed <= 0) return ELIGIBILITY_QUERY_FAILED;
    return installed >= clampVersionCode(requiredVersionCode)
        ? ELIGIBILITY_NOT_REQUIRED
        : ELIGIBILITY_CONFIRMED;
  }

  public static void handleActivityResult(
      Activity activity,
      int requestCode,
      int resultCode) {
  }

  /**
   * Called on every resume. While the installed version is below the stored requirement, the user
   * is sent to the store listing again; a requirement that is met is cleared.
   */
  public static void resumeImmediateUpdate(Activity activity) {
    if (activity == null || !APP_PACKAGE.equals(activity.getPackageName())) return;
    int required = activity.getSharedPreferences(UPDATE_PREFS, Activity.MODE_PRIVATE)
        .getInt(REQUIRED_VERSION_KEY, 0);
    if (required <= 0) return;
    if (getInstalledVersionCode(activity) < required) openPlayStore(activity);
    else setConfirmedRequiredVersion(activity, required);
  }

  /**
   * Accepts only the exact store listing URL or an APK URL that passes isOfficialApkUrl; anything
   * else returns false without launching.
   */
  public static boolean openWebsiteUpdate(Activity activity, String apkUrl) {
    if (activity == null
        || !APP_PACKAGE.equals(activity.getPackageName())
        || (!isOfficialApkUrl(apkUrl) && !isOfficialPlayStoreUrl(apkUrl))) {
      return false;
    }
    // A copy installed by Play is always sent to the store, even when it is given a valid APK URL.
    if (isOfficialPlayStoreUrl(apkUrl) || wasInstalledFromPlay(activity)) {
      return openPlayStore(activity);
    }
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl));
      // BROWSABLE limits resolution to activities that accept links from a browser context.
      intent.addCategory(Intent.CATEGORY_BROWSABLE);
      activity.startActivity(intent);
      return true;
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  /**
   * Returns the stored requirement, 1 when the requirement was cleared, or 0 on failure. Example:
   * required 57 with installed 55 stores 57 and returns 57. With installed 60, or required 0 or 1,
   * the key is removed and 1 is returned. An unreadable installed code (0) always counts as below
   * the requirement, so it gets stored. commit writes synchronously, and its boolean result
   * decides success.
   */
  public static int setConfirmedRequiredVersion(Activity activity, int requiredVersionCode) {
    if (activity == null || !APP_PACKAGE.equals(activity.getPackageName())) return 0;
    try {
      SharedPreferences prefs = activity.getSharedPreferences(UPDATE_PREFS, Activity.MODE_PRIVATE);
      int required = requiredVersionCode <= 1 ? 1 : clampVersionCode(requiredVersionCode);
      int installed = getInstalledVersionCode(activity);
      if (required <= 1 || installed >= required) {
        return prefs.edit().remove(REQUIRED_VERSION_KEY).commit() ? 1 : 0;
      }
      return prefs.edit().putInt(REQUIRED_VERSION_KEY, required).commit() ? required : 0;
    } catch (RuntimeException ignored) {
      return 0;
    }
  }

  /**
   * Keeps codes within 1..1,000,000,000: 0 or a negative value becomes 1, and 2,000,000,000
   * becomes 1,000,000,000.
   */
  private static int clampVersionCode(int versionCode) {
    return Math.max(1, Math.min(1_000_000_000, versionCode));
  }

  /**
   * First targets the Play Store app directly, and the launch throws when that app is absent. The
   * retry drops the package, so any handler, such as a browser, can open the same listing.
   */
  private static boolean openPlayStore(Activity activity) {
    try {
      Intent install = new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_URL));
      install.addCategory(Intent.CATEGORY_BROWSABLE);
      install.setPackage(PLAY_STORE_PACKAGE);
      activity.startActivity(install);
      return true;
    } catch (RuntimeException ignored) {
      try {
        Intent fallback = new Intent(Intent.ACTION_VIEW, Uri.parse(PLAY_STORE_URL));
        fallback.addCategory(Intent.CATEGORY_BROWSABLE);
        activity.startActivity(fallback);
        return true;
      } catch (RuntimeException ignoredAgain) {
        return false;
      }
    }
  }

  /**
   * A failed installer lookup counts as not installed from Play, which routes the update to the
   * APK path.
   */
  private static boolean wasInstalledFromPlay(Activity activity) {
    try {
      return PLAY_STORE_PACKAGE.equals(
          activity.getPackageManager().getInstallerPackageName(APP_PACKAGE));
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  /**
   * Accepts a path such as /app/android/RenroNex-1.2.3-signed.apk, whose version token is 1 to 64
   * letters, digits, dots, underscores, plus signs or hyphens. The length limits and the CR/LF
   * check reject input before parsing. The host must match exactly, and the URL may carry no
   * credentials, explicit port (getPort is -1 when none is given), query or fragment.
   */
  private static boolean isOfficialApkUrl(String urlString) {
    if (urlString == null
        || urlString.length() < 45
        || urlString.length() > 320
        || urlString.indexOf('\r') >= 0
        || urlString.indexOf('\n') >= 0) return false;
    Uri url;
    try {
      url = Uri.parse(urlString);
    } catch (RuntimeException ignored) {
      return false;
    }
    // The encoded path is matched, so percent-escapes stay literal and cannot bring in characters
    // the pattern excludes.
    String path = url.getEncodedPath();
    return "https".equals(url.getScheme())
        && "app-downloads.example".equals(url.getHost())
        && url.getUserInfo() == null
        && url.getPort() == -1
        && url.getQuery() == null
        && url.getFragment() == null
        && path != null
        && path.matches("^/app/android/RenroNex-[A-Za-z0-9._+\\-]{1,64}-signed\\.apk$");
  }

  /**
   * Exact string match only, so no other form of the store URL is recognised.
   */
  private static boolean isOfficialPlayStoreUrl(String urlString) {
    return PLAY_STORE_URL.equals(urlString);
  }
}
