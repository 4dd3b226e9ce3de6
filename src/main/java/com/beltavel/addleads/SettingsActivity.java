package com.beltavel.addleads;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RadioGroup;

/**
 * Lets the user choose the app theme, light or dark. Save stores the choice, which
 * AddLeadsApplication.applyTheme then sets on every screen created afterwards, and closes this
 * screen; back closes it without storing.
 */
public class SettingsActivity extends Activity {

	private RadioGroup themeRadioGroup;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		((AddLeadsApplication) getApplication()).applyTheme(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		Log.v("AddLeads", "SettingsActivity::onCreate()");

		themeRadioGroup = findViewById(R.id.settings_theme_radiogroup);
		// The stored theme is preselected; a recreated screen keeps the user's unsaved pick,
		// because the RadioGroup restores its own state.
		if (savedInstanceState == null) {
			String theme = ((AddLeadsApplication) getApplication()).getStoredTheme();
			themeRadioGroup.check(AddLeadsApplication.THEME_DARK.equals(theme) ? R.id.settings_theme_dark : R.id.settings_theme_light);
		}
	}

	public void saveSettings(View view) {
		String theme = themeRadioGroup.getCheckedRadioButtonId() == R.id.settings_theme_dark ? AddLeadsApplication.THEME_DARK : AddLeadsApplication.THEME_LIGHT;
		((AddLeadsApplication) getApplication()).storeTheme(theme);
		Log.v("AddLeads", "SettingsActivity: stored theme " + theme);
		setResult(RESULT_OK);
		finish();
	}

	public void closeSettings(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}
}
