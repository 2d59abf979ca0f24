/*
 * Maps the "properties" object of a POI from JSON, ignoring unknown keys. The phone number sits
 * inside a nested "tel" object. The category is taken only when it arrives as a string. Two fields
 * are set by the app rather than by JSON: categoryFilterValue, which Category.setPois and
 * POI.setCategory write, and the equipment flag. Marking a feature as equipment replaces its
 * description with its address.
 */
package es.valnerix.mapajovenes.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Feature {

	@JsonProperty("id")
	String id;

	@JsonProperty("link")
	String url;

	@JsonProperty("title")
	String name;

	@JsonProperty("description")
	String description;

	@JsonProperty("calle")
	String address;

	@JsonProperty("email")
	String email;

	@JsonProperty("imagen")
	String imageUrl;

	@JsonProperty("tel")
	Telephone telephone;

	@JsonProperty("comments")
	List<Comment> comments;

	@JsonIgnore
	String categoryFilterValue;

	@JsonIgnore
	boolean equipment = false;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getUrl() {
		return url;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<Comment> getComments() {
		return comments;
	}

	public String getAddress() {
		return address;
	}

	public String getEmail() {
		return email;
	}

	/**
	 * Returns null when the JSON had no "tel" object.
	 */
	public String getTelephone() {
		return telephone == null ? null : telephone.telephone;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	@JsonSetter("imagen")
	public void setImageUrl(String imageUrl) {
		// A value starting with a slash gains an "http:" prefix, as in Equipment; null and other
		// values are stored unchanged.
		if (imageUrl != null && imageUrl.startsWith("/")) {
			this.imageUrl = String.format("http:%s", imageUrl);
		} else {
			this.imageUrl = imageUrl;
		}
	}

	@JsonProperty("category")
	public void setCategory(Object category) {
		// Non-string category values, such as objects or arrays, are ignored and leave the
		// previous value in place.
		if (category instanceof String) {
			setCategoryValue((String) category);
		}
	}

	public class Telephone {

		@JsonProperty("tel")
		public String telephone;
	}

	public String getCategoryValue() {
		return categoryFilterValue;
	}

	public void setCategoryValue(String category) {
		this.categoryFilterValue = category;
	}

	public void setEquipment(final boolean equipment) {
		this.equipment = equipment;
		// The description is overwritten with the address, so this only works once the address is
		// loaded. Passing false afterwards does not restore the original description.
		if (equipment) {
			description = address;
		}
	}

	public boolean isEquipment() {
		return equipment;
	}
}
