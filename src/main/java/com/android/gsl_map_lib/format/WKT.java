/*
 * Turns WKT text into geometry objects. parseGeometry joins the lines, reads the leading type word
 * and the body inside its outer parentheses, and passes the body to the parser for that type. Each
 * multi-part parser splits its body into parts, strips their outer parentheses and hands each part
 * to a simpler parser, so MultiPolygon calls Polygon, Polygon calls LineString and LineString
 * calls Point. A null projection always falls back to the inherited _internalProjection. A part
 * that yields null is logged and skipped, so a result can hold fewer components than the text
 * names.
 */
package com.android.gsl_map_lib.format;

import android.util.Log;

import com.android.gsl_map_lib.Format;
import com.android.gsl_map_lib.Geometry;
import com.android.gsl_map_lib.geometry.Collection;
import com.android.gsl_map_lib.geometry.LineString;
import com.android.gsl_map_lib.geometry.LinearRing;
import com.android.gsl_map_lib.geometry.MultiLineString;
import com.android.gsl_map_lib.geometry.MultiPoint;
import com.android.gsl_map_lib.geometry.MultiPolygon;
import com.android.gsl_map_lib.geometry.Point;
import com.android.gsl_map_lib.geometry.Polygon;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The WKT format allows to represent geometries in text format.
 * 
 * Components of the geometries can be separated with different types of spaces.
 */
public class WKT extends Format {
	 /**
	 * This enum contains names of the WKT geometry types
	 */
	public enum WKTGeometryTypes {
		/**
		 * Constant names must equal the uppercased type word exactly, because parseGeometry
		 * converts the word with valueOf.
		 */
		POINT,
		MULTIPOINT,
		LINESTRING,
		MULTILINESTRING,
		POLYGON,
		MULTIPOLYGON,
		GEOMETRYCOLLECTION
	}

	public enum GeometryTypes {
		Point,
		MultiPoint,
		LineString,
		MultiLineString,
		Polygon,
		MultiPolygon,
		Collection
	}
	
	/**
	 * Group 1 is the type word and group 2 is everything between the first "(" and the final ")";
	 * for "POINT (1 2 )" group 2 is "1 2 " with its trailing space, which the per-type parsers
	 * remove with trim.
	 */
	static String REG_EXP_NAME_TYPE_STR = "^\\s*(\\w+)\\s*\\(\\s*(.*)\\s*\\)\\s*$";
	static String REG_EXP_NAME_SPACES = "\\s+";
	/**
	 * Splits "(1 2,3 4),(5 6,7 8)" into "(1 2,3 4" and "5 6,7 8)"; the split consumes the inner
	 * parentheses, and REG_EXP_NAME_TRIM_PARENS later removes the outer ones that remain.
	 */
	static String REG_EXP_NAME_PAREN_COMMA = "\\)\\s*,\\s*\\(";
	static String REG_EXP_NAME_DOUBLE_PAREN_COMMA = "\\)\\s*\\)\\s*,\\s*\\(\\s*\\(";
	/**
	 * Removes at most one leading "(" and one trailing ")" together with the surrounding blanks.
	 * The group is lazy, so the optional ")" is left to \)? and " (1 2) " becomes "1 2".
	 */
	static String REG_EXP_NAME_TRIM_PARENS = "^\\s*\\(?(.*?)\\)?\\s*$";
	
	/**
	 * The method allows to parse a WKT geometry string using the internal
	 * projection of the format.
	 *
	 * @param wkt - the string describing the geometry
	 * @return the parsed Geometry, or null if it cannot be parsed
	 */
	public Geometry parseGeometry(String wkt) {
		return parseGeometry(wkt, null);
	}
	
