/*
 * Plays a lesson's intro pages in order; each page is either HTML shown in a WebView or a grid of
 * cards built into a TableLayout. On a card page the top-row cards are queued. Each play
 * highlights the card, enqueues its sound and reveals the lower-row cards whose seq equals the
 * number of cards played so far. When a sound completes, the next card follows after
 * DELAY_BETWEEN_READING unless a tap asked to skip the wait. Once the queue is empty, Next flings
 * the page out, and onAnimationEnd either builds the next page or, past the last one, opens
 * ExerciseActivity without timer mode.
 */
package com.solvira.math.calculations;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.LinkedList;

public class IntroActivity extends GameAbstractActivity implements Animation.AnimationListener {

	public static final String TAG = IntroActivity.class.getSimpleName();
	/**
	 * Direction of the running page fling; any value other than ANIM_NONE blocks clicks and
	 * further page turns.
	 */
	private static final int ANIM_NONE = 0;
	private static final int ANIM_TO_NEXT = 1;
	private static final int ANIM_TO_PREV = 2;
	private static final long DELAY_BETWEEN_READING = 1000;
	private int mLessonIdx;
	private Lesson mLesson;
	private IntroPage mCurrentPage;
	private TableLayout.LayoutParams mLpTbl;
	/**
	 * Top-row card views still waiting to be played, taken from the front.
	 */
	private LinkedList<View> mCardsToPlay = new LinkedList<View> ();
	private int mPageIdx;
	private TableLayout mTable;
	private ImageView mButtonNext;
	private ImageView mButtonPrev;
	private int mFlingAnimation;
	private Handler mTimer;
	/**
	 * Number of top-row cards played on the current page, compared with each lower card's seq.
	 */
	private int mCardSeq;
	/**
	 * Timer-driven plays pass false, so a page never turns on its own.
	 */
	private Runnable mPlayNextCardDelayed = new Runnable() {
		public void run() {
			playNextCard(false);
		}
	};
	private WebView mWebView;
	/**
	 * Set when a tap arrives while a sound still plays, so the next completion plays the next card
	 * at once instead of waiting.
	 */
	private boolean mSkipDelay;
	/**
	 * True until the first page is built, which loadNextIntroPage then does without a fling.
	 */
	private boolean mGameJustStarted;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (mGameDef.getLessonCount()==0) return; // Nothing to do without lessons
		
		mTimer = new Handler();
		
		setContentView(R.layout.activity_intro);
		
		mTable = (TableLayout) findViewById(R.id.table);
		mLpTbl = new TableLayout.LayoutParams(TableLayout.LayoutParams.WRAP_CONTENT, TableLayout.LayoutParams.WRAP_CONTENT,0);

		mButtonNext = (ImageView) findViewById(R.id.btn_next);
		mButtonPrev = (ImageView) findViewById(R.id.btn_prev);
		
		View.OnClickListener clickListener = new GameClickListener();
		
		mTable.setOnClickListener(clickListener);
		mButtonNext.setOnClickListener(clickListener);
		mButtonPrev.setOnClickListener(clickListener);
		findViewById(R.id.btn_help).setOnClickListener(clickListener);

		WebViewClient client = new WebViewClient()
		{
			@Override
			public void onPageFinished(WebView view, String url) {
				mWebView.clearAnimation();
			}
		};
		
		mWebView = (WebView) findViewById(R.id.webview);
		mWebView.setWebViewClient(client);
		
		mLessonIdx = getIntent().getIntExtra("lesson_idx", 0);
		
		mLesson = mGameDef.getLesson(mLessonIdx);
		mPageIdx = 0;
		
		mCurrentPage = mLesson.getIntroPage(mPageIdx);
		// Without a welcome sound the help button shows another image, and its click does not
		// replay the page.
		if (mLesson.play_welcome_sound)
		{
			mSoundPlayer.enqueueSoundWhichCanBeInterrupted("sentences/intro.mp3");
		}
		else
		{
			((ImageView)findViewById(R.id.btn_help)).setImageResource(R.drawable.help_fake);
		}
		
