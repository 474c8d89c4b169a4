/*
 * Checks that a base64 policy payload carries a valid SHA256withRSA signature from one of three
 * embedded RSA-3072 public keys, chosen by a key identifier string. Inputs are bounded in size
 * before and after decoding, and the payload must be well-formed UTF-8. Unknown identifiers are
 * rejected at once. Any parse or crypto failure yields false instead of an exception, so callers
 * only test the boolean.
 */
package com.renronex.app;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;

public final class RenroNexSignedPolicyVerifier {
  public static final String KEY_ID = "renronex-update-2026-08";
  public static final String KEY_ID_2026_11 = "renronex-update-2026-11";
  public static final String KEY_ID_ANTERIOR = "renronex-update-2026-01";

  /**
   * Cap on the decoded payload: 24 * 1024 = 24576 bytes.
   */
  private static final int MAX_PAYLOAD_BYTES = 24 * 1024;
  /**
   * A 3072-bit RSA signature is exactly 3072 / 8 = 384 bytes, so any other length cannot verify.
   */
  private static final int RSA_3072_SIGNATURE_BYTES = 384;
  /**
   * DER-encoded X.509 public key, selected when keyId equals KEY_ID_ANTERIOR.
   */
  private static final String PUBLIC_KEY_DER_BASE64_2026_01 = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAsOVhe3vxcydvPbdkGQMg53MFe5k7r+HFeMd4RRqWXdZIgAeF9RfMt3vFkX+AFgOHh6HsNR5CTA4UZXqtOButI/oZibVjWC1C1F3EHAgSqjLwOhT58vs+ucTkdaS2zcdkB4fPOt80OM+yo4vINOl9ajh9ABDtcPk5p4LWMUiP9+eO+KsarJ7kB2XcerGYQzb1GtrmNAVLxq8wPsks/rhZGjF38ctuhxbtPVwVzlLeyWl//kzW8uzFp/gSuO8yb3emaRk3k7OVZrx7YH8cDvSxF8E4tV+scd9l09l1Qi/a5hq9n9bxod8Yak4tdQzQuk1eM2F9HeNE+4C7OuVMXzTv1TPNezQydX5sowLwGX8LOUcM/BumKM9NMGEd8dOB5BHqJlA9KWThRANkjcudhYSrgJbRWvM9ZOgMknOl18+Q0F+/XWSjfMWzBzDdggmZY69MfgQXVGkW5X0RrS1o+GA3T/949ToRXGhcRzKmXgmiQwPl8b6K2oA4tO2l9w9X/Y7xAgMBAAE=";
  private static final String PUBLIC_KEY_DER_BASE64_2026_08 = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAv5ZtiPbh+xhdk9POqWX7VQcCKzOcFXfxFLYUnFkClzc3ErmIVbkY4hBsbfHUwKhEiUdbCRTzNiOn7Y6hGX6iuN5FtPPqhcecXPbxWaSyP2x6Ukk2ThKov8Y9i1eo7y7zltVOlHVcDp8kqsQNobWUS93gONE33xha0uriF6Mhge5EHXGbEfBLSDLYojm46dqwDrQpE7VPfV1hPETTWBlU3oLqs1mAhkD5tAXEVPOfmkVR35ZxPyycdvUp62x2TwNY/sflHcDls0Jtg/SrH91sUJtUkY6wnWzK7RXlLCJyQ5aC1oPBICZSVb0n07xDj1Use3Rr7hQAi91cDL2GKQN1X3MJ7Go9NgENvPB19kSZDDQt62WRMF1fQNDVWtxDc0kMy6qVWwTv/jCc9X+YMyQ/M9ebkkYSjdgpioVms1jfBN/vMHn+qLalo1zL2EHjOS+JncHZhEbvxYsOAmRdvKZpxWntvdPCqvvlJg+r6+JuluYf3p29+vp7jKCbW2TeXjD3AgMBAAE=";
  private static final String PUBLIC_KEY_DER_BASE64_2026_11 = "MIIBojANBgkqhkiG9w0BAQEFAAOCAY8AMIIBigKCAYEAtPuym7becfl2i5m2CB3AoDc4ydpGzYmmjDlEOUcyBHQK4QWXTeI8l9G9EHVBfSxDIDNBHGVMicVVyxof2w6aflo+cK9jFL5s4EZz60xfVSfYlOjeLjxWXmbxPAWl1HVEotJtP4DGFcwek5MBT2LV/mg82+9pa9oyzF6MiRsGdfg74dz9dxAPvpsnXAMIAyPIcgf5zAaIh+UkNwwhaPYD6ntOhmCfgE7t1ZBLv4FZvP/10SvqsyKlDEKbd8rr9/eAcxupWlZzepyI7MxRDF5/o30OXcPiMHfs1PVx7bd2w9Y53Nvx6CfkcJ503zQHyBOy+G4wQCrUNOkFLMa4sktIJnOuTt3fz5WgJi/3fTi7t6xwhs6G/kV0bWOIClW3zdwdq+mzyFl7bQxrAAn94c2WsBUSdSnT/PqyYAf0JUxuAk/0tDLqGp/phKPyTQZ/hG1O11hLBLUfunavMSkPosob+FviNpBjTrAbX0DMwakTGGN3clcf9cxn9D/h7oVgevKVAgMBAAE=";

