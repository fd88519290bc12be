// Stand-in for the host program's plug-in API (the pak editor that loads this plug-in): only the members the plug-in uses.
package com.wedomo.halo.plugin;

import java.io.InputStream;

/**
 * A plug-in that reads a pak file into a Pak.
 */
public interface PakReader {

	Pak readPak(String s) throws Exception;

	Pak readPak(InputStream stream) throws Exception;

	String getName();

	String getDescription();
}
