package com.taldaro.lwpbmwcarszox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZoxaPhotoActivityTest {
	/**
	 * JUnit makes a new instance per test, so each test gets a freshly built activity.
	 */
	private final ZoxaPhotoActivity activity = Robolectric.buildActivity(ZoxaPhotoActivity.class).setup().get();

	@Test
	public void timerListAndCheckboxStoreWhatTheServiceReads() {
		final ListPreference timer = (ListPreference) activity.findPreference(ZoxaPhotoActivity.PREF_TIMER);
		assertEquals(14, timer.getEntries().length);
		assertArrayEquals(ZoxaPhotoActivity.TIMER_VALUES, timer.getEntryValues());
		// findIndexOfValue maps a stored value to its position, and the entry at that position is
		// its label.
		assertEquals("5 minutes", timer.getEntries()[timer.findIndexOfValue("300")]);
		// The default "0" is the value that ZoxaPhotoServiceTest shows leaves the timer off.
		assertEquals("0", timer.getValue());
		assertTrue(((CheckBoxPreference) activity.findPreference(ZoxaPhotoActivity.PREF_CHANGE_ON_SCREEN)).isChecked());

		timer.setValue(ZoxaPhotoActivity.TIMER_VALUES[1]);
		// setValue persists at once, and the service reads these same default preferences.
		assertEquals("15", PreferenceManager.getDefaultSharedPreferences(activity).getString(ZoxaPhotoActivity.PREF_TIMER, null));
	}

	@Test
	public void aboutPageShowsNameVersionAndContacts() {
		// The about page is the first child of the screen's second group.
		final PreferenceGroup about = (PreferenceGroup) ((PreferenceGroup) activity.getPreferenceScreen().getPreference(1)).getPreference(0);
		final Preference name = about.getPreference(0);
		assertEquals(activity.getString(R.string.app_name), name.getTitle());
		assertEquals("1.0", name.getSummary());
		assertTrue(about.getPreference(1).getTitle().toString().startsWith("\u00a9"));

		final Preference email = about.getPreference(2);
		assertEquals(Intent.ACTION_SEND, email.getIntent().getAction());
		// The mail intent addresses exactly the address shown as the row's summary.
		assertArrayEquals(new String[] { email.getSummary().toString() }, email.getIntent().getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals(name.getTitle(), email.getIntent().getStringExtra(Intent.EXTRA_SUBJECT));

		final Intent web = about.getPreference(3).getIntent();
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http", web.getData().getScheme());
	}
}
