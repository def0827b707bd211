package com.solvira.math.calculations;

import java.util.Arrays;
import java.util.Collections;
import java.util.regex.Pattern;

/**
 * A class to keep and operate with all data for a single question in game.
 * XML definition file for game should be defined in the way to be parseable by
 * this class
 *
 */
public class Question {

	// string argument -- question and answers, separated by [...]
	// The question contains a [?] placeholder for the answer.
	// After the question itself there come a sequence of space-separated possible
	// answers to the question; the correct one is marked with a leading '*'.
	// If the answer has spaces inside it -- put below use _ symbol - it will be translated then
	// e.g. if the answer itself is "1 / 2" -- put below "1_/_2"
	public Question(String question_and_answers) {
		// split question from aswers
		String[] qa = mPatternQA.split(question_and_answers.trim(), 2);

		// process a question itself
		mSignature = qa[0].trim();
		String[] parts = mPatternQuestion.split(mSignature, 2);
		if (parts[0].length() == 0) {
			mQuestionPieces = new QuestionPiece[]{
					new QuestionPiece(true, ""),
					new QuestionPiece(false, parts[1])};
		} else if (parts[1].length() == 0) {
			mQuestionPieces = new QuestionPiece[]{new QuestionPiece(false, parts[0]), new QuestionPiece(true, "")};
		} else {
			mQuestionPieces = new QuestionPiece[]{
					new QuestionPiece(false, parts[0]),
					new QuestionPiece(true, ""),
					new QuestionPiece(false, parts[1])};
		}

		// process all answers
		parts = mPatternAnswer.split(qa[1].trim());
		if (parts.length < 2) {
			throw new RuntimeException("Too few answers in XML for question: " + qa[0]);
		}
		mAnswers = new Answer[parts.length];
		// one of the answers should be correct one
		for (int i=0; i<parts.length; ++i) {
			Answer a = new Answer(parts[i]);
			mAnswers[i] = a;
			if (a.isCorrect) {
				mCorrectAnswer = mAnswers[i];
			}
		}
		if (mCorrectAnswer == null) {
			throw new RuntimeException("XML error, no correct answer for question: " + qa[0]);
		}
	}

	// Question's pieces
	private QuestionPiece[] mQuestionPieces;
	private String mSignature;
	// Answer's word
	private Answer[] mAnswers;
	private Answer mCorrectAnswer;

	class QuestionPiece {
		public QuestionPiece(boolean is_placeholder, String text) {
			this.is_placeholder = is_placeholder;
			if (!is_placeholder)  {
				this.text = text.replace('_', ' ');
			}
		}

		@Override
		public String toString() {
			return text;
		}
		
		public boolean is_placeholder;
		public String text;
	}

	class Answer {
		public Answer(String answer) {
			// answer with '*' is the correct one
			if ('*' == answer.charAt(0)) {
				isCorrect = true;
				text = answer.substring(1).replace('_', ' ');
			} else {
				text = answer.replace('_', ' ');
			}
		}

		// exchange content with another answer
		private void swap(Answer anotherAnswer) {
			boolean correct = anotherAnswer.isCorrect;
			String otherText = anotherAnswer.text;
			anotherAnswer.isCorrect = isCorrect;
			anotherAnswer.text = text;
			isCorrect = correct;
			text = otherText;
		}

		boolean isCorrect = false;
		String text;
	}

	private final static Pattern mPatternQA = Pattern.compile("\\s+\\[\\.\\.\\.\\]\\s+");
	private final static Pattern mPatternQuestion = Pattern.compile("\\[\\?\\]");
	private final static Pattern mPatternAnswer = Pattern.compile("\\s+");

	public QuestionPiece[] getQuestion() { return mQuestionPieces; }
	public String getQuestionSignature() { return mSignature; }
	public Answer[] getAnswers(int max_answers_allowed) {
		Collections.shuffle(Arrays.asList(mAnswers));
		if (mAnswers.length <= max_answers_allowed) {
			return mAnswers;
		}
		// ensure the corrected answer is one of displayed ones
		for (int i=0; i<max_answers_allowed; ++i) {
			if (mAnswers[i].isCorrect)
				return mAnswers; // correct answer is already one of displayed ones
		}
		Answer a = mAnswers[RandomGenerator.getInstance().nextInt(max_answers_allowed)];
		a.swap(mCorrectAnswer);
		mCorrectAnswer = a;
		return mAnswers;
	}

}
