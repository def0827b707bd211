/*
 * Shows the stored detail of one finished test. The intent's test id selects a record through
 * StatisticsDbAdapter, and that record fills the header labels. Each stored answer row becomes an
 * inflated line in the list, and the adapter is closed once the answers are read. A shared
 * listener leads back to the statistics list, or into a fixing run of the same test when it had
 * failures.
 */
package com.solvira.math.calculations;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class StatDetailActivity extends GameAbstractActivity
{
	private static final String TAG = "StatDetailActivity";
	/**
	 * Formats as day.month.year with 24-hour time in the default time zone.
	 */
	static SimpleDateFormat mDateFormat = new SimpleDateFormat("d.M.yyyy HH:mm:ss");
	
	private int mErrColor, mErrBorderColor;	
	private Lesson mLesson;
	private Test mTest;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
        if (mGameDef.getLessonCount() == 0)
           return; // no lessons, nothing to do
        
		setContentView(R.layout.activity_stat_detail);
		
		StatisticsDbAdapter db = new StatisticsDbAdapter(this);
		// Without the extra, test id 1 is looked up; an id with no record logs an error, closes
		// the adapter and finishes before any list is built.
		long test_id = getIntent().getLongExtra("test_id", 1);
		
		mTest = db.getTest(test_id);
		
		if (mTest == null)
		{
			Log.e(TAG, "No such test_id = " + test_id);
			db.close();
			finish();
			return;
		}

		// The lesson may be absent; a null lesson gives a fallback name here and a time limit of
		// 10 for the answer bars.
		mLesson = mGameDef.getLessonById(mTest.lesson_id);
		
		((TextView)findViewById(R.id.lbl_lesson_name)).setText(mLesson != null ? mLesson.name : getString(R.string.unknown_lesson_name));				
		((TextView)findViewById(R.id.lbl_date)).setText(mDateFormat.format(new Date(mTest.finished_ts*1000L)));
		((TextView)findViewById(R.id.lbl_nr_failures)).setText(String.valueOf(mTest.nr_failures));
		((TextView)findViewById(R.id.lbl_test_length)).setText(getString(R.string.stat_detail_test_length, mTest.steps));
		((TextView)findViewById(R.id.lbl_duration)).setText(fmtTime(mTest.duration, false));
		
		LinearLayout list = (LinearLayout)findViewById(R.id.list);
		// Clears any rows the layout holds before the answers are appended.
		list.removeAllViews();
		
		mErrColor = getResources().getColor(R.color.error_color);
		mErrBorderColor = getResources().getColor(R.color.error_border);
		
		Cursor c = db.getAnswers(test_id);
		
		// One row per answer in cursor order; the cursor is closed before the adapter.
		while (c.moveToNext())
		    addAnswerView(list, c);
		c.close();

		db.close();
		
		// assign onclick listener to button
		View.OnClickListener nav_listener = new NavigationClickListener();		
		findViewById(R.id.btn_stat_list).setOnClickListener(nav_listener);
		
		// load the fonts
		((TextView)findViewById(R.id.btn_stat_list)).setTypeface(mFontMyriad);
		
		((TextView)findViewById(R.id.textView1)).setTypeface(mFontMyriad);
		((TextView)findViewById(R.id.textView2)).setTypeface(mFontMyriad);
		((TextView)findViewById(R.id.textView3)).setTypeface(mFontMyriad);
		((TextView)findViewById(R.id.textView4)).setTypeface(mFontMyriad);
		((TextView)findViewById(R.id.textView5)).setTypeface(mFontMyriad);
		
		// activate fixing button only if test contains errors
		Button buttonFixing = (Button)findViewById(R.id.btn_fixing);
		buttonFixing.setTypeface(mFontMyriad);

		// Failure-free tests get no fixing action, and INVISIBLE keeps the button's place.
		if (mTest.nr_failures > 0)
		   buttonFixing.setOnClickListener(nav_listener);
		else
			buttonFixing.setVisibility(View.INVISIBLE);
		
		mIsGameStarted = false;
	}
	
   private final class NavigationClickListener implements View.OnClickListener
   {
	  @Override
	  public void onClick(View v)
	  {
		 Intent intent;
		 
		 // Fixing restarts the exercise on this test's lesson with its test id; any other click
		 // goes to the statistics list.
		 if (v.getId() == R.id.btn_fixing)
		 {
		   	intent = new Intent(StatDetailActivity.this, ExerciseActivity.class);
		   	intent.putExtra("fixing_mode", true);
		   	intent.putExtra("test_id", mTest.test_id);
		   	intent.putExtra("lesson_id", mTest.lesson_id);
		 }
		 else
		    intent = new Intent(StatDetailActivity.this, StatListActivity.class);
	   	
		 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		 startActivity(intent);	   
	  } 
   }   	

	private void addAnswerView(LinearLayout parent, Cursor c)
	{
		int failed = c.getInt(c.getColumnIndex("failed"));
		int ms = c.getInt(c.getColumnIndex("millis"));
		String q = c.getString(c.getColumnIndex("question"));
		String answer_text = c.getString(c.getColumnIndex("answer"));
				
		LinearLayout answer = (LinearLayout)LayoutInflater.from(this).inflate(R.layout.li_answer, null);
		
		TextView question = (TextView)answer.findViewById(R.id.lbl_question);
		TextView millis = (TextView)answer.findViewById(R.id.lbl_millis);
		ImageView bar = (ImageView)answer.findViewById(R.id.img_bar);
		ImageView timeout_icon = (ImageView)answer.findViewById(R.id.img_timeout);
		
		// The [?] placeholder shows " ? " for a failed answer and the given answer otherwise, then
		// underscores become spaces: 3_+_4_=_[?] with answer 7 reads 3 + 4 = 7.
		question.setText(q.replace("[?]", failed != 0 ? " ? " : answer_text).replace("_", " "));
		question.setTextColor(failed > 0 ? mErrColor : Color.WHITE);
		question.setTypeface(mFontFreeSans);
		
		if (failed > 0)
	       question.setShadowLayer(2.0f, 0, 0, mErrBorderColor);
		
		millis.setText(fmtTime(ms, true));
		// Only a failed value equal to UserAnswer.RESULT_TIMEOUT colours the time, adds its shadow
		// and keeps the timeout icon visible.
		millis.setTextColor(failed == UserAnswer.RESULT_TIMEOUT ? mErrColor : Color.WHITE);
		millis.setTypeface(mFontFreeSans);
		
		if (failed == UserAnswer.RESULT_TIMEOUT)
		   millis.setShadowLayer(2.0f, 0, 0, mErrBorderColor);
		else
		   timeout_icon.setVisibility(View.INVISIBLE);

		bar.setImageResource(failed > 0 ? R.drawable.fg_answer_wrong : R.drawable.fg_answer_correct);
		// Level is ms * 10 / time limit, so 5000 ms under a limit of 10 gives 5000, half the 0 to
		// 10000 range.
		bar.getDrawable().setLevel(ms*10/(mLesson != null ? mLesson.test_time_limit : 10));
		   
		parent.addView(answer);
	}	
}
