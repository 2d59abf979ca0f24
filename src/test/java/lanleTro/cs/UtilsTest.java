package lanleTro.cs;

import static org.junit.Assert.*;

import java.util.List;

import org.junit.Test;

/**
 * Expected values computed apart from this code: UTM by the Krueger series, datum shifts by an
 * iterated geocentric-to-geodetic conversion, Lambert II extended by the IGN constants
 * (n = 0.7289686274, C = 11745793.39, Ys = 8199695.768), spherical Mercator on R = 6378137.
 * The geocentric inverse here is a one-step approximation good to about 5 mm, hence the tolerances.
 */
public class UtilsTest {

	private static final double DEG = 1e-7, M = 0.02;

	private static List<Double> t(String from, String to, double x, double y) {
		return Utils.coordTransform(from, to, x, y);
	}

	private static void near(double ex, double ey, List<Double> p, double tol) {
		assertEquals(ex, p.get(0), tol);
		assertEquals(ey, p.get(1), tol);
	}

	@Test
	public void utmZone30ForwardAndBack() {
		near(440290.4581, 4474257.3818, t("EPSG:4258", "EPSG:25830", -3.7038, 40.4168), 0.001);
		near(-3.7038, 40.4168, t("EPSG:25830", "EPSG:4258", 440290.4581, 4474257.3818), 1e-9);
		// Same projection on the International 1924 ellipsoid
		near(440287.7522, 4474334.6145, t("EPSG:4230", "EPSG:23030", -3.7038, 40.4168), 0.001);
		// (-6, 40) from zone 30 into zone 29
		near(756099.648, 4432069.057, t("EPSG:25830", "EPSG:25829", 243900.352, 4432069.057), 0.005);
	}

	@Test
	public void pointCloneIsACopy() {
		Point2D_Double point = new Point2D_Double(1, 2);
		point.clone().setLocation(3, 4);
		assertEquals(1, point.getX(), 0);
		assertEquals(2, point.getY(), 0);
	}

	@Test
	public void ed50ToEtrs89Shift() {
		near(-3.7051220, 40.4156144, t("EPSG:4230", "EPSG:4258", -3.7038, 40.4168), DEG);
		near(440400.961, 4474465.320, t("EPSG:4258", "EPSG:23030", -3.7038, 40.4168), M);
		near(440290.458, 4474257.382, t("EPSG:23030", "EPSG:25830", 440400.961, 4474465.320), M);
	}

	@Test
	public void lambertIIExtended() {
		near(601152.299, 2428695.899, t("EPSG:4326", "EPSG:27572", 2.3522, 48.8566), M);
		near(2.3522, 48.8566, t("EPSG:27572", "EPSG:4326", 601152.299, 2428695.899), DEG);
	}

	@Test
	public void sphericalMercator() {
		near(261845.706, 6250564.350, t("EPSG:4326", "EPSG:900913", 2.3522, 48.8566), 0.005);
		near(2.3522, 48.8566, t("EPSG:900913", "EPSG:4326", 261845.706, 6250564.350), 1e-8);
		near(0, 0, t("EPSG:4326", "EPSG:900913", 0, 0), 1e-9);
	}

	@Test
	public void everyPairRoundTrips() {
		String[] codes = {"EPSG:4326", "EPSG:4258", "EPSG:4230", "EPSG:25830", "EPSG:23030",
				"EPSG:25831", "EPSG:23029", "EPSG:27572", "EPSG:900913"};
		for (String a : codes) {
			List<Double> pa = t("EPSG:4326", a, -1.0, 42.0);
			for (String b : codes) {
				List<Double> pb = t(a, b, pa.get(0), pa.get(1));
				if (a.equals("EPSG:27572") && b.equals("EPSG:900913") || b.equals("EPSG:27572") && a.equals("EPSG:900913")) {
					assertNull(pb);
					continue;
				}
				// Each pipeline agrees with the path through WGS84 and comes back to the point
				List<Double> direct = t("EPSG:4326", b, -1.0, 42.0);
				double tol = b.startsWith("EPSG:4") ? 2 * DEG : 2 * M;
				near(direct.get(0), direct.get(1), pb, tol);
				near(-1.0, 42.0, t(b, "EPSG:4326", pb.get(0), pb.get(1)), 3 * DEG);
			}
		}
	}

	@Test
	public void zoneRules() {
		assertEquals(30, Utils.getZona("EPSG:23030"));
		assertEquals(29, Utils.getZona("EPSG:25829"));
		assertEquals(-1, Utils.getZona("EPSG:4326"));
		assertEquals(-1, Utils.getZona("EPSG:900913"));
		try {
			Utils.getZona("EPSG:258ab");
			fail();
		} catch (NumberFormatException expected) {
		}
		// Zones without a projection fall back to zone 30
		assertSame(Utils.getUTM_ETRS89_zone(30), Utils.getUTM_ETRS89_zone(-1));
		assertSame(Utils.getUTM_ED50_zone(30), Utils.getUTM_ED50_zone(27));
		assertNull(t("EPSG:4326", "EPSG:9999", 1, 2));
		assertNull(t("EPSG:9999", "EPSG:4326", 1, 2));
		assertNull(t("EPSG:4326", "epsg:4258", 1, 2));
		near(1, 2, t("EPSG:9999", "EPSG:9999", 1, 2), 0);
	}
}