  private RenroNexSignedPolicyVerifier() {}

  public static boolean verify(
      final String payloadBase64,
      final String signatureBase64,
      final String keyId) {
    // At most one flag can be true because the three identifiers are distinct. Calling equals on
    // the constant also lets a null keyId simply fail the match.
    final boolean current = KEY_ID_2026_11.equals(keyId);
    final boolean previous = KEY_ID.equals(keyId);
    final boolean oldest = KEY_ID_ANTERIOR.equals(keyId);
    // && binds tighter than ||, so this rejects an unknown key id or any null or oversized input.
    // The character limits are cheap checks before decoding; a 384-byte signature encodes to 512
    // base64 characters, under the 768 limit.
    if (!current && !previous && !oldest
        || payloadBase64 == null || signatureBase64 == null
        || payloadBase64.length() > 49152
        || signatureBase64.length() > 768) return false;
    try {
      final byte[] payload = Base64.decode(payloadBase64, Base64.NO_WRAP);
      final byte[] signature = Base64.decode(signatureBase64, Base64.NO_WRAP);
      // Rejects empty payloads. The exact signature length catches truncated or padded signatures
      // before the crypto call.
      if (payload.length <= 0 || payload.length > MAX_PAYLOAD_BYTES ||
          signature.length != RSA_3072_SIGNATURE_BYTES) return false;
      // Reject payloads that are not valid UTF-8.
      final String text = new String(payload, StandardCharsets.UTF_8);
      // Decoding replaces malformed sequences with U+FFFD, so re-encoding gives different bytes
      // and the comparison fails.
      if (!Arrays.equals(payload, text.getBytes(StandardCharsets.UTF_8))) return false;
      // The current identifier picks the newest key, KEY_ID picks the middle one, and
      // KEY_ID_ANTERIOR falls through to PUBLIC_KEY_DER_BASE64_2026_01. The earlier check
      // guarantees that one of the three flags is set.
      final byte[] key = Base64.decode(current ? PUBLIC_KEY_DER_BASE64_2026_11
          : previous ? PUBLIC_KEY_DER_BASE64_2026_08 : PUBLIC_KEY_DER_BASE64_2026_01,
          Base64.NO_WRAP);
      // The key is parsed again on every call; a malformed embedded key throws and lands in the
      // catch below.
      final PublicKey publicKey = KeyFactory.getInstance("RSA")
          .generatePublic(new X509EncodedKeySpec(key));
      final Signature verifier = Signature.getInstance("SHA256withRSA");
      verifier.initVerify(publicKey);
      // The signature covers the raw decoded bytes, not the base64 text and not the decoded
      // string.
      verifier.update(payload);
      return verifier.verify(signature);
    } catch (final Exception ignored) {
      return false;
    }
  }
}
