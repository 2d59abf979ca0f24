/*
 * LineString is a Curve flagged as resizable and as a line type, and it answers hit tests and
 * distance queries over its points. The intersection tests take sorted segments from
 * getSortedSegments and skip pairs whose bounds, widened by tolerance, cannot overlap in x or y.
 * Only the pairs left are passed to segmentsIntersect for the exact test. A single point is
 * handled as a zero-length segment whose two ends are that same point. Distance queries run
 * distanceToSegment over the sorted segments, keep the smallest result and stop early at zero.
 */
package com.android.gsl_map_lib.geometry;

import com.android.gsl_map_lib.Geometry;

import java.util.ArrayList;

public class LineString extends Curve {
	public LineString() {
		super();
		// Each constructor calls init after super, so the resizable and line-type flags are set
		// whichever overload builds the object.
		this.init();
	}

	public LineString(String projection) {
		super(projection);
		this.init();
	}

	public LineString(ArrayList<Geometry> points) {
		super(points);
		this.init();
	}

	public LineString(ArrayList<Geometry> points, String projection) {
		super(points, projection);
		this.init();
	}

	public LineString(boolean drawSegments) {
		super(drawSegments);
		this.init();
	}

	public LineString(String projection, boolean drawSegments) {
		super(projection, drawSegments);
		this.init();
	}

	public LineString(ArrayList<Geometry> points, boolean drawSegments) {
		super(points, drawSegments);
		this.init();
	}

	public LineString(ArrayList<Geometry> points, String projection, boolean drawSegments) {
		super(points, projection, drawSegments);
		this.init();
	}

	public LineString(ArrayList<Geometry> points, String projection, boolean drawSegments,
			GeometrySegmentStyle segmentStyle) {
		super(points, projection, drawSegments, segmentStyle);
		this.init();
	}

	@Override
	protected void init() {
		resizable = true;
		this._lineType = true;
	}

	@Override
	public LineString clone() {
		// Components are cloned through cloneComponents, and a null projection falls back to
		// "EPSG:4326"; the drawing flag and segment style are passed to the new LineString as they
		// are.
		return new LineString(cloneComponents(this._components),
				(this._projection != null) ? new String(this._projection) : "EPSG:4326", this._drawSegments,
				this._drawSegmentStyle);
	}

	@Override
	public boolean intersects(Geometry geometry, double tolerance) {
		boolean intersects = false;
		if (geometry instanceof Rectangle) {
			// A Rectangle runs its own test with this line as the argument, so that logic exists
			// only once.
			intersects = geometry.intersects(this, tolerance);
		} else if (geometry instanceof LineString || geometry instanceof LinearRing || geometry instanceof Point) {
			// if point, create one segement, to simplify the code
			// holds sorted LineString arrays
			ArrayList<ArrayList<Point>> segs1 = getSortedSegments();
			ArrayList<ArrayList<Point>> segs2;
			// A point becomes a segment whose two ends are that point, so the same pruning and
			// segmentsIntersect can handle it as well as lines and rings.
			if (geometry instanceof Point) {
				segs2 = new ArrayList<ArrayList<Point>>();
				ArrayList<Point> segment = new ArrayList<Point>();
				segment.add((Point) geometry);
				segment.add((Point) geometry);
				segs2.add(segment);
			} else if (geometry instanceof LineString) {
				segs2 = ((LineString) geometry).getSortedSegments();
			} else {
				segs2 = ((LinearRing) geometry).getSortedSegments();
			}
			double seg1x1, seg2x1, seg1x2, seg2x2;
			double seg1y1, seg2y1, seg1y2, seg2y2;
			ArrayList<Point> seg1 = new ArrayList<Point>();
			ArrayList<Point> seg2 = new ArrayList<Point>();
			for (int i = 0, len = segs1.size(); i < len; i++) {
				seg1 = segs1.get(i);
				seg1x1 = seg1.get(0).getX();
				seg1x2 = seg1.get(1).getX();
				seg1y1 = seg1.get(0).getY();
				seg1y2 = seg1.get(1).getY();
				for (int j = 0, jlen = segs2.size(); j < jlen; j++) {
					seg2 = segs2.get(j);
					seg2x1 = seg2.get(0).getX();
					seg2x2 = seg2.get(1).getX();
					// to add to tolerance, flip the sign so it adds to the
					// distance
					if (seg2x1 - tolerance > seg1x2) {
						// break if we need to go farther to the right
						break;
					}
					// This skips seg2 when it ends left of seg1's start even after tolerance is
					// added. For example, with seg2x2 = 1, tolerance = 0.5 and seg1x1 = 2, 1.5 <
					// 2, so the pair is skipped. The break just above assumes later seg2 entries
					// start no farther left.
					if (seg2x2 + tolerance < seg1x1) {
						// continue to see if we need to try another segment
						continue;
					}
					seg2y1 = seg2.get(0).getY();
					seg2y2 = seg2.get(1).getY();
					// This skips the pair when the two y ranges do not overlap, even with each
					// widened by tolerance. For example, seg2 y in [5,6], seg1 y in [0,4] and
					// tolerance 0.5 give 4.5 > 4, so the pair is skipped.
					if ((Math.min(seg2y1, seg2y2) - tolerance > Math.max(seg1y1, seg1y2))
							|| (Math.max(seg2y1, seg2y2) + tolerance < Math.min(seg1y1, seg1y2))) {
						// seg1 top and bottom are not in our range.
						continue;
					}
					// Only pairs whose tolerance-widened boxes overlap reach this exact test, and
					// the first hit ends the search.
					if (segmentsIntersect(seg1, seg2, tolerance)) {
						intersects = true;
						break;
					}
				}
				// The inner break only leaves the j loop, so this check also ends the outer loop
				// once a hit is found.
				if (intersects) {
					break;
				}
			}
		} else {
			// Any other geometry type answers the test itself, with this line passed in.
			intersects = geometry.intersects(this, tolerance);
		}

		return intersects;
	}

