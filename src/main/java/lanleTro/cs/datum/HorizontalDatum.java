/*
 * Holds a named horizontal datum made of its datum type, its ellipsoid and the geocentric shift
 * that carries its coordinates to WGS84. Only the ellipsoid has a getter; the type and the shift
 * stay in protected fields.
 */
package lanleTro.cs.datum;

import lanleTro.cs.Info;
import lanleTro.cs.WGS84ConversionInfo;
import lanleTro.cs.ellipsoids.Ellipsoid;

/**
 * A horizontal datum: its ellipsoid and its shift to WGS84.
 */
public class HorizontalDatum extends Info {

	protected DatumType_classic datumType;
	protected Ellipsoid ellipsoid;
	protected WGS84ConversionInfo toWGS84;

	public HorizontalDatum(String name, DatumType_classic datumType, Ellipsoid ellipsoid, WGS84ConversionInfo toWGS84) {
		super(name);
		this.datumType = datumType;
		this.ellipsoid = ellipsoid;
		this.toWGS84 = toWGS84;
	}

	public Ellipsoid getEllipsoid() {
		return ellipsoid;
	}
}
