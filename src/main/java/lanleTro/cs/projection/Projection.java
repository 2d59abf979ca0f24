package lanleTro.cs.projection;

import lanleTro.cs.Info;

/**
 * The parameters of a map projection: the ellipsoid axes in metres, the false offsets in metres,
 * the central meridian and latitude of origin in decimal degrees, and the scale factor on the
 * central meridian (transverse Mercator) or at the latitude of origin (Lambert).
 * The constructor takes the semi-minor axis before the semi-major axis and the false northing
 * before the false easting.
 */
public class Projection extends Info {

	protected String className;
	protected double semiMinor;
	protected double semiMajor;
	protected double falseNorthing;
	protected double falseEasting;
	protected double centralMeridian;
	protected double centralLatitude;
	protected double scaleFactor;

	public Projection(String name, String className, double semiMinor, double semiMajor,
			double falseNorthing, double falseEasting, double centralMeridian, double centralLatitude,
			double scaleFactor) {
		super(name);
		this.className = className;
		this.semiMinor = semiMinor;
		this.semiMajor = semiMajor;
		this.falseNorthing = falseNorthing;
		this.falseEasting = falseEasting;
		this.centralMeridian = centralMeridian;
		this.centralLatitude = centralLatitude;
		this.scaleFactor = scaleFactor;
	}
}
