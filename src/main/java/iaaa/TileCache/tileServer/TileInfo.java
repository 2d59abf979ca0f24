/*
 * Tile address made of column x, row y and zoom level z, plus an optional origin naming the corner
 * the row count starts from. The origin is one of two constant strings, compared without regard to
 * case.
 */
package iaaa.TileCache.tileServer;

public class TileInfo {
	public static String ORIGIN_TOP_LEFT_CORNER = "TOP_LEFT_CORNER";
	public static String ORIGIN_BOTTOM_LEFT_CORNER = "BOTTOM_LEFT_CORNER";
	
	private String origin;
	private long x,
	y;
	private int z;
	
	/**
	 * Leaves origin null.
	 */
	public TileInfo(long x, long y, int z) {
		this.x = x; this.y = y; this.z = z;
	}
	
	/**
	 * The input is upper-cased before comparison, so "top_left_corner" matches; any other string
	 * leaves origin null.
	 */
	public TileInfo (String origin, long x, long y, int z) {
		String originAux = origin.toUpperCase();
		if (originAux.compareTo(ORIGIN_TOP_LEFT_CORNER) == 0)
			this.origin = ORIGIN_TOP_LEFT_CORNER;
		else if (originAux.compareTo(ORIGIN_BOTTOM_LEFT_CORNER) == 0)
			this.origin = ORIGIN_BOTTOM_LEFT_CORNER;
		
		this.x = x; this.y = y; this.z = z;
	}
	
	public String getOrigin() {return this.origin;}
	public int getZoomLevel() {return this.z;}
	public long getX() {return this.x;}
	public long getY() {return this.y;}
}
