/*
 * Checks the model rules without starting any screen: how Question parses its spec string into
 * text pieces, a placeholder and answers, how Lesson hands out its questions, and how
 * GameAbstractActivity.fmtTime formats milliseconds.
 */
package com.solvira.math.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.junit.Test;

/** The rules that practice and timed runs rest on: questions, their rounds and the time format. */
public class ExerciseRulesTest {

	/**
	 * Renders the pieces as <text> or [?], so the order and spacing of a parsed question compare
	 * as one string.
	 */
	private static String pieces(Question q) {
		StringBuilder sb = new StringBuilder();
		for (Question.QuestionPiece p : q.getQuestion())
			sb.append(p.is_placeholder ? "[?]" : "<" + p.text + ">");
		return sb.toString();
	}

	@Test
	public void questionSplitsAroundItsPlaceholderAndMarksTheCorrectAnswer() {
		// Underscores become spaces in the text; after [...] come the answers, with * marking the
		// correct one.
		assertEquals("<2 + 3 = >[?]", pieces(new Question("2_+_3_=_[?] [...] *5 4 6")));
		assertEquals("[?]< + 2 = 6>", pieces(new Question("[?]_+_2_=_6 [...] 3 *4 5")));
		// Spaces around and between the parts are ignored, and underscores inside an answer such
		// as 5_/_1 also become spaces.
		Question middle = new Question("  6_-_[?]_=_1   [...]  4 *5_/_1 7 ");
		assertEquals("<6 - >[?]< = 1>", pieces(middle));
		// The signature keeps the underscores but not the surrounding spaces.
		assertEquals("6_-_[?]_=_1", middle.getQuestionSignature());
		Question.Answer[] answers = middle.getAnswers(6);
		// Asked for six, a question with three answers returns only its three.
		assertEquals(3, answers.length);
		int correct = 0;
		for (Question.Answer a : answers)
			if (a.isCorrect) {
				++correct;
				assertEquals("5 / 1", a.text);
			}
		assertEquals(1, correct);

		// A spec without a wrong answer, or with no answer marked, is rejected with an exception.
		for (String bad : new String[] {"1_+_1_=_[?] [...] *2", "1_+_1_=_[?] [...] 2 3"}) {
			try {
				new Question(bad);
				fail("accepted " + bad);
			} catch (RuntimeException expected) {
			}
		}
	}

	@Test
	public void answersShownAlwaysHoldTheCorrectOne() {
		Question q = new Question("3_+_6_=_[?] [...] 8 *9 10 7 11 6 12");
		for (int round = 0; round < 300; ++round) {
			Question.Answer[] answers = q.getAnswers(6);
			// All seven answers come back, but the correct one must be among the first six.
			assertEquals(7, answers.length);
			int correctShown = 0, correct = 0;
			for (int i = 0; i < answers.length; ++i)
				if (answers[i].isCorrect) {
					++correct;
					correctShown += i < 6 ? 1 : 0;
					assertEquals("9", answers[i].text);
				}
			assertEquals(1, correct);
			assertEquals(1, correctShown);
		}
	}

	@Test
	public void lessonAsksEachQuestionOncePerRound() {
		Lesson lesson = new Lesson();
		// An empty lesson returns null instead of failing.
		assertNull(lesson.getNextQuestion());
		String[] specs = {"1_+_1_=_[?] [...] *2 3", "1_+_2_=_[?] [...] *3 4", "2_+_2_=_[?] [...] *4 5"};
		for (String s : specs)
			lesson.addQuestion(new Question(s));
		// Each round of three draws must cover all three signatures, so no question repeats within
		// a round.
		for (int round = 0; round < 3; ++round) {
			Set<String> asked = new HashSet<>();
			for (int i = 0; i < specs.length; ++i)
				asked.add(lesson.getNextQuestion().getQuestionSignature());
			assertEquals(specs.length, asked.size());
		}
		try {
			// Looking up an unknown signature throws rather than returning null.
			lesson.getQuestionBySignature("9_+_9_=_[?]");
			fail("an unknown question was found");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void timeIsShownAsMinutesAndSecondsOrTenthsOfSeconds() {
		// The locale is pinned to US for the decimal point in "83.5 s" and restored afterwards.
		Locale saved = Locale.getDefault();
		Locale.setDefault(Locale.US);
		try {
			// 83500 ms is 1 min 23.5 s; the minute form drops the fraction, as 9999 giving 00:09
			// shows, and the tenths form gives 83.5 s.
			assertEquals("01:23", GameAbstractActivity.fmtTime(83500, false));
			assertEquals("00:09", GameAbstractActivity.fmtTime(9999, false));
			assertEquals("83.5 s", GameAbstractActivity.fmtTime(83500, true));
		} finally {
			Locale.setDefault(saved);
		}
	}
}
