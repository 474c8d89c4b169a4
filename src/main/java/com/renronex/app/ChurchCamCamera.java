/*
 * Opens one camera with the camera2 API, streams its YUV frames to native code and reports the
 * startup result and later failures back to native code, tagged with the token given at
 * construction. The constructor starts a private handler thread and posts both the open and a
 * 10-second watchdog to it. The camera, session, image reader and repeating-request callbacks are
 * all delivered on that thread. The flags reported, opening and closed are shared by these steps:
 * close() may be called from any thread, flips closed and posts the release work behind anything
 * already queued.
 */
package com.renronex.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Size;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;

/**
 * One instance serves one camera opening. After close() its thread quits, so a new instance is
 * needed to open a camera again.
 */
public final class ChurchCamCamera {
    private final Activity activity;
    /**
     * Every camera callback and the cleanup run on this thread. It is started by the constructor
     * and quit either by close()'s cleanup or by the first answer to a still-pending open.
     */
    private final HandlerThread thread = new HandlerThread("ChurchCam Camera");
    private final Handler handler;
    /**
     * Passed unchanged to every native call so native code can tell which camera instance a frame
     * or result belongs to.
     */
    private final long token;
    private ImageReader reader;
    private CameraDevice device;
    private CameraCaptureSession session;
    private int sensorOrientation;
    private boolean front;
    /**
     * Set by the first report(). It decides whether a later error goes to opened() as the startup
     * result or to failed().
     */
    private boolean reported;
    /**
     * True from the openCamera call until its first state callback. close() leaves the thread
     * alive while it is set.
     */
    private boolean opening;
    /**
     * Volatile because close() may run on any thread, while the frame listener and callbacks read
     * it on the camera thread.
     */
    private volatile boolean closed;
    /**
     * nanoTime of the last forwarded frame. Its starting value of 0 lets the first frame through.
     */
    private long lastFrame;

    public ChurchCamCamera(Activity activity, int cameraIndex, long token) {
        this.activity = activity;
        this.token = token;
        thread.start();
        handler = new Handler(thread.getLooper());
        // Posting the open makes it run on the camera thread, the same thread its callbacks use,
        // not on the caller's thread.
        handler.post(() -> open(cameraIndex));
        // Watchdog: if after 10 s neither success nor failure has been reported and close() has
        // not run, the timeout becomes the startup error and the camera is closed.
        handler.postDelayed(() -> {
            if (!closed && !reported) {
                problem("A câmera demorou demais para iniciar.");
            }
        }, 10000L);
    }

    /**
     * Builds the list whose positions are the cameraIndex values the constructor accepts. Each
     * front camera is inserted at index 0, so front cameras come first in reverse order: ids [0
     * back, 1 front, 2 front] become [2, 1, 0]. A null manager yields an empty list.
     */
    private static ArrayList<String> ids(Context context) throws CameraAccessException {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        ArrayList<String> ids = new ArrayList<>();
        if (manager == null) return ids;
        for (String id : manager.getCameraIdList()) {
            Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
            if (facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT) ids.add(0, id);
            else ids.add(id);
        }
        return ids;
    }

