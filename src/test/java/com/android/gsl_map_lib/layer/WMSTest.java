/*
 * Checks how WMS builds a GetMap URL. It keeps the base URL's own query, passes the layer and
 * style lists through, and writes the bounding box in the axis order that the WMS version calls
 * for.
 */
package com.android.gsl_map_lib.layer;

import static org.junit.Assert.*;

import com.android.gsl_map_lib.Extent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WMSTest {

	@Test
	public void getMapRequestPairsStylesWithLayersAndFollowsTheVersionAxisOrder() {
		WMS wms = new WMS("base", "http://localhost:8081/wms?map=x");
		wms.setLayers("roads,rivers", "thin,blue");
		assertEquals("roads,rivers", wms.getLayersNames());
		assertEquals("thin,blue", wms.getLayersStyles());
		wms.refresh();
		// The extent arguments are minx -2, miny 40, maxx 0, maxy 41.
		String req = wms.getRequest(256, 128, new Extent(-2, 40, 0, 41, "EPSG:4326"));
		assertTrue(req, req.startsWith("http://localhost:8081/wms?map=x&"));
		assertTrue(req, req.contains("&LAYERS=roads,rivers&STYLES=thin,blue&"));
		// With the default version, the box is longitude first and the projection goes in SRS.
		assertTrue(req, req.endsWith("&BBOX=-2.0,40.0,0.0,41.0&SRS=EPSG:4326&WIDTH=256&HEIGHT=128"));

		wms.setVersion("1.3.0");   // geographic CRS in 1.3.0: latitude first
		req = wms.getRequest(256, 128, new Extent(-2, 40, 0, 41, "EPSG:4326"));
		// After the version change, the key becomes CRS and each corner is written as latitude,
		// longitude.
		assertTrue(req, req.endsWith("&BBOX=40.0,-2.0,41.0,0.0&CRS=EPSG:4326&WIDTH=256&HEIGHT=128"));
	}
}
