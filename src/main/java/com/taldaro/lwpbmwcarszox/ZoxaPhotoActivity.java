package com.taldaro.lwpbmwcarszox;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

/**
 * Our settings activity.  Nothing fancy, we build a
 * PreferenceScreen in code to display our preferences
 * in a nice standard Android format.
 */
public class ZoxaPhotoActivity extends PreferenceActivity {
	/**
	 * Not shown on this screen; the service stores the index of the frame last shown under this
	 * key and reads it back when an engine is built, so the slideshow resumes where it stopped.
	 */
	public static final String 	PREF_CURRENT_FRAME  = "current_frame";
	/**
	 * Stored as one of the TIMER_VALUES strings, because ListPreference persists entry values as
	 * strings; the service parses it with Integer.valueOf and treats it as seconds.
	 */
	public static final String 	PREF_TIMER  = "timer";
	public static final String 	PREF_CHANGE_ON_SCREEN  = "change_on_screen";
	/**
	 * Seconds between image changes, where "0" turns the timer off and "300" means five minutes.
	 * ListPreference pairs entries and values by index, so this array must keep the same order and
	 * length as R.array.timer_entries.
	 */
	public static final String[] TIMER_VALUES = new String[] { "0", "15", "30", "60", "300", "600", "900", "1800", "3600", "7200", "10800", "21600", "43200", "86400" };

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final PreferenceScreen root = getPreferenceManager().createPreferenceScreen(this);


        // ---------------------
        // SETTINGS category

        final PreferenceCategory PrefCatSettings = new PreferenceCategory(this);
        PrefCatSettings.setTitle(R.string.settings);
        // The category joins root before its children are added, so the children attach to the
        // same preference manager as the screen.
        root.addPreference(PrefCatSettings);
            // --------
            // Timer
            final ListPreference prefTimer = new ListPreference(this);
            prefTimer.setTitle(R.string.timer);
            prefTimer.setDialogTitle(R.string.timer);
            prefTimer.setEntries(R.array.timer_entries);
            prefTimer.setEntryValues(TIMER_VALUES);
            prefTimer.setKey(PREF_TIMER);
            // The default "0" matches the fallback the service passes to getString, so both sides
            // agree when nothing has been saved yet.
            prefTimer.setDefaultValue(TIMER_VALUES[0]);
            PrefCatSettings.addPreference(prefTimer);

            // ---------------------
            // Change on screen on
            final CheckBoxPreference prefChangeOnScreen = new CheckBoxPreference(this);
            prefChangeOnScreen.setKey(PREF_CHANGE_ON_SCREEN);
            prefChangeOnScreen.setTitle(R.string.change_on_screen);
            // Matches the true fallback the service passes to getBoolean for this key.
            prefChangeOnScreen.setDefaultValue(true);
            PrefCatSettings.addPreference(prefChangeOnScreen);

        // ---------------------

        // ---------------------
        // ABOUT category

        final PreferenceCategory PrefCatAbout = new PreferenceCategory(this);
        PrefCatAbout.setTitle(R.string.about);
        root.addPreference(PrefCatAbout);
            // ---------------------
            // Email
            final Intent IntentEmail = new Intent(Intent.ACTION_SEND);
            IntentEmail.setType("text/plain");
            IntentEmail.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { "author@example.com" });
            IntentEmail.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.app_name));

            
            // A nested screen, so the about items open on their own page when this row is tapped
            // rather than listing inline.
            final PreferenceScreen PrefAbout = getPreferenceManager().createPreferenceScreen(this);
            PrefAbout.setTitle(R.string.about);
            PrefCatAbout.addPreference(PrefAbout);
            
            // ---------------------
            // Name
            final Preference PrefAboutName = new Preference(this);
            PrefAboutName.setTitle(R.string.app_name);
            String version = "";
            try {
                // Reads this app's own package info; if the lookup throws, the summary stays the
                // empty string set above.
                version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
            }
            PrefAboutName.setSummary(version);
            PrefAbout.addPreference(PrefAboutName);

            // ---------------------
            // Copyright
            final Preference PrefAboutCopyright = new Preference(this);
            PrefAboutCopyright.setTitle("\u00a9 2012 Example Author");
            PrefAboutCopyright.setSummary("");
            PrefAbout.addPreference(PrefAboutCopyright);

            // ---------------------
            // Email
            final Preference PrefAboutEmail = new Preference(this);
            PrefAboutEmail.setTitle(R.string.email);
            PrefAboutEmail.setSummary("author@example.com");
            PrefAboutEmail.setIntent(IntentEmail);
            PrefAbout.addPreference(PrefAboutEmail);

            // ---------------------
            // Author's internet
            final Preference PrefAboutWebsite = new Preference(this);
            PrefAboutWebsite.setTitle("BMW Cars");
            PrefAboutWebsite.setSummary("www.bmw.de");
            // ACTION_VIEW with a parsed URI lets whichever app handles the link open it when the
            // row is tapped.
            PrefAboutWebsite.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://profile.example/")));
            PrefAbout.addPreference(PrefAboutWebsite);
        
        // Installed last, once the whole tree of categories and rows has been built.
        setPreferenceScreen(root);		
	}
}
