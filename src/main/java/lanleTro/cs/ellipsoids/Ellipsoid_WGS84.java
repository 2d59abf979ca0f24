/*
 * Fixes the WGS 84 axis and inverse flattening in metres; getInstance builds a new object on each
 * call rather than sharing one.
 */
package lanleTro.cs.ellipsoids;

import lanleTro.units.Unit_metre;

/**
 * The WGS 84 ellipsoid: a = 6378137 m, 1/f = 298.257223563.
 */
public class Ellipsoid_WGS84 extends Ellipsoid_FlattenedSphere {

	protected Ellipsoid_WGS84() {
		super("WGS 84", 6378137.0, 298.257223563, new Unit_metre());
	}

	public static Ellipsoid_WGS84 getInstance() {
		return new Ellipsoid_WGS84();
	}
}
