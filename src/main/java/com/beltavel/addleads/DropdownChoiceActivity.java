package com.beltavel.addleads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltavel.addleads.api_data.FormElements;
import com.beltavel.addleads.api_data.OptGroup;
import com.beltavel.addleads.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows the values of formElement.fieldValues, grouped by its optGroup if one is present, and
 * returns the key of the tapped value.
 */
public class DropdownChoiceActivity extends Activity
{
	// The request codes for dropdown selections outside and inside element boxes
	public static final int REQUEST_CODE_OUTSIDE_ELEMENT = 44;
	/**
	 * Results that arrive with this code are passed on unchanged to the caller of this screen.
	 */
	private static final int REQUEST_CODE_INSIDE_ELEMENT = 43;
	private FormElements formElement;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		((AddLeadsApplication)getApplication()).applyTheme(this);
		
		// call superclass method
		super.onCreate(savedInstanceState);

		// Initialize
		setContentView(R.layout.activity_dropdown_choice);

		// Force portrait mode
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("formElement")) {
			formElement = (FormElements) getIntent().getExtras().getSerializable("formElement");
		}
		
		LinearLayout dropdown_list = findViewById(R.id.dropdown_list);
		
		// formElement is only set from the "formElement" extra. Groups with multiple elements each
		// get their own sorted section, in optGroup order. Single-item groups are collected into
		// one "general" section.
		if (formElement.optGroup != null) {
			// Create the general category (everything that does not belong to a subcategory)
			ArrayList<String> generalCategoryChoices = new ArrayList<String>(); 

			// Add all categories from the optGroup given for this field
			for (OptGroup.OptGroupElement optGroupElement : formElement.optGroup.elements) {
				if (optGroupElement.hasMultipleElements) {
					ArrayList<String> subCategoryChoices = new ArrayList<String>();
					for (String item : optGroupElement.items) {
						// Add the value for this id to the subcategory's values
						subCategoryChoices.add(formElement.fieldValues.get(item));
					}
					Collections.sort(subCategoryChoices);
					dropdown_list.addView(createCategoryView(this, optGroupElement.caption, subCategoryChoices));
					
				} else { // If it doesn't have multiple Elements, add this only choice as a general choice
					ArrayList<String> tempGeneralCategoryChoices = new ArrayList<String>();
					for (String item : optGroupElement.items) {
						// Add the value for this id to the general choices
						tempGeneralCategoryChoices.add(formElement.fieldValues.get(item));
					}
					generalCategoryChoices.addAll(tempGeneralCategoryChoices);
				}
			}
			
			// if there are any general choices, add them
			if (generalCategoryChoices.size() > 0) {
				Collections.sort(generalCategoryChoices);
				// The general section is always added after every subcategory section.
				dropdown_list.addView(createCategoryView(this, getResources().getString(R.string.general), generalCategoryChoices));
			}
		} else {
			ArrayList<String> generalCategoryChoices = new ArrayList<String>(); 
			// Without an optGroup, all values go into a single list with no title.
			for (String item : formElement.fieldValues.keySet()) {
				generalCategoryChoices.add(formElement.fieldValues.get(item));
			}
			
			// Sort the values, except for company size
			if (!formElement.fieldInternalName.equals("companySize")) {
				Collections.sort(generalCategoryChoices);
			} 
			dropdown_list.addView(createCategoryView(this, null, generalCategoryChoices));
		}
	}
	
	private View createCategoryView(Context context, String title, final List<String> categoryValues) {
		// Inflate the layout
		LayoutInflater inflater = LayoutInflater.from(context);
		RelativeLayout categoryView = (RelativeLayout) inflater.inflate(R.layout.category_entry, null);
		
		// Set title, if one was selected (if it is null, then hide the title entry)
		if (title == null) {
			View category_title = categoryView.findViewById(R.id.category_title_layout);
			category_title.setVisibility(View.GONE);
		} else {
			TextView category_title = categoryView.findViewById(R.id.category_title);
			category_title.setText(title);
		}
		
		// Add the list adapter
		ListView listview = categoryView.findViewById(R.id.category_list);
		ArrayAdapter<String> category_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, categoryValues);
		listview.setAdapter(category_adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Maps the displayed text back to its key, so the text shown must identify the
				// key.
				String key = Utils.getKeyForValue(formElement.fieldValues,  categoryValues.get(position));
				
				// Return the chosen dropdown item to the calling activity.
				Intent data = new Intent();
				data.putExtra("chosenDropdownKey", key);
				// Returning the element as well tells the caller which field the chosen key
				// belongs to.
				data.putExtra("formElement", formElement);
				
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		});

		// Size the listView to show all of its entries
		Utils.setListViewHeightBasedOnChildren(listview);
		
		return categoryView;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Let the parent methods do their work.
		super.onActivityResult(requestCode, resultCode, data);

		// Pass a choice made inside an element on to the calling activity.
		if (requestCode == REQUEST_CODE_INSIDE_ELEMENT) { 
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK, data);
				finish();
			}
		}
	}
	
	@Override
	protected void onResume() {
		Log.v("AddLeads", "DropdownChoiceActivity::onResume()");
		
		// call superclass method
		super.onResume();
	}
}
