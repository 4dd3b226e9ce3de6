package com.beltavel.addleads.api_data;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class InstanceSimple {
	public String instanceId;
	public String name; 
	public ArrayList<EventSimple> events;

	public InstanceSimple(String id, String n, ArrayList<EventSimple> e) {
		instanceId = id;
		name = n;
		events = e;
	}

	/**
	 * Events are kept in JSON array order; an empty events array gives an empty list, not null.
	 */
	public static InstanceSimple fromJson(JSONObject o) {
		String n = o.getString("name");
		String id = o.getString("instanceId");
		ArrayList<EventSimple> e = new ArrayList<EventSimple>();
		JSONArray events = o.getJSONArray("events");
		for (int i=0;i<events.size();i++) {
			e.add(EventSimple.fromJson(events.getJSONObject(i)));
		}
		return new InstanceSimple(id, n, e);
	}

	@Override
	public String toString() {
		return "InstanceSimple [instanceId=" + instanceId + ", name=" + name + ", events=" + events + "]";
	}

}
