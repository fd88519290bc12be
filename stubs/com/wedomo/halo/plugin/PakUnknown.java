// Stand-in for the host program's plug-in API (the pak editor that loads this plug-in): only the members the plug-in uses.
package com.wedomo.halo.plugin;

/**
 * Raw bytes of a pak that the plug-in does not interpret.
 */
public class PakUnknown {

	private final byte[] data;

	public PakUnknown(byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
