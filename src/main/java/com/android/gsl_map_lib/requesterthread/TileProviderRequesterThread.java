/*
 * Serves a tile from the in-process WMS-C tile service instead of over HTTP. It parses the URL's
 * GetMap query into layer, SRS, format, size and bounding box, builds a GetMapWMSCRequestInfo and
 * asks the WMServiceC singleton for the tile bytes. Decodable bytes go to _img with a
 * "loadingsuccess" event, while null bytes, undecodable bytes or a TileServerException give
 * "loadingerror" with the URL. _reqType only changes how the format string is written.
 */
package com.android.gsl_map_lib.requesterthread;

import android.graphics.BitmapFactory;
import android.util.Log;

import com.android.gsl_map_lib.Event;
import com.android.gsl_map_lib.RequesterThread;

import iaaa.TileCache.services.WMSC.GetMapWMSCRequestInfo;
import iaaa.TileCache.services.WMSC.WMServiceC;
import iaaa.TileCache.tileServer.TileServerException;

public class TileProviderRequesterThread extends RequesterThread {

	/**
	 * Defaults to 1; for types 1 and 3 the format is rewritten with an underscore, and any other
	 * value keeps the MIME form.
	 */
	int _reqType = 1;

	public TileProviderRequesterThread(String renderedBy) {
		super(renderedBy);
	}

	public TileProviderRequesterThread(String renderedBy, int requestType) {
		super(renderedBy);
		_reqType = requestType;
	}
	
	public TileProviderRequesterThread(String renderedBy, int requestType, boolean debugMode) {
		super(renderedBy, debugMode);
		_reqType = requestType;
	}

	public TileProviderRequesterThread(String renderedBy, boolean debugMode) {
		super(renderedBy, debugMode);
	}

	@Override
	protected void _downloadImage(String fileUrl) {
		if(_ignoreResponse==false){
			// Only the text after the '?' is parsed. Without a '?', the whole fileUrl is
			// parsed as the query string.
			String params = fileUrl.substring(fileUrl.indexOf("?") + 1);
			// Each pair is split on "=", and a pair with no "=" or with more than one "=" is
			// skipped.
			String[] paramVector = params.split("&");
			String layers = null, SRS = null, format = null;
			// Used when a parameter is absent: 256 by 256 pixels, an all-zero box, and null
			// layers, SRS and format.
			int width = 256, height = 256;
			double minX = 0, minY = 0, maxX = 0, maxY = 0;
			for (String param : paramVector) {
				String[] aux = param.split("=");
				if (aux.length == 2) {
					// Keys are matched case-insensitively and values are kept as given, except the
					// format value, which is normalised below.
					if (aux[0].toLowerCase().compareTo("layers") == 0) {
						layers = aux[1];
					} else if (aux[0].toLowerCase().compareTo("srs") == 0 || aux[0].toLowerCase().compareTo("crs") == 0) {
						SRS = aux[1];
					} else if (aux[0].toLowerCase().compareTo("format") == 0) {
						// For example FORMAT=image/jpeg gives "image/jpeg", which becomes
						// "image_jpeg" for type 1, and "image/gif" gives null.
						if (aux[1].toLowerCase().contains("jpeg") || aux[1].toLowerCase().contains("jpg")) {
							format = "image/jpeg";
						} else if (aux[1].toLowerCase().contains("png")) {
							format = "image/png";
						} else {
							format = null;
						}
						// Request types 1 and 3 expect the format as "type_subtype"
						if((_reqType==1 || _reqType==3) && format != null){
							String [] formatAuxList = format.split("/");
							if(formatAuxList.length == 2) format = formatAuxList[0]+"_"+formatAuxList[1];
						}
					} else if (aux[0].toLowerCase().compareTo("width") == 0) {
						// A non-numeric value throws NumberFormatException, which the catch below
						// does not handle.
						width = new Integer(aux[1]).intValue();
					} else if (aux[0].toLowerCase().compareTo("height") == 0) {
						height = new Integer(aux[1]).intValue();
					} else if (aux[0].toLowerCase().compareTo("bbox") == 0) {
						// Needs exactly four values in minX,minY,maxX,maxY order, so
						// BBOX=0,40,10,50 gives minX 0, minY 40, maxX 10, maxY 50; any other count
						// leaves the box at zero.
						String[] coords = aux[1].split(",");
						if (coords.length == 4) {
							minX = new Double(coords[0]).doubleValue();
							minY = new Double(coords[1]).doubleValue();
							maxX = new Double(coords[2]).doubleValue();
							maxY = new Double(coords[3]).doubleValue();
						}
					}
				}
			}

			try {
				// Uses the first entry of VERSION_VALUES, the single parsed layer with style
				// "default", a false flag and "XML".
				GetMapWMSCRequestInfo gmri = new GetMapWMSCRequestInfo(
						GetMapWMSCRequestInfo.VERSION_VALUES[0],
						new String[] { layers },
						new String[] { "default" }, 
						SRS,
						new double[] { minX, minY, maxX, maxY }, 
						format,
						false, 
						width, height, "XML");
				
				byte[] tile = WMServiceC.getInstance().getMap(gmri);
				
				if (tile != null) {
					// Checked again after the service call so that a response ignored meanwhile is
					// neither stored nor reported.
					if(_ignoreResponse==false){
						_img = BitmapFactory.decodeByteArray(tile, 0, tile.length);
						if (_img != null) _events.trigger(new Event("loadingsuccess", this));
						else _events.trigger(new Event("loadingerror", fileUrl));
					}
				} else {
					if(_ignoreResponse==false) _events.trigger(new Event("loadingerror", fileUrl));
				}
			} catch (TileServerException e) {
				if(_ignoreResponse==false) _events.trigger(new Event("loadingerror", fileUrl));
				Log.e("TileProvRequesterThread", "downloadImage: " + e.getMessage() + "\n" + e);
				if(_img!=null) _img.recycle();
			}
		}
		// Runs whether or not the request was ignored.
		clearThread();
	}
}
