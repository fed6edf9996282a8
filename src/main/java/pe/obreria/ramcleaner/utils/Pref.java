/*
 * Wraps the app's private SharedPreferences file in typed getters and setters, which return an
 * empty string, 0 or false for missing keys. Every setter writes through one shared Editor and
 * commits synchronously. The cleaning counter and the ad unit settings are built on these, and the
 * ad getters fall back to string resources.
 */
package pe.obreria.ramcleaner.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import pe.obreria.ramcleaner.R;

public class Pref {

	public static final String RATE = "calificar";
	public static final String LAST_CLEANED = "last_cleaned";
	public static final String LAST_OPENING = "last_opening";
    public static final String NOTIFICATION = "notification";
    private static final String CLEANINGS = "cleanings";
    private static final String AD_BANNER = "ad_banner";
    private static final String AD_INTERSTITIAL = "ad_interstitial";

    private Resources res;
    private SharedPreferences sharePrefences;
	/**
	 * Obtained once in the constructor and reused by every setter.
	 */
	private SharedPreferences.Editor editor;
	private final static String PREF_NAME = "APP_PREFS";
	/**
	 * Cached by getInstance, but the constructor is public, so more instances over the same file
	 * can exist.
	 */
	private static Pref instance;

	public Pref(Context context) {
        res = context.getResources();
		sharePrefences = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		editor = sharePrefences.edit();
	}

	/**
	 * Builds the instance on the first call only and keeps that first context's resources;
	 * contexts passed on later calls are ignored.
	 */
	public static Pref getInstance(Context ctx) {
		if (instance == null) {
			instance = new Pref(ctx);
		}
		return instance;
	}

	public String getString(String key) {
		return sharePrefences.getString(key, "");
	}

	public int getInt(String key) {
		return sharePrefences.getInt(key, 0);
	}

	public boolean getBoolean(String key, boolean def) {
		return sharePrefences.getBoolean(key, def);
	}
	public boolean getBoolean(String key) {
		return getBoolean(key, false);
	}

    public void setString(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

	public long getLong(String key,long def) {
		return sharePrefences.getLong(key, def);
	}

	public long getLong(String key) {
		return getLong(key, 0);
	}

    public void setInt(String key, int value) {
        editor.putInt(key, value);
        editor.commit();
    }

    public void setBoolean(String key, boolean value) {
        editor.putBoolean(key, value);
        editor.commit();
    }

	public void setLong(String key, long value) {
		editor.putLong(key, value);
		editor.commit();
	}

    public void sumCleanings() {
        // A missing count reads as 0, so the first call stores 1 and the next stores 2.
        setInt(CLEANINGS, this.getInt(CLEANINGS)+1);
    }

    public int getCleanings() {
        return getInt(CLEANINGS);
    }

    public void setAdBanner(String value) {
        setString(AD_BANNER, value);
    }
    public String getAdBanner() {
        String ad = getString(AD_BANNER);
        // A stored empty string counts as unset, so setAdBanner("") brings back the resource
        // value.
        if (ad.isEmpty()) ad = res.getString(R.string.ad_banner);
        return ad;
    }
    public void setAdInterstitial(String value) {
        setString(AD_INTERSTITIAL, value);
    }
    public String getAdInterstitial() {
        String ad = getString(AD_INTERSTITIAL);
        // Uses the same fallback as getAdBanner, with the interstitial resource.
        if (ad.isEmpty()) ad = res.getString(R.string.ad_interstitial);
        return ad;
    }

}
