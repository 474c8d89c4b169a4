/*
 * Stand-in for the camera device under Robolectric, which sends no frames and whose ImageReader
 * images have no planes. Session: while a repeating request runs, a frame is posted into each of
 * its target surfaces about every 33 ms, as a camera does. FrameImage: an ImageReader image's
 * planes hold a YUV_420_888 picture of a uniform scene of sceneLuma: Y with pixel stride 1 and
 * rows padded by ROW_PADDING zero bytes, U and V interleaved (pixel stride 2). SlowOpen: a camera
 * that answers an open only when told to, as a slow one does.
 */
package com.renronex.app.standin;

import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.media.ImageReader;
import android.os.Handler;
import android.view.Surface;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraManager;
import org.robolectric.shadows.ShadowImageReader;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

public final class StandInCamera {
  private static final int ROW_PADDING = 64;
  /** The brightness of what the camera sees. */
  public static volatile int sceneLuma = 128;

  private StandInCamera() {
  }

  @Implements(CameraCaptureSessionImpl.class)
  public static class Session extends ShadowCameraCaptureSessionImpl {
    private volatile boolean closed;

    /** The frames come from the device's own thread, as a camera's do, until the session closes. */
    @Override
    @Implementation
    protected int setRepeatingRequest(CaptureRequest request,
        CameraCaptureSession.CaptureCallback callback, Handler handler) {
      Thread frames = new Thread(() -> {
        while (!closed) {
          for (Surface target : request.getTargets()) {
            target.unlockCanvasAndPost(target.lockCanvas(null));
          }
          try {
            Thread.sleep(33);
          } catch (InterruptedException e) {
            return;
          }
        }
      }, "StandInCamera frames");
      frames.setDaemon(true);
      frames.start();
      return 1;
    }

    @Override
    @Implementation
    protected void close() {
      closed = true;
      super.close();
    }
  }

  @Implements(CameraManager.class)
  public static class SlowOpen extends ShadowCameraManager {
    private static volatile Executor callbacks;
    private static volatile Runnable answer;
    private static volatile CameraDevice device;

    /** The first callback, onOpened, is held back; later ones go through. */
    @Override
    protected CameraDevice openCameraDeviceUserAsync(String cameraId,
        CameraDevice.StateCallback callback, Executor executor, int uid, int oomScoreOffset) {
      callbacks = executor;
      device = super.openCameraDeviceUserAsync(cameraId, callback, command -> {
        if (answer == null) answer = command;
        else executor.execute(command);
      }, uid, oomScoreOffset);
      return device;
    }

    public static boolean requested() {
      return answer != null;
    }

    /**
     * Sends onOpened after what the callback thread already holds has run. Sent to a thread that
     * has quit, it is lost, as a camera service's answer is.
     */
    public static void answer() throws InterruptedException {
      try {
        CountDownLatch queued = new CountDownLatch(1);
        callbacks.execute(queued::countDown);
        queued.await();
        callbacks.execute(answer);
      } catch (RejectedExecutionException lost) {
        // The callback thread has quit.
      }
    }

    public static boolean released() {
      return ReflectionHelpers.<AtomicBoolean>getField(device, "mClosing").get();
    }
  }

  @Implements(className = "android.media.ImageReader$SurfaceImage")
  public static class FrameImage extends ShadowImageReader.ShadowSurfaceImage {
    @RealObject private Object image;

    @Implementation
    protected Object nativeCreatePlanes(int numPlanes, int readerFormat, long readerUsage) {
      ImageReader reader = ReflectionHelpers.getField(image, "this$0");
      if (readerFormat != ImageFormat.YUV_420_888) {
        throw new UnsupportedOperationException("Only YUV_420_888 frames: " + readerFormat);
      }
      int width = reader.getWidth();
      int height = reader.getHeight();
      int lumaStride = width + ROW_PADDING;
      ByteBuffer luma = ByteBuffer.allocateDirect(lumaStride * height);
      byte[] row = new byte[width];
      Arrays.fill(row, (byte) sceneLuma);
      for (int y = 0; y < height; y++) {
        luma.position(y * lumaStride);
        luma.put(row);
      }
      luma.clear();
      // Neutral chroma: U and V share one buffer, V one byte behind U.
      byte[] neutral = new byte[width * height / 2];
      Arrays.fill(neutral, (byte) 128);
      ByteBuffer chroma = ByteBuffer.allocateDirect(neutral.length);
      chroma.put(neutral).clear();
      ByteBuffer v = chroma.duplicate();
      v.position(1);
      Class<?> planeClass = ReflectionHelpers.loadClass(
          image.getClass().getClassLoader(), "android.media.ImageReader$SurfaceImage$SurfacePlane");
      Object planes = Array.newInstance(planeClass, 3);
      Array.set(planes, 0, plane(planeClass, lumaStride, 1, luma));
      Array.set(planes, 1, plane(planeClass, width, 2, chroma.slice()));
      Array.set(planes, 2, plane(planeClass, width, 2, v.slice()));
      return planes;
    }

    private Object plane(Class<?> planeClass, int rowStride, int pixelStride, ByteBuffer buffer) {
      return ReflectionHelpers.callConstructor(planeClass,
          ClassParameter.from(image.getClass(), image),
          ClassParameter.from(int.class, rowStride),
          ClassParameter.from(int.class, pixelStride),
          ClassParameter.from(ByteBuffer.class, buffer));
    }
  }
}
