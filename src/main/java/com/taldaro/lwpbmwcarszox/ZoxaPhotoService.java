/*
 * Runs a live wallpaper that shows drawable resources named "n" plus an index, one at a time,
 * cropped to the screen height and panned sideways with the home-screen offset. The engine counts
 * the frames when it is built, resumes from the saved index, and moves to the next frame on a
 * Handler timer and, if enabled, when the screen turns on. mTimer, mChangeOnScreen and mScreenOn
 * live on the service: the engine's preference listener writes the first two, and the screen
 * broadcast receiver reads them to decide whether to advance. Images are decoded with a
 * power-of-two sample size, then scaled to the longer side of the display.
 */
package com.taldaro.lwpbmwcarszox;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * The photo service, which holds our engine.  This is where we do most of our work!
 */
public class ZoxaPhotoService extends WallpaperService {
        /**
         * Flag if wallpaper has smooth scrolling for switching between home screens or not.
         */
    private static final boolean WALLPAPER_SCROLLING = true;
	
	/**
	 * Set only by the receiver below; starts true, since the wallpaper is created while the screen
	 * is on.
	 */
	private boolean mScreenOn;
	
	/**
	 * The engine most recently returned by onCreateEngine or shown; the receiver advances only this
	 * one and does nothing while it is null, as after that engine is destroyed.
	 */
	private ZoxaEngine mEngine;
	
	// Timer in seconds
	private long mTimer;
	private boolean mChangeOnScreen;

	/**
	 * These defaults hold until the engine constructor loads the saved preferences into the same
	 * fields.
	 */
	public ZoxaPhotoService() {
		mScreenOn = true;
		mTimer = 60;
		mChangeOnScreen = true;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		final IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		filter.addAction(Intent.ACTION_SCREEN_ON);
		// Screen on and off broadcasts reach only receivers registered in code, so this one lives
		// from service creation until onDestroy unregisters it.
		registerReceiver(mIntentReceiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mIntentReceiver);
	}

	@Override
	public Engine onCreateEngine() {
		mEngine = new ZoxaEngine(this);
		return mEngine;
	}

