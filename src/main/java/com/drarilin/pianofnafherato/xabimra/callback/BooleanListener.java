package com.drarilin.pianofnafherato.xabimra.callback;

/**
 * Delivers the new state through onToggled as a single boolean.
 */
public interface BooleanListener {
    void onToggled(boolean on);
}
