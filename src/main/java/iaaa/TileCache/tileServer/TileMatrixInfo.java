/*
 * Describes one zoom level of a tile grid and converts between tile indices and map coordinates.
 * The constructor derives the matrix bounding box from the top-left corner, the resolution, the
 * tile size in pixels and the matrix size in tiles, and defaults the index limits to the whole
 * matrix. getBoundingBox maps a tile to map units, and getTileInfo goes the other way, snapping a
 * requested box to a grid cell and checking it against the limits. transform flips a row index
 * between top-left and bottom-left counting. toMapUnits and toString reuse getBoundingBox to
 * express the limits in map units.
 */
package iaaa.TileCache.tileServer;

public class TileMatrixInfo {
	public static String ORIGIN_TOP_LEFT_CORNER = TileInfo.ORIGIN_TOP_LEFT_CORNER;
	public static String ORIGIN_BOTTOM_LEFT_CORNER = TileInfo.ORIGIN_BOTTOM_LEFT_CORNER;
	
	private String identifier;
	private int zoomLevel;
	private double scaleDenominator, resolution;
	private double[] topLeftCorner;
	private int tileWidth, tileHeight;
	private long matrixWidth, matrixHeight;
	/**
	 * Each row is [minX, minY, maxX, maxY] in tile indices, as isInsideLimits reads them.
	 */
	private long[][] limits;
	/**
	 * Stored as [minX, minY, maxX, maxY] in map units.
	 */
	private double[] boundingBox;
	
	public TileMatrixInfo(String identifier, int zoomLevel, double scaleDenominator, double resolution, double[] topLeftCorner, int tileWidth, int tileHeight, long matrixWidth, long matrixHeight, long[][] limits) {
		this.identifier = identifier;
		this.zoomLevel = zoomLevel;
		this.scaleDenominator = scaleDenominator;
		this.resolution = resolution;
		this.topLeftCorner = topLeftCorner;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
		this.matrixWidth = matrixWidth;
		this.matrixHeight = matrixHeight;
		
		// With no limits given, one range covers every tile: for a 4x2 matrix it becomes [0, 0, 3,
		// 1].
		if (limits == null || limits.length == 0) {
			this.limits = new long[1][4];
			this.limits[0][0] = 0; this.limits[0][1] = 0; this.limits[0][2] = matrixWidth - 1; this.limits[0][3] = matrixHeight - 1; 
		}
		else this.limits = limits;
		
		// The top-left corner fixes minX and maxY, and the other two edges come from the matrix
		// size; for corner (0, 1000), resolution 1, 256-pixel tiles and a 2x2 matrix, this gives
		// [0, 488, 512, 1000].
		this.boundingBox = new double[4];
		this.boundingBox[0] = topLeftCorner[0];
		this.boundingBox[1] = topLeftCorner[1] - this.getTileMatrixHeightInMapUnits();
		this.boundingBox[2] = topLeftCorner[0] + this.getTileMatrixWidthInMapUnits();
		this.boundingBox[3] = topLeftCorner[1];
	}
	
	public String getIdentifier() {return this.identifier;}
	public int getZoomLevel() {return this.zoomLevel;}
	public double getScaleDenominator() {return this.scaleDenominator;}
	public double getResolution() {return this.resolution;}
	public double[] getTopLeftCorner() {return this.topLeftCorner;}
	public double[] getBoundingBox() {return this.boundingBox;}
	public long[][] getLimits() {return this.limits;}
	
	public int getTileWidthInPixels() {return this.tileWidth;}
	public int getTileHeightInPixels() {return this.tileHeight;}
	public double getTileWidthInMapUnits() {return this.tileWidth * this.resolution;}
	public double getTileHeightInMapUnits() {return this.tileHeight * this.resolution;}
	public long getTileMatrixWidthInTileUnits() {return this.matrixWidth;}
	public long getTileMatrixHeightInTileUnits() {return this.matrixHeight;}
	public double getTileMatrixWidthInMapUnits() {return this.matrixWidth * this.tileWidth * this.resolution;}
	public double getTileMatrixHeightInMapUnits() {return this.matrixHeight * this.tileHeight * this.resolution;}
	
	/**
	 * Returns true as soon as any range contains both x and y inclusively; the loop stops there,
	 * so a later range cannot reset the result.
	 */
	public boolean isInsideLimits(TileInfo tileInfo) {
		boolean exit = false;
		for (int i = 0; !exit && i < this.limits.length; i++)
			if ((this.limits[i][0] <= tileInfo.getX()) && (tileInfo.getX() <= this.limits[i][2]) &&
				(this.limits[i][1] <= tileInfo.getY()) && (tileInfo.getY() <= this.limits[i][3]))
		 		exit = true;
		 	else
		 		exit = false;
		return exit;
	}
	
