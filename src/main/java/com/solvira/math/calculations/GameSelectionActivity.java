/*
 * Shows one lesson's menu, chosen by the lesson_idx extra, with intro, trial and exercise buttons
 * that share one listener. Intro opens IntroActivity, and the other two open ExerciseActivity for
 * the same lesson, with timer_mode set only for exercise.
 */
package com.solvira.math.calculations;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class GameSelectionActivity extends GameAbstractActivity {

	private static final String TAG = GameSelectionActivity.class.getSimpleName();
	private int mLessonIdx;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Returning before setContentView leaves the screen empty and avoids calling getLesson on
		// an empty list.
		if (mGameDef.getLessonCount()==0) return; // Nothing to show
		
		Intent intent = getIntent();
		mLessonIdx = intent.getIntExtra("lesson_idx", 0);
		
		setContentView(R.layout.activity_game_selection);
		
		Lesson lesson = GameDefinition.getInstance().getLesson(mLessonIdx);
		// Lessons without intro pages hide the intro section.
		if (lesson.nr_intro_pages < 1)
		{
			findViewById(R.id.composite_intro).setVisibility(View.GONE);
		}
		
		View.OnClickListener nav_listener = new NavigationClickListener();
		
		Button b = (Button) findViewById(R.id.btn_intro);
		b.setOnClickListener(nav_listener);
		b.setTypeface(mFontKomika);
		
		b = (Button) findViewById(R.id.btn_trial);
		b.setOnClickListener(nav_listener);
		b.setTypeface(mFontKomika);

		b = (Button) findViewById(R.id.btn_exercise);
		b.setOnClickListener(nav_listener);
		b.setTypeface(mFontKomika);
		
		((TextView)findViewById(R.id.lesson_name)).setText(lesson.name.toUpperCase());
	}

	private final class NavigationClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			
			Intent intent = new Intent(GameSelectionActivity.this, (v.getId() == R.id.btn_intro)? IntroActivity.class : ExerciseActivity.class);
			intent.putExtra("lesson_idx", mLessonIdx);
			// The trial button sends no timer_mode extra, so ExerciseActivity gets whatever
			// default it reads.
			if (v.getId() == R.id.btn_exercise)
			{
				intent.putExtra("timer_mode", true);
			}
			startActivity(intent);
		}
	}
	
}
