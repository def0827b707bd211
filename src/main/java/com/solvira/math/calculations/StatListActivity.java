/*
 * Lists the stored test results for the lessons that are currently available, newest first, and
 * opens a detail screen when a row is tapped. onCreate queries StatisticsDbAdapter for a cursor
 * and hands it to the nested StatListAdapter, which keeps reading that cursor while rows scroll
 * into view. The cursor and the database therefore stay open until onDestroy closes them. Each row
 * carries a button, shown only for tests with failures, that starts ExerciseActivity in fixing
 * mode for that test and lesson.
 */
package com.solvira.math.calculations;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

public class StatListActivity extends GameAbstractActivity {

	private static final String TAG = "StatListActivity";

	private StatisticsDbAdapter mDb;
	private Cursor mCursor;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With no lessons, neither the layout nor the query is set up, so mCursor stays null and
		// onDestroy skips closing.
		if (mGameDef.getLessonCount() != 0) {
			setContentView(R.layout.activity_stat_list);
			
			mDb = new StatisticsDbAdapter(this);
			// The cursor holds only tests whose lesson id is in the available list, ordered by _id
			// descending, so the most recently stored test comes first.
			mCursor = mDb.getTests(mGameDef.getAvailableLessonIds());
			ListAdapter adapter = new StatListAdapter(this, mCursor);
		
			ListView list = (ListView) findViewById(R.id.list);
			list.setAdapter(adapter);
			
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	
				// CursorAdapter reports the cursor's _id column as the item id, so the last
				// argument is the test row's primary key.
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long test_id) {
					Intent i = new Intent(StatListActivity.this, StatDetailActivity.class);
					i.putExtra("test_id", test_id);
					startActivity(i);
				}
				
			});
		}
	}
	
	@Override
	protected void onDestroy() {
		// The list reads its cursor until the screen closes, so the database stays open till then.
		if (mCursor != null) {
			// Closing the cursor first, then the helper, keeps the list's data source valid until
			// the very end.
			mCursor.close();
			mDb.close();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// CLEAR_TOP brings an existing main menu forward and drops the activities above it; super
		// is not called, so this screen is not simply popped.
		Intent i = new Intent(this, MainMenuActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); 
		startActivity(i);
	}

	/**
	 * Column indexes are looked up once in the constructor and reused for every row, so the
	 * cursor's column set must not change while the adapter is in use.
	 */
	static class StatListAdapter extends CursorAdapter {

		Context mContext;
		private LayoutInflater mInflater;
		private int mIdxLessonId;
		private int mIdxFinishedTs;
		private int mIdxDuration;
		private int mIdxSteps;
		private int mIdxNrFailures;
		/**
		 * One Date is reused for every row to format the finish time without allocating per row.
		 */
		private Date mDate;
		private String mUnknownLessonName;

		private Typeface mFont;
		
		/**
		 * A single listener serves every row's button; it reads the ids that getView stored as
		 * view tags, so the casts must match the Long and Integer values put there.
		 */
		private View.OnClickListener mOnButtonClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, ExerciseActivity.class);
				i.putExtra("fixing_mode", true);
				i.putExtra("test_id", (Long) v.getTag(R.id.tag_test_id));
				i.putExtra("lesson_id", (Integer) v.getTag(R.id.tag_lesson_id));
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mContext.startActivity(i);
			}
		};
		
		@Override
		public void bindView(View view, Context context, Cursor cursor) {}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return null;
		}

		/**
		 * Takes GameAbstractActivity rather than a plain Context because the row font comes from
		 * its mFontMyriad field.
		 */
		public StatListAdapter(GameAbstractActivity context, Cursor c) {
			super(context, c);
			mContext = context;
			mInflater = LayoutInflater.from(context);
			mIdxLessonId = c.getColumnIndex(StatisticsDbAdapter.COL_LESSON_ID);
			mIdxFinishedTs = c.getColumnIndex(StatisticsDbAdapter.COL_FINISHED_TS);
			mIdxDuration = c.getColumnIndex(StatisticsDbAdapter.COL_DURATION);
			mIdxSteps = c.getColumnIndex(StatisticsDbAdapter.COL_STEPS);
			mIdxNrFailures = c.getColumnIndex(StatisticsDbAdapter.COL_NR_FAILURES);
			mDate = new Date();
			mUnknownLessonName = context.getString(R.string.unknown_lesson_name);
			mFont = context.mFontMyriad;
		}
		
		/**
		 * Builds or reuses the row itself instead of relying on newView and bindView, holding the
		 * row's views in a ViewHolder stored as the view's tag.
		 */
		@Override
        public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				// Inflated without a parent; the list attaches the row when it is returned.
				convertView = mInflater.inflate(R.layout.li_test, null);

				holder = new ViewHolder();
				
				holder.dateTime = (TextView) convertView.findViewById(R.id.lbl_datetime);
				holder.dateTime.setTypeface(mFont);
				holder.lessonName = (TextView) convertView.findViewById(R.id.lbl_lesson_name);
				holder.lessonName.setTypeface(mFont);
				holder.nrFailures = (TextView) convertView.findViewById(R.id.lbl_nr_failures);
				holder.nrFailures.setTypeface(mFont);
				holder.steps = (TextView) convertView.findViewById(R.id.lbl_steps);
				holder.steps.setTypeface(mFont);
				holder.duration = (TextView) convertView.findViewById(R.id.lbl_duration);
				holder.duration.setTypeface(mFont);
				holder.button = (Button) convertView.findViewById(R.id.btn_fixing);
				holder.button.setOnClickListener(mOnButtonClickListener);
				holder.button.setTypeface(mFont);
	
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			Cursor c = getCursor();
			// A position outside the cursor's rows means the list and cursor disagree, so the row
			// cannot be filled and an exception is thrown.
			if (!c.moveToPosition(position)) {
				throw new IllegalStateException("couldn't move cursor to position " + position);
			}

			int nr_failures = c.getInt(mIdxNrFailures);
			int lesson_id = c.getInt(mIdxLessonId);
			// A lesson id with no matching lesson in the game definition is shown with the
			// unknown-lesson text.
			Lesson l = GameDefinition.getInstance().getLessonById(lesson_id);
	
			// finished_ts is stored in seconds, so it is scaled to milliseconds for Date; for
			// example 90 becomes 90000.
			mDate.setTime(c.getLong(mIdxFinishedTs) * 1000);
			holder.dateTime.setText(StatDetailActivity.mDateFormat.format(mDate));
			holder.lessonName.setText(l != null ? l.name : mUnknownLessonName);
			holder.nrFailures.setText(String.valueOf(nr_failures));
			// Rows with at least one failure show the count in red, others in white.
			holder.nrFailures.setTextColor(nr_failures > 0 ? Color.RED : Color.WHITE);
			// The step count is prefixed with a slash so it reads as the total after the failure
			// count, e.g. "2" then "/10".
			holder.steps.setText("/" + c.getInt(mIdxSteps));
			holder.duration.setText(GameAbstractActivity.fmtTime(c.getInt(mIdxDuration), false));

			// getItemId returns the row's _id as a long, which is boxed to Long here and cast back
			// in the button listener.
			holder.button.setTag(R.id.tag_test_id, getItemId(position));
			holder.button.setTag(R.id.tag_lesson_id, lesson_id);
			// INVISIBLE rather than GONE keeps the button's space, so rows line up whether or not
			// the button shows.
			holder.button.setVisibility(nr_failures > 0 ? View.VISIBLE : View.INVISIBLE);
			
			// Even and odd positions get different backgrounds to stripe the list.
			convertView.setBackgroundResource(position % 2 == 0 ? R.drawable.bg_list2_even : R.drawable.bg_list2_odd);
			
			return convertView;
		}
		
		class ViewHolder {
			TextView dateTime;
			TextView lessonName;
			TextView nrFailures;
			TextView steps;
			TextView duration;
			Button button;
		}
	}

}
