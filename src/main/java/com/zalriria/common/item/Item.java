package com.zalriria.common.item;

/**
 * One entry of a child's media feed.
 */
public class Item {
	private String mId;

	public Item() {
	}

	public String id() { return mId; }
}
