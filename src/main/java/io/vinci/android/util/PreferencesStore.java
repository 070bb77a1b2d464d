/*
 * Wraps four named private SharedPreferences files, each created lazily once per process through
 * double-checked locking on the class, and adds typed getters and setters. Setters write with
 * apply, so a new value is visible to readers at once while the disk write happens in the
 * background. edit() exposes a raw editor for batching several changes, and the caller must then
 * apply or commit it.
 */
package io.vinci.android.util;

import android.content.Context;
import android.content.SharedPreferences;

import io.vinci.android.VinciApp;

public class PreferencesStore {
	/**
	 * Volatile, so a thread that sees a non-null reference also sees a fully constructed store,
	 * which double-checked locking requires.
	 */
	private static volatile PreferencesStore defaultPrefs;
	private static volatile PreferencesStore filterPrefs;
	private static volatile PreferencesStore promoPrefs;
	private static volatile PreferencesStore subscriptionPrefs;
	SharedPreferences preferences;

	PreferencesStore(String name) {
		// Requires the app instance to exist; MODE_PRIVATE limits the file to this app.
		this.preferences = VinciApp.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * All four getters share the class lock, and it is only taken while the instance is still
	 * null.
	 */
	public static PreferencesStore getDefault() {
		if (defaultPrefs == null) {
			synchronized (PreferencesStore.class) {
				if (defaultPrefs == null) {
					defaultPrefs = new PreferencesStore("vinci_default");
				}
			}
		}
		return defaultPrefs;
	}

	public static PreferencesStore getFilters() {
		if (filterPrefs == null) {
			synchronized (PreferencesStore.class) {
				if (filterPrefs == null) {
					filterPrefs = new PreferencesStore("vinci_filters");
				}
			}
		}
		return filterPrefs;
	}

	public static PreferencesStore getPromos() {
		if (promoPrefs == null) {
			synchronized (PreferencesStore.class) {
				if (promoPrefs == null) {
					promoPrefs = new PreferencesStore("promos");
				}
			}
		}
		return promoPrefs;
	}

	public static PreferencesStore getSubscriptions() {
		if (subscriptionPrefs == null) {
			synchronized (PreferencesStore.class) {
				if (subscriptionPrefs == null) {
					subscriptionPrefs = new PreferencesStore("subscriptions");
				}
			}
		}
		return subscriptionPrefs;
	}

	public int getInt(String key, int d) {
		return this.preferences.getInt(key, d);
	}

	public long getLong(String key, long defaultValue) {
		return this.preferences.getLong(key, defaultValue);
	}

	/**
	 * Returns null when the key is missing.
	 */
	public String getString(String key) {
		return this.preferences.getString(key, null);
	}

	public String getString(String key, String d) {
		return this.preferences.getString(key, d);
	}

	public boolean getBoolean(String key, boolean d) {
		return this.preferences.getBoolean(key, d);
	}

	public int getIntOrZero(String key) {
		return this.preferences.getInt(key, 0);
	}

	public void putInt(String key, int value) {
		this.preferences.edit().putInt(key, value).apply();
	}

	public void putString(String key, String value) {
		this.preferences.edit().putString(key, value).apply();
	}

	public void putBoolean(String key, boolean value) {
		this.preferences.edit().putBoolean(key, value).apply();
	}

	public boolean contains(String key) {
		return this.preferences.contains(key);
	}

	public SharedPreferences.Editor edit() {
		return this.preferences.edit();
	}
}
