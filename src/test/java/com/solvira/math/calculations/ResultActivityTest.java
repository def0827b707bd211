/*
 * Starts ResultActivity directly with the extras that ExerciseActivity passes. It checks stars,
 * texts and images over a range of failure counts, and where continue and repeat lead in timed and
 * fixing modes. The helper result builds that intent with test id 7, lesson id 2 and a total time
 * of 83500 ms.
 */
package com.solvira.math.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

/** The result screen as ExerciseActivity starts it: stars from failures, and where its buttons lead. */
public class ResultActivityTest extends AppTestBase {

	static ResultActivity result(MainMenuActivity menu, int lessonIdx, boolean timer, boolean fixing, int failures) throws Exception {
		Intent i = new Intent(menu, ResultActivity.class);
		i.putExtra("lesson_idx", lessonIdx);
		i.putExtra("timer_mode", timer);
		i.putExtra("fixing_mode", fixing);
		i.putExtra("test_id", 7L);
		i.putExtra("lesson_id", 2);
		i.putExtra("failures_count", failures);
		i.putExtra("total_time", 83500);
		return launch(i);
	}

	@Test
	public void starsFollowTheFailureThresholds() throws Exception {
		MainMenuActivity menu = startMainMenu();
		// Pairs of failures and stars: 0 gives 5, 1 gives 4, 2 and 3 give 3, 4 to 6 give 2, 7 to 9
		// give 1, and 10 or more give 0.
		int[][] failuresToStars = {{0, 5}, {1, 4}, {2, 3}, {3, 3}, {4, 2}, {6, 2}, {7, 1}, {9, 1}, {10, 0}, {12, 0}};
		// Star image level for each star count, indexed by stars; for example, 3 stars is 6240.
		int[] levels = {0, 1680, 3750, 6240, 8300, 10000};
		String[] messages = menu.getResources().getStringArray(R.array.star_messages);
		for (int[] fs : failuresToStars) {
			ResultActivity r = result(menu, 0, true, false, fs[0]);
			String at = fs[0] + " failures";
			assertEquals(at, messages[fs[1]].toUpperCase(), ((TextView) r.findViewById(R.id.result_text_top)).getText().toString());
			assertEquals(at, levels[fs[1]], ((ImageView) r.findViewById(R.id.img_stars)).getDrawable().getLevel());
			// The result images are expected to be consecutive resources, result_0 plus the star
			// count.
			assertEquals(at, R.drawable.result_0 + fs[1], ExerciseActivityTest.resId((ImageView) r.findViewById(R.id.img_result)));
		}
		// the best score is kept, a worse one does not replace it
		assertEquals(5, GameDefinition.getInstance().getLesson(0).score);
		// 83500 ms shows as 01:23 in the total time line.
		assertEquals("TOTAL TIME: 01:23", ((TextView) result(menu, 0, true, false, 0).findViewById(R.id.result_text_time)).getText().toString());
	}

	@Test
	public void continueAndRepeatLeadWhereTheModeSays() throws Exception {
		MainMenuActivity menu = startMainMenu();
		// the lesson after the last unlocked one is locked: a faultless test goes back to the menu
		ResultActivity last = result(menu, 1, true, false, 0);
		click(last, R.id.btn_continue);
		started(last, MainMenuActivity.class);

		// A fixing result with one failure: continue goes to the menu, and repeat starts another
		// fixing run for the same test and lesson id.
		ResultActivity fixing = result(menu, 0, false, true, 1);
		click(fixing, R.id.btn_continue);
		started(fixing, MainMenuActivity.class);
		click(fixing, R.id.btn_repeat);
		Intent again = started(fixing, ExerciseActivity.class);
		assertTrue(again.getBooleanExtra("fixing_mode", false));
		assertEquals(7L, again.getLongExtra("test_id", 0));
		assertEquals(2, again.getIntExtra("lesson_id", 0));
	}
}
