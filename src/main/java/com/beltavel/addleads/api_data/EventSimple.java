/*
 * Holds one event's short and long display strings, its name and its id, built either directly or
 * from a JSON object that carries those four string values.
 */
package com.beltavel.addleads.api_data;

import org.json.simple.JSONObject;

public class EventSimple {
	public String displayStringShort, displayStringLong;
	public String name;
	public String eventId; 

	public EventSimple(String displayStringShort, String displayStringLong, String name, String eventId) {
		this.displayStringShort = displayStringShort;
		this.displayStringLong = displayStringLong;
		this.name = name;
		this.eventId = eventId;
	} 

	/**
	 * Reads the keys displayStringShort, displayStringLong, name and eventId and passes them to
	 * the constructor in that order.
	 */
	public static EventSimple fromJson(JSONObject o) {
		return new EventSimple(o.getString("displayStringShort"), o.getString("displayStringLong"), o.getString("name"), o.getString("eventId") );
	}

	@Override
	public String toString() {
		return "EventSimple [displayStringShort=" + displayStringShort + ", displayStringLong=" + displayStringLong + ", name=" + name
				+ ", eventId=" + eventId + ", type=" + "]";
	}	


}
