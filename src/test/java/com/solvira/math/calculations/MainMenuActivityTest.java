/*
 * Checks the menu on a first start with nothing stored: three lessons by name, their status icons
 * (no stars, or locked), and the statistics and fixing buttons hidden.
 */
package com.solvira.math.calculations;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class MainMenuActivityTest extends AppTestBase {

	/**
	 * Finds the drawable resource the row's status bitmap was made from; any icon that is not a
	 * BitmapDrawable fails with a cast error.
	 */
	static int statusIcon(View row) {
		ImageView status = (ImageView) row.findViewById(R.id.lesson_status);
		return shadowOf(((BitmapDrawable) status.getDrawable()).getBitmap()).getCreatedFromResId();
	}

	@Test
	public void launcherListsTheLessonsWithTheLockedOneLocked() {
		MainMenuActivity menu = startMainMenu();
		ListView list = (ListView) menu.findViewById(R.id.list_lessons);
		assertEquals(3, list.getAdapter().getCount());
		String[] names = {"Addition", "Subtraction", "Multiplication"};
		// Multiplication, the third lesson, starts locked.
		int[] icons = {R.drawable.status_0star, R.drawable.status_0star, R.drawable.status_locked};
		for (int i = 0; i < 3; ++i) {
			View row = list.getAdapter().getView(i, null, list);
			assertEquals(names[i], ((TextView) row.findViewById(R.id.list_lesson_name)).getText().toString());
			assertEquals(icons[i], statusIcon(row));
		}
		// no test is stored yet, so neither statistics nor fixing is offered
		assertEquals(View.GONE, menu.findViewById(R.id.btn_stat_list).getVisibility());
		assertEquals(View.GONE, menu.findViewById(R.id.btn_fixing).getVisibility());
	}
}
