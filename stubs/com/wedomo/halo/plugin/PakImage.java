// Stand-in for the host program's plug-in API (the pak editor that loads this plug-in): only the members the plug-in uses.
package com.wedomo.halo.plugin;

/**
 * An image object of a pak, kept as its encoded bytes.
 */
public class PakImage {

	private final byte[] image;

	private final int type;

	private String description;

	public PakImage(byte[] image, int type) {
		this.image = image;
		this.type = type;
	}

	public byte[] getImageAsByte() {
		return image;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
