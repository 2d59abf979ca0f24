/*
 * Maps one map point of interest from JSON, with "geometry" bound to a Point and "properties" to a
 * Feature. Most accessors forward to those two objects, so they throw NullPointerException if
 * either key was missing. The icon URL is not read from JSON; Category.setPois sets it.
 */
package es.valnerix.mapajovenes.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class POI {

	@JsonProperty("geometry")
	Point geometry;

	@JsonProperty("properties")
	Feature feature;

	@JsonIgnore
	String iconUrl;

	public Point getGeometry() {
		return geometry;
	}

	public Feature getFeature() {
		return feature;
	}

	@JsonIgnore
	public String getId() {
		return feature.getId();
	}

	@JsonIgnore
	public String getName() {
		return feature.getName();
	}

	@JsonIgnore
	public String getUrl() {
		return feature.getUrl();
	}

	@JsonIgnore
	public String getDescription() {
		return feature.getDescription();
	}

	@JsonIgnore
	public List<Comment> getComments() {
		return feature.getComments();
	}

	@JsonIgnore
	public double[] getCoordinates() {
		return geometry.getCoordinates();
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	/**
	 * Reads the value that Category.setPois or setCategory stored on the feature, or a string
	 * "category" from the JSON.
	 */
	public String getCategory() {
		return feature.getCategoryValue();
	}

	public void setCategory(String category) {
		feature.setCategoryValue(category);
	}

	@JsonIgnore
	public void setEquipment(final boolean equipment) {
		// Passing true replaces the feature's description with its address.
		feature.setEquipment(equipment);
	}

	@JsonIgnore
	public boolean isEquipment() {
		return feature.isEquipment();
	}
	
	@JsonIgnore
	public String getImageUrl() {
		return feature.getImageUrl();
	}

}
