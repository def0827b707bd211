package com.solvira.math.calculations;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): Robolectric is the host here. It starts MainMenuActivity as
 * the launcher does, lets the game definition load, prints the lessons that the menu lists and
 * saves a picture of the screen to target/mainmenu.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		MainMenuActivity menu = startMainMenu();
		for (Lesson lesson : GameDefinition.getInstance().getLessons())
			System.out.println("Lesson " + lesson.id + ": " + lesson.name + (lesson.locked ? " [locked]" : ""));

		View screen = menu.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		File png = new File("target/mainmenu.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to " + png.getAbsolutePath());
	}
}
