/*
 * Describes one form field: its type, label, tooltip, internal name, whether it is required, its
 * sort key, its allowed values, its length bounds and an optional option group built from a JSON
 * array.
 */
package com.beltavel.addleads.api_data;

import java.io.Serializable;
import java.util.LinkedHashMap;

import org.json.simple.JSONArray;

public class FormElements implements Serializable {
	public String type,  fieldType,  fieldInternalName,  fieldTooltip,  fieldLabel;
	public boolean fieldRequired;
	public long fieldSort;
	public OptGroup optGroup = null;
	public int minLength = 0, maxLength = 10000;
	public LinkedHashMap<String, String> fieldValues;
	
	/**
	 * A negative min or maxL keeps the defaults, so maxL -1 leaves maxLength at 10000 and min -1
	 * leaves minLength at 0; a null optgroup leaves optGroup null, otherwise the group is built
	 * with this field as its owner.
	 */
	public FormElements(String t, String ft, String in, String tt, String fl, boolean fr, long fifs, LinkedHashMap<String, String> fieldval, JSONArray optgroup, int min, int maxL) {
		type = t; fieldType = ft; fieldInternalName = in;
		fieldTooltip = tt; fieldLabel = fl; fieldRequired = fr;
		fieldSort = fifs;  fieldValues = fieldval;
		if (optgroup != null)
			optGroup = new OptGroup(this, optgroup);
		if (maxL >= 0) 
			maxLength = maxL;
		if (min >= 0)
			minLength = min;
	}


	@Override
	public String toString() {
		return "FormElements{" +
				"type='" + type + '\'' +
				", fieldType='" + fieldType + '\'' +
				", fieldInternalName='" + fieldInternalName + '\'' +
				", fieldTooltip='" + fieldTooltip + '\'' +
				", fieldLabel='" + fieldLabel + '\'' +
				", fieldRequired=" + fieldRequired +
				", fieldSort=" + fieldSort +
				", optGroup=" + optGroup +
				", minLength=" + minLength +
				", maxLength=" + maxLength +
				", fieldValues=" + fieldValues +
				'}';
	}
}
