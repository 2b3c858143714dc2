/*
 * Drives the whole app in one test. Each started Intent is fed to a fresh activity build, and the
 * test waits for that screen's content and idles so images can land. show then draws the window's
 * decor view into a bitmap, writes it as a PNG and prints the visible text tree.
 */
package com.zenneria.grnews;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric plays the phone. It launches Loader against the news server stand-in,
 * follows each activity the app starts (Loader, Main, then a tap on the first news row, ReadArticle),
 * and for each screen prints its visible texts and saves a picture under target/screens/.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends Phone {

	@Test
	public void start() throws Exception {
		Loader loader = Robolectric.buildActivity(Loader.class).setup().get();
		show(loader, "1-loader");
		// Loader opens Main only after its background work, so the test polls for the started
		// intent instead of reading it at once.
		waitFor(() -> shadowOf(loader).peekNextStartedActivity() != null);

		Main main = Robolectric.buildActivity(Main.class, shadowOf(loader).getNextStartedActivity()).setup().get();
		ListView list = main.findViewById(R.id.list);
		waitFor(() -> list.getChildCount() > 0);
		// The extra idle gives the thumbnails time to download before the picture is taken.
		idle(1500);
		show(main, "2-main");

		// The click queues the ReadArticle intent before returning, so it can be read straight
		// away.
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent read = shadowOf(main).getNextStartedActivity();
		ReadArticle article = Robolectric.buildActivity(ReadArticle.class, read).setup().get();
		waitFor(() -> ((TextView) article.findViewById(R.id.eidisiTitlos)).getText().length() > 0);
		idle(1500);
		show(article, "3-article");
	}

	private static void show(Activity activity, String name) throws Exception {
		View root = activity.getWindow().getDecorView();
		// Native graphics mode makes the draw produce real pixels, and the bitmap takes the decor
		// view's size after setup.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + file);
		print(root);
	}

	private static void print(View view) {
		// Hidden views and their children are skipped. A TextView with text, or a WebView with
		// loaded data, is printed as a leaf, and any other group is walked depth first.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		} else if (view instanceof WebView && shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null) {
			System.out.println("   " + shadowOf((WebView) view).getLastLoadDataWithBaseURL().data);
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
