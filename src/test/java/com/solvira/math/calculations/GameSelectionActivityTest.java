/*
 * Checks the lesson screen reached from the menu: its name, whether its intro part is shown, and
 * the lesson index and timer flag that each of its three buttons passes on.
 */
package com.solvira.math.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class GameSelectionActivityTest extends AppTestBase {

	/**
	 * Clicks row idx of a freshly started menu as the user would, idles the looper so the click's
	 * work runs, then launches the GameSelectionActivity that was started; other tests use this as
	 * their way into a lesson.
	 */
	static GameSelectionActivity selectLesson(int idx) throws Exception {
		MainMenuActivity menu = startMainMenu();
		ListView list = (ListView) menu.findViewById(R.id.list_lessons);
		list.performItemClick(list.getAdapter().getView(idx, null, list), idx, idx);
		shadowOf(Looper.getMainLooper()).idle();
		return launch(started(menu, GameSelectionActivity.class));
	}

	@Test
	public void selectionOpensIntroTrialAndExercise() throws Exception {
		GameSelectionActivity selection = selectLesson(1);
		assertEquals("SUBTRACTION", ((TextView) selection.findViewById(R.id.lesson_name)).getText().toString());
		assertEquals(View.VISIBLE, selection.findViewById(R.id.composite_intro).getVisibility());

		click(selection, R.id.btn_intro);
		assertEquals(1, started(selection, IntroActivity.class).getIntExtra("lesson_idx", -1));
		click(selection, R.id.btn_trial);
		Intent trial = started(selection, ExerciseActivity.class);
		assertEquals(1, trial.getIntExtra("lesson_idx", -1));
		// Trial runs without the timer and exercise with it.
		assertFalse(trial.getBooleanExtra("timer_mode", false));
		click(selection, R.id.btn_exercise);
		Intent exercise = started(selection, ExerciseActivity.class);
		assertEquals(1, exercise.getIntExtra("lesson_idx", -1));
		assertTrue(exercise.getBooleanExtra("timer_mode", false));
	}

	@Test
	public void lessonWithoutIntroPagesHidesTheIntro() throws Exception {
		// The intro part of lesson 0 is GONE, not merely invisible.
		assertEquals(View.GONE, selectLesson(0).findViewById(R.id.composite_intro).getVisibility());
	}
}
