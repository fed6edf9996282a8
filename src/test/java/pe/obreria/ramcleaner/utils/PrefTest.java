/*
 * Tests Pref under Robolectric. Values written through one instance are read through a fresh one,
 * and missing keys give typed defaults. The cleanings counter starts at zero, and the ad ids fall
 * back to the app's string resources when unset or empty.
 */
package pe.obreria.ramcleaner.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pe.obreria.ramcleaner.R;

@RunWith(RobolectricTestRunner.class)
public class PrefTest {

	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@Test
	public void typedValuesAreStoredAndMissingKeysReadDefaults() {
		Pref pref = new Pref(activity);
		pref.setString("s", "hola");
		pref.setInt("i", 7);
		pref.setBoolean("b", true);
		pref.setLong("l", 1234567890123L);

		// A new instance reads what the first one wrote, so the values live in storage, not in the
		// Pref object.
		Pref other = new Pref(activity);
		assertEquals("hola", other.getString("s"));
		assertEquals(7, other.getInt("i"));
		assertTrue(other.getBoolean("b"));
		assertEquals(1234567890123L, other.getLong("l"));

		// Missing keys read as an empty string, 0, false and 0L unless a default is passed, as
		// with true and 9.
		assertEquals("", other.getString("none"));
		assertEquals(0, other.getInt("none"));
		assertFalse(other.getBoolean("none"));
		assertTrue(other.getBoolean("none", true));
		assertEquals(0, other.getLong("none"));
		assertEquals(9, other.getLong("none", 9));
	}

	@Test
	public void sumCleaningsCountsFromZero() {
		Pref pref = new Pref(activity);
		pref.sumCleanings();
		pref.sumCleanings();
		assertEquals(2, new Pref(activity).getCleanings());
	}

	@Test
	public void adIdsFallBackToTheAppsResources() {
		Pref pref = new Pref(activity);
		String banner = activity.getString(R.string.ad_banner);
		String interstitial = activity.getString(R.string.ad_interstitial);
		// Guards the fallback checks: with distinct, non-empty resources, a wrong or swapped
		// fallback would fail.
		assertFalse(banner.isEmpty() || interstitial.isEmpty() || banner.equals(interstitial));
		assertEquals(banner, pref.getAdBanner());
		assertEquals(interstitial, pref.getAdInterstitial());

		pref.setAdBanner("banner-2");
		pref.setAdInterstitial("interstitial-2");
		assertEquals("banner-2", pref.getAdBanner());
		assertEquals("interstitial-2", pref.getAdInterstitial());

		// An empty id counts as unset and reads the resource again.
		pref.setAdBanner("");
		pref.setAdInterstitial("");
		assertEquals(banner, pref.getAdBanner());
		assertEquals(interstitial, pref.getAdInterstitial());
	}
}
