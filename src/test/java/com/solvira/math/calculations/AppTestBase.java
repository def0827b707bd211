package com.solvira.math.calculations;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts screens the way the app joins them: the launcher first, then each started intent. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/** The launcher's start: MainMenuActivity, with the game definition loaded. */
	static MainMenuActivity startMainMenu() {
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		waitFor(() -> ((android.widget.ListView) menu.findViewById(R.id.list_lessons)).getAdapter() != null);
		return menu;
	}

	/** Runs the main looper, letting background work finish, until the condition holds. */
	static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 500; ++i) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("condition not reached");
	}

	/** The intent that the activity started last, checked to target the given screen. */
	static Intent started(Activity from, Class<? extends Activity> target) {
		Intent i = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), i);
		if (!i.getComponent().getClassName().equals(target.getName()))
			fail("started " + i.getComponent().getClassName() + " instead of " + target.getName());
		return i;
	}

	/** Starts the screen that the intent names and gives its window the focus, as the system would. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T launch(Intent intent) throws ClassNotFoundException {
		Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(cls, intent).setup().windowFocusChanged(true).get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull(v);
		v.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
