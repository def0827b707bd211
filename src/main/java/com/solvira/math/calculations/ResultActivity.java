/*
 * Shows the outcome of a finished exercise run. It reads the results from the launching intent and
 * turns the failure count into a 0–5 star rating. That rating picks the headline, the result
 * picture and the star strip. In timer mode it also shows the total time, saves the rating through
 * MainMenuActivity and queues a sound; otherwise the stars, the time and the statistics button are
 * hidden. A shared click listener and the back key route onward using the mode flags kept in
 * fields.
 */
package com.solvira.math.calculations;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class ResultActivity extends GameAbstractActivity
{
   private static final String TAG = "ResultActivity";
   /**
    * Ascending failure thresholds: the highest index k whose value the failure count reaches gives
    * 4 - k stars, and a count below the first entry keeps 5 stars.
    */
   private static final int[] failures_to_stars = {1, 2, 4, 7, 10};
   
   private int mLessonIdx;
   private long mTestId;
   private boolean mIsTimerMode;
   private boolean mIsFixingMode;
   
   private Button mButtonStat;
   private ImageView mButtonRepeat, mButtonContinue;
   private TextView mTextTop, mTextStat, mTextTime;
   private ImageView mImgStars, mImgResult;

   @Override
   protected void onCreate(Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      // With no lessons this returns before setContentView, so no view field below is assigned and
      // no listener is attached.
      if (mGameDef.getLessonCount() == 0)
         return; // no lessons, nothing to do
      
      // Missing extras fall back to lesson 0, practice mode, test id 0, no fixing, zero time and
      // zero failures, the last giving five stars.
      mLessonIdx = getIntent().getIntExtra("lesson_idx", 0);
      mIsTimerMode = getIntent().getBooleanExtra("timer_mode", false);
      mTestId = getIntent().getLongExtra("test_id", 0);
      mIsFixingMode = getIntent().getBooleanExtra("fixing_mode", false);
      int total_time = getIntent().getIntExtra("total_time", 0);
      int failures_count = getIntent().getIntExtra("failures_count", 0);
      
      setContentView(R.layout.activity_result);
        
      mButtonStat = (Button) findViewById(R.id.btn_stat_detail);
      mButtonRepeat = (ImageView) findViewById(R.id.btn_repeat);
      mButtonContinue = (ImageView) findViewById(R.id.btn_continue);
      mTextTop = (TextView) findViewById(R.id.result_text_top);
      mTextStat = (TextView) findViewById(R.id.result_text_stat);
      mTextTime = (TextView) findViewById(R.id.result_text_time);
      mImgStars = (ImageView) findViewById(R.id.img_stars);
      mImgResult = (ImageView) findViewById(R.id.img_result);
 		
      // load the fonts into labels
      mTextTop.setTypeface(mFontKomika);
      mTextStat.setTypeface(mFontKomika);
      mTextTime.setTypeface(mFontKomika);
      
      mButtonStat.setTypeface(mFontMyriad);      

      // compute the star count from the failures count
      int stars = 5;
      
      // Checked from the highest threshold down so the first match wins; 3 failures miss 10, 7 and
      // 4 and meet 2, giving 3 stars, while 0 failures keep 5.
      if      (failures_count >= failures_to_stars[4]) stars = 0;
      else if (failures_count >= failures_to_stars[3]) stars = 1;
      else if (failures_count >= failures_to_stars[2]) stars = 2;
      else if (failures_count >= failures_to_stars[1]) stars = 3;
      else if (failures_count >= failures_to_stars[0]) stars = 4;
      
      // pick the star message for this number of stars
      mTextTop.setText(getResources().getStringArray(R.array.star_messages)[stars].toUpperCase());
      
      // The sentence is upper-cased before the replacements below, so they must match upper-case
      // text.
      String result_sentence = getString(R.string.result_sentence, failures_count, mGameDef.getTestLength()).toUpperCase();
      
      if (mLangCode.matches("(cs|sk)")) // hack for Czech/Slovak grammar
      {
	      // Only counts 1 and 2 to 4 change the wording; replace swaps every occurrence, and other
	      // counts keep the sentence as formatted.
	      if (failures_count == 1)
	    	  result_sentence = result_sentence.replace("CHYB", "CHYBU"); // 1 CHYBU
	      else if (failures_count >= 2 && failures_count <= 4)
	         result_sentence = result_sentence.replace("CHYB", "CHYBY"); // 2,3,4 CHYBY
      }
      
      mTextStat.setText(Html.fromHtml(result_sentence));
      
      if (mIsTimerMode)
      {
    	  mTextTime.setText(getString(R.string.result_total_time).toUpperCase() + " " + fmtTime(total_time, false));
          
          // Any failure in timer mode hides the continue button, so moving on to the next lesson
          // needs a run with zero failures.
          if (failures_count > 0)
             mButtonContinue.setVisibility(View.INVISIBLE);
    	  
          // save the score if it improved
          MainMenuActivity.saveScoreIfBetterThanCurrent(mLessonIdx, stars);
          
          // play sound
          mSoundPlayer.enqueueSound(stars <= 2 ? "result_012.mp3" : "result_345.mp3");
      }
      else
      {
    	  // do not show the stars, total time and statistics button
    	  mImgStars.setVisibility(View.GONE);
    	  mTextTime.setVisibility(View.GONE);
    	  // INVISIBLE rather than GONE keeps the button's space in the layout; the hidden stars
    	  // image still gets its level below.
    	  mButtonStat.setVisibility(View.INVISIBLE);
      }
      
      // crop the stars image according to the star count
      switch (stars)
      {
         // Drawable levels run from 0 to 10000, so 0 stars sets level 0 and 5 stars the full
         // 10000; the result picture follows the same count.
         case 0: mImgStars.getDrawable().setLevel(0);
                 mImgResult.setImageResource(R.drawable.result_0);         
                 break;
      
         case 1: mImgStars.getDrawable().setLevel(1680);
	             mImgResult.setImageResource(R.drawable.result_1);         
	        	 break;
        
	     case 2: mImgStars.getDrawable().setLevel(3750);
		         mImgResult.setImageResource(R.drawable.result_2);         
			     break;
	     
	     case 3: mImgStars.getDrawable().setLevel(6240);
		         mImgResult.setImageResource(R.drawable.result_3);         
			     break;
	      
	     case 4: mImgStars.getDrawable().setLevel(8300);
		         mImgResult.setImageResource(R.drawable.result_4);         
			     break;
			
	     case 5: mImgStars.getDrawable().setLevel(10000);
		         mImgResult.setImageResource(R.drawable.result_5);         
			     break;
	      }
      
      // apply bitmap filtering
      mImgResult.getDrawable().setFilterBitmap(true);
      
      // assign click listeners to buttons
      NavigationClickListener nav_listener = new NavigationClickListener();
      
      mButtonStat.setOnClickListener(nav_listener);
      mButtonRepeat.setOnClickListener(nav_listener);
      mButtonContinue.setOnClickListener(nav_listener);
      
      // refresh the stars view
      mImgStars.invalidate();
   }
   
   /**
    * Back goes to the main menu from a fixing run and to game selection otherwise, passing the
    * lesson index; CLEAR_TOP drops activities above an existing instance of the target.
    */
   @Override
   public void onBackPressed()
   {
  	 Intent intent = new Intent(this, mIsFixingMode ? MainMenuActivity.class : GameSelectionActivity.class);
  	 intent.putExtra("lesson_idx", mLessonIdx);
  	 intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
  	 startActivity(intent);	   	
   }
   
   private final class NavigationClickListener implements View.OnClickListener
   {
	  @Override
	  public void onClick(View v)
	  {
		 Intent intent;
		 
		 if (v.getId() == R.id.btn_stat_detail && mIsTimerMode)
		 {
		    intent = new Intent(ResultActivity.this, StatDetailActivity.class);
		    intent.putExtra("test_id", mTestId);
		    startActivity(intent);
		 }
		 else if (v.getId() == R.id.btn_repeat)
		 {
		   	// Repeat restarts the exercise with the same mode flags, lesson index and test id, and
		   	// forwards the lesson_id extra this activity was started with.
		   	intent = new Intent(ResultActivity.this, ExerciseActivity.class);
		   	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		   	intent.putExtra("fixing_mode", mIsFixingMode);
		   	intent.putExtra("timer_mode", mIsTimerMode);
		   	intent.putExtra("lesson_idx", mLessonIdx);
		   	intent.putExtra("test_id", mTestId);
		   	intent.putExtra("lesson_id", getIntent().getIntExtra("lesson_id", 0));
		   	startActivity(intent);	   	
		 }
	     else if (v.getId() == R.id.btn_continue)
	     {
	     	// After fixing, continue goes to the main menu and after practice to the timer test of
	     	// the same lesson. After a timer test it opens the next unlocked lesson's intro, or
	     	// the main menu on -1.
	     	if (mIsFixingMode)
	     		   intent = new Intent(ResultActivity.this, MainMenuActivity.class);
	     	else if (!mIsTimerMode) // start the timer test of the current lesson
	        {
	     		intent = new Intent(ResultActivity.this, ExerciseActivity.class);
	     	    intent.putExtra("timer_mode", true);
	     	    intent.putExtra("lesson_idx", mLessonIdx);
	        }
	     	else
	     	{
		     	// get next lesson 
		     	int next_lesson_idx = mGameDef.getNextUnlockedLessonIdx(mLessonIdx);
	
	     		if (next_lesson_idx == -1) // no next lesson
	     		   intent = new Intent(ResultActivity.this, MainMenuActivity.class);
	     		else
	     		{
	     		   intent = new Intent(ResultActivity.this, IntroActivity.class);
	     		   intent.putExtra("lesson_idx", next_lesson_idx);
	     		}
	     	}
	     	
	     	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    startActivity(intent);	
	     }
	  } 
   }   
}
