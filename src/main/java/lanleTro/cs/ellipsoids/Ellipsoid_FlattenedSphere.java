package lanleTro.cs.ellipsoids;

import lanleTro.units.Unit;

/**
 * An ellipsoid given by its semi-major axis and inverse flattening: b = a * (1 - 1/invF).
 */
public class Ellipsoid_FlattenedSphere extends Ellipsoid {

	protected Ellipsoid_FlattenedSphere(String name, double semiMajorAxis, double inverseFlattening, Unit unit) {
		super(name, semiMajorAxis, semiMajorAxis * (1.0 - 1.0 / inverseFlattening), unit);
	}

	public static Ellipsoid_FlattenedSphere getInstance(String name, double semiMajorAxis, double inverseFlattening, Unit unit) {
		return new Ellipsoid_FlattenedSphere(name, semiMajorAxis, inverseFlattening, unit);
	}
}
