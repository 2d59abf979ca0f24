/*
 * Maps a point geometry from JSON as a type string plus a coordinate array. getWKTGeometry renders
 * the first two coordinates in array order as WKT, turning [-3.7, 40.4] into "POINT (-3.7 40.4)".
 */
package es.valnerix.mapajovenes.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class Point {

	@JsonProperty("type")
	String type;

	@JsonProperty("coordinates")
	double coordinates[];

	public String getType() {
		return type;
	}

	public double[] getCoordinates() {
		return coordinates;
	}

	@JsonIgnore
	public String getWKTGeometry() {

		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append("POINT (");
		// It needs at least two coordinates, or it throws ArrayIndexOutOfBoundsException.
		strBuilder.append(coordinates[0]);
		strBuilder.append(" ");
		strBuilder.append(coordinates[1]);
		strBuilder.append(")");

		return strBuilder.toString();
	}
}
