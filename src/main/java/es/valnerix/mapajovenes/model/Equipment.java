package es.valnerix.mapajovenes.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.Date;
import java.util.List;

public class Equipment {

	@JsonProperty("imagen")
	String imageUrl;

	@JsonProperty("imagenPortada")
	String landscapeImageUrl;

	@JsonProperty("events")
	EventList eventList;

	public String getImageUrl() {
		return imageUrl;
	}

	@JsonSetter("imagen")
	public void setImageUrl(String imageUrl) {
		// The @JsonSetter makes Jackson use this method, so the prefix is applied while parsing
		// and not only on later calls.
		if (imageUrl != null && imageUrl.startsWith("/")) {
			this.imageUrl = String.format("http:%s", imageUrl);
		} else {
			this.imageUrl = imageUrl;
		}
	}

	public String getLandscapeImageUrl() {
		return landscapeImageUrl;
	}

	@JsonSetter("imagenPortada")
	public void setLandscapeImageUrl(String landscapeImageUrl) {
		if (landscapeImageUrl != null && landscapeImageUrl.startsWith("/")) {
			this.landscapeImageUrl = String.format("http:%s", landscapeImageUrl);
		} else {
			this.landscapeImageUrl = landscapeImageUrl;
		}
	}

	public EventList getEventList() {
		return eventList;
	}

	/**
	 * Wrapper matching the JSON shape, in which the events list sits under a "result" key.
	 */
	public static class EventList {
		@JsonProperty("result")
		List<Event> events;

		public List<Event> getEvents() {
			return events;
		}

	}

	public static class Event {

		@JsonProperty("id")
		Long id;

		@JsonProperty("title")
		String title;

		@JsonProperty("startDate")
		Date startDate;

		@JsonProperty("endDate")
		Date endDate;

		public Long getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public Date getStartDate() {
			return startDate;
		}

		public Date getEndDate() {
			return endDate;
		}

	}
}