	private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
				mScreenOn = true;
			}
			if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
				mScreenOn = false;
			}
			
			// Screen-off only clears the flag; a new image is shown only on screen-on, and only
			// when that setting is enabled.
			if (mScreenOn && mEngine != null && mChangeOnScreen) {
				mEngine.showNewImage();
			}
		}
	};

	class ZoxaEngine extends Engine implements
			SharedPreferences.OnSharedPreferenceChangeListener {

		/**
		 * Bound to the looper of the thread that builds the engine, so mRunnableDraw runs on that
		 * same thread.
		 */
		private final Handler mHandler = new Handler();
		private Bitmap mCurrentBitmap = null;
		private int mCurrentFrame = 0;
		private int mMaxFrames = 0;
		private int mWidth = 0;
		private int mHeight = 0;
		private float mXOffset = 0;
		/**
		 * Wall-clock start of the current image's timer; onVisibilityChanged subtracts it to find
		 * how much delay is left.
		 */
		private long mTimeStarted = 0;
		private Rect mRectSrc = new Rect();
		private Rect mRectDst = new Rect();
		/**
		 * Shared by both decode passes in getScaledBitmap, which switch inJustDecodeBounds and
		 * inSampleSize on it.
		 */
		private BitmapFactory.Options mOptions = new BitmapFactory.Options();
		private Paint mPaint = new Paint();


		final private Runnable mRunnableDraw = new Runnable() {
			@Override
			public void run() {
				showNewImage();
			}
		};

		private Context mContext = null;

		public ZoxaEngine(Context context) {
			mContext = context;

			setTouchEventsEnabled(false);
			
			mOptions.inPreferredConfig = Bitmap.Config.RGB_565;    // for saving memory
			mOptions.inDither = false;                     // for saving memory
			
			// Retrieve our preferences
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			prefs.registerOnSharedPreferenceChangeListener(this);
			// Passing a null key loads the timer and checkbox values at once, before the first
			// image is chosen.
			onSharedPreferenceChanged(prefs, null);
			
			mCurrentFrame = PreferenceManager.getDefaultSharedPreferences(mContext).getInt(ZoxaPhotoActivity.PREF_CURRENT_FRAME, 0);
			
			// Determine the max frame
			mMaxFrames = 0;
			boolean endFound = false;
			// Counts consecutive drawables from n0 and stops at the first missing name; if n0 to
			// n4 exist, mMaxFrames ends at 5, and any gap ends the sequence.
			while (! endFound) {
				final int resId = getResources().getIdentifier("n"+mMaxFrames, "drawable", getPackageName());
				if (resId != 0) {
					mMaxFrames ++;
				} else {
					endFound = true;
				}
			}
			
			// A saved index beyond the counted frames falls back to frame 0.
			mCurrentFrame = mCurrentFrame < mMaxFrames ? mCurrentFrame : 0;
		}
		
		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);

			// Draw our first frame
			showNewImage();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			mHandler.removeCallbacks(mRunnableDraw);
			if (mEngine == this) mEngine = null;
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			super.onVisibilityChanged(visible);
			
			if (visible) {
				mEngine = this;
				// With a 60 s timer and 45 s already used before the wallpaper was hidden, the
				// image stays and the next change is posted 15000 ms later.
				final long timePassed = System.currentTimeMillis() - mTimeStarted;
				if (mTimer != 0 && timePassed >= mTimer * 1000) { // If time is expired for current bitmap
					showNewImage();
				} else {
					drawBitmap();
					if (mTimer > 0) { // Schedule the next image for the remaining time
						mHandler.postDelayed(mRunnableDraw, mTimer * 1000 - timePassed);
					}
				}
			} else {
				// Stops the timer while hidden; the elapsed-time check above decides what to do on
				// return.
				mHandler.removeCallbacks(mRunnableDraw);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			
			mWidth = width;
			mHeight = height;
			
			drawBitmap();
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			mHandler.removeCallbacks(mRunnableDraw);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {
			super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
			
			// Kept as the 0 to 1 fraction that drawBitmap uses to choose how far across the spare
			// bitmap width the visible strip starts.
			mXOffset = xOffset;
			
			drawBitmap();
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPrefs, String key) {
			// The key is ignored and both values are re-read, so one call serves any change as
			// well as the initial load.
			mTimer = Integer.valueOf(sharedPrefs.getString(ZoxaPhotoActivity.PREF_TIMER, ZoxaPhotoActivity.TIMER_VALUES[0]));
			mChangeOnScreen = sharedPrefs.getBoolean(ZoxaPhotoActivity.PREF_CHANGE_ON_SCREEN, true);
		}
		
		void drawBitmap() {
			final SurfaceHolder holder = getSurfaceHolder();

			Canvas c = null;
			try {
				c = holder.lockCanvas();
				if (c != null) {
					// Draw black background
					c.drawColor(Color.BLACK	);
					
					// Draw the bitmap
					if (mCurrentBitmap != null) {
						// Width of a bitmap strip that has the screen's aspect ratio at full
						// bitmap height. On a 480x800 screen with a 1600x800 bitmap, zoomedWidth
						// is 480 and an offset of 0.5 gives a source from 560 to 1040. When the
						// strip is wider than the bitmap, the offset is forced to 0.5 to center
						// it, and it stays at 0.5 until the next onOffsetsChanged.
						final int zoomedWidth = (int) (mWidth * mCurrentBitmap.getHeight() / (mHeight * 1.0f));
						if (zoomedWidth > mCurrentBitmap.getWidth()) {
							mXOffset = 0.5f;
						}
						
						mRectSrc.left = (int) ((mCurrentBitmap.getWidth() - zoomedWidth) * mXOffset);
						mRectSrc.top = 0;
						mRectSrc.right = mRectSrc.left + zoomedWidth;
						mRectSrc.bottom = mCurrentBitmap.getHeight();
						
						mRectDst.left = 0;
						mRectDst.top = 0;
						mRectDst.right = mWidth;
						mRectDst.bottom = mHeight;
						c.drawBitmap(mCurrentBitmap, mRectSrc, mRectDst, mPaint);
					}
				}
			} finally {
				// In finally, so a canvas that was locked is always posted, even if drawing
				// throws.
				if (c != null) holder.unlockCanvasAndPost(c);
			}
		}
		
		private void showNewImage() {
			// Frees the old bitmap before decoding the next, so the two never take memory at once.
			if (mCurrentBitmap != null) {
				mCurrentBitmap.recycle();
				mCurrentBitmap = null;
			}
			
			// Get next image
			final int resId = getResources().getIdentifier("n"+mCurrentFrame, "drawable", getPackageName());
			// When no drawable has this name, nothing is drawn and mCurrentBitmap stays null, so
			// later redraws show plain black.
			if (resId != 0) {
				mCurrentBitmap =  getScaledBitmap(resId);
				
				// Draw new image
				drawBitmap();
			}
	
			// Save the shown frame and increment mCurrentFrame if it needs
			PreferenceManager.getDefaultSharedPreferences(mContext)
				.edit().putInt(ZoxaPhotoActivity.PREF_CURRENT_FRAME, mCurrentFrame).commit();
			// The index saved above is the frame just shown, so a new engine shows it again. The
			// index then wraps: with 110 frames, 109 is followed by 0. With timer 0 and screen-on
			// changes disabled, it never advances.
			if (mTimer > 0 || mChangeOnScreen) {
				mCurrentFrame = mCurrentFrame >= mMaxFrames - 1 ? 0 : mCurrentFrame + 1; 
			}
			
			// Run timer
			if (mTimer > 0) {
				// Any pending post is cleared before re-posting so only one timer runs.
				// The new image's time starts now; while hidden, onVisibilityChanged
				// schedules the next change.
				mHandler.removeCallbacks(mRunnableDraw);
				mTimeStarted = System.currentTimeMillis();
				if (isVisible()) {
					mHandler.postDelayed(mRunnableDraw, mTimer * 1000);
				}
			}
		
		}
		
		private Bitmap getScaledBitmap(int resId) {
			Bitmap bitmap = null;
	
			try {
				// The longer display side, so the image height is the same in either orientation.
				final int requireHeight = Math.max(
						getResources().getDisplayMetrics().heightPixels,
						getResources().getDisplayMetrics().widthPixels);
	
				// This first pass only fills outWidth and outHeight without allocating pixels.
				mOptions.inJustDecodeBounds = true;
				BitmapFactory.decodeResource(getResources(), resId, mOptions);
				int bmpWidth = mOptions.outWidth;
				int bmpHeight = mOptions.outHeight;
	
				int maxDivider = 1;
				// Picks the largest power of two that keeps the decoded height above
				// requireHeight: a 3000 px height with 800 required gives 1500 > 800, then 750, so
				// the divider is 2 and the decoded height is 1500.
				int tmpHeight = bmpHeight >> 1;
				while (tmpHeight > requireHeight) {
					maxDivider <<= 1;
					tmpHeight = tmpHeight >> 1;
				}
				
				mOptions.inSampleSize = maxDivider;
				mOptions.inJustDecodeBounds = false;
	
				bitmap = BitmapFactory.decodeResource(getResources(), resId, mOptions);
	
				// Scale the map to fit the screen
				float ratio = (float) requireHeight / bmpHeight;
				int requireWidth = Math.round(bmpWidth * ratio);
	
				if (bitmap != null && bmpHeight != requireHeight) {
					Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, requireWidth, requireHeight, true);
					// createScaledBitmap can return the source itself when the size already
					// matches, so the source is recycled only when a separate bitmap came back.
					if (!newBitmap.equals(bitmap)) {
						bitmap.recycle();
					}
	
					bitmap = newBitmap;
				}
			} catch (OutOfMemoryError o) {
			}
			
			// After an OutOfMemoryError this is whatever was last assigned: null if decoding
			// failed, or the unscaled decode if scaling failed.
			return bitmap;
		}
	}
}
