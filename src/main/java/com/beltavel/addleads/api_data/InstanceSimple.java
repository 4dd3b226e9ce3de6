/*
 * Holds an instance's id, its name and its list of events, and builds itself from JSON by
 * converting each entry of the events array with EventSimple.fromJson.
 */
package com.beltavel.addleads.api_data;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class InstanceSimple {
	public String instanceId;
	public String name; 
	public ArrayList<EventSimple> events;

	public InstanceSimple(String instanceId, String name, ArrayList<EventSimple> events) {
		this.instanceId = instanceId;
		this.name = name;
		this.events = events;
	}

	public static InstanceSimple fromJson(JSONObject o) {
		String name = o.getString("name");
		String instanceId = o.getString("instanceId");
		ArrayList<EventSimple> eventList = new ArrayList<EventSimple>();
		JSONArray eventsJson = o.getJSONArray("events");
		// The events keep the array's order, and an empty array gives an empty list rather than
		// null.
		for (int i=0;i<eventsJson.size();i++) {
			eventList.add(EventSimple.fromJson(eventsJson.getJSONObject(i)));
		}
		return new InstanceSimple(instanceId, name, eventList);
	}

	@Override
	public String toString() {
		return "InstanceSimple [instanceId=" + instanceId + ", name=" + name + ", events=" + events + "]";
	}

}
