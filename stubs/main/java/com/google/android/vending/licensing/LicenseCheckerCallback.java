/*
 * Stand-in for the app store's licence client: the answer to LicenseChecker.checkAccess.
 */
package com.google.android.vending.licensing;

public interface LicenseCheckerCallback {
  /** This install is licensed. */
  void allow();

  /** This install is not licensed. */
  void dontAllow();
}