	/**
	 * A non-null projection overrides the format's internal projection for this geometry and for
	 * every component parsed below it.
	 */
	public Geometry parseGeometry(String wkt, String projection) {
		String internalProjection = projection;
		if (internalProjection == null)
			internalProjection = _internalProjection;
		
		// replace line breaks with spaces
		String wktParsed = wkt.replaceAll("[\\n\\r]", " ");
		Pattern funcPattern = Pattern.compile(REG_EXP_NAME_TYPE_STR);
		Matcher m = funcPattern.matcher(wktParsed);
		// execute pattern
		if (m.matches()) {
			// Uppercasing lets lowercase or mixed-case type words such as "point" match the enum
			// names.
			String type = m.group(1).toUpperCase();
			String str = m.group(2);
			try {
				switch (WKTGeometryTypes.valueOf(type)) {
					case POINT:
						return parsePoint(str, internalProjection);
					case MULTIPOINT:
						return parseMultiPoint(str, internalProjection);
					case LINESTRING:
						return parseLineString(str, internalProjection);
					case MULTILINESTRING:
						return parseMultiLineString(str, internalProjection);
					case POLYGON:
						return parsePolygon(str, internalProjection);
					case MULTIPOLYGON:
						return parseMultiPolygon(str, internalProjection);
					case GEOMETRYCOLLECTION:
						return parseGeometryCollection(str, internalProjection);
					default:
						break;
				}
			} catch (IllegalArgumentException e) {
				Log.e("[WKT]", "parseGeometry: WKT geometry not supported");
			}
		}
		return null;
	}


	public Point parsePoint(String str, String projection) {
		if (str == null || str.isEmpty())
			return null;
		// After trim, the coordinates are split on runs of whitespace, so "1   2\t3" yields three
		// values. Fewer than two values give null.
		String[] coordinates = str.trim().split(REG_EXP_NAME_SPACES);
		// the length of coordinate arrays must be greater than 1
		if (coordinates != null && coordinates.length > 1) {
			Double z = null;

			String internalProjection = projection;
			// if no projection is given use the internal one
			if (internalProjection == null)
				internalProjection = _internalProjection;

			Double x = formatDecimal(Double.parseDouble(coordinates[0]));
			Double y = formatDecimal(Double.parseDouble(coordinates[1]));
			// A third value becomes z, and any values after the third are ignored.
			if (coordinates.length > 2)
				z = formatDecimal(Double.parseDouble(coordinates[2]));
			if (internalProjection != null)
				return z != null ? new Point(x, y, z, internalProjection) : new Point(x, y, internalProjection);
			else
				return z != null ? new Point(x, y, z) : new Point(x, y);
		}
		return null;
	}
	
	public MultiPoint parseMultiPoint(String str, String projection) {
		if (str == null || str.isEmpty())
			return null;
		String internalProjection = projection;
		// if no projection is given use the internal one
		if (internalProjection == null)
			internalProjection = _internalProjection;
		// MULTIPOINT accepts both "1 2, 3 4" and "(1 2), (3 4)". Splitting on commas and trimming
		// the parentheses of each piece turns both forms into plain "x y" strings.
		String[] points = str.trim().split(",");
		ArrayList<Geometry> components = new ArrayList<Geometry>();
		for (String pointStr : points) {
			pointStr = pointStr.replaceAll(REG_EXP_NAME_TRIM_PARENS, "$1");
			Geometry geometry = parsePoint(pointStr, internalProjection);
			if (geometry != null) {
				components.add(geometry);
			} else {
				Log.e("[WKT]", "parseMultiPoint: error parsing component");
			}
		}
		return internalProjection != null ? new MultiPoint(components, internalProjection) : new MultiPoint(components);
	}

	public LineString parseLineString(String str, String projection) {
		if (str == null || str.isEmpty())
			return null;
		String internalProjection = projection;
		// if no projection is given use the internal one
		if (internalProjection == null)
			internalProjection = _internalProjection;
		// No parentheses are removed here, so callers must pass a bare coordinate list. Blanks
		// around each point are fine because parsePoint trims.
		String[] points = str.trim().split(",");
		ArrayList<Geometry> components = new ArrayList<Geometry>();
		for (String pointStr : points) {
			Geometry geometry = parsePoint(pointStr, internalProjection);
			if (geometry != null) {
				components.add(geometry);
			} else {
				Log.e("[WKT]", "parseLineString: error parsing component");
			}
		}
		return internalProjection != null ? new LineString(components, internalProjection) : new LineString(components);
	}

