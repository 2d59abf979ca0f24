/*
 * Describes a tiled layer: its identity, style, format, named dimensions, CRS, overall bounding
 * box and one TileMatrixInfo per zoom level. The constructor upper-cases dimension names and, when
 * no bounding box is given, takes the union of the matrices' boxes. Tile-level calls pick the
 * matrix by using the tile's zoom level as an array index and delegate to it.
 */
package iaaa.TileCache.tileServer;

public class TileMatrixSetInfo {
	public static String ORIGIN_TOP_LEFT_CORNER = TileInfo.ORIGIN_TOP_LEFT_CORNER;
	public static String ORIGIN_BOTTOM_LEFT_CORNER = TileInfo.ORIGIN_BOTTOM_LEFT_CORNER;
	
	private String identifier;
	private String title;
	private String layer;
	private String style;
	private String format;
	/**
	 * Each entry is a name/value pair, with the name upper-cased in the constructor; null becomes
	 * an empty array.
	 */
	private String[][] dimensions;
	private String CRS;
	private double[] boundingBox;
	private String wellKnownScaleSet;
	/**
	 * Array position is used as the zoom level by getBoundingBox and transform.
	 */
	private TileMatrixInfo[] tileMatrixInfos;
	
	public TileMatrixSetInfo(String identifier, String title, String layer, String style, String format, String[][] dimensions, String CRS, double[] boundingBox, String wellKnownScaleSet, TileMatrixInfo[] tileMatrixInfos) {
		this.identifier = identifier;
		this.title = title;
		this.layer = layer;
		this.style = style;
		this.format = format;
		this.dimensions = dimensions;
		if(this.dimensions == null)
			this.dimensions = new String[0][2];
		else
			for(int i = 0; i < this.dimensions.length; i++)
				this.dimensions[i][0] = this.dimensions[i][0].toUpperCase();
		this.CRS = CRS;
		this.boundingBox = boundingBox;
		this.wellKnownScaleSet = wellKnownScaleSet;
		this.tileMatrixInfos = tileMatrixInfos;
		
		// The union of all matrix boxes needs at least one matrix. For boxes [0, 488, 512, 1000]
		// and [0, 744, 256, 1000] it is [0, 488, 512, 1000].
		if (this.boundingBox == null) {
			double xMin = tileMatrixInfos[0].getBoundingBox()[0];
			double yMin = tileMatrixInfos[0].getBoundingBox()[1];
			double xMax = tileMatrixInfos[0].getBoundingBox()[2];
			double yMax = tileMatrixInfos[0].getBoundingBox()[3];
			
			for (int i = 1; i < tileMatrixInfos.length; i++) {
				if (tileMatrixInfos[i].getBoundingBox()[0] < xMin)
					xMin = tileMatrixInfos[i].getBoundingBox()[0];
				if (tileMatrixInfos[i].getBoundingBox()[1] < yMin)
					yMin = tileMatrixInfos[i].getBoundingBox()[1];
				if (tileMatrixInfos[i].getBoundingBox()[2] > xMax)
					xMax = tileMatrixInfos[i].getBoundingBox()[2];
				if (tileMatrixInfos[i].getBoundingBox()[3] > yMax)
					yMax = tileMatrixInfos[i].getBoundingBox()[3];
			}
			
			this.boundingBox = new double[4];
			this.boundingBox[0] = xMin;
			this.boundingBox[1] = yMin;
			this.boundingBox[2] = xMax;
			this.boundingBox[3] = yMax;
		}
	}
	
	public String getIdentifier() {return this.identifier;}
	public String getTitle() {return this.title;}
	public String getLayer() {return this.layer;}
	public String getStyle() {return this.style;}
	public String getFormat() {return this.format;}
	public String[][] getDimensions() {return this.dimensions;}
	public String getCRS() {return this.CRS;}
	public String getWellKnownScaleSet() {return this.wellKnownScaleSet;}
	public TileMatrixInfo[] getTileMatrixInfos() {return this.tileMatrixInfos;}
	public double[] getBoundingBox() {return this.boundingBox;}
	
	/**
	 * Zoom 2 reads tileMatrixInfos[2]; a zoom level outside the array bounds throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public double[] getBoundingBox(TileInfo tileInfo) {
		return this.tileMatrixInfos[tileInfo.getZoomLevel()].getBoundingBox(tileInfo);
	}
	
	public TileInfo transform(TileInfo tileInfo, String origin) {
		return this.tileMatrixInfos[tileInfo.getZoomLevel()].transform(tileInfo, origin);
	}
	
	@Override
	public String toString() {
		String text = this.getClass().getSimpleName() + ":\n";
		text += " - identificador: " + this.identifier + "\n";
		text += " - titulo: " + this.title + "\n";
		text += " - capa: " + this.layer + "\n";
		text += " - estilo: " + this.style + "\n";
		text += " - formato: " + this. format + "\n";
		text += " - dimensiones: " + "\n";
		for(int i = 0; i < this.dimensions.length; i++)
			text += "    " + this.dimensions[i][0] + ": " + this.dimensions[i][1] + "\n";
		text += " - CRS: " + this.CRS + "\n";
		text += " - well known scale set: " + this.wellKnownScaleSet + "\n";
		text += " - bounding box: (" + this.boundingBox[0] + ", " + this.boundingBox[1] + ", " + this.boundingBox[2] + ", " + this.boundingBox[3] + ")\n";
		text += " - tile matrices: \n";
		// Appends each matrix's own description, separated by newlines but with none after the
		// last.
		for(int i = 0; i < this.tileMatrixInfos.length; i++) {
			text += this.getTileMatrixInfos()[i].toString();
			if(i < this.tileMatrixInfos.length-1) text += "\n";
		}
		return text;
	}
}
