// Stand-in for the host program's plug-in API (the pak editor that loads this plug-in): only the members the plug-in uses.
package com.wedomo.halo.plugin;

/**
 * A text object of a pak.
 */
public class PakString {

	private final String text;

	private String description;

	public PakString(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
