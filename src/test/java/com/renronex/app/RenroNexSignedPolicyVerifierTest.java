/*
 * Checks that RenroNexSignedPolicyVerifier.verify returns false for each kind of bad input: an
 * unknown key id, a signature one byte short of 384, a payload that is not valid UTF-8, and a
 * well-formed payload whose signature is not genuine.
 */
package com.renronex.app;

import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import org.junit.Test;

/** No payload signed by the embedded keys can be made here, so nothing here verifies. */
public class RenroNexSignedPolicyVerifierTest {
  private static String base64(byte[] bytes) {
    return Base64.getEncoder().encodeToString(bytes);
  }

  /**
   * Every byte holds the same value, so a signature of any length can be made, though it signs
   * nothing.
   */
  private static String signature(int length) {
    byte[] signature = new byte[length];
    Arrays.fill(signature, (byte) 0x5a);
    return base64(signature);
  }

  @Test
  public void everyFaultGivesFalse() {
    String policy = base64("{\"required_version\":57}".getBytes(StandardCharsets.UTF_8));
    assertFalse(RenroNexSignedPolicyVerifier.verify(policy, signature(384), "renronex-update-1999"));
    assertFalse(RenroNexSignedPolicyVerifier.verify(policy, signature(383),
        RenroNexSignedPolicyVerifier.KEY_ID));
    assertFalse(RenroNexSignedPolicyVerifier.verify(base64(new byte[] {(byte) 0xc3, 0x28}),
        signature(384), RenroNexSignedPolicyVerifier.KEY_ID_ANTERIOR));
    assertFalse(RenroNexSignedPolicyVerifier.verify(policy, signature(384),
        RenroNexSignedPolicyVerifier.KEY_ID_2026_11));
  }
}