	@Override
	public boolean intersects(double coordX, double coordY, String projection, double tolerance) {
		boolean intersects = false;
		// holds sorted LineString arrays
		ArrayList<ArrayList<Point>> segs1 = getSortedSegments();
		ArrayList<ArrayList<Point>> segs2 = new ArrayList<ArrayList<Point>>();
		ArrayList<Point> segment = new ArrayList<Point>();
		// The coordinates are wrapped in one Point in the given projection and used as both ends
		// of a single zero-length segment, which reuses the segment-pair scan.
		Point point = new Point(coordX, coordY, projection);
		segment.add(point);
		segment.add(point);
		segs2.add(segment);
		double seg1x1, seg2x1, seg1x2, seg2x2;
		double seg1y1, seg2y1, seg1y2, seg2y2;
		ArrayList<Point> seg1;
		ArrayList<Point> seg2 = new ArrayList<Point>();
		for (int i = 0, len = segs1.size(); i < len; i++) {
			seg1 = segs1.get(i);
			seg1x1 = seg1.get(0).getX();
			seg1x2 = seg1.get(1).getX();
			seg1y1 = seg1.get(0).getY();
			seg1y2 = seg1.get(1).getY();
			for (int j = 0, jlen = segs2.size(); j < jlen; j++) {
				seg2 = segs2.get(j);
				seg2x1 = seg2.get(0).getX();
				seg2x2 = seg2.get(1).getX();
				// to add to tolerance, flip the sign so it adds to the distance
				if (seg2x1 - tolerance > seg1x2) {
					// break if we need to go farther to the right
					break;
				}
				if (seg2x2 + tolerance < seg1x1) {
					// continue to see if we need to try another segment
					continue;
				}
				seg2y1 = seg2.get(0).getY();
				seg2y2 = seg2.get(1).getY();
				if ((Math.min(seg2y1, seg2y2) - tolerance > Math.max(seg1y1, seg1y2))
						|| (Math.max(seg2y1, seg2y2) + tolerance < Math.min(seg1y1, seg1y2))) {
					// seg1 top and bottom are not in our range.
					continue;
				}
				if (segmentsIntersect(seg1, seg2, tolerance)) {
					intersects = true;
					break;
				}
			}
			if (intersects) {
				break;
			}
		}
		// These temporary lists are emptied before returning; the Point they held is not changed.
		seg2.clear();
		segment.clear();
		return intersects;
	}

	@Override
	public ArrayList<Point> getVertices(Boolean nodes) {
		ArrayList<Point> vertices = new ArrayList<Point>();
		// Both null and false return every component; true returns only the first and last, which
		// needs at least one component or get(0) throws.
		if (nodes == null) {
			for (int i = 0, l = this._components.size(); i < l; i++) {
				vertices.add((Point) this._components.get(i));
			}
		} else if (nodes) {
			vertices.add((Point) this._components.get(0));
			vertices.add((Point) this._components.get(this._components.size() - 1));
		} else {
			for (int i = 0, l = this._components.size(); i < l; i++) {
				vertices.add((Point) this._components.get(i));
			}
		}
		return vertices;
	}

