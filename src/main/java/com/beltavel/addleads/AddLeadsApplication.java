package com.beltavel.addleads;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * The application object named in the manifest. It keeps the theme setting that SettingsActivity
 * stores, and every screen applies it through applyTheme before super.onCreate.
 */
public class AddLeadsApplication extends Application {

	/**
	 * The theme is kept in the same preferences file as the session, under THEME_KEY.
	 */
	public static final String PREFERENCES_NAME = "addleads_preferences";
	public static final String THEME_KEY = "theme";
	public static final String THEME_LIGHT = "light";
	public static final String THEME_DARK = "dark";

	/**
	 * Sets the stored theme on the activity. It must be called before super.onCreate and
	 * setContentView, so the views are inflated with it. Anything other than THEME_DARK, including
	 * no stored value, gives the light AppTheme.
	 */
	public void applyTheme(Activity activity) {
		if (THEME_DARK.equals(getStoredTheme()))
			activity.setTheme(R.style.AppTheme_Dark);
		else
			activity.setTheme(R.style.AppTheme);
	}

	/**
	 * Returns THEME_LIGHT or THEME_DARK; THEME_LIGHT when nothing is stored.
	 */
	public String getStoredTheme() {
		return getPreferences().getString(THEME_KEY, THEME_LIGHT);
	}

	/**
	 * Stores the theme for the screens created from now on.
	 */
	public void storeTheme(String theme) {
		getPreferences().edit().putString(THEME_KEY, theme).commit();
	}

	private SharedPreferences getPreferences() {
		return getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
	}
}
