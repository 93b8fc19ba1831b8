package com.drarilin.pianofnafherato.xabimra.callback;

/**
 * Passes the updated count as a plain int.
 */
public interface CountListener {
    void onCountChanged(int count);
}