	/**
	 * Rows counted from the bottom rise from minY; rows counted from the top fall from maxY, so
	 * top row y spans maxY-(y+1)*h to maxY-y*h. With maxY 1000 and 256-unit tiles, top-left row 0
	 * gives y from 744 to 1000.
	 */
	public double[] getBoundingBox(TileInfo tileInfo) {
		double[] boundingBox = new double[4];
		
		if (tileInfo.getOrigin().compareTo(TileInfo.ORIGIN_BOTTOM_LEFT_CORNER) == 0) {
			boundingBox[0] = this.boundingBox[0] + (double)tileInfo.getX() * this.getTileWidthInMapUnits(); 
			boundingBox[1] = this.boundingBox[1] + (double)tileInfo.getY() * this.getTileHeightInMapUnits();
			boundingBox[2] = boundingBox[0] + this.getTileWidthInMapUnits() * 1.0; 
			boundingBox[3] = boundingBox[1] + this.getTileHeightInMapUnits() * 1.0;
		}
		else {
			boundingBox[0] = this.boundingBox[0] + (double)tileInfo.getX() * this.getTileWidthInMapUnits(); 
			boundingBox[1] = this.boundingBox[3] - (double)(tileInfo.getY() + 1) * this.getTileHeightInMapUnits();
			boundingBox[2] = boundingBox[0] + this.getTileWidthInMapUnits() * 1.0; 
			boundingBox[3] = boundingBox[1] + this.getTileHeightInMapUnits() * 1.0;
		}
		
		return boundingBox;
	}
	
	/**
	 * Reverses getBoundingBox: checks the box size, snaps its min corner to a grid cell, converts
	 * the row to top-left counting, checks the limits, then converts to the caller's origin.
	 */
	public TileInfo getTileInfo(double[] boundingBox, String origin) throws TileServerException {
		/* COMPROBAMOS LA ANCHURA Y LA ALTURA DE LA BOUNDING BOX */
		int boundingBoxWidth = (int) ((boundingBox[2] - boundingBox[0]) / this.resolution);
		int boundingBoxHeight = (int) ((boundingBox[3] - boundingBox[1]) / this.resolution);
		if (Math.abs(this.tileWidth - boundingBoxWidth) > 1 ||	Math.abs(this.tileHeight - boundingBoxHeight) > 1) {
			String code = "", message = "Nivel de zoom incorrecto";
			throw new TileServerException(code, message);
		}
		
		/* COMPROBACION PARA LA COORDENADA X */
		long x; {
			double tileWidth = this.getTileWidthInMapUnits();
			// errorX is the distance from the matrix origin modulo the tile width. A remainder
			// within one resolution of either tile edge is rounded onto that edge, and anything
			// between throws. Example: tile width 256 and resolution 1, offset 256.5 gives error
			// 0.5 and floor(1.002) = 1; offset 255.5 gives error 255.5 > 255 and ceil(0.998) = 1;
			// offset 100 throws.
			double errorX = Math.abs(boundingBox[0] - this.boundingBox[0]) % tileWidth;
			// Left of the origin the quotient is negative, so ceil and floor swap roles to still
			// reach the nearer edge.
			if (boundingBox[0] < this.boundingBox[0]) {
				if (errorX <= this.resolution)
					x = (long) Math.ceil((boundingBox[0] - this.boundingBox[0]) / tileWidth);
				else if (errorX <= (tileWidth - this.resolution))
					throw new TileServerException("Xmin no coincide con el Xmin de ning\uFFFDn tile del mapa");
				else
					x = (long) Math.floor((boundingBox[0] - this.boundingBox[0]) / tileWidth); 
			}
			else {
				if (errorX <= this.resolution)
					x = (long) Math.floor((boundingBox[0] - this.boundingBox[0]) / tileWidth);
				else if (errorX <= (tileWidth - this.resolution))
					throw new TileServerException("Xmin no coincide con el Xmin de ning\uFFFDn tile del mapa");
				else
					x = (long) Math.ceil((boundingBox[0] - this.boundingBox[0]) / tileWidth); 
			}
		}
		
		/* COMPROBACION PARA LA COORDENADA Y */
		long y; {
			double tileHeight = this.getTileHeightInMapUnits();
			// Same snapping as for x, but measured up from the matrix minY, so y first counts rows
			// from the bottom.
			double errorY = Math.abs(boundingBox[1] - this.boundingBox[1]) % tileHeight;
			if (boundingBox[1] < this.boundingBox[1]) {
				if (errorY <= this.resolution)
					y = (long) Math.ceil((boundingBox[1] - this.boundingBox[1]) / tileHeight);
				else if (errorY <= (tileHeight - this.resolution))
					throw new TileServerException("Ymin no coincide con el Ymin de ning\uFFFDn tile del mapa");
				else
					y = (long) Math.floor((boundingBox[1] - this.boundingBox[1]) / tileHeight); 
			}
			else {
				if (errorY <= this.resolution)
					y = (long) Math.floor((boundingBox[1] - this.boundingBox[1]) / tileHeight);
				else if (errorY <= (tileHeight - this.resolution))
					throw new TileServerException("Ymin no coincide con el Ymin de ning\uFFFDn tile del mapa");
				else
					y = (long) Math.ceil((boundingBox[1] - this.boundingBox[1]) / tileHeight); 
			}
		}
		// Converts the bottom-counted row to a top-counted row; in a 4-row matrix, bottom row 0
		// becomes row 3.
		y = this.matrixHeight - 1 - y;
		
		
		/* CREAMOS LA INSTANCIA DE TILE_INFO */
		TileInfo tileInfo = new TileInfo(TileInfo.ORIGIN_TOP_LEFT_CORNER, x, y, this.zoomLevel);
		// Limits are checked in top-left terms before any conversion. Any requested origin other
		// than TOP_LEFT_CORNER, compared without regard to case, is returned as bottom-left.
		if (this.isInsideLimits(tileInfo) == false) {
			String code = "", message = "Tile fuera de los l\uFFFDmites del mapa";
			throw new TileServerException(code, message);
		}
		else if (origin.toUpperCase().compareTo(TileInfo.ORIGIN_TOP_LEFT_CORNER) != 0)
			tileInfo = this.transform(tileInfo, TileInfo.ORIGIN_BOTTOM_LEFT_CORNER);
		
		return tileInfo;
	}
	
