/*
 * Stand-in for the app store's licence client. The store's licence server can't be had here, so
 * every check is answered as a refusal: not licensed. Nothing (no key, setting, date or call)
 * makes it accept. Like the real client it answers later, not inside checkAccess: the answer is
 * posted to the main looper.
 */
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {
  public LicenseChecker(Context context) {
  }

  public void checkAccess(final LicenseCheckerCallback callback) {
    new Handler(Looper.getMainLooper()).post(callback::dontAllow);
  }
}
