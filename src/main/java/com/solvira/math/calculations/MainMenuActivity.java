package com.solvira.math.calculations;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ClipDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import cz.tomhol.iabv3.IabHelper;
import cz.tomhol.iabv3.IabResult;
import cz.tomhol.iabv3.Inventory;
import cz.tomhol.iabv3.Purchase;

/**
 * Main screen -- allow to choose a lesson. The status of every lesson
 * is also shown on the screen. If under "demo" mode, show lessons expired
 * as being locked.
 *
 */
public class MainMenuActivity extends GameAbstractActivity {

	private final static String TAG = "MainMenuActivity";

	private static final String SCORE_PREFIX = "score_";
	private static final String GAME_UNLOCKED = "soundsEnabled";
	private static final int MAX_STARS = 5;

	private ListView mListView;
	private static SharedPreferences mPreferences;
	private ClipDrawable mProgressDrawable;
	private ImageView mProgressView;
	private Button mButtonStats;
	private Button mButtonFixing;
	private boolean mGameUnlocked;
	
	// these fields are used to unlock the game
    private String mProductGameUnlock = "game_unlock";  // default value
    IabHelper mHelper = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mainmenu);

		mListView = (ListView) findViewById(R.id.list_lessons);
		mListView.setOnItemClickListener(new LessonClickListener());

		mPreferences = getPreferences(MODE_PRIVATE);

		mButtonStats = (Button) findViewById(R.id.btn_stat_list);
		mButtonFixing = (Button) findViewById(R.id.btn_fixing);
		mProgressView = (ImageView) findViewById(R.id.progress);
		mProgressDrawable = (ClipDrawable)mProgressView.getDrawable();

		View.OnClickListener nav_listener = new NavigationClickListener();
		mButtonFixing.setOnClickListener(nav_listener);
		mButtonStats.setOnClickListener(nav_listener);

		mButtonFixing.setTypeface(mFontMyriad);
		mButtonStats.setTypeface(mFontMyriad);

		new LoadGameDefinitionTask().execute();
	}

	/**
	 * Load Game Definition for exercises.
	 * This might take some time -- so do it in background task,
	 * although this is quite cumbersome in Android.
	 */
	class LoadGameDefinitionTask extends AsyncTask<Void, Double, Void> {

		@Override
		protected void onPreExecute() {
			mListView.setVisibility(View.GONE);
			mProgressDrawable.setLevel(0);
			mProgressView.invalidate();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Log.i(TAG, "Loading game XML");
				mGameDef.loadFromXml(getResources().openRawResource(R.raw.game_definition), this);
				Log.i(TAG, "Game XML loaded OK");
			} catch (Exception e) {
				Log.e(TAG, "Cannot load game XML definition!", e);
				throw new RuntimeException(e);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Now when the game is loaded: try to initialize game-specific data structures
			String base64EncodedPublicKey = "dummy-key";  // default value
			GameSpecificSetupBase.GameRegime gameRegime = GameSpecificSetupBase.GameRegime.DEMO;      // default value
		    try {
		    	Class<?> gameSpecificSetupClass = Class.forName(MainMenuActivity.this.getPackageName() + ".GameSpecificSetup");
		    	GameSpecificSetupBase gameSettings = (GameSpecificSetupBase)gameSpecificSetupClass.newInstance();
		    	base64EncodedPublicKey = gameSettings.getBase64EncodedPublicKey();
		    	Log.i(TAG, "Got public key from " + gameSpecificSetupClass.getCanonicalName());
		    	mProductGameUnlock = gameSettings.getGameUnlockProductName();
		    	Log.i(TAG, "Got game-unlock product name: " + mProductGameUnlock);
		    	gameRegime = gameSettings.getGameRegime();
		    } catch (Exception e) {
		    	Log.e(TAG, "Cannot find valid \"GameSpecificSetup\" class: " + e.getMessage());
		    }

		    if (gameRegime == GameSpecificSetupBase.GameRegime.FORBIDDEN) {
		    	Log.w(TAG, "Game Regime is FORBIDDEN! Quitting");
		    	showForbiddenDialog();
		    }
			// at this point we already know if game is demo or full
		    // note, that the default game mode is to be locked during development
		    mGameUnlocked = (GameSpecificSetupBase.GameRegime.FULL == gameRegime || mPreferences.getBoolean(GAME_UNLOCKED, false));
		    Log.i(TAG, "Game is " + (mGameUnlocked ? "UNLOCKED" : "LOCKED"));

			for (Lesson lesson : mGameDef.getLessons()) {
				int lesson_score = mPreferences.getInt(SCORE_PREFIX + lesson.id, 0);
				lesson.score = lesson_score;
				if (mGameUnlocked)
					lesson.locked = false;  // for full version, let's unlock all by default
			}

			ViewSwitcher switcher = (ViewSwitcher) MainMenuActivity.this.findViewById(R.id.splash_switcher);
			switcher.showNext();
			
			mListView.setAdapter(new LessonsListAdapter(MainMenuActivity.this));
			mListView.setVisibility(View.VISIBLE);

			// now let's continue with IAB -- if game is still locked
			if (mGameUnlocked)
				return;

	        mHelper = new IabHelper(MainMenuActivity.this, base64EncodedPublicKey);

	        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
	            public void onIabSetupFinished(IabResult result) 
	            {
	                if (!result.isSuccess()) {
	                    Log.d(TAG, "Problem setting up IAB: " + result);
	                }

	                // Now, let's get inventory of owned items
	                mHelper.queryInventoryAsync(mGotInventoryListener);
	            }
	        });
		}

		public void moveProgress(double percent) {
			publishProgress(percent);
		}

		@Override
		protected void onProgressUpdate(Double... values) {
			mProgressDrawable.setLevel((int)(100*values[0]));
			mProgressView.invalidate();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		ListAdapter ad = mListView.getAdapter();
		if (null != ad && ad instanceof LessonsListAdapter) {
			((LessonsListAdapter)ad).notifyDataSetChanged();
		}
		StatisticsDbAdapter db = new StatisticsDbAdapter(this);
		mButtonFixing.setVisibility(db.haveFailedAnswers() ? View.VISIBLE : View.GONE);
		mButtonStats.setVisibility(db.haveSomeTestResults() ? View.VISIBLE : View.GONE);
		db.close();

		mListView.setVisibility(View.VISIBLE);
	}

	//////////////////////////////////////////////////////////////////////////
	///// Card Adapters and related dialogs                              /////
	//////////////////////////////////////////////////////////////////////////

	private final class LessonsListAdapter extends BaseAdapter {

	    private LayoutInflater mInflater;
		private Bitmap[] mScoreIcons = new Bitmap[MAX_STARS + 1];
	    private Bitmap mLockedIcon;

	    public LessonsListAdapter(Context context) {
	        // Cache the LayoutInflate to avoid asking for a new one each time.
	        mInflater = LayoutInflater.from(context);

	        // Icons used to indicate status of each lesson
	        mLockedIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_locked);
	        mScoreIcons[0] = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_0star);
	        mScoreIcons[1] = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_1star);
	        mScoreIcons[2] = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_2star);
	        mScoreIcons[3] = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_3star);
	        mScoreIcons[4] = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_4star);
	        mScoreIcons[5] = BitmapFactory.decodeResource(context.getResources(), R.drawable.status_5star);
	    }

	    public int getCount() {
	        return mGameDef.getLessonCount();
	    }

	    public Object getItem(int position) {
	        return mGameDef.getLesson(position);
	    }

	    public long getItemId(int position) {
	        return mGameDef.getLesson(position).id;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	        // A ViewHolder keeps references to children views to avoid unnecessary calls
	        // to findViewById() on each row.
	        ViewHolder holder;

	        // When convertView is not null, we can reuse it directly, there is no need
	        // to re-inflate it. We only inflate a new View when the convertView supplied
	        // by ListView is null.
	        if (convertView == null) {
	            convertView = mInflater.inflate(R.layout.li_game, null);

	            // Creates a ViewHolder and store references to the two children views
	            // we want to bind data to.
	            holder = new ViewHolder();
	            holder.name = (TextView) convertView.findViewById(R.id.list_lesson_name);
	            if (mFontMyriad != null) {
	            	holder.name.setTypeface(mFontMyriad);
	            }
	            holder.status = (ImageView) convertView.findViewById(R.id.lesson_status);
	            convertView.setTag(holder);
	        } else {
	            holder = (ViewHolder) convertView.getTag();
	        }
	        Lesson lesson = mGameDef.getLesson(position);
	        holder.status.setImageBitmap(lesson.locked ? mLockedIcon : mScoreIcons[Math.min(lesson.score, MAX_STARS)]);
            holder.name.setText(lesson.name);
            convertView.setBackgroundResource(position%2 == 0 ? R.drawable.bg_list_even : R.drawable.bg_list_odd);
	        return convertView;
	    }

	    class ViewHolder {
	        TextView name;
	        ImageView status;
	    }
	}

	private final class LessonClickListener implements AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
			Lesson lesson = mGameDef.getLesson(position);
			if (lesson.locked) {
				// show unlock dialog only if we could get full version
				// from Google Play
				if (mHelper != null) {
					showUnlockDialog();
				}
				return;
			}
			Intent i = new Intent(MainMenuActivity.this, GameSelectionActivity.class);
			i.putExtra("lesson_idx", position);
			MainMenuActivity.this.startActivity(i);
		}
	}

	private final class NavigationClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			Intent i = new Intent(MainMenuActivity.this, (v == mButtonStats ?
					StatListActivity.class : ExerciseActivity.class));
			i.putExtra("fixing_mode", true);
			MainMenuActivity.this.startActivity(i);			
		}
	}

	public void showUnlockDialog() {
	    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	    alertDialog.setTitle(R.string.buy_lessons_title);
	    alertDialog.setMessage(getString(R.string.buy_lessons));
	    alertDialog.setIcon(R.drawable.ic_launcher);
	    alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
	       @Override
		public void onClick(DialogInterface dialog, int which) {
	    	   gotoGooglePlay();
	       }
	    });
	    alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.no), (DialogInterface.OnClickListener)null);
	    alertDialog.show();
	}

	public void gotoGooglePlay() {
		try {
			mHelper.launchPurchaseFlow(this, mProductGameUnlock, 0,
					mPurchaseFinishedListener, ""); // dummy developer payload
		} catch (RuntimeException e) {
			Log.i(TAG, "Can't purchase on this device: " + e.getMessage());
			showCantUnlockDialog();
		}
	}

	public void showCantUnlockDialog() {
	    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	    alertDialog.setTitle(R.string.error);
	    alertDialog.setMessage(getString(R.string.cant_buy));
	    alertDialog.setIcon(R.drawable.ic_launcher);
	    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.cant_buy_ok), (DialogInterface.OnClickListener)null);
	    alertDialog.show();
	}

	public void showForbiddenDialog() {
	    AlertDialog alertDialog = new AlertDialog.Builder(this).create();
	    alertDialog.setTitle(R.string.error);
	    alertDialog.setMessage(getString(R.string.forbidden));
	    alertDialog.setIcon(R.drawable.ic_launcher);
	    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, getString(R.string.cant_buy_ok), (DialogInterface.OnClickListener)null);
	    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				MainMenuActivity.this.finish();
			}
		});
	    alertDialog.show();
	}

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				Log.d(TAG, "Error purchasing: " + result);
				return;
			}
			Log.i(TAG, "Purchase completed");
			Log.i(TAG, "Item purchased is: " + purchase.getSku());

			if (!mGameUnlocked) {
				if (purchase.getSku().equals(mProductGameUnlock)) {
					unlockTheGame();
				}
			}
		}
	};

	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isFailure()) {
				// handle error here
				Log.d(TAG, "Error querying inventory: " + result);
			} else if (!mGameUnlocked && inventory.hasPurchase(mProductGameUnlock)) {
				unlockTheGame();
			}
		}
	};

	@Override
	protected void onStop() {
		mListView.setVisibility(View.GONE);
		super.onStop();
	}

	// We're being destroyed. It's important to dispose of the helper here!
	@Override
	protected void onDestroy() {
		if (mHelper != null)
			mHelper.dispose();
		mHelper = null;

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		// Pass on the activity result to the helper for handling
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		}
		else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
	}

	public static void saveScoreIfBetterThanCurrent(int lesson_idx, int score) {
		Lesson lesson = GameDefinition.getInstance().getLesson(lesson_idx);
		if (score > lesson.score) {
			lesson.score = score;
			String pref_name = SCORE_PREFIX + lesson.id;
	        SharedPreferences.Editor edit = mPreferences.edit();
	        edit.putInt(pref_name, score);
	        edit.commit();
		}
	}

	private void unlockTheGame() {
		Log.i(TAG, "Unlocking the game...");
		Toast.makeText(this, getString(R.string.lessons_unlocked), Toast.LENGTH_LONG).show();
		SharedPreferences.Editor edit = mPreferences.edit();
        edit.putBoolean(GAME_UNLOCKED, true);  // unlock the game
        edit.commit();
        mGameUnlocked = true;
        for (Lesson lesson : mGameDef.getLessons()) {
        	lesson.locked = false;
        }
		ListAdapter ad = mListView.getAdapter();
		if (null != ad && ad instanceof LessonsListAdapter) {
			((LessonsListAdapter)ad).notifyDataSetChanged();
		}
	}
}
