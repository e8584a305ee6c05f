package com.jalridex.tax;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start under Robolectric (README: mvn test -Dtest=Launch): loading on to Main, then a
 * picture of each Main tab and of each inner tab of 關於 in target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		App.install();
		Main main = App.start();
		String[] names = { "apply", "record", "about" };
		for (int i = 0; i < 3; i++) {
			main.getTabHost().setCurrentTab(i);
			App.idleUntil(() -> true);
			draw(main, "target/main-" + names[i] + ".png");
		}
		about about = App.child(main, "about");
		String[] inner = { "units", "map", "contact" };
		for (int i = 0; i < 3; i++) {
			about.getTabHost().setCurrentTab(i);
			App.idleUntil(() -> true);
			draw(main, "target/about-" + inner[i] + ".png");
		}
	}

	private static void draw(Main main, String file) throws Exception {
		View decor = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("wrote " + file);
	}
}
