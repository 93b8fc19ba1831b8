package com.drarilin.pianofnafherato.xabimra.callback;

/**
 * No-argument callback for completion, apart from progress updates.
 */
public interface FinishedListener {
    void onFinished();
}
