package lanleTro.cs.projection;

import java.util.ArrayList;

import lanleTro.cs.Point2D_Double;
import lanleTro.cs.Utils;

/**
 * Base of the map projections. transform and inverseTransform take and give longitude and
 * latitude in decimal degrees, projected coordinates in metres; the subclasses work in radians.
 * The kind ("UTM" or "LAMBERT") picks the formulas a subclass overrides.
 */
public abstract class MapProjection {

	protected double EPS = 1.e-10;

	protected double semiMajor;
	protected double semiMinor;
	// First eccentricity squared: (a^2 - b^2) / a^2
	protected double es;
	// Radians
	protected double centralMeridian;
	protected double centralLatitude;
	protected double falseEasting;
	protected double falseNorthing;
	protected double scaleFactor;
	protected boolean isSpherical;

	public MapProjection(Projection projection) {
		semiMajor = projection.semiMajor;
		semiMinor = projection.semiMinor;
		es = (semiMajor * semiMajor - semiMinor * semiMinor) / (semiMajor * semiMajor);
		isSpherical = (es == 0.0);
		centralMeridian = Utils.degrees2radians(projection.centralMeridian);
		centralLatitude = Utils.degrees2radians(projection.centralLatitude);
		falseEasting = projection.falseEasting;
		falseNorthing = projection.falseNorthing;
		scaleFactor = projection.scaleFactor;
	}

	// Longitude and latitude in radians to metres
	public Point2D_Double transformUTM(double x, double y) {
		System.out.println("ERROR: MapProjection::transformUTM not available");
		return new Point2D_Double(Double.NaN, Double.NaN);
	}

	// Metres to longitude and latitude in radians
	public Point2D_Double inverseTransformUTM(double x, double y) {
		System.out.println("ERROR: MapProjection::inverseTransformUTM not available");
		return new Point2D_Double(Double.NaN, Double.NaN);
	}

	public Point2D_Double transformLambert(double x, double y) {
		System.out.println("ERROR: MapProjection::transformLambert not available");
		return new Point2D_Double(Double.NaN, Double.NaN);
	}

	public Point2D_Double inverseTransformLambert(double x, double y) {
		System.out.println("ERROR: MapProjection::inverseTransformLambert not available");
		return new Point2D_Double(Double.NaN, Double.NaN);
	}

	/**
	 * Projects numPts (longitude, latitude) pairs in degrees read from srcPts at srcOff into
	 * (x, y) pairs in metres written into dstPts at dstOff.
	 */
	public void transform(ArrayList<Double> srcPts, int srcOff, ArrayList<Double> dstPts, int dstOff, int numPts, String kind) {
		for (int i = 0; i < numPts; i++) {
			double lon = Utils.degrees2radians(srcPts.get(srcOff++));
			double lat = Utils.degrees2radians(srcPts.get(srcOff++));
			Point2D_Double p = "LAMBERT".equals(kind) ? transformLambert(lon, lat) : transformUTM(lon, lat);
			dstOff = put(dstPts, dstOff, p.x, p.y);
		}
	}

	/**
	 * Inverse of transform: (x, y) pairs in metres to (longitude, latitude) pairs in degrees.
	 */
	public void inverseTransform(ArrayList<Double> srcPts, int srcOff, ArrayList<Double> dstPts, int dstOff, int numPts, String kind) {
		for (int i = 0; i < numPts; i++) {
			double x = srcPts.get(srcOff++);
			double y = srcPts.get(srcOff++);
			Point2D_Double p = "LAMBERT".equals(kind) ? inverseTransformLambert(x, y) : inverseTransformUTM(x, y);
			dstOff = put(dstPts, dstOff, Utils.radians2degrees(p.x), Utils.radians2degrees(p.y));
		}
	}

	// Overwrites the two values at off, or appends them at the end of the list
	private static int put(ArrayList<Double> dstPts, int off, double x, double y) {
		if (off < dstPts.size()) dstPts.set(off, x); else dstPts.add(off, x);
		off++;
		if (off < dstPts.size()) dstPts.set(off, y); else dstPts.add(off, y);
		return off + 1;
	}
}
