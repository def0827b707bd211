/*
 * Stores finished tests and their individual answers in an SQLite database with two tables, test
 * and answer, where answer.test_id points at test._id. DatabaseHelper creates both tables and
 * their indexes on first open. storeTestResults writes one test row and all its answers in one
 * transaction; the list screen reads tests through getTests, and the exercise screen pulls
 * questions through getQuestionsForFixingMode. Methods that return a value close the database
 * themselves, while methods that return a cursor leave it open, so their caller must close the
 * cursor and then call close().
 */
package com.solvira.math.calculations;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.Arrays;

public class StatisticsDbAdapter {

	private final static String DATABASE_NAME = "statistics.db";
	private final static int DATABASE_VERSION = 1;
	
	private final static String TBL_TEST = "test";
	private final static String TBL_ANSWER = "answer";

	protected final static String COL_ID = "_id";
	protected final static String COL_LESSON_ID = "lesson_id";
	protected final static String COL_FINISHED_TS = "finished_ts";
	protected final static String COL_DURATION = "duration";
	protected final static String COL_STEPS = "steps";
	protected final static String COL_NR_FAILURES = "nr_failures";
	
	protected final static String COL_TEST_ID = "test_id";
	protected final static String COL_QUESTION = "question";
	protected final static String COL_ANSWER = "answer";
	protected final static String COL_FAILED = "failed";
	protected final static String COL_MILLIS = "millis";
	
	/**
	 * Positions of the question and lesson_id columns in the cursor from
	 * getQuestionsForFixingMode, matching the order of its SELECT list.
	 */
	protected final static int CIDX_QUESTION = 0;
	protected final static int CIDX_LESSON_ID = 1;

	/**
	 * _id comes first because CursorAdapter needs a column with that name for its item ids.
	 */
	private final static String[] cols_list_test = { 
		COL_ID,
		COL_LESSON_ID,
		COL_FINISHED_TS,
		COL_DURATION,
		COL_STEPS,
		COL_NR_FAILURES };
	
	private final static String[] cols_list_answer = { 
		COL_ID,
		COL_TEST_ID,
		COL_QUESTION,
		COL_ANSWER,
		COL_FAILED,
		COL_MILLIS };
	
	static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE " + TBL_TEST + " ("
					+ COL_ID + " INTEGER NOT NULL PRIMARY KEY,"
					+ COL_LESSON_ID + " INTEGER NOT NULL,"
					+ COL_FINISHED_TS + " INTEGER NOT NULL,"
					+ COL_DURATION + " INTEGER NOT NULL,"
					+ COL_STEPS + " INTEGER NOT NULL,"
					+ COL_NR_FAILURES + " INTEGER NOT NULL"
					+ ");");
			// The index takes the column's name and speeds up filtering tests by lesson.
			db.execSQL("CREATE INDEX " + COL_LESSON_ID + " ON " + TBL_TEST + "(" + COL_LESSON_ID + ");");
			
			db.execSQL("CREATE TABLE " + TBL_ANSWER + " ("
					+ COL_ID + " INTEGER NOT NULL PRIMARY KEY,"
					+ COL_TEST_ID + " INTEGER NOT NULL,"
					+ COL_QUESTION + " TEXT NOT NULL,"
					+ COL_ANSWER + " TEXT NOT NULL,"
					+ COL_FAILED + " INTEGER NOT NULL,"
					+ COL_MILLIS + " INTEGER NOT NULL"
					+ ");");
			// Lets answers be fetched by their test without scanning the whole table.
			db.execSQL("CREATE INDEX " + COL_TEST_ID + " ON " + TBL_ANSWER + "(" + COL_TEST_ID + ");");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private SQLiteOpenHelper mOpenHelper;

	/**
	 * Constructor - the database itself is opened on first access.
	 */
	public StatisticsDbAdapter(Context context) {
		mOpenHelper = new DatabaseHelper(context);
	}
	
	/**
	 * True when at least one stored test has a failure count above zero.
	 */
	public boolean haveFailedAnswers() {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		SQLiteStatement statement = db.compileStatement("SELECT COUNT(*) FROM " + TBL_TEST + " WHERE " + COL_NR_FAILURES + " > 0");
		boolean haveFailed = statement.simpleQueryForLong() > 0;
		statement.close();
		db.close();
		return haveFailed;
	}

	public boolean haveSomeTestResults() {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		boolean haveResults = DatabaseUtils.queryNumEntries(db, TBL_TEST) > 0;
		db.close();
		return haveResults;
	}

