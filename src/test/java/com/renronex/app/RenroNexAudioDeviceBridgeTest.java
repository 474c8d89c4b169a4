/*
 * Tests RenroNexAudioDeviceBridge's text snapshot of the audio devices, its fingerprint of the USB
 * devices alone, and the generation counter it raises on topology changes. Devices are built by
 * setting fields by reflection on the port inside AudioDeviceInfo, then fed to the shadow
 * AudioManager. Idling the main looper delivers the device callbacks to the bridge. The steps
 * build on one another because the bridge keeps its AudioManager for the whole process.
 */
package com.renronex.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioPort;
import android.os.Looper;
import java.util.Arrays;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class RenroNexAudioDeviceBridgeTest {
  /** AudioDeviceInfoBuilder sets the type alone; the port gets the rest as a device reports it. */
  private static AudioDeviceInfo device(int id, int type, boolean input, String name, int channelMask) {
    AudioDeviceInfo device = AudioDeviceInfoBuilder.newBuilder().setType(type).build();
    // The handle's id becomes the id the snapshot reports, so the USB input and output built with
    // 7 both show id=7.
    Object port = ReflectionHelpers.getField(device, "mPort");
    Class<?> handle = ReflectionHelpers.loadClass(port.getClass().getClassLoader(), "android.media.AudioHandle");
    ReflectionHelpers.setField(AudioPort.class, port, "mHandle",
        ReflectionHelpers.callConstructor(handle, ClassParameter.from(int.class, id)));
    ReflectionHelpers.setField(AudioPort.class, port, "mRole",
        input ? AudioPort.ROLE_SOURCE : AudioPort.ROLE_SINK);
    // For a source the port's type field holds the internal input device code, converted from the
    // public type.
    if (input) {
      ReflectionHelpers.setField(port, "mType", AudioDeviceInfo.convertDeviceTypeToInternalInputDevice(type));
    }
    ReflectionHelpers.setField(AudioPort.class, port, "mName", name);
    ReflectionHelpers.setField(AudioPort.class, port, "mSamplingRates", new int[] {48000});
    ReflectionHelpers.setField(AudioPort.class, port, "mChannelMasks", new int[] {channelMask});
    ReflectionHelpers.setField(AudioPort.class, port, "mChannelIndexMasks", new int[0]);
    return device;
  }

  /** The bridge keeps the first AudioManager it gets for the life of the process, so one test. */
  @Test
  public void snapshotsAndGenerationFollowTheDevices() {
    Application app = RuntimeEnvironment.getApplication();
    ShadowAudioManager audio = shadowOf(app.getSystemService(AudioManager.class));
    // Before initialize the bridge has no AudioManager to read.
    assertEquals("audio_manager=unavailable", RenroNexAudioDeviceBridge.getSanitizedSnapshot());

    RenroNexAudioDeviceBridge.initialize(app);
    // initialize takes the first reading, which counts as generation 1.
    assertEquals("devices=none", RenroNexAudioDeviceBridge.getSanitizedSnapshot());
    assertEquals("usb=none", RenroNexAudioDeviceBridge.getUsbTopologyFingerprint());
    assertEquals(1, RenroNexAudioDeviceBridge.getTopologyGeneration());

    AudioDeviceInfo usbOut = device(7, AudioDeviceInfo.TYPE_USB_DEVICE, false, "Nord; Stage, 4",
        AudioFormat.CHANNEL_OUT_STEREO);
    audio.setInputDevices(Arrays.asList(
        device(7, AudioDeviceInfo.TYPE_USB_DEVICE, true, "Nord; Stage, 4", AudioFormat.CHANNEL_IN_STEREO),
        device(1, AudioDeviceInfo.TYPE_BUILTIN_MIC, true, "Mic", AudioFormat.CHANNEL_IN_MONO)));
    audio.setOutputDevices(Collections.singletonList(
        device(2, AudioDeviceInfo.TYPE_BUILTIN_SPEAKER, false, "Alto-falante", AudioFormat.CHANNEL_OUT_STEREO)));
    audio.addOutputDevice(usbOut, true);
    // Idling the main looper delivers the device-added callback, after which the bridge reads the
    // devices again.
    shadowOf(Looper.getMainLooper()).idle();
    // The name's ';' and ',' become '_', so a name cannot be mistaken for the separators between
    // entries and fields; the USB device appears once per role, with id 7 each time.
    String usb = "id=7,type=11,role=in,name=Nord_ Stage_ 4,rates=[48000],channels=[2];"
        + "id=7,type=11,role=out,name=Nord_ Stage_ 4,rates=[48000],channels=[2]";
    // Entries come in id order rather than the order they were added: 1, then 2, then 7, with the
    // input of id 7 before its output.
    assertEquals("id=1,type=15,role=in,name=Mic,rates=[48000],channels=[1];"
        + "id=2,type=2,role=out,name=Alto-falante,rates=[48000],channels=[2];" + usb,
        RenroNexAudioDeviceBridge.getSanitizedSnapshot());
    assertEquals(usb, RenroNexAudioDeviceBridge.getUsbTopologyFingerprint());
    // One USB change since the first reading raises the generation from 1 to 2.
    assertEquals(2, RenroNexAudioDeviceBridge.getTopologyGeneration());

    // Another kind of device and a second initialize change nothing; USB removal and resume do.
    audio.addOutputDevice(device(3, AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, false, "Fone",
        AudioFormat.CHANNEL_OUT_STEREO), true);
    audio.removeOutputDevice(usbOut, true);
    shadowOf(Looper.getMainLooper()).idle();
    RenroNexAudioDeviceBridge.initialize(app);
    // The Bluetooth device, the USB removal and the second initialize together raise it only from
    // 2 to 3.
    assertEquals(3, RenroNexAudioDeviceBridge.getTopologyGeneration());
    RenroNexAudioDeviceBridge.onResume();
    // onResume raises it from 3 to 4 even though the devices did not change.
    assertEquals(4, RenroNexAudioDeviceBridge.getTopologyGeneration());
  }
}
