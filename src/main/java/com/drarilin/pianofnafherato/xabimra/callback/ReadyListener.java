package com.drarilin.pianofnafherato.xabimra.callback;

/**
 * No-argument callback; onReady carries no state, only the moment.
 */
public interface ReadyListener {
    void onReady();
}
