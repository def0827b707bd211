/*
 * Checks that a lesson screen's sound player reports completion for the sounds queued on it and
 * ends up idle, and that the screen turns the volume keys into adjustments of the music stream.
 */
package com.solvira.math.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class SoundsTest extends AppTestBase {

	@Test
	public void queuedMissingSoundsFinishAndVolumeKeysAdjustMusic() throws Exception {
		GameSelectionActivity selection = GameSelectionActivityTest.selectLesson(0);
		AtomicInteger done = new AtomicInteger();
		SerialSoundPlayer player = selection.mSoundPlayer;
		// Counts completion callbacks; a count above zero after idling shows the queue moved on.
		player.setOnCompletionListener(mp -> done.incrementAndGet());
		player.enqueueSound("sentences/intro.mp3");
		player.enqueueSoundWhichCanBeSkipped("5.mp3");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(done.get() > 0);
		assertFalse(player.isPlaying());

		// records what the volume keys ask of the audio service
		StringBuilder asked = new StringBuilder();
		// Replaces the private mAudioManager field by reflection with a subclass that records each
		// call instead of changing the volume.
		ReflectionHelpers.setField(selection, "mAudioManager", new AudioManager(selection) {
			@Override
			public void adjustStreamVolume(int stream, int direction, int flags) {
				asked.append(stream).append(':').append(direction).append(' ');
			}
		});
		// onKeyDown must report both keys as handled.
		assertTrue(selection.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertTrue(selection.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
		assertEquals(AudioManager.STREAM_MUSIC + ":" + AudioManager.ADJUST_RAISE + " "
				+ AudioManager.STREAM_MUSIC + ":" + AudioManager.ADJUST_LOWER + " ", asked.toString());
	}

}
