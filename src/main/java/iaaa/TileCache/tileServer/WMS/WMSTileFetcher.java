/*
 * Fetches tile images over HTTP from a WMS server for the tile matrix set given to the
 * constructor. The constructor fixes layers, styles, SRS and transparency, each taken from the
 * optional parameter map or else from the tile matrix set. _getTile builds a GetMap URL through
 * createRequest, reads the whole response into a growing array and returns the trimmed bytes. A
 * response is rejected when its content type does not contain the set's format. When the SRS is
 * EPSG:900913, createRequest reprojects the tile's bounding box to EPSG:4326 with inverseMercator.
 */
package iaaa.TileCache.tileServer.WMS;

import android.util.Log;

import iaaa.TileCache.services.WMSC.GetMapWMSCRequestInfo;
import iaaa.TileCache.tileServer.TileFetcher;
import iaaa.TileCache.tileServer.TileInfo;
import iaaa.TileCache.tileServer.TileMatrixSetInfo;
import iaaa.TileCache.tileServer.TileServerException;

import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

public class WMSTileFetcher extends TileFetcher {
	private String URL;
	
	private String [] layers;
	private String [] styles;
	private String SRS;
	private boolean transparent;

	
	public WMSTileFetcher(String identifier, TileMatrixSetInfo tileMatrixSetInfo, String URL, HashMap<String, String> requestParameters) {
		super(identifier, tileMatrixSetInfo);
		this.URL = URL;
		// Each setting uses the map value only when the map is non-null and holds that key;
		// otherwise the tile matrix set supplies it. Layers and styles always end up as
		// one-element arrays.
		if(requestParameters != null && requestParameters.get("LAYERS") != null) {
			this.layers = new String[1];
			this.layers[0] = requestParameters.get("LAYERS");
		}
		else {
			this.layers = new String[1];
			this.layers[0] = this.tileMatrixSetInfo.getLayer();
		}
		if(requestParameters != null && requestParameters.get("STYLES") != null) {
			this.styles = new String[1];
			this.styles[0] = requestParameters.get("STYLES");
		}
		else {
			this.styles = new String[1];
			this.styles[0] = this.tileMatrixSetInfo.getStyle();
		}
		if(requestParameters != null && requestParameters.get("SRS") != null) {
			this.SRS = requestParameters.get("SRS");
		}
		else {
			this.SRS = this.tileMatrixSetInfo.getCRS();
		}
		if(requestParameters != null && requestParameters.get("TRANSPARENT") != null) {
			// parseBoolean gives true only for "true" in any letter case, so any other text means
			// false.
			this.transparent = Boolean.parseBoolean(requestParameters.get("TRANSPARENT"));
		}
		else {
			this.transparent = false;
		}
		
	}
	
	/**
	 * Any failure while connecting or reading is rethrown as a TileServerException, and so is a
	 * content type that does not match the set's format.
	 */
	protected byte[] _getTile(TileInfo tileInfo) throws TileServerException {
		String tileRequest = this.createRequest(tileInfo);
		Log.i(this.getClass().getName(), Thread.currentThread().getName()+" / "+identifier+" / "+"Petici\ufffdn al WMS: "+tileRequest+" / ");
		
		byte[] buffer;
		String MIMEType;
		InputStream in = null;
		try{
			URL url = new URL(tileRequest);
			URLConnection connection = (URLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.setDoOutput(false);
			in = connection.getInputStream();
			
			MIMEType = connection.getContentType();
			
			// The loop fills bufferAux1 from offset onward. When a read fills it exactly, it is
			// doubled through a temporary copy, so its size runs 102400, 204800, 409600 bytes. At
			// end of stream, only the first offset bytes are copied out.
			int bufferLength = 102400;
			byte[] bufferAux1 = new byte[bufferLength];
			int offset = 0;
			int r = 0;
			while(r != -1) {
				// Yields before each read so other threads get to run during a long download.
				Thread.yield();
				r = in.read(bufferAux1,offset,bufferLength-offset);
				if(r != -1) {
					if((offset + r) == bufferLength) {
						byte[] bufferAux2 = new byte[bufferLength];
						System.arraycopy(bufferAux1, 0, bufferAux2, 0, bufferAux1.length);
						bufferAux1 = new byte[bufferLength*2];
						System.arraycopy(bufferAux2, 0, bufferAux1, 0, bufferAux2.length);
						bufferLength = bufferLength*2;
					}
					offset = offset + r;
				}
			}
			in.close();
			buffer = new byte[offset];
			System.arraycopy(bufferAux1, 0, buffer, 0, offset);
		}
		catch(Exception e) {
			if(in != null) {
				// Closes the stream on failure; the original exception is not kept in the one that
				// is thrown.
				try { in.close(); } catch(Exception e2) {}
			}
			throw new TileServerException("", "Error al solicitar el tile al WMS.");
		}
		
		// This is a substring test, so a content type such as "image/png" matches the format
		// "image/png".
		if(MIMEType.indexOf(this.tileMatrixSetInfo.getFormat()) == -1) {
			throw new TileServerException("", "Error al solicitar el tile al WMS.");
		}
		
		return buffer;
	}
	
	private String createRequest(TileInfo tileInfo) {
		String SRS = this.SRS;
		double[] boundingBox = this.tileMatrixSetInfo.getBoundingBox(tileInfo);
		
		// For EPSG:900913 the request is sent in EPSG:4326. The array entries [minX, minY, maxX,
		// maxY] are overwritten in place with the converted min and max corners.
		if(this.SRS.compareTo("EPSG:900913") == 0) {
			SRS = "EPSG:4326";
			double[] pointMin = this.inverseMercator(boundingBox[0], boundingBox[1]);
			double[] pointMax = this.inverseMercator(boundingBox[2], boundingBox[3]);
			boundingBox[0] = pointMin[0];
			boundingBox[1] = pointMin[1];
			boundingBox[2] = pointMax[0];
			boundingBox[3] = pointMax[1];
		}
		
		// The pixel size comes from the tile matrix indexed by the tile's zoom level.
		int width = this.tileMatrixSetInfo.getTileMatrixInfos()[tileInfo.getZoomLevel()].getTileWidthInPixels();
		int height = this.tileMatrixSetInfo.getTileMatrixInfos()[tileInfo.getZoomLevel()].getTileHeightInPixels();
		String format = this.tileMatrixSetInfo.getFormat();
		String exceptions = "XML";
		String request = GetMapWMSCRequestInfo.createRequest(this.URL, this.layers, this.styles, SRS, boundingBox, format, transparent, width, height, exceptions);
		return request;
	}
	
	/**
	 * Longitude scales linearly with x. Latitude first scales y the same way, then applies
	 * 2·atan(exp(·)) − π/2 in degrees. For example, y = 0 gives atan(1) = π/4, and 2·π/4 − π/2 =
	 * 0, so latitude 0.
	 */
	private double[] inverseMercator(double x, double y) {
		double lon = ((x / 20037508.34) * 180);
		double lat = ((y / 20037508.34) * 180);
	
		lat = 180/Math.PI * (2 * Math.atan(Math.exp(lat * Math.PI / 180)) - Math.PI / 2);
		double[] point = new double[2];
		point[0] = lon;
		point[1] = lat;
		return point;
	}
	
	public String toString() {
		String str = this.getClass().getSimpleName()+":\n";
		str += " - identificador: "+this.identifier+"\n";
		str += " - URL: "+this.URL;	
		return str;
	}
}
