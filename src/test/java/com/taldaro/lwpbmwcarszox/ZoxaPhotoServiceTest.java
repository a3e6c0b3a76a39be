/*
 * Drives the wallpaper engine by hand under Robolectric and checks it through the frame index it
 * saves to default shared preferences and through private engine fields read by reflection.
 * start() writes the three settings and builds a fresh service and engine on a visible 480 by 800
 * surface. idle() runs the main looper's delayed tasks over virtual time, and setVisible() hides
 * or shows the engine.
 */
package com.taldaro.lwpbmwcarszox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import java.util.List;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ZoxaPhotoServiceTest {
	private ZoxaPhotoService service;
	private WallpaperService.Engine engine;

	private SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Stops the last service and engine, then starts new ones on a 480x800 surface, visible and
	 * allowed to draw, as Android does.
	 */
	private void start(String timer, boolean changeOnScreen, int savedFrame) {
		// The first call has nothing to stop; later calls destroy the old engine and service so
		// only the new one can move the saved frame.
		if (service != null) {
			engine.onDestroy();
			service.onDestroy();
		}
		// commit() writes synchronously, so the settings are in place before the service and
		// engine are created.
		prefs().edit().putString(ZoxaPhotoActivity.PREF_TIMER, timer)
				.putBoolean(ZoxaPhotoActivity.PREF_CHANGE_ON_SCREEN, changeOnScreen)
				.putInt(ZoxaPhotoActivity.PREF_CURRENT_FRAME, savedFrame).commit();
		service = Robolectric.setupService(ZoxaPhotoService.class);
		engine = service.onCreateEngine();
		ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
		ReflectionHelpers.setField(engine, "mReportedVisible", true);
		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 480, 800);
	}

	private int frame() {
		return prefs().getInt(ZoxaPhotoActivity.PREF_CURRENT_FRAME, -1);
	}

	private void idle(int seconds) {
		// Advances the paused main looper's clock and runs each task due within that span, so
		// timed frame changes fire on demand.
		shadowOf(Looper.getMainLooper()).idleFor(seconds, TimeUnit.SECONDS);
	}

	private void setVisible(boolean visible) {
		// The field is set first because isVisible() reads it; the callback alone would leave it
		// stale.
		ReflectionHelpers.setField(engine, "mReportedVisible", visible);
		engine.onVisibilityChanged(visible);
	}

	@Test
	public void firstFrameResumesFromSavedIndex() {
		start("0", true, 5);
		// 110 frames means indices 0 to 109; a saved 110 is out of range and restarts at 0, as
		// checked below.
		assertEquals(110, (int) ReflectionHelpers.getField(engine, "mMaxFrames"));
		assertEquals(5, frame());
		final DisplayMetrics metrics = service.getResources().getDisplayMetrics();
		final Bitmap bitmap = ReflectionHelpers.getField(engine, "mCurrentBitmap");
		// The picture is scaled so its height equals the display's longer side.
		assertEquals(Math.max(metrics.widthPixels, metrics.heightPixels), bitmap.getHeight());

		start("0", true, 110);
		assertEquals(0, frame());
	}

	@Test
	public void timerMovesToNextFrameAndWraps() {
		start("15", false, 108);
		// Starting at 108 with a 15 s timer: no change at 14 s, 109 at 15 s, then 0 after 15 s
		// more, since 109 is the last index.
		idle(14);
		assertEquals(108, frame());
		idle(1);
		assertEquals(109, frame());
		idle(15);
		assertEquals(0, frame());

		// A timer of "0" turns timed changes off: an hour passes with the frame unchanged.
		start("0", false, 7);
		idle(3600);
		assertEquals(7, frame());
	}

	@Test
	public void hiddenStopsTimerAndShownResumesIt() {
		start("15", false, 0);
		setVisible(false);
		idle(60);
		assertEquals(0, frame());

		// The time ran out while hidden: the next frame comes at once.
		ReflectionHelpers.setField(engine, "mTimeStarted", System.currentTimeMillis() - 20000);
		setVisible(true);
		assertEquals(1, frame());

		// 10 s of 15 were used before hiding: the next frame comes 5 s after showing.
		setVisible(false);
		ReflectionHelpers.setField(engine, "mTimeStarted", System.currentTimeMillis() - 10000);
		setVisible(true);
		assertEquals(1, frame());
		idle(4);
		assertEquals(1, frame());
		idle(2);
		assertEquals(2, frame());
	}

	@Test
	public void screenOnMovesToNextFrameWhenEnabled() {
		start("0", true, 3);
		service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle(1);
		assertEquals(3, frame());
		service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle(1);
		assertEquals(4, frame());

		// The picker's preview opens over the running wallpaper and is closed: screen-on still
		// changes the running wallpaper's picture.
		final Bitmap shown = ReflectionHelpers.getField(engine, "mCurrentBitmap");
		final WallpaperService.Engine preview = service.onCreateEngine();
		preview.onCreate(preview.getSurfaceHolder());
		// The running engine is hidden while the preview shows, then shown again once the preview
		// is destroyed.
		setVisible(false);
		preview.onVisibilityChanged(true);
		preview.onDestroy();
		setVisible(true);
		service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle(1);
		// A recycled old bitmap shows the running engine loaded a new picture and released the old
		// one.
		assertTrue(shown.isRecycled());

		start("15", false, 3);
		service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle(1);
		assertEquals(3, frame());
	}

	@Test
	public void offsetPansAcrossTheScaledFrame() {
		start("0", true, 0);
		final Bitmap bitmap = ReflectionHelpers.getField(engine, "mCurrentBitmap");
		final Rect src = ReflectionHelpers.getField(engine, "mRectSrc");
		// The strip is the part of the scaled frame with the screen's shape: screen width times
		// frame height over screen height, e.g. 480 * 800 / 800 = 480 for an 800-high frame.
		final int strip = 480 * bitmap.getHeight() / 800;

		final int middle = (bitmap.getWidth() - strip) / 2;
		// Offset 0.5 centres the strip and 0 puts it at the left edge.
		engine.onOffsetsChanged(0.5f, 0, 0, 0, 0, 0);
		assertEquals(new Rect(middle, 0, middle + strip, bitmap.getHeight()), src);
		engine.onOffsetsChanged(0f, 0, 0, 0, 0, 0);
		assertEquals(new Rect(0, 0, strip, bitmap.getHeight()), src);

		// A screen so wide that its strip is wider than the frame: the frame is centred.
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 4000, 800);
		// Here the strip is five times the frame height, wider than the frame, so src.left comes
		// out negative.
		final int wide = 4000 * bitmap.getHeight() / 800;
		assertEquals((bitmap.getWidth() - wide) / 2, src.left);
		assertEquals(wide, src.width());
	}

	@Test
	public void settingsTakeEffectWhileRunning() {
		start("15", true, 0);
		// Switched off after start, the next screen-on is ignored, so the setting is read when the
		// event comes.
		prefs().edit().putBoolean(ZoxaPhotoActivity.PREF_CHANGE_ON_SCREEN, false).commit();
		service.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
		idle(1);
		assertEquals(0, frame());

		// The change already posted still comes; with the timer off, none follows.
		prefs().edit().putString(ZoxaPhotoActivity.PREF_TIMER, "0").commit();
		// 1 s plus 14 s makes up the 15 s interval posted at start, so that change arrives.
		idle(14);
		assertEquals(1, frame());
		idle(3600);
		assertEquals(1, frame());
	}

	@Test
	public void wallpaperPickerFindsServiceAndSettings() throws Exception {
		final Context context = RuntimeEnvironment.getApplication();
		final List<ResolveInfo> found = context.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		assertEquals(1, found.size());
		assertEquals(ZoxaPhotoService.class.getName(), found.get(0).serviceInfo.name);
		assertEquals(Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);
		final WallpaperInfo info = new WallpaperInfo(context, found.get(0));
		assertEquals(ZoxaPhotoActivity.class.getName(), info.getSettingsActivity());
		assertNotNull(info.loadThumbnail(context.getPackageManager()));
	}
}
