/*
 * Fills statistics.db directly through store, then drives the statistics list, the detail screen
 * and fixing runs to check what they show and which screens they start. ADDITION and SUBTRACTION
 * hold question signatures in the underscore form that Question uses. shownQuestion rebuilds such
 * a signature from the question placeholder, so a fixing run's question can be compared with these
 * arrays. The menu is started again after storing so that its statistics and fixing buttons
 * reflect the stored tests.
 */
package com.solvira.math.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

/** The statistics list, its detail and the fixing runs, with tests stored as ExerciseActivity stores them. */
public class StatisticsTest extends AppTestBase {

	/**
	 * Five signatures per lesson, one for each of the five answers a stored test holds here.
	 */
	static final String[] ADDITION = {"2_+_3_=_[?]", "4_+_4_=_[?]", "1_+_6_=_[?]", "5_+_3_=_[?]", "[?]_+_2_=_6"};
	static final String[] SUBTRACTION = {"5_-_2_=_[?]", "7_-_4_=_[?]", "9_-_3_=_[?]", "8_-_8_=_[?]", "6_-_[?]_=_1"};

	/** Stores a timed test whose i-th answer has the i-th result (0 correct, 1 wrong, 2 timeout), 2 s each. */
	static long store(Context c, int lessonId, String[] questions, int... results) {
		UserAnswer[] answers = new UserAnswer[results.length];
		int failures = 0;
		for (int i = 0; i < results.length; ++i) {
			// Answer text is ok when correct, no when wrong and empty on a timeout; the time is
			// 10000 ms for a timeout and 2000 ms otherwise.
			answers[i] = new UserAnswer(questions[i], results[i] == 0 ? "ok" : results[i] == 1 ? "no" : "", results[i] == 2 ? 10000 : 2000);
			answers[i].result = results[i];
			// Every non-zero result, wrong or timeout, counts as a failure.
			failures += results[i] == 0 ? 0 : 1;
		}
		StatisticsDbAdapter db = new StatisticsDbAdapter(c);
		// The total duration is fixed at 12000 ms whatever the answers.
		long id = db.storeTestResults(answers, lessonId, failures, 12000);
		db.close();
		return id;
	}

