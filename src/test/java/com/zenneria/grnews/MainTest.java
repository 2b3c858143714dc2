/*
 * Robolectric tests of the Main tabs screen and its news list against the local news server, with
 * three sites seeded into the database before each test. They check the tabs and logos, paging in
 * runs of eleven, each tab's news, failed pages, and row taps with and without a network.
 */
package com.zenneria.grnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import newsserver.NewsServer;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class MainTest extends Phone {

	private Main main;

	@Before
	public void startMain() {
		// the sites as Loader stores them
		SitesListDB db = new SitesListDB();
		SitesListDB.SitesListDBHelper helper = db.new SitesListDBHelper(RuntimeEnvironment.getApplication());
		db.insert(helper, "Πρωινά Νέα", "http://www.news-service.example/images/logo.png", "1");
		db.insert(helper, "Αθηναϊκά Νέα", "http://www.news-service.example/images/logo.png", "2");
		db.insert(helper, "Βόρεια Νέα", "http://www.news-service.example/images/logo.png", "3");
		main = Robolectric.buildActivity(Main.class).setup().get();
	}

	private ListView list() {
		return (ListView) main.findViewById(R.id.list);
	}

	/**
	 * Returns -1 while the view holds no BitmapDrawable, so waitFor can poll for a given decoded
	 * width, such as the 16-pixel logo.
	 */
	private static int width(ImageView view) {
		return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() : -1;
	}

	/**
	 * Builds the row view straight from the adapter, so rows that are off screen can be read too.
	 */
	private String title(int row) {
		return ((TextView) list().getAdapter().getView(row, null, list()).findViewById(R.id.titlos)).getText().toString();
	}

	@Test
	public void showsATabPerSiteAndTheFirstSitesNews() throws Exception {
		ActionBar bar = main.getActionBar();
		assertEquals(3, bar.getTabCount());
		assertEquals("Αθηναϊκά Νέα", ((TextView) bar.getTabAt(0).getCustomView().findViewById(R.id.site_name)).getText().toString());
		ImageView logo = bar.getTabAt(0).getCustomView().findViewById(R.id.site_logo);
		waitFor(() -> width(logo) == 16);

		// The first page holds eleven rows, and row 0 is the site's newest item, since the data
		// lists each site's news newest first.
		waitFor(() -> list().getAdapter().getCount() >= 11 && list().getChildCount() > 0);
		TextView first = list().getChildAt(0).findViewById(R.id.titlos);
		assertEquals("Αθήνα: είδηση 14", first.getText().toString());
		ImageView thumb = list().getChildAt(0).findViewById(R.id.list_image);
		waitFor(() -> width(thumb) == 40);
	}

	@Test
	public void choosingAnotherTabShowsThatSitesNews() throws Exception {
		main.getActionBar().getTabAt(2).select();
		// In name order the third tab is site 1, whose data has only two items.
		waitFor(() -> list() != null && list().getAdapter().getCount() == 2);
		assertEquals("1", ListNewsFragment.SITEID);
		assertEquals("Καιρός: βροχές το πρωί", title(0));
	}

	@Test
	public void reachingTheThresholdAppendsTheNextPage() throws Exception {
		// Filling the first eleven rows reaches the scroll threshold, so the page at offset 11 is
		// appended, giving 14 rows. Items run from 14 down to 1, so row 10 is item 4 and row 13 is
		// item 1.
		waitFor(() -> list().getAdapter().getCount() == 14);
		assertEquals("Αθήνα: είδηση 4", title(10));
		assertEquals("Αθήνα: είδηση 3", title(11));
		assertEquals("Αθήνα: είδηση 1", title(13));
	}

	@Test
	public void aFirstPageThatFailsHidesTheSpinnerAndToasts() throws Exception {
		server.stop();
		main = Robolectric.buildActivity(Main.class).setup().get();
		// A failed first page must both show a toast and hide the list status view.
		waitFor(() -> ShadowToast.getLatestToast() != null && main.findViewById(R.id.list_status).getVisibility() == View.GONE);
		assertEquals("Ελέγξτε την σύνδεση στο δίκτυο σας!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPageThatFailsIsAskedForAgainOnTheNextScroll() throws Exception {
		waitFor(() -> list().getAdapter().getCount() == 14);
		// Holding tasks from here lets the first page and the next-page request run separately,
		// with the server stopped in between.
		List<Runnable> tasks = holdTasks();
		main = Robolectric.buildActivity(Main.class).setup().get();
		tasks.remove(0).run();
		waitFor(() -> !tasks.isEmpty());
		server.stop();
		runTasks(tasks);
		// Only the first page arrived, so eleven rows remain.
		assertEquals(11, list().getAdapter().getCount());

		server = new NewsServer(80);
		// Scrolling again must ask for the same page once more, and this time it succeeds.
		list().setSelection(5);
		waitFor(() -> !tasks.isEmpty());
		runTasks(tasks);
		assertEquals(14, list().getAdapter().getCount());
	}

	@Test
	public void tappingARowOpensItsArticleOrToastsWithoutNetwork() throws Exception {
		waitFor(() -> list().getAdapter().getCount() >= 11);
		list().performItemClick(null, 2, 2);
		assertEquals("202", shadowOf(main).getNextStartedActivity().getStringExtra("article_id"));

		// Without a network, a tap starts nothing and only shows a toast.
		setOnline(false);
		list().performItemClick(null, 2, 2);
		assertNull(shadowOf(main).getNextStartedActivity());
		assertEquals("Δεν υπάρχει σύνδεση στο δίκτυο!", ShadowToast.getTextOfLatestToast());
	}
}
