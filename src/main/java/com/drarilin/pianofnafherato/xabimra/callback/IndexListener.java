package com.drarilin.pianofnafherato.xabimra.callback;

/**
 * Passes a selected position; nothing here checks its range.
 */
public interface IndexListener {
    void onSelected(int index);
}
