package com.drarilin.pianofnafherato.xabimra.callback;

/**
 * Callback with no arguments and no result, fired through run.
 */
public interface VoidAction {
    void run();
}
