/*
 * Robolectric tests of ReadArticle opened with an article_id extra. A known article fills the
 * title, the date, the WebView body and the full-size image. An article without an image hides the
 * image view, and an id the server does not know ends in the network toast.
 */
package com.zenneria.grnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class ReadArticleTest extends Phone {

	private static ReadArticle open(String id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadArticle.class).putExtra("article_id", id);
		return Robolectric.buildActivity(ReadArticle.class, intent).setup().get();
	}

	/**
	 * Casts straight to BitmapDrawable, which works here because even the 10-pixel placeholder is
	 * held as a bitmap.
	 */
	private static int width(ImageView view) {
		return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
	}

	@Test
	public void showsTitleDateContentAndImage() throws Exception {
		ReadArticle article = open("200");
		TextView title = article.findViewById(R.id.eidisiTitlos);
		waitFor(() -> title.getText().length() > 0);

		assertEquals("Αθήνα: είδηση 14", title.getText().toString());
		assertEquals("16/12/2026 23:00", ((TextView) article.findViewById(R.id.eidisi_date)).getText().toString());
		WebView content = article.findViewById(R.id.eidisi_description);
		assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.endsWith("<p>Αθήνα: είδηση 14: το πλήρες κείμενο, άνοδος 5% #1.</p>"));
		ImageView image = article.findViewById(R.id.eidisi_image);
		// The 120-pixel width tells the article's full image apart from the smaller list
		// thumbnails.
		assertEquals(80, image.getMinimumHeight());
		waitFor(() -> width(image) == 120);
	}

	@Test
	public void articleWithoutImageHidesItAndKeepsThePlaceholder() throws Exception {
		ReadArticle article = open("301");
		waitFor(() -> ((TextView) article.findViewById(R.id.eidisiTitlos)).getText().length() > 0);
		ImageView image = article.findViewById(R.id.eidisi_image);
		assertEquals(View.GONE, image.getVisibility());
		// After idling, the view must still hold the 10-pixel placeholder, showing that no image
		// load replaced it.
		idle(500);
		assertEquals(10, width(image));
	}

	@Test
	public void unknownArticleShowsTheNetworkToast() throws Exception {
		open("999");
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("Ελέγξτε την σύνδεση στο δίκτυο σας!", ShadowToast.getTextOfLatestToast());
	}
}