    /**
     * Labels follow the order from ids(), so entry i describes cameraIndex i. With a null manager
     * ids() is empty and the loop never touches it. Any exception yields an empty array.
     */
    public static String[] names(Context context) {
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            ArrayList<String> names = new ArrayList<>();
            for (String id : ids(context)) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                boolean isFront = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
                names.add((isFront ? "Câmera frontal" : "Câmera traseira") + " · " + id);
            }
            return names.toArray(new String[0]);
        } catch (Exception ignored) {
            return new String[0];
        }
    }

    /**
     * Sends the startup result to native code at most once. The success path passes an empty
     * message.
     */
    private void report(String message) {
        if (reported) return;
        reported = true;
        opened(token, message);
    }

    /**
     * Has no effect after close(). Before anything is reported, the message becomes the startup
     * error; after that it goes to failed(). Because close() sets closed, only the first problem
     * reaches native code.
     */
    private void problem(String message) {
        if (closed) return;
        if (reported) failed(token, message);
        else report(message);
        close();
    }

    private void open(int cameraIndex) {
        try {
            if (closed) return;
            CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
            ArrayList<String> ids = ids(activity);
            // The index refers to the front-first order from ids(), not to the manager's raw id
            // order.
            if (cameraIndex < 0 || cameraIndex >= ids.size()) {
                throw new IllegalArgumentException("Câmera indisponível.");
            }
            String id = ids.get(cameraIndex);
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
            Integer orientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            sensorOrientation = orientation == null ? 0 : orientation;
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            front = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
            StreamConfigurationMap streamMap =
                characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            Size selected = null;
            if (streamMap != null) {
                // Only sizes from 320x240 up to 1280x720 are considered. Score = |aspect − 16/9| ×
                // 5000 + (1280 − width), lowest wins and ties keep the first. For example 1280x720
                // scores 0, 960x540 scores 320, and 1280x960 scores about 2222, so 16:9 sizes beat
                // others unless they are much narrower.
                double best = Double.MAX_VALUE;
                for (Size candidate : streamMap.getOutputSizes(ImageFormat.YUV_420_888)) {
                    if (candidate.getWidth() > 1280 || candidate.getHeight() > 720
                        || candidate.getWidth() < 320 || candidate.getHeight() < 240) {
                        continue;
                    }
                    double aspectPenalty = Math.abs(candidate.getWidth() / (double) candidate.getHeight() -
                        16.0 / 9.0) * 5000.0;
                    double score = aspectPenalty + Math.abs(candidate.getWidth() - 1280);
                    if (score < best) { best = score; selected = candidate; }
                }
            }
            // No output size inside the allowed range leaves selected null.
            if (selected == null) throw new IllegalStateException("Essa câmera não oferece uma prévia compatível.");
            // The reader holds at most 2 images. acquireLatestImage below drops older ones, so a
            // slow consumer does not stall the camera.
            reader = ImageReader.newInstance(selected.getWidth(), selected.getHeight(),
                ImageFormat.YUV_420_888, 2);
            reader.setOnImageAvailableListener(ready -> {
                try {
                    Image image = ready.acquireLatestImage();
                    try {
                        if (image == null || closed) return;
                        long now = System.nanoTime();
                        // Pass on at most one frame every 30 ms (about 33 per second).
                        if (now - lastFrame < 30_000_000L) return;
                        lastFrame = now;
                        // getRotation gives 0..3, so multiplying by 90 gives degrees. Front
                        // cameras add the display angle and back cameras subtract it, and +360
                        // keeps the sum non-negative before %. Back sensor 90 with display 270
                        // gives (90 − 270 + 360) % 360 = 180. Front sensor 270 with display 90
                        // gives 0.
                        int display = activity.getWindowManager().getDefaultDisplay().getRotation() * 90;
                        int rotation = (sensorOrientation + (front ? display : -display) + 360) % 360;
                        Image.Plane[] planes = image.getPlanes();
                        // Strides are passed because plane rows may be padded and chroma samples
                        // interleaved. The image is closed in finally as soon as frame returns, so
                        // native code must not keep these buffers after the call.
                        frame(token, planes[0].getBuffer().slice(), planes[1].getBuffer().slice(),
                            planes[2].getBuffer().slice(), image.getWidth(), image.getHeight(),
                            planes[0].getRowStride(), planes[1].getRowStride(), planes[2].getRowStride(),
                            planes[1].getPixelStride(), planes[2].getPixelStride(), rotation);
                    } finally {
                        if (image != null) image.close();
                    }
                } catch (Exception failure) {
                    // Any exception here, including one thrown from frame, is reported and closes
                    // the camera.
                    problem("A câmera interrompeu a captura: " + failure.getMessage());
                }
            }, handler);

            manager.openCamera(id, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice opened) {
                    opening = false;
                    // close() may have run while the camera was opening, so the device is released
                    // instead of kept, and the thread that close() left running for it quits.
                    if (closed) { opened.close(); thread.quitSafely(); return; }
                    // The device is stored only when still wanted, so close()'s posted cleanup can
                    // release it later.
                    device = opened;
                    try {
                        // The reader surface is the only output, so every captured frame goes
                        // through the listener above.
                        opened.createCaptureSession(Collections.singletonList(reader.getSurface()),
                            new CameraCaptureSession.StateCallback() {
                                @Override public void onConfigured(CameraCaptureSession configured) {
                                    // close() ran during configuration, so the new session is
                                    // released instead of stored.
                                    if (closed) { configured.close(); return; }
                                    session = configured;
                                    try {
                                        CaptureRequest.Builder request =
                                            device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
                                        request.addTarget(reader.getSurface());
                                        // Continuous-video autofocus is set only if the camera
                                        // lists it; otherwise the record template's default stays.
                                        int[] af = characteristics.get(
                                            CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                                        if (af != null) {
                                            for (int mode : af) if (mode ==
                                                CameraCharacteristics.CONTROL_AF_MODE_CONTINUOUS_VIDEO) {
                                                request.set(CaptureRequest.CONTROL_AF_MODE, mode); break;
                                            }
                                        }
                                        Range<Integer> selectedRange = null;
                                        int bestRangeScore = Integer.MAX_VALUE;
                                        for (Range<Integer> range : characteristics.get(
                                            CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
                                            == null ? new Range[0] :
                                            characteristics.get(
                                                CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)) {
                                            // Upper bound weighted 100× the lower bound, lowest
                                            // score wins. [30,30] scores 0, [15,30] scores 15 and
                                            // [24,24] scores 606, so a fixed 30 fps wins, then
                                            // ranges topping at 30 with the highest floor. Ties
                                            // keep the first.
                                            int score = Math.abs(range.getUpper() - 30) * 100 +
                                                Math.abs(range.getLower() - 30);
                                            if (score < bestRangeScore) {
                                                bestRangeScore = score;
                                                selectedRange = range;
                                            }
                                        }
                                        if (selectedRange != null) {
                                            request.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE,
                                                selectedRange);
                                        }
                                        session.setRepeatingRequest(request.build(), null, handler);
                                        // Success is reported only once frames are requested,
                                        // which also disarms the watchdog.
                                        report("");
                                    } catch (Exception startup) {
                                        problem("Não foi possível iniciar a câmera: " + startup.getMessage());
                                    }
                                }
                                @Override public void onConfigureFailed(CameraCaptureSession configured) {
                                    configured.close();
                                    problem("A câmera recusou a configuração de vídeo.");
                                }
                            }, handler);
                    } catch (Exception sessionFailure) {
                        problem("Não foi possível configurar a câmera: " + sessionFailure.getMessage());
                    }
                }
                // If close() already ran, its cleanup left the thread for this answer, so it quits
                // here. problem() is then a no-op.
                @Override public void onDisconnected(CameraDevice camera) {
                    opening = false;
                    if (closed) thread.quitSafely();
                    camera.close(); problem("A câmera foi desconectada.");
                }
                // Same handling as a disconnect; the camera2 error code is appended to the
                // message.
                @Override public void onError(CameraDevice camera, int error) {
                    opening = false;
                    if (closed) thread.quitSafely();
                    camera.close();
                    problem("A câmera está indisponível (" + error + ").");
                }
            }, handler);
            // Until the open is answered, the thread must stay to receive the answer.
            opening = true;
        } catch (Exception failure) {
            // Covers every setup failure, including a bad index or no usable size, with a generic
            // message when the exception has none.
            problem(failure.getMessage() == null ? "Não foi possível abrir a câmera." : failure.getMessage());
        }
    }

    /**
     * Runs once. Cleanup is queued behind pending work on the camera thread and releases the
     * session, then the device, then the reader, before the thread quits. While an open is still
     * unanswered, the thread stays until the answer comes and releases that device.
     */
    public void close() {
        // Repeated calls do nothing. Only the flag is set on the calling thread; every release
        // happens on the camera thread.
        if (closed) return;
        closed = true;
        handler.post(() -> {
            if (session != null) { session.close(); session = null; }
            if (device != null) { device.close(); device = null; }
            if (reader != null) { reader.close(); reader = null; }
            // When an open is still pending, the thread is left running so the callback can
            // arrive; onOpened, onDisconnected or onError quits it.
            if (!opening) thread.quitSafely();
        });
    }

    /**
     * Called on the camera thread for each forwarded frame, at most one every 30 ms.
     */
    private static native void frame(long token, ByteBuffer y, ByteBuffer u, ByteBuffer v,
        int width, int height, int yRowStride, int uRowStride, int vRowStride, int uPixelStride,
        int vPixelStride, int rotation);
    /**
     * Called at most once per instance with the startup result.
     */
    private static native void opened(long token, String error);
    /**
     * Used for errors that occur after the startup result was already sent.
     */
    private static native void failed(long token, String error);
}
