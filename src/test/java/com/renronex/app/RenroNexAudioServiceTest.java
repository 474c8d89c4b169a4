/*
 * Tests RenroNexAudioService as the activity starts it. RenroNexAudioService.start sends an
 * intent, which is taken from the shadow application and used to build and create the service. One
 * test checks the foreground notification, its channel and what a tap opens. The other makes
 * startForeground throw and checks that the service then stops itself.
 */
package com.renronex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
public class RenroNexAudioServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();

  /** Started as RenroNexActivity starts it, then run by the system. */
  private ServiceController<RenroNexAudioService> started() {
    RenroNexAudioService.start(app);
    Intent intent = shadowOf(app).getNextStartedService();
    return Robolectric.buildService(RenroNexAudioService.class, intent).create();
  }

  @Test
  public void startedServiceGoesForegroundWithItsNotification() {
    // startCommand runs onStartCommand, where the service goes to the foreground.
    RenroNexAudioService running = started().startCommand(0, 1).get();
    ShadowService service = shadowOf(running);
    assertEquals(4601, service.getLastForegroundNotificationId());
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
        running.getForegroundServiceType());
    Notification notification = service.getLastForegroundNotification();
    assertEquals("renronex_audio", notification.getChannelId());
    // The channel is created with low importance.
    assertEquals(NotificationManager.IMPORTANCE_LOW, app.getSystemService(NotificationManager.class)
        .getNotificationChannel("renronex_audio").getImportance());
    assertEquals(R.drawable.ic_stat_renronex, notification.getSmallIcon().getResId());
    // Tapping the notification brings back RenroNexActivity.
    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(RenroNexActivity.class.getName(), tap.getComponent().getClassName());
  }

  @Test
  public void refusedForegroundStopsTheService() {
    ServiceController<RenroNexAudioService> controller = started();
    // ForegroundServiceStartNotAllowedException is what the platform throws when a foreground
    // start is not allowed; the service must then stop itself rather than keep running.
    shadowOf(controller.get()).setThrowInStartForeground(
        new ForegroundServiceStartNotAllowedException("not allowed"));
    controller.startCommand(0, 1);
    assertTrue(shadowOf(controller.get()).isStoppedBySelf());
  }
}
