// Stand-in for the host program's plug-in API (the pak editor that loads this plug-in): only the members the plug-in uses.
package com.wedomo.halo.plugin;

import java.io.OutputStream;

/**
 * A plug-in that writes a Pak back to a pak file.
 */
public interface PakWriter {

	void writePak(Pak pak, String s) throws Exception;

	void writePak(Pak pak, OutputStream out) throws Exception;

	String getName();

	String getDescription();
}
