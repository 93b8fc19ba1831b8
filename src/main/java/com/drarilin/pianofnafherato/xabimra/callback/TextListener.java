package com.drarilin.pianofnafherato.xabimra.callback;

/**
 * Delivers one String result through onResult.
 */
public interface TextListener {
    void onResult(String value);
}
