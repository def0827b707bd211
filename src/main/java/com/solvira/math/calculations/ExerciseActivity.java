/*
 * Runs one test of the game definition's test length, showing each question as a row of card views
 * with answer buttons beneath. Questions come from the chosen lesson, or in fixing mode from
 * database rows of an earlier test, switching lesson whenever a row's lesson differs. The first
 * window focus starts the run. An answer click or a timer timeout records a UserAnswer, puts the
 * correct value into the result slot and starts a fade-out, and the end of that fade loads the
 * next question. After the last question the totals go to ResultActivity, and timed tests are
 * stored first.
 */
package com.solvira.math.calculations;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Listens to its own fade-out animation, which drives the move to the next question, and to the
 * timer, whose timeout counts as a failed answer.
 */
public class ExerciseActivity extends GameAbstractActivity implements
        Animation.AnimationListener, TimerWidget.ITimeoutListener {

    public static final String TAG = "ExerciseActivity";

    /** Timer displayed on the screen in case of "Timed test" mode
     *
     */
    private TimerWidget mTimer = null;

    /** Question mark displayed on the screen when not in "Timed test" mode
     *
     */
    private ImageView mQuestionMark = null;

    /** True if the current mode is "Timed test"
     *
     */
    private boolean mIsTimerMode;

    /** True if the current mode is "Fix mistakes"
     *
     */
    private boolean mIsFixingMode;

    /** Unique ID of the test
     *
     */
    private long mTestId;

    /** Index of the current lesson (needed to know in
     * the case of return to Main Menu with back key)
     *
     */
    private int mLessonIdx;

    /** A lesson played or chosen by user
     *
     */
    private Lesson mLesson;

    /** Total questions count in a test
     *
     */
    private int mQuestionsCount;

    /** Cursor with all the questions needed to pass the test
     * in 'fixing' mode
     *
     */
    private Cursor mFixingQuestions;

    /** Current question number
     *
     */
    private int mQuestionNo;

    /** Question currently displayed
     *
     */
    private Question mCurrentQuestion;

    /** Entire question layout
     *
     */
    private TableLayout mTable;

    /** Placeholder for the question card views
     *
     */
    private LinearLayout mQuestionPlaceholder;

    /** User answers to the questions of the test
     *
     */
    private UserAnswer[] mUserAnswers;

    /** Progress icons bar
     *
     */
    private LinearLayout mStarsBar;

    /** Views representing the progress icons
     *
     */
    private ImageView[] mStars;

    /** Timeout icon
     *
     */
    private ImageView mTimeoutIcon;

    /** Answer buttons
     *
     */
    private Button[] mButtons;

    /** Layout parameters of the question card's views
     *
     */
    private LinearLayout.LayoutParams mLpCard;

    /** Index of the result placeholder in the question on display
     *
     */
    private int mResultIdx;

    /** True while we wait for animation end
     *
     */
    private boolean mAnimationInProgress;

    /** Value of the correct answer
     *
     */
    private String mCorrectValue;

    /** Optimal font size for the question
     *
     */
    private float mOptimalQuestionFontSize;

    /** IDs of the answer sound effects
     * loaded in the sound pool.
     */
    private int[] mSounds;

    /** The IDs for sounds (the order is important)
     */
    private final static int SOUND_CORRECT = 0;
    private final static int SOUND_FAILED = 1;
    private final static int SOUND_TIMEOUT = 2;
    /**
     * NR_SOUNDS sizes mSounds and sets the SoundPool stream limit, so it must exceed every SOUND_
     * index above.
     */
    private static final int NR_SOUNDS = 3;

    /** ID of the corrected question's lesson
     * (the mode is 'fixing mistakes')
     */
    private int mFixingLessonId;

    /** Sound pool for playing answer sound effects
     */
    private SoundPool mSoundPool;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // After such a restart the superclass has already sent the user to the main menu and
        // skipped its setup, so nothing here is initialised either.
        if (mGameDef.getLessonCount() == 0)
            return; // GameDef was lost, the application was killed

        mIsTimerMode = this.getIntent().getBooleanExtra(IK_TIMER_MODE, false);
        mIsFixingMode = this.getIntent().getBooleanExtra(IK_FIXING_MODE, false);

		// Normal and timed runs take the lesson by index; fixing mode instead loads the question
		// rows for the given test and lesson id, leaving mLesson null until the first row is read.
		if (! mIsFixingMode) {
            mLessonIdx = this.getIntent().getIntExtra(IK_LESSON_IDX, 0);
            mLesson = mGameDef.getLesson(mLessonIdx);
        }
        else {
            mTestId = this.getIntent().getLongExtra(IK_TEST_ID, 0);
            mFixingLessonId = this.getIntent().getIntExtra(IK_LESSON_ID, 0);
            StatisticsDbAdapter db = new StatisticsDbAdapter(this);
            mFixingQuestions = db.getQuestionsForFixingMode(
                    mGameDef.getTestLength(),
                    mTestId, mFixingLessonId);
            // The cursor stays open after the adapter is closed and is closed when the results are
            // shown or in onDestroy.
            mFixingQuestions.moveToFirst();
            db.close();
		}

		setContentView(R.layout.activity_exercise);

		// Six buttons, matching the six answers requested in showQuestion.
		mButtons = new Button[] { (Button) findViewById(R.id.button1),
				(Button) findViewById(R.id.button2),
				(Button) findViewById(R.id.button3),
				(Button) findViewById(R.id.button4),
				(Button) findViewById(R.id.button5),
				(Button) findViewById(R.id.button6),
				};

        mQuestionPlaceholder = (LinearLayout) findViewById(R.id.question_placeholder);
        mTable = (TableLayout) findViewById(R.id.table);
        mTimeoutIcon = (ImageView) findViewById(R.id.icon_timeout);
        mTimeoutIcon.setVisibility(View.INVISIBLE);

        mQuestionsCount = mGameDef.getTestLength();
        mStarsBar = (LinearLayout) findViewById(R.id.bar_stars);
        mStarsBar.removeAllViews();
        // One equally weighted star per question, indexed by mQuestionNo and set to ok or error
        // when that question ends.
        mStars = new ImageView[mQuestionsCount];
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                1.0f);
        for (int i = 0; i < mQuestionsCount; i++) {
            ImageView iv = new ImageView(this);
            iv.setImageResource(R.drawable.star_bg);
            mStarsBar.addView(iv, lp);
            mStars[i] = iv;
        }
        mUserAnswers = new UserAnswer[mQuestionsCount];

        if (mIsTimerMode) {
            mTimer = new TimerWidget(this);
            mTimer.setBackgroundResource(R.drawable.timer_bg);
            mTimer.setForegroundResource(R.drawable.timer_fg);
            // The lesson limit is in seconds; the widget takes milliseconds.
            mTimer.setDuration(mLesson.test_time_limit*1000);
            mTimer.setTimeoutListener(this);
            ImageView btnHelp = (ImageView) findViewById(R.id.btn_help);
            btnHelp.setImageResource(R.drawable.help_exercise);
        } else {
            mQuestionMark = new ImageView(this);
            mQuestionMark.setImageResource(R.drawable.question_mark);
        }

        mLpCard = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT,
                0);

        // One listener serves the help icon and all answer buttons and tells them apart by id and
        // type.
        View.OnClickListener clickListener = new GameClickListener();
        findViewById(R.id.btn_help).setOnClickListener(clickListener);
        for (Button b : mButtons) {
            b.setOnClickListener(clickListener);
            b.setTypeface(mFontFreeSans);
        }

        mSounds = new int[NR_SOUNDS];
        mSoundPool = new SoundPool(NR_SOUNDS,
                AudioManager.STREAM_MUSIC, 0);
        mSounds[SOUND_CORRECT] = mSoundPool.load(getApplicationContext(), R.raw.snd_correct, 1);
        mSounds[SOUND_FAILED] = mSoundPool.load(getApplicationContext(), R.raw.snd_failed, 1);
        mSounds[SOUND_TIMEOUT] = mSoundPool.load(getApplicationContext(), R.raw.snd_timeout, 1);

        // In fixing mode the welcome sound is queued instead when the first row's lesson is
        // loaded.
        if (mLesson != null)
            mSoundPlayer.enqueueSoundWhichCanBeInterrupted("sentences/" + mLesson.welcome_sound);

        // The run starts on first window focus, not here, because showQuestion measures the
        // placeholder's width, which is zero before layout.
        mIsGameStarted = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && !mIsGameStarted) {
            // Starting at -1 lets the pre-increment in loadNextQuestion show question 0.
            mQuestionNo = -1;
            loadNextQuestion();
            mIsGameStarted = true;
        }
    }

    /** Load and display the next question,
     * or show the results after the last one.
     */
    private void loadNextQuestion() {
        // With a test length of 10, the call after question 9 raises the counter to 10 and shows
        // the results instead.
        if (++mQuestionNo >= mQuestionsCount) {
            if (mFixingQuestions != null)
                mFixingQuestions.close();

            Intent i = new Intent(this, ResultActivity.class);
            i.putExtra(IK_LESSON_IDX, mLessonIdx);
            i.putExtra(IK_TIMER_MODE, mIsTimerMode);
            i.putExtra(IK_FIXING_MODE, mIsFixingMode);
            int failuresCount = 0, totalTime = 0;
            // Every slot is filled by now, because the next question is only loaded after a click
            // or timeout stored the current answer. Two wrong or timed-out answers out of ten give
            // failuresCount 2; untimed answers add 0 to totalTime, timeouts add the full duration.
            for (UserAnswer ua : mUserAnswers) {
                failuresCount += ua.isCorrect()?0:1;
                totalTime += ua.time;
            }
            // Only timed tests are saved, and the new row's id becomes the test id; other runs
            // pass on mTestId and mFixingLessonId, which stay zero outside fixing mode.
            if (mIsTimerMode) {
                StatisticsDbAdapter db = new StatisticsDbAdapter(this);
                long test = db.storeTestResults(
                        mUserAnswers,
                        mLesson.id,
                        failuresCount,
                        totalTime);
                db.close();
                i.putExtra(IK_TEST_ID, test);
            } else {
                i.putExtra(IK_TEST_ID, mTestId);
                i.putExtra(IK_LESSON_ID, mFixingLessonId);
            }
            i.putExtra(IK_FAILURES_COUNT, failuresCount);
            i.putExtra(IK_TOTAL_TIME, totalTime);
            startActivity(i);
        } else {
            if (mIsFixingMode) {
                try {
                    // Row n of the cursor holds question n. Any RuntimeException while reading the
                    // row or looking up its lesson or question ends the activity with a toast.
                    mFixingQuestions.moveToPosition(mQuestionNo);
                    int lesson_id = mFixingQuestions.getInt(StatisticsDbAdapter.CIDX_LESSON_ID);
                    // The welcome sound is queued only when the lesson changes, so consecutive
                    // rows of one lesson stay silent.
                    if (mLesson == null || mLesson.id != lesson_id) {
                        mLesson = mGameDef.getLessonById(lesson_id);
                        mSoundPlayer.enqueueSoundWhichCanBeInterrupted("sentences/" + mLesson.welcome_sound);
                    }
                    mCurrentQuestion = mLesson.getQuestionBySignature(mFixingQuestions.getString(StatisticsDbAdapter.CIDX_QUESTION));
                } catch (RuntimeException e) {
                    Log.e(ExerciseActivity.TAG, "No such lesson or question!");
                    Toast.makeText(this, R.string.lesson_not_exist, Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
            } else {
                mCurrentQuestion = mLesson.getNextQuestion();
            }
            showQuestion();
        }
    }

    private void showQuestion() {
        // Clears the fade-out started on these views for the previous question.
        mQuestionPlaceholder.clearAnimation();
        mTable.clearAnimation();
        mTimeoutIcon.clearAnimation();

        Question.Answer[] answers = mCurrentQuestion.getAnswers(6);

        int i = 0;
        for (; i < 6; i++) {
            if (i < answers.length) {
                mButtons[i].setText(answers[i].text);
                // The tag marks a correct button with true and leaves the others null; the click
                // and timeout handlers only test for null.
                mButtons[i].setTag(answers[i].isCorrect?true:null);
                mButtons[i].setVisibility(View.VISIBLE);
                mButtons[i].setBackgroundResource(R.drawable.btn_blue);
                // mCorrectValue later fills the result slot; if several answers are correct, the
                // last one wins here.
                if (answers[i].isCorrect)
                    mCorrectValue = answers[i].text;
            } else {
                mButtons[i].setText("");
                mButtons[i].setTag(null);
                mButtons[i].setVisibility(View.INVISIBLE);
            }
        }

        mQuestionPlaceholder.removeAllViews();
        mTimeoutIcon.setVisibility(View.INVISIBLE);

        // The signature, padded with letters to at least 10 characters, is measured with the
        // button's paint, and the font is scaled so it fills about 90% of the placeholder width. A
        // 20 px button font, 100 px measured and a 600 px placeholder give 20 × 0.9 × 6 = 108 px.
        String measuringText = mCurrentQuestion.getQuestionSignature();
        if (measuringText.length() < 10)
            measuringText += "aaaaaaaaaa".substring(0, 10 - measuringText.length());
        float placeholderWidth = mQuestionPlaceholder.getWidth();
        float textWidth = mButtons[0].getPaint().measureText(measuringText);
        mOptimalQuestionFontSize = mButtons[0].getTextSize() * .9f * (placeholderWidth / textWidth);
        if (mOptimalQuestionFontSize == 0f) // placeholder not laid out yet
            mOptimalQuestionFontSize = 40;

        // Fill the question. Remember the result position
        i = 0;
        for (Question.QuestionPiece qp : mCurrentQuestion.getQuestion()) {
            View v;
            // The placeholder piece reuses the single timer or question-mark view, detached by
            // removeAllViews above, as a square sized from the font and half again larger for the
            // timer. Its index is kept so the correct value can replace it: pieces 3, +, 4, =,
            // placeholder give index 4.
            if (qp.is_placeholder) {
                v = mIsTimerMode ? mTimer : mQuestionMark;
                int size = (int)(mIsTimerMode ? 1.5*mOptimalQuestionFontSize : mOptimalQuestionFontSize);
                v.setLayoutParams(new LinearLayout.LayoutParams(size, size));
                mResultIdx = i;
            } else {
                v = createCardView(qp.text);
            }
            mQuestionPlaceholder.addView(v);
            ++i;
        }

        if (mIsTimerMode)
            mTimer.start();

    }

    private TextView createCardView(String text) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setGravity(Gravity.CENTER);
        // Pixel units, because the size was derived from getTextSize, which returns pixels.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, mOptimalQuestionFontSize);
        tv.setTypeface(mFontFreeSans);
        tv.setLayoutParams(mLpCard);
        tv.setTextColor(Color.WHITE);
        return tv;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    private final class GameClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Clicks during the fade-out are ignored so one question cannot record two answers or
            // advance twice.
            if (mAnimationInProgress)
                return;
            mSoundPlayer.interruptPlayingIfCan();
            if (v.getId() == R.id.btn_help) {
                if (mLesson != null)
                    mSoundPlayer.enqueueSoundWhichCanBeInterrupted("sentences/" + mLesson.welcome_sound);
            } else if (v instanceof Button) {
                // In timed runs the value returned by stop() is stored as the answer time; untimed
                // runs store 0.
                int time = 0;
                if (mTimer != null)
                    time = mTimer.stop();
                UserAnswer ua = new UserAnswer(mCurrentQuestion.getQuestionSignature(),
                        ((Button)v).getText().toString(),
                        time);
                // A correct click hides every other button. A wrong one turns red and only the
                // other wrong buttons hide, so the correct answer stays in view beside it.
                if (v.getTag() != null) { // Correct
                    mSoundPool.play(mSounds[SOUND_CORRECT], 1, 1, 1, 0, 1);
                    mStars[mQuestionNo].setImageResource(R.drawable.star_ok);
                    for (Button b : mButtons)
                        if (b != v)
                            b.setVisibility(View.INVISIBLE);
                    ua.result = UserAnswer.RESULT_OK;
                    mCorrectValue = ((Button)v).getText().toString();
                } else {
                    mSoundPool.play(mSounds[SOUND_FAILED], 1, 1, 1, 0, 1);
                    mStars[mQuestionNo].setImageResource(R.drawable.star_err);
                    for (Button b : mButtons) {
                        if (b == v)
                            v.setBackgroundResource(R.drawable.btn_red_pressed);
                        else if (b.getTag() == null)
                            b.setVisibility(View.INVISIBLE);
                    }
                    ua.result = UserAnswer.RESULT_FAILED;
                }
                // The answer is stored before the fade-out, whose end loads the next question.
                mUserAnswers[mQuestionNo] = ua;
                showCorrectValueAndAnimateOut();
            }
        }
    }

    /** Replace the placeholder (index mResultIdx) with the correct value
     * and hide everything with animation
     *
     */
    private void showCorrectValueAndAnimateOut() {
        // Remove first
        View v = mQuestionPlaceholder.getChildAt(mResultIdx);
        // The placeholder view is removed rather than hidden so the new card takes its index.
        mQuestionPlaceholder.removeView(v);

        // Create correct variant
        mQuestionPlaceholder.addView(createCardView(mCorrectValue), mResultIdx);

        // Animate
        Animation a = AnimationUtils.loadAnimation(
                getApplicationContext(),
                R.anim.fade_out_exercise);
        // One Animation object runs on several views, so onAnimationEnd can fire more than once
        // and is guarded by mAnimationInProgress.
        a.setAnimationListener(this);
        mTable.startAnimation(a);
        mQuestionPlaceholder.startAnimation(a);
        // The timeout icon is visible only after onTimeout.
        if (mTimeoutIcon.getVisibility() == View.VISIBLE)
            mTimeoutIcon.startAnimation(a);
        mAnimationInProgress = true;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (!mAnimationInProgress) // the animation is shared by several views, react only once
            return;
        mAnimationInProgress = false;
        loadNextQuestion();
    }

    @Override
    protected void onPause() {
        // The timer is stopped while the screen is hidden and restarted in onResume() only after
        // the game has begun and while a question is still open.
        if (mTimer != null)
            mTimer.stop();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The counter check keeps the timer stopped once the results have been started.
        if (mIsGameStarted && mIsTimerMode && mTimer != null && mQuestionNo < mQuestionsCount)
            mTimer.start();
    }

    @Override
    protected void onDestroy() {
        // Also closes the fixing questions of a run left early, by the back key or a question
        // that could not be loaded.
        if (mFixingQuestions != null)
            mFixingQuestions.close();
        if (mSoundPool != null)
            mSoundPool.release();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back returns to the main menu in fixing mode and to game selection otherwise. With
        // FLAG_ACTIVITY_CLEAR_TOP, if that screen is already in the back stack, the activities
        // above it, this one included, are finished. The default back handling is not called.
        Intent i = new Intent(this, mIsFixingMode ? MainMenuActivity.class : GameSelectionActivity.class);
        i.putExtra(IK_LESSON_IDX, mLessonIdx);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(i);
    }

    @Override
    public void onTimeout(TimerWidget timer) {
        mSoundPool.play(mSounds[SOUND_TIMEOUT], 1, 1, 1, 0, 1);
        // A timeout scores like a wrong answer. It leaves every tagged button visible, shows the
        // timeout icon and records an empty answer with the full duration as its time.
        mStars[mQuestionNo].setImageResource(R.drawable.star_err);
        for (Button b : mButtons)
            if (b.getTag() == null)
                b.setVisibility(View.INVISIBLE);
        mTimeoutIcon.setVisibility(View.VISIBLE);
        UserAnswer ua = new UserAnswer(mCurrentQuestion.getQuestionSignature(),
                "",
                timer.getDuration());
        ua.result = UserAnswer.RESULT_TIMEOUT;
        mUserAnswers[mQuestionNo] = ua;
        showCorrectValueAndAnimateOut();
    }
}
