/*
 * Maps a comment from JSON, taking the user from "screen_name", the icon URL from "icon" and the
 * text from "description".
 */
package es.valnerix.mapajovenes.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public class Comment {

	@JsonProperty("screen_name")
	String user;

	@JsonProperty("icon")
	String iconUrl;

	@JsonProperty("description")
	String text;

	public String getUser() {
		return user;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getText() {
		return text;
	}

}