	/**
	 * Copies the tile when the origins already match. Otherwise it flips the row, and both
	 * branches use the same formula because the flip undoes itself: with 4 rows, y=1 becomes 2 and
	 * 2 becomes 1. The target origin is compared case-sensitively here.
	 */
	public TileInfo transform(TileInfo tileInfo, String origin) {
		if (tileInfo.getOrigin().compareTo(origin) == 0)
			return new TileInfo(origin, tileInfo.getX(), tileInfo.getY(), tileInfo.getZoomLevel());
		else if (origin.compareTo(TileInfo.ORIGIN_TOP_LEFT_CORNER) == 0)
			return new TileInfo(origin, tileInfo.getX(), (this.matrixHeight - 1 - tileInfo.getY()), tileInfo.getZoomLevel());
		else
			return new TileInfo(origin, tileInfo.getX(), (this.matrixHeight - 1 - tileInfo.getY()), tileInfo.getZoomLevel());
	}
	
	/**
	 * Takes a tile-index range [x0, y0, x1, y1] and returns the map box [minX, minY, maxX, maxY]
	 * covering its two corner tiles.
	 */
	public double[] toMapUnits(long [] boundingBox, String origin) {
		double[] mapBox;
		
		if (origin.compareTo(TileInfo.ORIGIN_BOTTOM_LEFT_CORNER) == 0) {
			double[] bottomLeft = this.getBoundingBox(new TileInfo(origin, boundingBox[0], boundingBox[1], this.zoomLevel));
			double[] topRight = this.getBoundingBox(new TileInfo(origin, boundingBox[2], boundingBox[3], this.zoomLevel));
			mapBox = new double[] {bottomLeft[0], bottomLeft[1], topRight[2], topRight[3]};
		}
		else {
			// In top-left counting the first corner is the top-left tile and the second the
			// bottom-right, so minY comes from the second tile and maxY from the first.
			double[] topLeft = this.getBoundingBox(new TileInfo(origin, boundingBox[0], boundingBox[1], this.zoomLevel));
			double[] bottomRight = this.getBoundingBox(new TileInfo(origin, boundingBox[2], boundingBox[3], this.zoomLevel));
			mapBox = new double[] {topLeft[0], bottomRight[1], bottomRight[2], topLeft[3]};
		}
		
		return mapBox;
	}
	
	@Override
	public String toString() {
		String text = this.getClass().getSimpleName() + ":\n";
		text += " - identificador: " + this.identifier + "\n";
		text += " - nivel de zoom: " + this.zoomLevel + "\n";
		text += " - denominador de escala: " + this.scaleDenominator + "\n";
		text += " - resolucion: " + this.resolution + "\n";
		text += " - esquina superior izquierda: (" + this.topLeftCorner[0] + ", " + this.topLeftCorner[1] + ")\n";
		text += " - anchura tile: " + this.tileWidth + " pixeles\n";
		text += " - altura tile: " + this.tileHeight + " pixeles\n";
		text += " - anchura matriz: " + this.matrixWidth + " tiles\n";
		text += " - altura matriz: " + this.matrixHeight + " tiles\n";
		text += " - bounding box: (" + this.boundingBox[0] + ", " + this.boundingBox[1] + ", " + this.boundingBox[2] + ", " + this.boundingBox[3] + ")\n";
		text += " - limites (uds. tile):";
		for (int i = 0; i < this.limits.length; i++)
			text += " [" + this.limits[i][0] + ", " + this.limits[i][1] + ", " + this.limits[i][2] + ", " + this.limits[i][3] + "]";
		text += "\n";
		text += " - limites (uds. mapa):";
		// Each limits row is read as top-left tile indices and shown as a map-unit box.
		for (int i = 0; i < this.limits.length; i++) {
			double[] boundingBox = this.toMapUnits(this.limits[i], TileInfo.ORIGIN_TOP_LEFT_CORNER);
			text += " [" + boundingBox[0] + ", " + boundingBox[1] + ", " + boundingBox[2] + ", " + boundingBox[3] + "]";
		}
		return text;
	}
}
