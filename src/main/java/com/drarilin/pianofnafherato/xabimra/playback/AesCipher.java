/*
 * Decrypts Base64 text with AES in CBC mode without padding. It uses a key and IV built once from
 * static strings. The result is read as UTF-8 and trimmed, which removes the control or space
 * characters filling out the last block.
 */
package com.drarilin.pianofnafherato.xabimra.playback;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {

  private Cipher cipher;

  public static String ivKey = "sdfghjkl34567890";
  public static String keyString = "AES_KEY_16_BYTES";
  /**
   * Built once at class load, so later changes to ivKey or keyString do not affect the IV or key
   * in use.
   */
  public static final IvParameterSpec iv = new IvParameterSpec(ivKey.getBytes());
  public static final SecretKeySpec secretKey = new SecretKeySpec(keyString.getBytes(), "AES");

  public AesCipher() {
    try {
      // If no cipher can be obtained, cipher stays null. decrypt then fails inside its try and
      // rethrows as its own wrapped exception.
      cipher = Cipher.getInstance("AES/CBC/NoPadding");
    } catch (Exception e) {

    }
  }

  /**
   * Decrypts a base64 encoded AES string.
   *
   * @param encoded encrypted string encoded as base64
   * @return string in plain text
   * @throws java.lang.Exception
   */
  public String decrypt(String encoded) throws Exception {
    if (encoded == null || encoded.length() == 0)
      throw new Exception("Empty string");

    byte[] decrypted;

    try {
      // Re-initialised on every call, so each string is decrypted from the IV. With NoPadding the
      // decoded input must be a multiple of 16 bytes, or doFinal throws.
      cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
      decrypted = cipher.doFinal(Base64.decode(encoded, Base64.DEFAULT));
    } catch (Exception e) {
      // Any failure becomes one Exception whose message includes the cause and the input text.
      throw new Exception("[decrypt] " + e.getMessage() + " {" + encoded + "}");
    }
    return new String(decrypted, "UTF-8").trim();
  }
}
