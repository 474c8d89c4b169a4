/*
 * Asks the app store's licence server whether this install is licensed, from the activity's
 * onCreate. The answer arrives later, possibly on another thread. A refusal stays in force for the
 * rest of the process: every later launch ends at once, without asking again. On a refusal the user
 * is told in one short line and the activity finishes, so its onDestroy stops the audio service.
 */
package com.renronex.app;

import android.app.Activity;
import android.widget.Toast;

import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;

public final class RenroNexLicenseBridge {
  /** Set by the first refusal and never cleared. */
  private static volatile boolean refused;

  private RenroNexLicenseBridge() {
  }

  public static void initialize(final Activity activity) {
    if (refused) {
      refuse(activity);
      return;
    }
    new LicenseChecker(activity.getApplicationContext()).checkAccess(new LicenseCheckerCallback() {
      @Override
      public void allow() {
      }

      @Override
      public void dontAllow() {
        refused = true;
        // The message and finish() belong on the UI thread.
        activity.runOnUiThread(() -> refuse(activity));
      }
    });
  }

  private static void refuse(Activity activity) {
    Toast.makeText(activity, "Licença não confirmada: o RenroNex vai fechar.", Toast.LENGTH_LONG)
        .show();
    activity.finish();
  }
}
