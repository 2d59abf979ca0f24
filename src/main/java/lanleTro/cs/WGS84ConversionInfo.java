package lanleTro.cs;

/**
 * Shift from a datum to WGS84 on geocentric coordinates: translations dx, dy, dz in metres,
 * rotations ex, ey, ez in arc-seconds and the scale correction ppm in parts per million.
 * The three-parameter form leaves rotations and scale at zero; the empty form is no shift.
 */
public class WGS84ConversionInfo {

	public double dx, dy, dz;
	public double ex, ey, ez;
	public double ppm;

	public WGS84ConversionInfo() {
	}

	public WGS84ConversionInfo(double dx, double dy, double dz) {
		this(dx, dy, dz, 0.0, 0.0, 0.0, 0.0);
	}

	public WGS84ConversionInfo(double dx, double dy, double dz, double ex, double ey, double ez, double ppm) {
		this.dx = dx;
		this.dy = dy;
		this.dz = dz;
		this.ex = ex;
		this.ey = ey;
		this.ez = ez;
		this.ppm = ppm;
	}
}
