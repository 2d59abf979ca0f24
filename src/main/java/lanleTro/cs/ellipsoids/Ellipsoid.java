package lanleTro.cs.ellipsoids;

import lanleTro.cs.Info;
import lanleTro.units.Unit;

/**
 * An ellipsoid given by its two semi-axes, in the linear unit it names.
 */
public class Ellipsoid extends Info {

	protected double semiMajorAxis;
	protected double semiMinorAxis;
	protected Unit unit;

	public Ellipsoid(String name, double semiMajorAxis, double semiMinorAxis, Unit unit) {
		super(name);
		ensureLinearUnit(unit);
		this.semiMajorAxis = semiMajorAxis;
		this.semiMinorAxis = semiMinorAxis;
		this.unit = unit;
	}

	public double getSemiMajorAxis() {
		return semiMajorAxis;
	}

	public double getSemiMinorAxis() {
		return semiMinorAxis;
	}
}
