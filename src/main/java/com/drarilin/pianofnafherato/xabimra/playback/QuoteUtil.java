/*
 * Wraps a string in single quotes after turning each inner apostrophe into "&#39". For example,
 * it's becomes 'it&#39s'. Null returns null.
 */
package com.drarilin.pianofnafherato.xabimra.playback;

public class QuoteUtil {
    public static String quote(String s) {
        if (s == null) {
            return null;
        }

        StringBuffer sb = new StringBuffer();
        String ss = s.replaceAll("'", "&#39");
        return sb.append("'").append(ss).append("'").toString();
    }

}
