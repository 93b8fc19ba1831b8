/*
 * Decodes text from resources: Base64 decoding, XOR with the current xorKey, keeping the first
 * half of the bytes and reading them as UTF-8. xorKey starts as a fixed string and loadKey can
 * replace it from a raw resource. decodeString uses whatever key is set at call time, so loadKey
 * must run before any decoding that depends on it.
 */
package com.drarilin.pianofnafherato.xabimra.playback;

import android.content.Context;
import android.util.Base64;

import com.drarilin.pianofnafherato.xabimra.R;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class ResourceDecoder {

    public static String xorKey = "11111";

    public static void loadKey(final Context context){
            // readRawKey returns null on failure, which leaves xorKey null. xorBytes would then
            // throw on key.getBytes().
            xorKey = ResourceDecoder.readRawKey(context);
    }
    public static String decodeString(byte[] raw){
        byte[] xorBytes = xorBytes(Base64.decode(raw, Base64.DEFAULT), xorKey);
        // Only the first half is kept, and an odd length drops the extra byte: 9 decoded bytes
        // give 4.
        byte[] xorBytesOrg = new byte[xorBytes.length / 2];
        for (int i =0;i<xorBytesOrg.length;i++){
            xorBytesOrg[i] = xorBytes[i];
        }
        String result = null;
        try {
            result = new String(xorBytesOrg, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }
    public static byte[] xorBytes(byte[] b, String key){

        byte[] result = new byte[b.length];
        byte m[] = key.getBytes();
        // The key index starts at b.length modulo the key length, not at 0. Example: 7 bytes and a
        // 5-byte key use key bytes 2, 3, 4, 0, 1, 2, 3. A zero-length key makes the modulo throw
        // ArithmeticException.
        int j=b.length%(key.getBytes().length);
        int leng=key.getBytes().length;
        for (int i=0;i<b.length;i++){
            result[i]=(byte) (b[i] ^ m[j]);
            j++;
            if(j>=leng) j=0;
        }

        return result;
    }
    public static byte[] readRawSound(final Context context) {
        byte[] buffer = null;
        try {
            InputStream is = context.getResources().openRawResource(R.raw.sound);
            // The array is sized from available() and filled by a single read. Any exception
            // returns null.
            int size = is.available();
            buffer = new byte[size];
            is.read(buffer);
        } catch (Exception e) {
            buffer = null;
        }
        return buffer;
    }

    public static String readRawKey(final Context context){
        String str = null;
        byte[] buffer = null;
        try {
            // Reads the click raw resource and returns its UTF-8 text as the key.
            InputStream is = context.getResources().openRawResource(R.raw.click);
            int size = is.available();
            buffer = new byte[size];
            is.read(buffer);
            str = bytesToUtf8(buffer);
        } catch (Exception e) {
            // the key stays null when the resource cannot be read
        }
        return str;
    }

    /**
     * Returns "1" only when UTF-8 is reported unsupported.
     */
    private static String bytesToUtf8(final byte[] curKey) {
        String str = "1";
        try {
            str = new String(curKey, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }
}
