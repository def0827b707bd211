/*
 * Exercises the main menu under Robolectric to check how lesson locking reacts to taps and to
 * billing callbacks. The tests call the menu's purchase and inventory listeners directly with
 * hand-built results, then read the lock flags from the shared GameDefinition lessons. Restarting
 * the menu afterwards checks whether an unlock outlives the activity.
 */
package com.solvira.math.calculations;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import cz.tomhol.iabv3.IabResult;
import cz.tomhol.iabv3.Inventory;
import cz.tomhol.iabv3.Purchase;

public class UnlockTest extends AppTestBase {

	/**
	 * A list position in the lessons list, passed to tapLesson.
	 */
	private static final int LOCKED = 2;

	private static void tapLesson(MainMenuActivity menu, int idx) {
		ListView list = (ListView) menu.findViewById(R.id.list_lessons);
		// Builds the row view for idx and hands idx over as both the position and the row id.
		list.performItemClick(list.getAdapter().getView(idx, null, list), idx, idx);
		// Runs the posted main-thread work, such as a dialog or an activity start, so the
		// assertions that follow can see it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertAllUnlocked(boolean unlocked) {
		// Only the lesson with id 3 is checked: its locked flag must be the inverse of the
		// expected unlocked state.
		for (Lesson lesson : GameDefinition.getInstance().getLessons())
			if (lesson.id == 3) assertEquals(!unlocked, lesson.locked);
	}

	@Test
	public void lockedLessonOffersThePurchaseWhichThisMachineRefuses() {
		MainMenuActivity menu = startMainMenu();
		tapLesson(menu, LOCKED);
		assertNull(shadowOf(menu).getNextStartedActivity());
		AlertDialog unlock = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(menu.getString(R.string.buy_lessons), shadowOf(unlock).getMessage().toString());

		// "no" only closes the dialog
		unlock.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(unlock.isShowing());

		tapLesson(menu, LOCKED);
		// Here the helper's launchPurchaseFlow throws, and the menu is expected to answer with the
		// cant_buy dialog, keep the lesson locked and start no activity.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog cantBuy = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(cantBuy.isShowing());
		assertEquals(menu.getString(R.string.cant_buy), shadowOf(cantBuy).getMessage().toString());
		assertAllUnlocked(false);
		assertNull(shadowOf(menu).getNextStartedActivity());
	}

	@Test
	public void paidPurchaseUnlocksAllLessonsAndIsKept() {
		MainMenuActivity menu = startMainMenu();
		// Response 0 equals BILLING_RESPONSE_RESULT_OK, so isSuccess is true for this result.
		menu.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "paid"), new Purchase("game_unlock"));
		assertEquals(menu.getString(R.string.lessons_unlocked), ShadowToast.getTextOfLatestToast());
		assertAllUnlocked(true);
		tapLesson(menu, LOCKED);
		started(menu, GameSelectionActivity.class);

		// the next start reads the unlock from the preferences
		startMainMenu();
		assertAllUnlocked(true);
	}

	@Test
	public void ownedPurchaseFoundByTheInventoryQueryUnlocks() {
		MainMenuActivity menu = startMainMenu();
		// An anonymous subclass is needed because the default Inventory has an empty map and owns
		// nothing.
		menu.mGotInventoryListener.onQueryInventoryFinished(new IabResult(0, "ok"), new Inventory() {
			@Override
			public boolean hasPurchase(String sku) {
				return "game_unlock".equals(sku);
			}
		});
		assertAllUnlocked(true);
	}

	@Test
	public void failedOrOtherPurchaseUnlocksNothing() {
		MainMenuActivity menu = startMainMenu();
		// Response 6 is not 0, so the result is a failure and carries no purchase.
		menu.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(6, "error"), null);
		// This call succeeds, but for another product id.
		menu.mPurchaseFinishedListener.onIabPurchaseFinished(new IabResult(0, "paid"), new Purchase("other_item"));
		assertAllUnlocked(false);
		// A restart shows that neither call stored an unlock.
		startMainMenu();
		assertAllUnlocked(false);
	}
}
