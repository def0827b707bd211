/*
 * Base activity that gives each screen the shared game definition, three asset fonts, a serial
 * sound player, display metrics and volume-key handling. If the definition has no lessons on a
 * screen other than the main menu, the process is taken to have been restarted. The main menu is
 * then started and none of the other fields are set, so subclasses must check the lesson count
 * before using them. The sound player lives only between onResume and onPause: it is released on
 * pause and recreated on resume.
 */
package com.solvira.math.calculations;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.Locale;

/** Abstract activity with common fields, settings and services (fonts,
 * sounds, images) used in all activities.
 *
 */
public abstract class GameAbstractActivity extends Activity
		implements MediaPlayer.OnCompletionListener {

	public final static String FONT_MYRIAD = "MyriadPro-SemiboldCond.otf";
	public final static String FONT_FREESANS = "freesans.ttf";
	public final static String FONT_KOMIKA = "KomikaAxis.ttf";

    public final static String IK_TIMER_MODE = "timer_mode";
    public final static String IK_FIXING_MODE = "fixing_mode";
    public final static String IK_TEST_ID = "test_id";
    public final static String IK_LESSON_IDX = "lesson_idx";
    public final static String IK_LESSON_ID = "lesson_id";
    public final static String IK_FAILURES_COUNT = "failures_count";
    public final static String IK_TOTAL_TIME = "total_time";

    protected SerialSoundPlayer mSoundPlayer;
	protected Typeface mFontMyriad = null;
	protected Typeface mFontFreeSans = null;
	protected Typeface mFontKomika = null;
	private AudioManager mAudioManager;
	protected AssetManager mAM;
	protected DisplayMetrics mDisplayMetrics;

	protected String mLangCode;

	/**
	 * Game definition shared by all activities.
	 */
	protected GameDefinition mGameDef;

    /** Flag indicating that the game on this screen has started.
     */
    protected boolean mIsGameStarted = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mGameDef = GameDefinition.getInstance();
        // MainMenuActivity is excluded so it does not start itself.
        if (!(this instanceof MainMenuActivity) && mGameDef.getLessonCount() == 0) {
            Log.w(this.getClass().getName(), "Application was killed while inactive, restarting the app from scratch!");
            Intent i = new Intent(this, MainMenuActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } else {
		    // The default locale's language code is handed to every sound player built here or in
		    // onResume.
		    this.mLangCode = Locale.getDefault().getLanguage();
            mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
            mAM = getAssets();
            mFontMyriad = getFont(this, FONT_MYRIAD);
            mFontFreeSans = getFont(this, FONT_FREESANS);
            mFontKomika = getFont(this, FONT_KOMIKA);
            mSoundPlayer = new SerialSoundPlayer(mAM, mLangCode);
            mDisplayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The player released in onPause is rebuilt here; on the first resume the one from
		// onCreate is kept.
		if (mSoundPlayer == null)
		    mSoundPlayer = new SerialSoundPlayer(mAM, mLangCode);
		mSoundPlayer.setOnCompletionListener(this);
	}

	@Override
	protected void onPause() {
		if (mSoundPlayer != null) {
			mSoundPlayer.release();
			mSoundPlayer = null;
		}
		super.onPause();
	}

	/**
	 * Decodes an asset image into a drawable scaled to the screen density, with bitmap filtering.
	 * The try closes the stream, and any failure leaves the view's previous image unchanged.
	 */
	protected void setImageToView(ImageView view, String imagefile) {
		try (InputStream is = mAM.open(imagefile)) {
			BitmapDrawable image = new BitmapDrawable(getResources(), is);
			image.setTargetDensity(mDisplayMetrics);
			image.setFilterBitmap(true);
			view.setImageDrawable(image);
		} catch (Exception e) {
			// Missing images are ignored
		}
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Subclasses may override
	}

	@Override
	public boolean onKeyDown(int key, KeyEvent event) {
		switch (key) {
		// Volume keys adjust the music stream, the one ExerciseActivity's SoundPool plays on, with
		// the system volume UI, and are consumed by returning true.
		case KeyEvent.KEYCODE_VOLUME_UP:
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
			return true;
		case KeyEvent.KEYCODE_VOLUME_DOWN:
			mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
					AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
			return true;
		}
		return super.onKeyDown(key, event);
	}

	final void startAnimation(View v, int animation_id) {
		Animation a = AnimationUtils.loadAnimation(getApplicationContext(),
				animation_id);
		v.startAnimation(a);
	}

	/** Load the custom Typeface from an asset file
	 *
	 * @param c - the Context to use to access the assets
	 * @param font - name of the custom font to load
	 * @return created Typeface instance
	 */
	protected static Typeface getFont(Context c, String font) {
		return Typeface.createFromAsset(c.getAssets(), font);
	}

	/** Format the display time
	 *
	 * @param milliseconds - time length in milliseconds
	 * @param shortVariant - shorter time format
	 * @return time string with number of minutes and seconds
	 */
	@SuppressLint("DefaultLocale")
	static String fmtTime(int milliseconds, boolean shortVariant) {
		// The short form gives seconds with one decimal in the default locale, 83500 ms as 83.5 s.
		// The long form gives whole minutes and seconds, 83500 ms as 01:23, and minutes are not
		// wrapped at 60.
		return shortVariant ?
				String.format("%.1f s", milliseconds/1000f) :
				String.format("%02d:%02d", milliseconds/60000, (milliseconds%60000)/1000);
	}
}
