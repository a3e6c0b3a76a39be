/*
 * The start: plays the wallpaper system's part under Robolectric. It creates the service and its
 * engine, lets the engine draw and reports it visible as Android does once the surface exists,
 * sends a screen-on broadcast, then opens the settings screen as the picker's Settings button does.
 * Run with: mvn -q test -Dtest=WallpaperHost
 */
package com.taldaro.lwpbmwcarszox;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WallpaperHost {

	@Test
	public void run() {
		// Robolectric.setupService builds the service and runs its onCreate, so the engine below
		// is made by a live service.
		final ZoxaPhotoService service = Robolectric.setupService(ZoxaPhotoService.class);
		final WallpaperService.Engine engine = service.onCreateEngine();
		// With no window attached under Robolectric, the engine's private drawing and visibility
		// flags are set directly; isVisible() answers from mReportedVisible.
		ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
		ReflectionHelpers.setField(engine, "mReportedVisible", true);
		final SurfaceHolder holder = engine.getSurfaceHolder();
		engine.onCreate(holder);
		// A 480 by 800 portrait surface gives the engine its screen size before it is shown.
		engine.onSurfaceChanged(holder, PixelFormat.RGBA_8888, 480, 800);
		engine.onVisibilityChanged(true);
		System.out.println("Frame shown: " + currentFrame(service));

		service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		// The broadcast is handled on the main looper, so the looper is run to idle before the
		// frame index is read again.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("Frame shown after screen on: " + currentFrame(service));

		// setup() takes the activity through create, start and resume, so its preference screen is
		// built before printing.
		final ZoxaPhotoActivity settings = Robolectric.buildActivity(ZoxaPhotoActivity.class).setup().get();
		print(settings.getPreferenceScreen(), "");
	}

	private static int currentFrame(ZoxaPhotoService service) {
		// Reads the index the service saves; -1 means none has been saved yet.
		return PreferenceManager.getDefaultSharedPreferences(service).getInt(ZoxaPhotoActivity.PREF_CURRENT_FRAME, -1);
	}

	/**
	 * Prints each row depth first, one line per preference, indenting each nested group two more
	 * spaces.
	 */
	private static void print(PreferenceGroup group, String indent) {
		for (int i = 0; i < group.getPreferenceCount(); i++) {
			final Preference row = group.getPreference(i);
			String line = indent + row.getTitle() + " | " + row.getSummary();
			if (row instanceof ListPreference) {
				final ListPreference list = (ListPreference) row;
				line += " | value " + list.getValue() + " of " + Arrays.toString(list.getEntries());
			}
			if (row instanceof CheckBoxPreference) {
				line += " | checked " + ((CheckBoxPreference) row).isChecked();
			}
			// Rows that launch something, such as the about links, also print the intent's action
			// and data.
			if (row.getIntent() != null) {
				line += " | " + row.getIntent().getAction() + " " + row.getIntent().getDataString();
			}
			System.out.println(line);
			// Categories and sub-screens are groups themselves, so their rows are printed beneath
			// them.
			if (row instanceof PreferenceGroup) {
				print((PreferenceGroup) row, indent + "  ");
			}
		}
	}
}
