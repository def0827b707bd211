/*
 * Drives ExerciseActivity through whole runs under Robolectric and checks what each run leaves
 * behind: the result screen's texts and images, the intents its buttons start, the rows stored in
 * statistics.db, and the menu on the next start. The static helpers build on AppTestBase.
 * answerButton picks a visible button by whether its tag is set, and asking and nextQuestion tell
 * when the next question is ready. answerAllCorrectly relies on a run being five questions long.
 * StatisticsTest reuses answer and resId.
 */
package com.solvira.math.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Practice and timed runs through ExerciseActivity to the result screen, as the app joins them. */
public class ExerciseActivityTest extends AppTestBase {

	/**
	 * The six answer button ids that answerButton scans in this order; a question may show fewer,
	 * so hidden buttons are passed over.
	 */
	static final int[] BUTTONS = {R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6};

	/** The visible answer button that is correct (non-null tag) or wrong. */
	static Button answerButton(ExerciseActivity exercise, boolean correct) {
		// The first match is returned, so when several wrong answers are shown, the one with the
		// earliest id in this array is the one clicked.
		for (int id : BUTTONS) {
			Button b = (Button) exercise.findViewById(id);
			if (b.getVisibility() == View.VISIBLE && (b.getTag() != null) == correct)
				return b;
		}
		// Fails the test, rather than returning null, when no shown button matches.
		throw new AssertionError("no " + (correct ? "correct" : "wrong") + " answer shown");
	}

	/** True while a question waits for its answer: its placeholder (question mark or timer) is shown. */
	static boolean asking(ExerciseActivity exercise) {
		// The question's text pieces are TextViews, so any child of another kind counts as the
		// blank awaiting an answer; a placeholder holding only text, or nothing, yields false.
		ViewGroup question = (ViewGroup) exercise.findViewById(R.id.question_placeholder);
		for (int i = 0; i < question.getChildCount(); ++i)
			if (!(question.getChildAt(i) instanceof TextView))
				return true;
		return false;
	}

	/** Waits until the next question is asked or the run has started the result screen. */
	static void nextQuestion(ExerciseActivity exercise) {
		// Either condition ends the wait, because after the last answer no new question comes and
		// the run starts ResultActivity instead; peeking leaves that intent queued for started to
		// take.
		waitFor(() -> asking(exercise) || shadowOf(exercise).peekNextStartedActivity() != null);
	}

	/** Answers the question shown, correctly or not, and waits for what follows. */
	static void answer(ExerciseActivity exercise, boolean correct) {
		answerButton(exercise, correct).performClick();
		nextQuestion(exercise);
	}

	/** Answers every question correctly and starts the result screen that the run ends in. */
	static ResultActivity answerAllCorrectly(ExerciseActivity exercise) throws Exception {
		// Five answers end a run in the lessons used here; started then takes the result intent
		// and fails if another screen was started.
		for (int i = 0; i < 5; ++i)
			answer(exercise, true);
		return launch(started(exercise, ResultActivity.class));
	}

