/*
 * Watches the device's audio inputs and outputs and exposes them as text snapshots plus a counter
 * that changes when they may have changed. initialize() registers a callback on the main looper.
 * That callback increments the counter only when a USB audio device is added or removed, and
 * initialize() and onResume() increment it too. Callers can read the counter and rebuild a
 * snapshot only when it differs from the value they saw last. Snapshots list devices in a fixed
 * sort order, and device names are stripped of the separators used by the snapshot format.
 */
package com.renronex.app;

import android.content.Context;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Observes Android's audio-device topology and exposes a sanitized snapshot of it.
 */
public final class RenroNexAudioDeviceBridge {
    /**
     * Only ever incremented, so a different value than before means a change may have happened
     * since.
     */
    private static final AtomicLong topologyGeneration = new AtomicLong(0);
    private static final Object initLock = new Object();
    private static AudioManager audioManager;
    /**
     * Becomes true only when an AudioManager was obtained, so a later initialize() retries after a
     * failed lookup.
     */
    private static boolean initialized;

    /**
     * Changes to non-USB devices are ignored and do not move the counter.
     */
    private static final AudioDeviceCallback deviceCallback = new AudioDeviceCallback() {
        @Override
        public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
            if (containsUsbAudioDevice(addedDevices))
                topologyGeneration.incrementAndGet();
        }

        @Override
        public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
            if (containsUsbAudioDevice(removedDevices))
                topologyGeneration.incrementAndGet();
        }
    };

    private RenroNexAudioDeviceBridge() {}

    public static void initialize(Context context) {
        synchronized (initLock) {
            if (initialized) return;
            audioManager = (AudioManager)context.getApplicationContext()
                    .getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                audioManager.registerAudioDeviceCallback(deviceCallback,
                        new Handler(Looper.getMainLooper()));
                initialized = true;
            }
            // Incremented even when no manager was found, so readers see the initialization as a
            // change.
            topologyGeneration.incrementAndGet();
        }
    }

    /** Called on every activity resume; bumps the topology generation. */
    public static void onResume() {
        topologyGeneration.incrementAndGet();
    }

    public static long getTopologyGeneration() {
        return topologyGeneration.get();
    }

    /** Returns deterministic metadata for every visible audio device. */
    public static String getSanitizedSnapshot() {
        return buildSnapshot(false);
    }

    /** Returns metadata for USB audio devices only. */
    public static String getUsbTopologyFingerprint() {
        return buildSnapshot(true);
    }

    private static String buildSnapshot(boolean usbOnly) {
        // Read once into a local so the whole snapshot uses the same manager.
        AudioManager manager = audioManager;
        if (manager == null) return "audio_manager=unavailable";

        // Sort a copy so the order is deterministic.
        AudioDeviceInfo[] devices = manager.getDevices(AudioManager.GET_DEVICES_ALL).clone();
        // Sorted by id, then type, then inputs before outputs, so the same set of devices always
        // gives the same string.
        Arrays.sort(devices, Comparator
                .comparingInt((AudioDeviceInfo d) -> d.getId())
                .thenComparingInt(d -> d.getType())
                .thenComparing(d -> d.isSource() ? 0 : 1));

        StringBuilder snapshot = new StringBuilder();
        for (AudioDeviceInfo device : devices) {
            if (usbOnly && !isUsbAudioDevice(device)) continue;
            if (snapshot.length() != 0) snapshot.append(';');
            // Each entry looks like id=3,type=11,role=in,name=X,rates=[48000],channels=[2].
            // Entries are joined with ';', and empty rate or channel arrays print as [].
            snapshot.append("id=").append(device.getId())
                    .append(",type=").append(device.getType())
                    .append(",role=").append(device.isSource() ? "in" : "out")
                    .append(",name=").append(sanitize(device.getProductName()))
                    .append(",rates=").append(Arrays.toString(device.getSampleRates()))
                    .append(",channels=").append(Arrays.toString(device.getChannelCounts()));
        }
        // The empty result depends on the mode: usb=none when only USB devices were asked for,
        // devices=none otherwise.
        return snapshot.length() != 0 ? snapshot.toString()
                : usbOnly ? "usb=none" : "devices=none";
    }

    private static boolean containsUsbAudioDevice(AudioDeviceInfo[] devices) {
        if (devices == null) return false;
        for (AudioDeviceInfo device : devices) {
            if (isUsbAudioDevice(device)) return true;
        }
        return false;
    }

    /**
     * Three device types count as USB audio: USB device, USB accessory and USB headset.
     */
    private static boolean isUsbAudioDevice(AudioDeviceInfo device) {
        if (device == null) return false;
        int type = device.getType();
        return type == AudioDeviceInfo.TYPE_USB_DEVICE
                || type == AudioDeviceInfo.TYPE_USB_ACCESSORY
                || type == AudioDeviceInfo.TYPE_USB_HEADSET;
    }

    private static String sanitize(CharSequence value) {
        // A null name becomes unknown. Other names are trimmed after replacement.
        if (value == null) return "unknown";
        // Replace the snapshot's separators and line breaks.
        return value.toString().replace(';', '_').replace(',', '_')
                .replace('\n', ' ').replace('\r', ' ').trim();
    }
}
