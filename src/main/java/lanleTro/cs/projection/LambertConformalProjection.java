package lanleTro.cs.projection;

import lanleTro.cs.Point2D_Double;

/**
 * Lambert conformal conic with one standard parallel (the latitude of origin), in radians:
 * n = sin(lat0), rho = a * k0 * F * t^n, x = FE + rho sin(n dlon), y = FN + rho0 - rho cos(n dlon).
 */
public class LambertConformalProjection extends MapProjection {

	protected double e;
	protected double n;
	protected double akF;	// a * k0 * F
	protected double rho0;

	public LambertConformalProjection(Projection projection) {
		super(projection);
		e = Math.sqrt(es);
		double sin0 = Math.sin(centralLatitude);
		n = sin0;
		double m0 = Math.cos(centralLatitude) / Math.sqrt(1. - es * sin0 * sin0);
		double t0 = tsfn(centralLatitude);
		akF = semiMajor * scaleFactor * m0 / (n * Math.pow(t0, n));
		rho0 = akF * Math.pow(t0, n);
	}

	// tan(pi/4 - phi/2) / ((1 - e sin phi) / (1 + e sin phi))^(e/2)
	protected double tsfn(double phi) {
		double es1 = e * Math.sin(phi);
		return Math.tan(Math.PI / 4 - phi / 2) / Math.pow((1. - es1) / (1. + es1), e / 2);
	}

	@Override
	public Point2D_Double transformLambert(double x, double y) {
		double rho = akF * Math.pow(tsfn(y), n);
		double theta = n * (x - centralMeridian);
		return new Point2D_Double(falseEasting + rho * Math.sin(theta),
				falseNorthing + rho0 - rho * Math.cos(theta));
	}

	@Override
	public Point2D_Double inverseTransformLambert(double x, double y) {
		double dx = x - falseEasting;
		double dy = rho0 - (y - falseNorthing);
		double rho = Math.copySign(Math.sqrt(dx * dx + dy * dy), n);
		double theta = Math.atan2(Math.copySign(1., n) * dx, Math.copySign(1., n) * dy);
		double t = Math.pow(rho / akF, 1. / n);
		double lat = Math.PI / 2 - 2 * Math.atan(t);
		for (int i = 0; i < 15; i++) {
			double es1 = e * Math.sin(lat);
			double next = Math.PI / 2 - 2 * Math.atan(t * Math.pow((1. - es1) / (1. + es1), e / 2));
			boolean done = Math.abs(next - lat) < EPS;
			lat = next;
			if (done) break;
		}
		return new Point2D_Double(theta / n + centralMeridian, lat);
	}
}