	/**
	 * Inserts the test row first so its generated id can be written into every answer row. The
	 * steps column takes the game definition's test length, not the length of answers.
	 */
	public long storeTestResults(UserAnswer[] answers, int lesson_id, int nr_failures, int duration) {
		SQLiteDatabase db = mOpenHelper.getWritableDatabase();
		db.beginTransaction();

		ContentValues values = new ContentValues();
		values.put(COL_LESSON_ID, lesson_id);
		// Stored in whole seconds; readers multiply by 1000 to get milliseconds.
		values.put(COL_FINISHED_TS, System.currentTimeMillis() / 1000L);
		values.put(COL_DURATION, duration);
		values.put(COL_NR_FAILURES, nr_failures);
		values.put(COL_STEPS, GameDefinition.getInstance().getTestLength());

		long test_id = db.insert(TBL_TEST, null, values);
		// One ContentValues is reused for all answers; every key is set again on each pass, so no
		// value carries over from the previous answer.
		ContentValues values2 = new ContentValues();
		for (UserAnswer a : answers) {
			values2.put(COL_TEST_ID, test_id);
			values2.put(COL_QUESTION, a.question);
			values2.put(COL_ANSWER, a.answer);
			// The UserAnswer result code goes into failed, so both failed and timed-out answers
			// have a value above zero.
			values2.put(COL_FAILED, a.result);
			values2.put(COL_MILLIS, a.time);
			db.insert(TBL_ANSWER, null, values2);
		}

		db.setTransactionSuccessful();
		db.endTransaction();
		return test_id;
	}
	
	public Cursor getTests(int[] available_lesson_ids) {
		// Arrays.toString gives e.g. "[3, 7, 12]"; removing the brackets leaves "3, 7, 12" for the
		// IN list.
		String id_list = Arrays.toString(available_lesson_ids).replaceAll("[\\[\\]]","");
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor cursor = db.query(TBL_TEST, cols_list_test, COL_LESSON_ID + " IN (" + id_list + ")", null, null, null, COL_ID + " DESC");
		return cursor;
	}

	/**
	 * Returns null when no test has the given id.
	 */
	public Test getTest(long test_id) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		Cursor cursor = db.query(TBL_TEST, cols_list_test, COL_ID + " = " + test_id, null, null, null, null);
		Test test = null;
		if (cursor.moveToFirst()) {
			test = new Test();
			test.test_id = test_id;
			test.lesson_id = cursor.getInt(cursor.getColumnIndex(COL_LESSON_ID));
			test.finished_ts = cursor.getLong(cursor.getColumnIndex(COL_FINISHED_TS));
			test.nr_failures = cursor.getInt(cursor.getColumnIndex(COL_NR_FAILURES));
			test.steps = cursor.getInt(cursor.getColumnIndex(COL_STEPS));
			test.duration = cursor.getInt(cursor.getColumnIndex(COL_DURATION));
		}
		cursor.close();
		db.close();
		return test;
	}
	
	/**
	 * Answers come back in the order they were inserted.
	 */
	public Cursor getAnswers(long test_id) {
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		return db.query(TBL_ANSWER, cols_list_answer, COL_TEST_ID + " = " + test_id, null, null, null, COL_ID + " ASC");
	}
	
	/**
	 * Picks up to amount questions for fixing mode, failed ones first. With both ids set, only
	 * answers from that lesson's tests are used, and within the failed and the passed groups those
	 * from test_id come before the rest, newest first. For example amount 10, test 5, lesson 3
	 * gives failed answers of test 5, then other failed answers of lesson 3, then passed ones.
	 */
	public Cursor getQuestionsForFixingMode(int amount, long test_id, int lesson_id) {
		String sql;
		// A zero in either id switches to a fetch across all lessons and tests, with no lesson
		// filter and no test preference.
		boolean global_fetch = test_id == 0 || lesson_id == 0;
		SQLiteDatabase db = mOpenHelper.getReadableDatabase();
		
		sql = "SELECT a." + COL_QUESTION + ", " 
			+ COL_LESSON_ID 
			+ ", (" + COL_FAILED + " > 0) AS isfailed " 
			+ (global_fetch ? "" : ", (" + COL_TEST_ID + " == " + test_id + ") AS testmatch")
			+ " FROM "
			+ TBL_ANSWER + " a LEFT JOIN " + TBL_TEST + " t ON (t." + COL_ID + " = a." + COL_TEST_ID + ") "
			+ (global_fetch ? "" : "WHERE " + COL_LESSON_ID + " = " + lesson_id) + " "
			+ "ORDER BY isfailed DESC, "
			+ (global_fetch ? "" : "testmatch DESC,")
			+ " a." + COL_ID + " DESC "
			+ "LIMIT " + amount;
		
		Cursor c = db.rawQuery(sql, null);
		// do not close db handle, this will be done by the Cursor holder
		return c;
	}
	
	/**
	 * Close the database
	 */
	public void close() {
		mOpenHelper.close();
	}

}