	public MultiLineString parseMultiLineString(String str, String projection) {
		if (str == null || str.isEmpty())
			return null;
		String internalProjection = projection;
		// if no projection is given use the internal one
		if (internalProjection == null)
			internalProjection = _internalProjection;
		// A bad number in any line throws out of this loop and aborts the whole geometry, unlike a
		// part that merely returns null and is skipped.
		String[] lines = str.trim().split(REG_EXP_NAME_PAREN_COMMA);
		ArrayList<Geometry> components = new ArrayList<Geometry>();
		for (String line : lines) {
			line = line.replaceAll(REG_EXP_NAME_TRIM_PARENS, "$1");
			Geometry geometry = parseLineString(line, internalProjection);
			if (geometry != null) {
				components.add(geometry);
			} else {
				Log.e("[WKT]", "MultiLineString: error parsing component");
			}
		}
		return internalProjection != null ? new MultiLineString(components, internalProjection) : new MultiLineString(components);
	}

	public Polygon parsePolygon(String str, String projection) {
		if (str == null || str.isEmpty())
			return null;
		String internalProjection = projection;
		// if no projection is given use the internal one
		if (internalProjection == null)
			internalProjection = _internalProjection;
		String[] rings = str.trim().split(REG_EXP_NAME_PAREN_COMMA);
		ArrayList<Geometry> components = new ArrayList<Geometry>();
		ArrayList<Geometry> componentsRing = new ArrayList<Geometry>();
		for (String ring : rings) {
			ring = ring.replaceAll(REG_EXP_NAME_TRIM_PARENS, "$1");
			Geometry geometry = parseLineString(ring, internalProjection);
			// An empty component list is rejected before get(0) is read. The ring is then closed
			// by appending a clone of its first point, so "0 0,1 0,1 1" gives four points and an
			// already closed "0 0,1 0,1 1,0 0" gives five.
			if (geometry != null && !((LineString) geometry).getComponents().isEmpty()) {
				componentsRing = ((LineString) geometry).getComponents();
				// close the ring by repeating its first point
				componentsRing.add(((Point) componentsRing.get(0)).clone());
				if (internalProjection != null)
					components.add(new LinearRing(componentsRing, internalProjection));
				else
					components.add(new LinearRing(componentsRing));
			} else {
				Log.e("[WKT]", "parsePolygon: error parsing component");
			}
		}
		return internalProjection != null ? new Polygon(components, internalProjection) : new Polygon(components);
	}

	public MultiPolygon parseMultiPolygon(String str, String projection) {
		if (str == null || str.isEmpty())
			return null;
		String internalProjection = projection;
		// if no projection is given use the internal one
		if (internalProjection == null)
			internalProjection = _internalProjection;
		// Polygons are separated by "),(" at double depth, so "((a),(b)),((c))" splits into
		// "((a),(b)" and "(c))". After one level of parentheses is trimmed, each piece has the
		// "(...),(...)" ring form that parsePolygon expects.
		String[] polygons = str.trim().split(REG_EXP_NAME_DOUBLE_PAREN_COMMA);
		ArrayList<Geometry> components = new ArrayList<Geometry>();
		for (String polygon : polygons) {
			polygon = polygon.replaceAll(REG_EXP_NAME_TRIM_PARENS, "$1");
			Geometry geometry = parsePolygon(polygon, internalProjection);
			if (geometry != null) {
				components.add(geometry);
			} else {
				Log.e("[WKT]", "parseMultiPolygon: error parsing component");
			}
		}
		return internalProjection != null ? new MultiPolygon(components, internalProjection) : new MultiPolygon(components);
	}
	
	public Collection parseGeometryCollection(String str, String projection) {
		if (str == null || str.isEmpty())
			return null;
		String internalProjection = projection;
		// if no projection is given use the internal one
		if (internalProjection == null)
			internalProjection = _internalProjection;
		// mark the commas that start a new geometry and split on them
		String collectionStr = str.replaceAll(",\\s*([A-Za-z])", "|$1");
		String[] wktArray = collectionStr.trim().split("\\|");
		ArrayList<Geometry> components = new ArrayList<Geometry>();
		for (String element : wktArray) {
			// Each member goes back through parseGeometry, which matches its type word and
			// dispatches it like a top-level geometry, using the already resolved projection.
			Geometry geometry = parseGeometry(element, internalProjection);
			if (geometry != null) {
				components.add(geometry);
			} else {
				Log.e("[WKT]", "parseGeometryCollection: error parsing component");
			}
		}
		return internalProjection != null ? new Collection(components, internalProjection) : new Collection(components);
	}
}
