package com.drarilin.pianofnafherato.xabimra.model;

/**
 * Public, unchecked holder pairing a label with a count.
 */
public class LinkInfo {
    public int count;
    public String label;
}
