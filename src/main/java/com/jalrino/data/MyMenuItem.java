/*
 * Immutable pair of an icon resource id and a label: the constructor fixes both, and there are no
 * setters.
 */
package com.jalrino.data;

/**
 * A menu row of MyMenuItemAdapter: an icon and a name.
 */
public class MyMenuItem {
	private int imageId;
	private String name;

	public MyMenuItem(int imageId, String name) {
		this.imageId = imageId;
		this.name = name;
	}

	public int getImageId() {
		return imageId;
	}

	public String getName() {
		return name;
	}
}
