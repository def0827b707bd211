/*
 * Holds the one app-wide set of lessons. loadFromXml builds it from an XML document whose root
 * carries testLength and whose lesson elements carry intro pages, a test section and questions.
 * Each parsed Lesson is checked and shuffled by prepare, then stored both in file order and by id,
 * while the load task receives percentage progress. Activities then read lessons by position or
 * id, and walk the list to find unlocked ones.
 */
package com.solvira.math.calculations;

import android.util.SparseArray;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class GameDefinition {

	private static final int TYPICAL_LESSON_COUNT = 20;
	/**
	 * Created eagerly, so getInstance never returns null; the lists stay empty until loadFromXml
	 * runs.
	 */
	private static GameDefinition mInstance = new GameDefinition();
	
	private ArrayList<Lesson> mLessons;
	private SparseArray<Lesson> mLessonsById;
	/**
	 * Null until loadFromXml parses the root attribute.
	 */
	private Integer mTestLength;

	private GameDefinition()
	{
		mLessons = new ArrayList<Lesson> (TYPICAL_LESSON_COUNT);
		mLessonsById = new SparseArray<Lesson> (TYPICAL_LESSON_COUNT);
	}

	public static GameDefinition getInstance() {
		return mInstance;
	}
	
	public void loadFromXml(InputStream xml, MainMenuActivity.LoadGameDefinitionTask task) throws ParserConfigurationException, SAXException, IOException
	{
		mLessons.clear();
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document dom = builder.parse(xml);
		
        NodeList lessons = dom.getElementsByTagName("lesson");
        int nr_lessons = lessons.getLength();
        int lessons_loaded = 0;
        
        Element app = dom.getDocumentElement();
        // A missing attribute reads as an empty string, which Integer.parseInt rejects with
        // NumberFormatException; the same holds for each lesson id.
        mTestLength = Integer.parseInt(app.getAttribute("testLength"));
        
        for (int i = 0; i < lessons.getLength(); ++i)
		{
			Element e = (Element) lessons.item(i);
			Lesson lesson = new Lesson();
			
			lesson.id = Integer.parseInt(e.getAttribute("id"));
			lesson.name = e.getAttribute("name");
			// Only demo="1" leaves a lesson unlocked; an absent attribute or any other value locks
			// it.
			lesson.locked = !"1".equals(e.getAttribute("demo"));
			
			NodeList intro = e.getElementsByTagName("intro");
			if (intro.getLength() > 0)
			{
				Element e1 = (Element) intro.item(0);				
				String nr_pages = e1.getAttribute("pages");
				// Without a pages attribute nr_intro_pages keeps its default 0, and prepare then
				// accepts any page count.
				if (!"".equals(nr_pages))
				{
					lesson.nr_intro_pages = Integer.parseInt(nr_pages);
				}
				lesson.play_welcome_sound = !"0".equals(e1.getAttribute("sound"));
			}
			
			// getElementsByTagName searches all descendants, so pages are collected anywhere
			// inside the lesson; fixed="1" pages keep file order and the rest are shuffled by
			// prepare.
			NodeList pages = e.getElementsByTagName("page");
			for (int j = 0; j < pages.getLength(); ++j)
			{
				Element pageElement = (Element) pages.item(j);
				
				boolean is_html = "html".equals(pageElement.getAttribute("type"));
				IntroPage page = new IntroPage(is_html, pageElement.getTextContent());
				lesson.addIntroPage("1".equals(pageElement.getAttribute("fixed")), page);
			}
			
			NodeList test = e.getElementsByTagName("test");
			if (test.getLength() > 0)
			{
				Element testElement = (Element) test.item(0);				
				String time_limit = testElement.getAttribute("timeLimit");
				if (!"".equals(time_limit))
				{
					lesson.test_time_limit = Integer.parseInt(time_limit);
				}
				lesson.welcome_sound = testElement.getAttribute("welcomeSound");
			}
			
			NodeList questions = e.getElementsByTagName("question");
			for (int j = 0; j < questions.getLength(); ++j)
			{
				Element questionElement = (Element) questions.item(j);
				Question q = new Question(questionElement.getTextContent());
				lesson.addQuestion(q);
			}
			
			// prepare throws if fewer pages than nr_intro_pages were added, which aborts the whole
			// load.
			addLesson(lesson.prepare());
			++lessons_loaded;
			// Integer percentage: for example 3 of 4 lessons gives 75. nr_lessons is at least 1
			// whenever the loop body runs.
			task.moveProgress(lessons_loaded * 100 / nr_lessons);
		}
        
	}

	private void addLesson (Lesson lesson)
	{
		mLessons.add(lesson);
		// A repeated id replaces the earlier entry here, while both lessons stay in mLessons.
		mLessonsById.put(lesson.id, lesson);
	}
	
	int getLessonCount()
	{
		return mLessons.size();
	}

	Lesson getLesson (int idx)
	{
		return mLessons.get(idx);
	}
	
	Lesson getLessonById (int lesson_id)
	{
		return mLessonsById.get(lesson_id);
	}
	
	public ArrayList<Lesson> getLessons() {
		return mLessons;
	}

	/**
	 * Scans forward from the slot after idx. For example, with lessons 0-3 where only 2 is
	 * unlocked, idx 0 gives 2 and idx 2 gives -1.
	 */
	public int getNextUnlockedLessonIdx(int idx) {
		for (int i = idx + 1; i < getLessonCount(); ++i)
		{
			if (!getLesson(i).locked) return i;
		}
		return -1;
	}

	public Integer getTestLength() {
		return mTestLength;
	}

	public int[] getAvailableLessonIds ()
	{
		int[] ret = new int[mLessons.size()];
		int i = 0;
		for (Lesson lesson : mLessons)
		{
			ret[i++] = lesson.id;
		}
		return ret;
	}
}
