/*
 * Holds one lesson's settings plus its intro pages and test questions. Intro pages are numbered
 * with fixed pages first, then the others in the order prepare shuffled them. Questions are dealt
 * in shuffled rounds, with each question once per round, and can also be looked up by signature.
 */
package com.solvira.math.calculations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;

public class Lesson {
	public Lesson ()
	{
	}
	
	int id;
	String name;
	boolean locked = true;
	int nr_intro_pages = 0;
	int test_time_limit = 10;
	public boolean play_welcome_sound;
	String welcome_sound ;
	int score;
	
	private ArrayList<IntroPage> mFixedIntroPages = new ArrayList<IntroPage>(1);
	private ArrayList<IntroPage> mRandomIntroPages = new ArrayList<IntroPage>(5);
	private ArrayList<Question> mTestQuestions = new ArrayList<Question>(20);
	private HashMap<String,Question> mQuestionsBySignatures = new HashMap<String,Question>(20);
	private LinkedList<Question> mRandomQuestions = new LinkedList<Question>();
	
	public void addIntroPage (boolean fixed, IntroPage page)
	{
		if (fixed)
		{
			mFixedIntroPages.add(page);
		}
		else
		{
			mRandomIntroPages.add(page);
		}
	}

	public IntroPage getIntroPage(int idx) {
		// For example, with two fixed pages, idx 3 gives the second shuffled page.
		return ( idx < mFixedIntroPages.size() )? mFixedIntroPages.get(idx) : mRandomIntroPages.get(idx - mFixedIntroPages.size());
	}

	public void addQuestion(Question q) {
		mTestQuestions.add(q);
		// A repeated signature replaces the map entry, while both questions stay in the rounds.
		mQuestionsBySignatures.put(q.getQuestionSignature(), q);
	}
	
	public Question getNextQuestion() {
		// Refills only when a round is used up; with no questions at all, poll returns null.
		if (mRandomQuestions.size() == 0)
		{
			mRandomQuestions.addAll(mTestQuestions);
			Collections.shuffle(mRandomQuestions);
		}
		return mRandomQuestions.poll();
	}

	public Question getQuestionBySignature(String signature) {
		Question ret = mQuestionsBySignatures.get(signature);
		if (ret == null)
		{
			// Unknown signatures throw rather than return null.
			throw new RuntimeException();
		}
		return ret;
	}

	public Lesson prepare() {
		if (mFixedIntroPages.size() + mRandomIntroPages.size() < nr_intro_pages)
		{
			throw new RuntimeException("Too few intro pages defined in XML");
		}
		Collections.shuffle(mRandomIntroPages);
		return this;
	}
	
}
