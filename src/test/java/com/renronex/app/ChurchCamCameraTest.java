/*
 * Tests ChurchCamCamera under Robolectric against two registered cameras. It reads back what the
 * camera reported through the ChurchCamEngine native library: its opened and failed calls and its
 * frames. setUp loads that library and calls reset before each test, then adds a back camera with
 * four YUV sizes and a front camera with one. Each test builds a ChurchCamCamera from a camera
 * index and a token, then polls the engine until the expected report arrives. The close tests also
 * check that every thread named ChurchCam Camera ends.
 */
package com.renronex.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Size;
import com.renronex.app.standin.ChurchCamEngine;
import com.renronex.app.standin.StandInCamera;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * Session makes a repeating request post frames and FrameImage gives each ImageReader image
 * uniform YUV planes; without both, no frame reaches the engine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInCamera.Session.class, StandInCamera.FrameImage.class})
public class ChurchCamCameraTest {
  private Activity activity;
  private ShadowCameraManager cameras;

  // Lists each size as a YUV_420_888 output, so the camera code has these sizes to choose from for
  // this id.
  private void addCamera(String id, int facing, int sensorOrientation, Size... sizes) {
    CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
    ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
    shadow.set(CameraCharacteristics.LENS_FACING, facing);
    shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, sensorOrientation);
    StreamConfigurationMapBuilder map = StreamConfigurationMapBuilder.newBuilder();
    for (Size size : sizes) map.addOutputSize(ImageFormat.YUV_420_888, size);
    shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, map.build());
    cameras.addCamera(id, characteristics);
  }

  // Polls every 10 ms for up to 10 seconds; on timeout the error carries the engine's last opened
  // and failed reports and its frame count, which shows how far the camera got.
  private static void await(BooleanSupplier condition) throws InterruptedException {
    for (long deadline = System.currentTimeMillis() + 10_000; !condition.getAsBoolean(); ) {
      if (System.currentTimeMillis() > deadline) {
        throw new AssertionError("timed out; opened " + ChurchCamEngine.lastOpened() + ", failed "
            + ChurchCamEngine.lastFailed() + ", frames " + ChurchCamEngine.frameCount());
      }
      Thread.sleep(10);
    }
  }

  // Waits up to 10 seconds for each thread named ChurchCam Camera and fails if one is still alive;
  // if no such thread exists it passes at once.
  private static void assertCameraThreadsEnd() throws InterruptedException {
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (!thread.getName().equals("ChurchCam Camera")) continue;
      thread.join(10_000);
      assertFalse(thread.isAlive());
    }
  }

  @Before
  public void setUp() {
    ChurchCamEngine.load();
    ChurchCamEngine.reset();
    activity = Robolectric.buildActivity(RenroNexActivity.class).setup().get();
    cameras = shadowOf(activity.getSystemService(CameraManager.class));
    addCamera("0", CameraCharacteristics.LENS_FACING_BACK, 90,
        new Size(1920, 1080), new Size(960, 720), new Size(1280, 720), new Size(640, 360));
    addCamera("1", CameraCharacteristics.LENS_FACING_FRONT, 270, new Size(640, 480));
  }

  @Test
  public void namesListFrontCamerasFirst() {
    // Front cameras come first even though camera 1 was added second, and this order is the one
    // the index passed to ChurchCamCamera refers to.
    assertArrayEquals(new String[] {"Câmera frontal · 1", "Câmera traseira · 0"},
        ChurchCamCamera.names(activity));
  }

  @Test
  public void openedCameraReportsOnceAndStreamsFramesUntilItFails() throws Exception {
    StandInCamera.sceneLuma = 90;
    // Index 1 in that order is back camera 0, whose sensor orientation is 90; the frame reports
    // 1280x720 of its four sizes, and the uniform scene of luma 90 gives ymean=90.00.
    new ChurchCamCamera(activity, 1, 7);
    await(() -> ChurchCamEngine.frameCount() >= 2);
    assertEquals("7:1280x720 rotation=90 ymean=90.00", ChurchCamEngine.lastFrame());
    assertEquals("7:", ChurchCamEngine.lastOpened());
    // Several frames have arrived, yet opened was reported only once.
    assertEquals(1, ChurchCamEngine.openedCount());

    // A fault after success goes through failed, and the camera closes.
    cameras.triggerDisconnect();
    // triggerDisconnect fires onDisconnected on the open device, which must surface as a failed
    // report with token 7.
    await(() -> ChurchCamEngine.lastFailed() != null);
    assertEquals("7:A câmera foi desconectada.", ChurchCamEngine.lastFailed());
    assertEquals(1, ChurchCamEngine.openedCount());
    assertCameraThreadsEnd();
  }

  @Test
  public void missingCameraIsReportedThroughOpened() throws Exception {
    // Index 2 is past both cameras, so the failure comes back through opened with token 9, not
    // through failed.
    new ChurchCamCamera(activity, 2, 9);
    await(() -> ChurchCamEngine.openedCount() == 1);
    assertEquals("9:Câmera indisponível.", ChurchCamEngine.lastOpened());
  }

  @Test
  public void closeEndsTheCameraThread() throws Exception {
    ChurchCamCamera camera = new ChurchCamCamera(activity, 0, 3);
    await(() -> ChurchCamEngine.openedCount() == 1);
    camera.close();
    assertCameraThreadsEnd();
  }

  @Test
  @Config(shadows = StandInCamera.SlowOpen.class)
  public void closeWhileTheCameraOpensStillReleasesIt() throws Exception {
    ChurchCamCamera camera = new ChurchCamCamera(activity, 0, 5);
    // SlowOpen holds back onOpened, so close runs while the open is still pending; answer then
    // delivers it, and released reads the device's closing flag to show the late device was still
    // closed.
    await(StandInCamera.SlowOpen::requested);
    camera.close();
    StandInCamera.SlowOpen.answer();
    assertCameraThreadsEnd();
    assertTrue(StandInCamera.SlowOpen.released());
  }
}
