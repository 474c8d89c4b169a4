/*
 * Stand-in for the app's native engine, Java side: loads the host library that the build makes
 * from stubs/native/churchcam_engine.c, as the engine's own library is loaded on a device, and reads
 * back what ChurchCamCamera reported to it.
 */
package com.renronex.app.standin;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

public final class ChurchCamEngine {
  private static boolean loaded;

  private ChurchCamEngine() {
  }

  /**
   * A library binds to one class loader, so each sandbox that loads this class loads its own copy.
   */
  public static synchronized void load() {
    if (loaded) return;
    try {
      Path copy = Files.createTempFile("churchcam_engine", ".so");
      copy.toFile().deleteOnExit();
      Files.copy(Paths.get(System.getProperty("churchcam.engine")), copy,
          StandardCopyOption.REPLACE_EXISTING);
      System.load(copy.toString());
      loaded = true;
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  public static native int openedCount();

  /** "token:message" of the last opened call, or null. */
  public static native String lastOpened();

  /** "token:message" of the last failed call, or null. */
  public static native String lastFailed();

  public static native int frameCount();

  /** "token:WIDTHxHEIGHT rotation=R ymean=M" of the last frame, or null. */
  public static native String lastFrame();

  public static native void reset();
}
