package com.drarilin.pianofnafherato.xabimra.model;

public class Timestamps {
	public long createdAt, updatedAt, expiresAt;

	public Timestamps() {}
}