	@Override
	public Double distanceTo(Geometry geometry) {
		Double result = null;
		Double best = null;
		Double min = null;
		if (geometry != null && geometry instanceof Point) {
			ArrayList<ArrayList<Point>> segs = getSortedSegments();
			double x = ((Point) geometry).getX();
			double y = ((Point) geometry).getY();
			ArrayList<Point> seg;

			for (int i = 0, len = segs.size(); i < len; i++) {
				seg = segs.get(i);
				result = distanceToSegment((Point) geometry, seg);
				// The smallest distance found so far is kept, and a distance of zero ends the scan
				// because nothing can be closer.
				if (min == null || result < min) {
					min = result;
					best = result;
					if (min == 0.0)
						break;
				} else if (seg.get(0).getX() > x && ((y > seg.get(0).getY() && y < seg.get(1).getY())
						|| (y < seg.get(0).getY() && y > seg.get(1).getY()))) {
					// The scan stops here when this segment was not closer, its first end lies
					// right of the point, and the point's y lies strictly between the segment's
					// two end y values.
					break;
				}
			}
			if (best == null) {
				best = result; // make best something instead of null
			}
		} else if (geometry instanceof LineString) {
			// For two lines, any pair of crossing segments makes the distance 0. Otherwise the
			// distance is measured from the first end of each of this line's segments to each
			// segment of the other line.
			ArrayList<ArrayList<Point>> segs0 = getSortedSegments();
			ArrayList<ArrayList<Point>> segs1 = ((LineString) geometry).getSortedSegments();
			ArrayList<Point> seg0 = null;
			ArrayList<Point> seg1;
			double[] intersectionValues;
			double x0, y0;
			String proj0;
			for (int i = 0, len = segs0.size(), len1 = segs1.size(); i < len; i++) {
				seg0 = segs0.get(i);
				x0 = seg0.get(0).getX();
				y0 = seg0.get(0).getY();
				proj0 = seg0.get(0).getProjection();
				for (int j = 0; j < len1; j++) {
					seg1 = segs1.get(j);
					intersectionValues = segmentsIntersectPointArray(seg0, seg1, 0.0);
					if (intersectionValues != null) {
						min = 0.0;
						best = 0.0;
						// Setting i to len makes the outer loop condition fail once the inner loop
						// breaks, which ends both loops.
						i = len;
						break;
					} else {
						result = distanceToSegment(x0, y0, proj0, seg1);
						if (min == null || result < min) {
							min = result;
							best = min;
						}
					}
				}
			}
			// Only the first ends of segments were measured, so the second end of the last scanned
			// segment is also checked against the whole other geometry, and it replaces best if it
			// is nearer.
			if (min != null && min != 0.0 && seg0 != null) {
				double dist = ((Geometry) geometry).distanceTo(seg0.get(1).getX(), seg0.get(1).getY(),
						seg0.get(1).getProjection());
				if (dist < min) {
					best = dist;
				}
			}
		} else if (geometry != null) {
			// Other geometry types compute the distance themselves
			best = geometry.distanceTo(this);
		}

		return best;
	}

	@Override
	public Double distanceTo(double coordX, double coordY, String projection) {
		// Runs the same scan and early stops as the Point case, but takes raw coordinates in the
		// given projection, so no Point is built.
		Double result = null;
		Double best = null;
		Double min = null;
		ArrayList<ArrayList<Point>> segs = getSortedSegments();
		ArrayList<Point> seg;
		for (int i = 0, len = segs.size(); i < len; i++) {
			seg = segs.get(i);
			result = distanceToSegment(coordX, coordY, projection, seg);
			if (min == null || result < min) {
				min = result;
				best = result;
				if (min == 0.0) {
					break;
				}
			} else if (seg.get(0).getX() > coordX && ((coordY > seg.get(0).getY() && coordY < seg.get(1).getY())
					|| (coordY < seg.get(0).getY() && coordY > seg.get(1).getY()))) {
				break;
			}
		}
		if (best == null) {
			best = result;
		}
		return best;
	}
}
