/*
 * Maps the URL-safe Base64 characters '-' and '_' back to '+' and '/', then decrypts with a new
 * AesCipher. A null query throws before decryption.
 */
package com.drarilin.pianofnafherato.xabimra.playback;

public class UrlDecoder {
    public static String decode(String query) throws Exception{
        return new AesCipher().decrypt(query.replace('-', '+').replace('_', '/'));
    }
}
