package com.drarilin.pianofnafherato.xabimra.callback;

/**
 * Passes progress as an int; nothing here clamps it to 0..100.
 */
public interface ProgressListener {
    void onProgress(int percent);
}
