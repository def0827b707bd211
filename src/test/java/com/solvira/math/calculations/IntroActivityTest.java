/*
 * Walks the intro of lesson index 1 from the lesson screen to the practice run. The intro steps
 * through a card page laid out as a table, then an HTML page in a WebView, using the next,
 * previous and help buttons, and ends by starting practice.
 */
package com.solvira.math.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import org.junit.Test;

public class IntroActivityTest extends AppTestBase {

	@Test
	public void introWalksItsPagesToThePracticeExercise() throws Exception {
		GameSelectionActivity selection = GameSelectionActivityTest.selectLesson(1);
		click(selection, R.id.btn_intro);
		IntroActivity intro = launch(started(selection, IntroActivity.class));

		TableLayout table = (TableLayout) intro.findViewById(R.id.table);
		// The card page has two rows, and all five cells of the first are visible from the start.
		assertEquals(2, table.getChildCount());
		TableRow first = (TableRow) table.getChildAt(0);
		// "3 - 1 = 2", then the grid's empty cell
		for (int i = 0; i < 5; ++i)
			assertEquals(View.VISIBLE, first.getChildAt(i).getVisibility());
		TableRow second = (TableRow) table.getChildAt(1);
		// the first card is played at once and reveals the second row's seq 1 cards only
		assertEquals(View.VISIBLE, second.getChildAt(0).getVisibility());
		// Cell 4 of the second row stays hidden until next has been clicked enough times.
		assertEquals(View.INVISIBLE, second.getChildAt(4).getVisibility());
		assertTrue(second.getChildAt(0) instanceof ImageView);
		assertTrue(((ImageView) second.getChildAt(0)).getDrawable() != null);
		// Previous is disabled on the first page.
		assertFalse(intro.findViewById(R.id.btn_prev).isEnabled());

		// Four clicks of next bring cell 4 of the second row into view.
		for (int i = 0; i < 4; ++i)
			click(intro, R.id.btn_next);
		assertEquals(View.VISIBLE, second.getChildAt(4).getVisibility());

		// help replays the page from its first card
		click(intro, R.id.btn_help);
		// The row is fetched again after help, so the check does not rest on the row object read
		// before.
		second = (TableRow) table.getChildAt(1);
		assertEquals(View.INVISIBLE, second.getChildAt(4).getVisibility());
		for (int i = 0; i < 4; ++i)
			click(intro, R.id.btn_next);

		// One more click leaves the card page for the HTML page, which becomes visible once
		// loading ends.
		click(intro, R.id.btn_next);
		waitFor(() -> intro.findViewById(R.id.webview).getVisibility() == View.VISIBLE);
		assertTrue(shadowOf((WebView) intro.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data.contains("Take the second number"));
		assertTrue(intro.findViewById(R.id.btn_prev).isEnabled());

		click(intro, R.id.btn_next);
		waitFor(() -> shadowOf(intro).peekNextStartedActivity() != null);
		Intent practice = started(intro, ExerciseActivity.class);
		assertEquals(1, practice.getIntExtra("lesson_idx", -1));
		// The default true makes a missing extra fail, so practice must come with timer_mode
		// false.
		assertFalse(practice.getBooleanExtra("timer_mode", true));
	}
}