		mGameJustStarted = true;
		// The first page waits for window focus in onWindowFocusChanged.
		mIsGameStarted = false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Building on first focus, after layout has run, gives setupCardMatrixPage real table
		// sizes; before layout, getWidth and getHeight return 0.
		if (hasFocus && !mIsGameStarted)
		{
			loadNextIntroPage();
			mIsGameStarted = true;
		}
	}
	
	private void loadNextIntroPage ()
	{
		if (mGameJustStarted)
		{
			startIntroSequence ();
			mGameJustStarted = false;
		}
		else
		{
			mSoundPlayer.interruptPlayingIfCan();
			// Animates out whichever view shows the current page; onAnimationEnd then moves to the
			// following page.
			Animation fling = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.card_fling_left);
			fling.setAnimationListener(this);
			((mCurrentPage.isHtml())?mWebView:mTable).startAnimation(fling);
			mFlingAnimation = ANIM_TO_NEXT;
		}
	}
	
	private void loadPrevIntroPage ()
	{
		// On page 0 there is nothing before, so Prev does nothing.
		if (mPageIdx!=0)
		{
			mSoundPlayer.interruptPlayingIfCan();
			Animation fling = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.card_fling_right);
			fling.setAnimationListener(this);
			((mCurrentPage.isHtml())?mWebView:mTable).startAnimation(fling);
			mFlingAnimation = ANIM_TO_PREV;
		}
	}
	
	public void onAnimationEnd(Animation animation) {
		animation.setAnimationListener(null);
		clearTable();
		clearWebView();
		// Both views are emptied before the index moves. A forward fling from page 1 of 3 builds
		// page 2, while one from the last page sets mPageIdx to nr_intro_pages and leaves.
		mPageIdx += (mFlingAnimation == ANIM_TO_NEXT)? 1 : -1;
		if (mPageIdx >= mLesson.nr_intro_pages)
		{
			// mFlingAnimation stays non-NONE on this path, so the page ignores further clicks
			// while the exercise opens.
			Intent intent = new Intent (this, ExerciseActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	    	intent.putExtra("lesson_idx", mLessonIdx);
	    	intent.putExtra("timer_mode", false);
	    	startActivity(intent);
		} 
		else
		{
			mFlingAnimation = ANIM_NONE;
			startIntroSequence ();
		}
	}

	private void startIntroSequence ()
	{
		mCurrentPage = mLesson.getIntroPage(mPageIdx);
		if (mCurrentPage.isHtml())
		{
			mTable.setVisibility(View.GONE);
			mWebView.setVisibility(View.VISIBLE);
			setupHtmlPage(mCurrentPage);
			// Prev is offered only on HTML pages after the first; card pages always disable it.
			mButtonPrev.setEnabled(mPageIdx > 0);
		} 
		else
		{
			mWebView.setVisibility(View.GONE);
			mTable.setVisibility(View.VISIBLE);
			setupCardMatrixPage(mCurrentPage);
			mTable.clearAnimation();
			mButtonPrev.setEnabled(false);
		}
	}

	private void setupHtmlPage(IntroPage page) {
		mWebView.setBackgroundColor(Color.TRANSPARENT);
		
		// Software layer via reflection on API 11-15
		if (Build.VERSION.SDK_INT >= 11 &&  Build.VERSION.SDK_INT <= 15) { 
			// Any failure of the reflective call is ignored, and the page loads anyway.
			try {
		        Method method = View.class.getMethod("setLayerType", int.class, Paint.class);
		        method.invoke(mWebView, View.LAYER_TYPE_SOFTWARE, new Paint());
		    }
		    catch (Exception e) { 
		    }
		}
		mWebView.loadDataWithBaseURL(null, 
									 page.getHtmlCode(getResources().getDimensionPixelSize(R.dimen.fontsize_webview)), 
									 "text/html", "utf-8", null);
	}

	private void setupCardMatrixPage (IntroPage page)
	{
		int w = mTable.getWidth();
		int h = mTable.getHeight();
		int cols = page.getCols();
		int rows = page.getRows();
		
		int margin = w / 120;
		int card_size;
		// Picks the tighter dimension. For example, w=1200, h=600, cols=6, rows=2 gives 2400 <
		// 3600, a margin of 10 and card_size (1200-120)/6 = 180; otherwise the rows are fitted
		// into the height.
		if (rows * w < cols * h)
		{
			//  cols/rows > w/h - scale to width
			card_size = (w - cols * 2 * margin) / cols;
		}
		else
		{
			card_size = (h - rows * 2 * margin) / rows;
		}
		
		TableRow.LayoutParams lpRow = new TableRow.LayoutParams(card_size,card_size, 0);
		lpRow.setMargins(margin, margin, margin, margin);

		clearTable();

		mCardSeq = 0;
		mCardsToPlay.clear();
		
		for (int j = 0; j < rows; ++j)
		{
			TableRow row = new TableRow (this);
			row.setGravity(Gravity.CENTER);
			row.setLayoutParams(mLpTbl);
			mTable.addView(row);
			
			for (int i = 0; i < cols; ++i)
			{
				Card card = page.getCardAt(j, i);
				
				View v;
				
				// A null card becomes an empty TextView, so the row still keeps that column slot.
				if (card == null)
				{
					v = new TextView(this);
				}
				else if (card.is_text)
				{
					TextView tv = new TextView(this);
					String text = card.getText();
					tv.setText(text);
					tv.setGravity(Gravity.CENTER);
					// Shorter texts get a larger font
					int pct =  (text.length() <= 2)? 80 : 60;
					// For example, card_size 180 gives 144 px for up to two characters and 108 px
					// otherwise.
					tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, card_size * pct / 100);   
					tv.setTypeface(mFontFreeSans,Typeface.BOLD);
					tv.setTextColor(Color.WHITE);
					if (card.is_emph) tv.setTextColor(Color.MAGENTA);
					v = tv;
				}
				else
				{
					ImageView iv = new ImageView(this);
					iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
					setImageToView(iv, card.getImagePath());
					v = iv;
				}
				v.setLayoutParams(lpRow);
				if (card!=null)
				{
					v.setTag(card);
					// Only top-row cards are queued for playing; lower rows are revealed by seq as
					// playNextCard advances.
					if (j == 0)
					{
						mCardsToPlay.add(v);
					}
					// Cards with seq above 0 stay hidden but keep their space until mCardSeq
					// reaches their seq.
					if (card.seq > 0)
					{
						v.setVisibility(View.INVISIBLE);
					}
				}
				
				row.addView(v);
			}
		}
		
		mTable.invalidate();
		
		// If a sound such as the welcome sound is still playing, the first card waits for
		// onCompletion instead.
		if (!mSoundPlayer.isPlaying())
		{
			playNextCard(false);
		}
	}

	private void clearTable ()
	{
		// Each image card's bitmap is detached and recycled before the rows are removed, so old
		// pages do not keep their bitmaps.
		for (int j = 0; j < mTable.getChildCount(); ++j)
		{
			TableRow tr = (TableRow) mTable.getChildAt(j);
			for (int i = 0; i < tr.getChildCount(); ++i)
			{
				View v = tr.getChildAt(i);
				if (v instanceof ImageView)
				{
					Bitmap bm = ((BitmapDrawable)((ImageView)v).getDrawable()).getBitmap();
					((ImageView)v).setImageDrawable(null);
					bm.recycle();
				}
			}
			tr.removeAllViews();
		}
		mTable.removeAllViews();
	}

	private void clearWebView()
	{
		// Replaces the HTML with empty plain text so the old page does not show behind a card
		// page.
		mWebView.loadDataWithBaseURL(null, "", "text/plain", "utf-8", null);
	}
	
	public void onAnimationRepeat(Animation animation) {}

	public void onAnimationStart(Animation animation) {}

	@Override
	protected void onPause() {
		// Stops a pending delayed card from playing after the activity leaves the foreground.
		mTimer.removeCallbacks(mPlayNextCardDelayed);
		super.onPause();
	}
	
	public void onBackPressed() {
    	// Returns to this lesson's selection screen and clears the activities above it, in place
    	// of the default back handling.
    	Intent intent = new Intent (this, GameSelectionActivity.class);
    	intent.putExtra("lesson_idx", mLessonIdx);
    	intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	startActivity(intent);
	}


	private final class GameClickListener implements View.OnClickListener {
		public void onClick(View v) 
		{
			if (mFlingAnimation != ANIM_NONE) return; // No input during animation
			
			mSoundPlayer.interruptPlayingIfCan();
			
			// Help replays the current page from its start. In lessons without a welcome sound,
			// the help click falls to the else branch, matches no button and only cancels the
			// pending card.
			if ((v.getId() == R.id.btn_help) && mLesson.play_welcome_sound)
			{
				startIntroSequence();
			} 
			else
			{
				// interruptPlayingIfCan may leave a sound running; the tap is then deferred to
				// that sound's completion.
				if (mSoundPlayer.isPlaying())
				{
					// Continue playing on next callback
					mSkipDelay = true;
					return;
				}
				
				// Cancels the timed card so that a tap does not play two cards.
				mTimer.removeCallbacks(mPlayNextCardDelayed);
				if (v == mButtonNext)
				{
					// Only Next may turn the page once all cards are played; table taps just play
					// cards.
					playNextCard(true);
				}
				else if (v == mTable)
				{
					playNextCard(false);
				}
				else if (v == mButtonPrev)
				{
					loadPrevIntroPage ();
				}
			}
		}
			
	}

	private void playNextCard(boolean allowLoadNextIntroPage) {
		// poll returns null once every top-row card has been played.
		View view = mCardsToPlay.poll();

		if (view != null)
		{
			Card card = (Card) view.getTag();

			++mCardSeq;
			startAnimation(view, R.anim.identify_card);
			mSoundPlayer.enqueueSound(card.getSoundPath());

			// Starts from row 1 because the top row holds the played cards themselves. For
			// example, after the second top card, lower cards with seq 2 appear.
			for (int j = 1; j < mTable.getChildCount(); ++j)
			{
				TableRow tr = (TableRow) mTable.getChildAt(j);
				for (int i = 0; i < tr.getChildCount(); ++i)
				{
					View v1 = tr.getChildAt(i);
					Card lowerCard = (Card) v1.getTag();
					if (lowerCard != null && lowerCard.seq == mCardSeq)
					{
						v1.setVisibility(View.VISIBLE);
						startAnimation(v1, R.anim.grow_fade_in);	
					}
				}
			}	
		}
		else if (allowLoadNextIntroPage && mFlingAnimation == ANIM_NONE)
		{
			// The page turns only when turning is allowed and no fling is already running.
			loadNextIntroPage();
		}
	}

	public void onCompletion(MediaPlayer mp) {
		
		// HTML pages play no card sounds, so their completions are ignored.
		if (!mCurrentPage.isHtml())
		{
			mTimer.removeCallbacks(mPlayNextCardDelayed);
			if (mSkipDelay)
			{
				playNextCard(false);
			}
			else
			{
				mTimer.postDelayed(mPlayNextCardDelayed, DELAY_BETWEEN_READING);
			}
			mSkipDelay = false;
		}
	}
}
