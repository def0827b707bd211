/*
 * Stores tests through StatisticsTest.store and reads them back through StatisticsDbAdapter. It
 * checks one test's totals, its answers in order, the question list for fixing runs, and the test
 * list by lesson. The helper column joins one column of a cursor with commas and closes the
 * cursor.
 */
package com.solvira.math.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import org.junit.Test;

/** statistics.db as ExerciseActivity fills it and the statistics screens and fixing runs read it. */
public class StatisticsDbAdapterTest extends AppTestBase {

	/**
	 * Reads from the cursor's current position to its end, so a cursor already moved must first be
	 * reset, as moveToPosition(-1) does below.
	 */
	static String column(Cursor c, int column) {
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext())
			sb.append(sb.length() == 0 ? "" : ",").append(c.getString(column));
		c.close();
		return sb.toString();
	}

	@Test
	public void storedTestKeepsItsTotalsAndItsOwnAnswersInOrder() {
		MainMenuActivity menu = startMainMenu();
		// The finish time is in seconds and must fall within five seconds after this point.
		long before = System.currentTimeMillis() / 1000L;
		long first = StatisticsTest.store(menu, 2, StatisticsTest.SUBTRACTION, 0, 1, 0, 2, 0);
		long second = StatisticsTest.store(menu, 1, StatisticsTest.ADDITION, 0, 0);
		assertTrue(second > first);
		StatisticsDbAdapter db = new StatisticsDbAdapter(menu);
		com.solvira.math.calculations.Test test = db.getTest(first);
		assertEquals(2, test.lesson_id);
		assertEquals(2, test.nr_failures);
		// 12000 is the duration that store passes for every test, not the sum of the answers.
		assertEquals(12000, test.duration);
		assertEquals(5, test.steps);
		assertTrue(test.finished_ts >= before && test.finished_ts <= before + 5);
		Cursor answers = db.getAnswers(first);
		assertEquals(5, answers.getCount());
		answers.moveToPosition(3);
		// The timeout answer at position 3 is stored with empty text and 10000 ms.
		assertEquals("", answers.getString(answers.getColumnIndex("answer")));
		assertEquals(10000, answers.getInt(answers.getColumnIndex("millis")));
		answers.moveToPosition(-1);
		assertEquals(String.join(",", StatisticsTest.SUBTRACTION), column(answers, answers.getColumnIndex("question")));
		assertEquals("0,0", column(db.getAnswers(second), 4));
		db.close();
	}

	@Test
	public void fixingTakesFailedAnswersFirstAndKeepsToTheLesson() {
		MainMenuActivity menu = startMainMenu();
		long older = StatisticsTest.store(menu, 2, StatisticsTest.SUBTRACTION, 0, 0, 1, 0, 0);
		long newer = StatisticsTest.store(menu, 2, StatisticsTest.SUBTRACTION, 0, 0, 0, 0, 2);
		StatisticsTest.store(menu, 1, StatisticsTest.ADDITION, 1, 0, 0, 0, 0);
		StatisticsDbAdapter db = new StatisticsDbAdapter(menu);
		// Worked orders: across all lessons, the addition test is newest, so its wrong a[0] leads,
		// then the newer subtraction timeout s[4], the older wrong s[2], then addition's a[4] and
		// a[3]. Scoped to the older test, its failure s[2] and the newer test's s[4] come first,
		// then the older test's remaining answers from last to first.
		String[] s = StatisticsTest.SUBTRACTION, a = StatisticsTest.ADDITION;
		// all lessons: failed answers newest first, then the newest of the rest, up to the amount
		assertEquals(String.join(",", a[0], s[4], s[2], a[4], a[3]), column(db.getQuestionsForFixingMode(5, 0, 0), 0));
		// one lesson: its failed answers, then the rest; the given test's answers before newer ones
		assertEquals(String.join(",", s[2], s[4], s[4], s[3], s[1], s[0]),
				column(db.getQuestionsForFixingMode(6, older, 2), 0));
		// Column 1 reads 2 for each of the three rows taken when the newer lesson-2 test is given.
		assertEquals("2,2,2", column(db.getQuestionsForFixingMode(3, newer, 2), 1));

		// getTests keeps the given lesson ids: 1 and 2 yield all three tests, 2 and 3 only the two
		// lesson-2 tests, and an empty array yields none.
		assertEquals("1,2,2", column(db.getTests(new int[] {1, 2}), 1));
		assertEquals("2,2", column(db.getTests(new int[] {2, 3}), 1));
		assertEquals("", column(db.getTests(new int[0]), 1));
		db.close();
	}
}
