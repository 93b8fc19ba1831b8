/*
 * Lets a list drop the row at a given position after its song is removed.
 */
package com.drarilin.pianofnafherato.xabimra.adapter;

public interface SongRemover {
    void removeAt(int position);
}