	static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	/** The question that a fixing run shows, as its signature. */
	static String shownQuestion(ExerciseActivity exercise) {
		ViewGroup question = (ViewGroup) exercise.findViewById(R.id.question_placeholder);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < question.getChildCount(); ++i)
			sb.append(question.getChildAt(i) instanceof TextView ? ((TextView) question.getChildAt(i)).getText() : "[?]");
		// Text pieces are copied as shown and any other child becomes [?]; replacing spaces with
		// underscores then gives a signature such as 5_-_2_=_[?].
		return sb.toString().replace(' ', '_');
	}

	@Test
	public void listShowsTestsNewestFirstAndLeadsToDetailAndFixing() throws Exception {
		MainMenuActivity menu = startMainMenu();
		store(menu, 1, ADDITION, 0, 0, 0, 0, 0);
		long failed = store(menu, 2, SUBTRACTION, 1, 0, 2, 0, 0);
		// Started again so the menu sees the tests just stored.
		menu = startMainMenu();
		click(menu, R.id.btn_stat_list);
		StatListActivity stats = launch(started(menu, StatListActivity.class));
		ListView list = (ListView) stats.findViewById(R.id.list);
		ListAdapter adapter = list.getAdapter();
		assertEquals(2, adapter.getCount());
		// Newest first, so the subtraction test is row 0: 2 failures out of 5 steps, and 12000 ms
		// shows as 00:12.
		View newest = adapter.getView(0, null, list);
		assertEquals("Subtraction", text(newest, R.id.lbl_lesson_name));
		assertEquals("2", text(newest, R.id.lbl_nr_failures));
		assertEquals("/5", text(newest, R.id.lbl_steps));
		assertEquals("00:12", text(newest, R.id.lbl_duration));
		assertEquals(View.VISIBLE, newest.findViewById(R.id.btn_fixing).getVisibility());
		View older = adapter.getView(1, null, list);
		assertEquals("Addition", text(older, R.id.lbl_lesson_name));
		// The fault-free addition test offers no fixing; its button is INVISIBLE.
		assertEquals(View.INVISIBLE, older.findViewById(R.id.btn_fixing).getVisibility());

		// Clicking the row opens its detail with that row's test id.
		list.performItemClick(newest, 0, adapter.getItemId(0));
		assertEquals(failed, started(stats, StatDetailActivity.class).getLongExtra("test_id", 0));
		newest.findViewById(R.id.btn_fixing).performClick();
		Intent fixing = started(stats, ExerciseActivity.class);
		assertTrue(fixing.getBooleanExtra("fixing_mode", false));
		assertEquals(failed, fixing.getLongExtra("test_id", 0));
		assertEquals(2, fixing.getIntExtra("lesson_id", 0));
	}

	@Test
	public void detailShowsEachAnswerAndOffersFixingForATestWithMistakes() throws Exception {
		MainMenuActivity menu = startMainMenu();
		long clean = store(menu, 1, ADDITION, 0, 0, 0, 0, 0);
		long failed = store(menu, 2, SUBTRACTION, 1, 0, 2, 0, 0);
		Intent i = new Intent(menu, StatDetailActivity.class);
		// The detail screen is opened straight from an intent carrying the test id.
		StatDetailActivity detail = launch(i.putExtra("test_id", failed));
		View screen = detail.getWindow().getDecorView();
		assertEquals("Subtraction", text(screen, R.id.lbl_lesson_name));
		assertEquals("2", text(screen, R.id.lbl_nr_failures));
		assertEquals("of 5", text(screen, R.id.lbl_test_length));
		assertEquals("00:12", text(screen, R.id.lbl_duration));
		ViewGroup rows = (ViewGroup) detail.findViewById(R.id.list);
		assertEquals(5, rows.getChildCount());
		// Wrong and timeout answers show a spaced question mark in the blank, while correct ones
		// show the stored text ok there, as in 6 - ok = 1.
		String[] questions = {"5 - 2 =  ? ", "7 - 4 = ok", "9 - 3 =  ? ", "8 - 8 = ok", "6 - ok = 1"};
		int[] timeoutIcon = {View.INVISIBLE, View.INVISIBLE, View.VISIBLE, View.INVISIBLE, View.INVISIBLE};
		for (int r = 0; r < 5; ++r) {
			View row = rows.getChildAt(r);
			assertEquals(questions[r], text(row, R.id.lbl_question));
			assertEquals(timeoutIcon[r], row.findViewById(R.id.img_timeout).getVisibility());
			ImageView bar = (ImageView) row.findViewById(R.id.img_bar);
			// The bar level is the answer's millis, 10000 for the timeout and 2000 for the rest,
			// and its image marks the two failures as wrong.
			assertEquals(r == 2 ? 10000 : 2000, bar.getDrawable().getLevel());
			assertEquals(r == 0 || r == 2 ? R.drawable.fg_answer_wrong : R.drawable.fg_answer_correct, ExerciseActivityTest.resId(bar));
		}
		click(detail, R.id.btn_fixing);
		Intent fixing = started(detail, ExerciseActivity.class);
		assertTrue(fixing.getBooleanExtra("fixing_mode", false));
		assertEquals(failed, fixing.getLongExtra("test_id", 0));
		assertEquals(2, fixing.getIntExtra("lesson_id", 0));
		click(detail, R.id.btn_stat_list);
		started(detail, StatListActivity.class);

		// The intent is reused with a new test id each time: the fault-free test shows no fixing,
		// and the unknown id 99 finishes the screen at once.
		assertEquals(View.INVISIBLE, launch(i.putExtra("test_id", clean)).findViewById(R.id.btn_fixing).getVisibility());
		assertTrue(launch(i.putExtra("test_id", 99L)).isFinishing());
	}

	@Test
	public void fixingFromTheMenuAndFromATestReplaysFailedQuestionsFirst() throws Exception {
		MainMenuActivity menu = startMainMenu();
		// The addition test is stored later, so its timeout at ADDITION[3] is the newest failure
		// and is asked first.
		long subtraction = store(menu, 2, SUBTRACTION, 0, 1, 0, 0, 0);
		store(menu, 1, ADDITION, 0, 0, 0, 2, 0);
		menu = startMainMenu();
		click(menu, R.id.btn_fixing);
		ExerciseActivity all = launch(started(menu, ExerciseActivity.class));
		// over all lessons the failed answers come first, the newest first
		assertEquals(ADDITION[3], shownQuestion(all));
		ExerciseActivityTest.answer(all, true);
		assertEquals(SUBTRACTION[1], shownQuestion(all));
		for (int q = 1; q < 5; ++q)
			ExerciseActivityTest.answer(all, true);
		Intent end = started(all, ResultActivity.class);
		assertTrue(end.getBooleanExtra("fixing_mode", false));
		// All five answers were correct, so the fixing result reports no failures.
		assertEquals(0, end.getIntExtra("failures_count", -1));

		Intent fromTest = new Intent(menu, ExerciseActivity.class).putExtra("fixing_mode", true)
				.putExtra("test_id", subtraction).putExtra("lesson_id", 2);
		// Fixing scoped to the subtraction test and lesson id 2 starts with that test's one
		// failure and asks only questions containing a minus sign.
		ExerciseActivity scoped = launch(fromTest);
		assertEquals(SUBTRACTION[1], shownQuestion(scoped));
		for (int q = 0; q < 5; ++q) {
			assertTrue(shownQuestion(scoped).contains("-"));
			ExerciseActivityTest.answer(scoped, true);
		}
		// The lesson id from the fixing intent is carried on to the result screen.
		assertEquals(2, started(scoped, ResultActivity.class).getIntExtra("lesson_id", 0));
	}
}
