/*
 * Maps a category from JSON ("@id", "title", "icon"). The app attaches its POIs afterwards through
 * setPois, and categories sort by name.
 */
package es.valnerix.mapajovenes.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class Category implements Comparable<Category> {

	@JsonProperty("@id")
	String url;

	@JsonProperty("title")
	String name;

	@JsonProperty("icon")
	String iconUrl;

	@JsonIgnore
	List<POI> pois;

	public String getUrl() {
		return url;
	}

	public String getName() {
		return name;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public List<POI> getPois() {
		return pois;
	}

	public void setPois(List<POI> pois) {
		setPois(pois, null);
	}

	/**
	 * Stamps this category's icon URL on every POI and, when categoryValue is non-null, its
	 * category value too. A null list throws NullPointerException. The list itself is stored, not
	 * a copy.
	 */
	public void setPois(List<POI> pois, String categoryValue) {
		for (POI poi : pois) {
			poi.setIconUrl(iconUrl);
			if (categoryValue != null) {
				poi.setCategory(categoryValue);
			}
		}
		this.pois = pois;
	}

	@Override
	public int compareTo(Category another) {
		return getName().compareTo(another.getName());
	}

}