	/**
	 * The drawable resource an ImageView was created from, so shown images can be compared with
	 * R.drawable ids.
	 */
	static int resId(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void practiceRunReachesTheResultAndContinuesToTheTimedTest() throws Exception {
		// btn_trial starts the untimed practice run; the timed test is reached later through the
		// result screen's continue button.
		GameSelectionActivity selection = GameSelectionActivityTest.selectLesson(0);
		click(selection, R.id.btn_trial);
		ExerciseActivity practice = launch(started(selection, ExerciseActivity.class));
		assertTrue(asking(practice));
		// The first answer is clicked without waiting, so the star bar can be read right after it:
		// five stars, the first one star_ok for the correct answer.
		answerButton(practice, true).performClick();
		ViewGroup stars = (ViewGroup) practice.findViewById(R.id.bar_stars);
		assertEquals(5, stars.getChildCount());
		assertEquals(R.drawable.star_ok, resId((ImageView) stars.getChildAt(0)));
		nextQuestion(practice);
		for (int i = 1; i < 5; ++i)
			answer(practice, true);

		ResultActivity result = launch(started(practice, ResultActivity.class));
		assertEquals("EXCELLENT", ((TextView) result.findViewById(R.id.result_text_top)).getText().toString());
		assertEquals("0 MISTAKES OUT OF 5", ((TextView) result.findViewById(R.id.result_text_stat)).getText().toString());
		// A practice result shows its words but no star image and no statistics detail button.
		assertEquals(View.GONE, result.findViewById(R.id.img_stars).getVisibility());
		assertEquals(View.INVISIBLE, result.findViewById(R.id.btn_stat_detail).getVisibility());

		click(result, R.id.btn_continue);
		Intent timed = started(result, ExerciseActivity.class);
		// Continue after practice starts the timed test of the same lesson index 0.
		assertTrue(timed.getBooleanExtra("timer_mode", false));
		assertEquals(0, timed.getIntExtra("lesson_idx", -1));
		// a faultless timed test continues to the next unlocked lesson's intro
		ResultActivity timedResult = answerAllCorrectly(launch(timed));
		click(timedResult, R.id.btn_continue);
		assertEquals(1, started(timedResult, IntroActivity.class).getIntExtra("lesson_idx", -1));
	}

	@Test
	public void timedRunWithAMistakeAndATimeoutStoresTheTestAndSavesTheScore() throws Exception {
		// Lesson index 1 is the lesson whose id is 2, as the stored test confirms below;
		// btn_exercise starts its timed run.
		GameSelectionActivity selection = GameSelectionActivityTest.selectLesson(1);
		click(selection, R.id.btn_exercise);
		ExerciseActivity exercise = launch(started(selection, ExerciseActivity.class));
		// A wrong first answer, stored below with failed value 1.
		answer(exercise, false);
		// the second question is left unanswered until its 10 s run out
		waitFor(() -> exercise.findViewById(R.id.icon_timeout).getVisibility() == View.VISIBLE);
		nextQuestion(exercise);
		for (int i = 2; i < 5; ++i)
			answer(exercise, true);

		// The wrong answer and the timeout both count, giving 2 failures.
		Intent end = started(exercise, ResultActivity.class);
		assertEquals(2, end.getIntExtra("failures_count", -1));
		long testId = end.getLongExtra("test_id", 0);
		StatisticsDbAdapter db = new StatisticsDbAdapter(exercise);
		com.solvira.math.calculations.Test test = db.getTest(testId);
		assertEquals(2, test.lesson_id);
		assertEquals(2, test.nr_failures);
		// The timeout alone takes at least 10000 ms, so the stored duration cannot be shorter.
		assertTrue(test.duration >= 10000);
		Cursor answers = db.getAnswers(testId);
		assertEquals(5, answers.getCount());
		// The failed column per stored answer in order: 1 for the wrong answer, 2 for the timeout,
		// 0 for each correct one.
		int[] failed = {1, 2, 0, 0, 0};
		for (int i = 0; answers.moveToNext(); ++i)
			assertEquals(failed[i], answers.getInt(answers.getColumnIndex("failed")));
		answers.close();
		db.close();

		ResultActivity result = launch(end);
		assertEquals("GOOD", ((TextView) result.findViewById(R.id.result_text_top)).getText().toString());
		// Two failures give three stars, shown as drawable level 6240 and image result_3, matching
		// the thresholds in ResultActivityTest.
		assertEquals(6240, ((ImageView) result.findViewById(R.id.img_stars)).getDrawable().getLevel());
		assertEquals(R.drawable.result_3, resId((ImageView) result.findViewById(R.id.img_result)));
		// Only the prefix is checked because the time comes from real waits; 00:1 covers 10 to 19
		// seconds.
		assertTrue(((TextView) result.findViewById(R.id.result_text_time)).getText().toString().startsWith("TOTAL TIME: 00:1"));
		// with mistakes the test can be repeated but not continued
		assertEquals(View.INVISIBLE, result.findViewById(R.id.btn_continue).getVisibility());
		click(result, R.id.btn_repeat);
		Intent repeat = started(result, ExerciseActivity.class);
		assertTrue(repeat.getBooleanExtra("timer_mode", false));
		assertEquals(1, repeat.getIntExtra("lesson_idx", -1));
		// After a timed test the detail button is usable and opens StatDetailActivity for the
		// stored test id.
		click(result, R.id.btn_stat_detail);
		assertEquals(testId, started(result, StatDetailActivity.class).getLongExtra("test_id", 0));

		// the next start shows the lesson's three stars and offers statistics and fixing
		MainMenuActivity menu = startMainMenu();
		// Row 1 is the lesson just played; its status icon now reflects the three-star score.
		ListView list = (ListView) menu.findViewById(R.id.list_lessons);
		View row = list.getAdapter().getView(1, null, list);
		assertEquals(R.drawable.status_3star, MainMenuActivityTest.statusIcon(row));
		assertEquals(View.VISIBLE, menu.findViewById(R.id.btn_stat_list).getVisibility());
		assertEquals(View.VISIBLE, menu.findViewById(R.id.btn_fixing).getVisibility());
	}

	@Test
	public void finishedTimedTestShownAgainStartsNoTimer() throws Exception {
		// The run is built through its controller instead of launch, so its lifecycle can still be
		// driven after it ends.
		GameSelectionActivity selection = GameSelectionActivityTest.selectLesson(0);
		click(selection, R.id.btn_exercise);
		ActivityController<ExerciseActivity> run = Robolectric.buildActivity(ExerciseActivity.class,
				started(selection, ExerciseActivity.class)).setup().windowFocusChanged(true);
		answerAllCorrectly(run.get());
		// the result screen covers the finished test, then the user comes back to it
		run.pause().stop().restart().start().resume();
		// Twenty seconds of looper time is longer than a question's 10 s limit, so a timer left
		// running would have started something by now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertNull(shadowOf(run.get()).getNextStartedActivity());
	}

	/**
	 * Creates and starts a TimerWidget with no strong reference kept, so only the WeakReference
	 * remains once this method returns.
	 */
	static WeakReference<TimerWidget> startedTimer() {
		TimerWidget timer = new TimerWidget(RuntimeEnvironment.getApplication());
		timer.start();
		return new WeakReference<>(timer);
	}

	@Test
	public void timerTickAfterItsViewIsCollectedDoesNothing() {
		WeakReference<TimerWidget> timer = startedTimer();
		// System.gc is only a request, so it is repeated up to 100 times; the assert fails if the
		// widget is still reachable.
		for (int i = 0; timer.get() != null && i < 100; ++i)
			System.gc();
		assertNull(timer.get());
		// Advancing the looper delivers any tick the started timer had scheduled; the test passes
		// if that tick does not throw.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
