// Stand-in for the host program's plug-in API (the pak editor that loads this plug-in): only the members the plug-in uses.
package com.wedomo.halo.plugin;

import java.util.Vector;

/**
 * The objects of one pak in the order they were added, and its break points.
 */
public class Pak {

	private final Vector<Object> objects = new Vector<Object>();

	private final Vector<Object> breakPoints = new Vector<Object>();

	public void addObject(Object o) {
		objects.add(o);
	}

	public Vector<Object> getObjects() {
		return objects;
	}

	public void addBreakPoint(Object breakPoint) {
		breakPoints.add(breakPoint);
	}

	public Object getBreakPoint(int i) {
		return breakPoints.get(i);
	}

	public Vector<Object> getBreakPoints() {
		return breakPoints;
	}
}
