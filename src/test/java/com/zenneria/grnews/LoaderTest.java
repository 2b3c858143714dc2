/*
 * Robolectric tests of the Loader start screen against the local news server. A first start
 * registers for push, stores the sites and opens Main. A later start opens Main at once and
 * records a visit. A stale id is registered again. An offline start offers a retry, and an
 * unreachable server ends in a toast. Held AsyncTasks are run by hand to fix the order of the
 * background steps, and two SharedPreferences files hold the flags each test seeds or checks.
 */
package com.zenneria.grnews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import newsserver.NewsServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoaderTest extends Phone {

	private static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private static boolean opened(Loader loader, Class<?> activity) {
		return shadowOf(loader).peekNextStartedActivity() != null
				&& shadowOf(loader).peekNextStartedActivity().getComponent().getClassName().equals(activity.getName());
	}

	@Test
	public void firstStartRegistersStoresSitesAndOpensMain() throws Exception {
		List<Runnable> tasks = holdTasks();
		Loader loader = Robolectric.buildActivity(Loader.class).setup().get();
		// the GCM registration ends before the sites list arrives
		tasks.remove(0).run();
		idle(100);
		// With only the first held task run, Loader must still be open after a short idle, so it
		// finishes only once the sites list task has run too.
		assertFalse(loader.isFinishing());

		runTasks(tasks);
		SharedPreferences gcm = prefs("Loader");
		assertTrue(opened(loader, Main.class));
		assertTrue(loader.isFinishing());
		// has_gcm at 1 marks that the server took the id, and the stored id must be exactly the
		// one the server recorded.
		assertEquals(1, gcm.getInt("has_gcm", 0));

		assertEquals(1, server.registrations.size());
		assertEquals(server.registrations.get(0), gcm.getString(Loader.PROPERTY_REG_ID, ""));
		assertEquals(1, prefs("com.zenneria.grnews").getInt("isInitialised", 0));
		SitesListDB db = new SitesListDB();
		assertEquals(3, db.select(db.new SitesListDBHelper(loader)).size());
	}

	@Test
	public void returningStartOpensMainAtOnceAndRecordsVisit() throws Exception {
		prefs("com.zenneria.grnews").edit().putInt("isInitialised", 1).commit();
		// A stored id with appVersion 1 and has_gcm 1 counts as current, so Loader should only
		// report the visit and register nothing.
		prefs("Loader").edit().putString(Loader.PROPERTY_REG_ID, "stored").putInt("appVersion", 1).putInt("has_gcm", 1).commit();
		Loader loader = Robolectric.buildActivity(Loader.class).setup().get();
		assertTrue(opened(loader, Main.class));
		assertTrue(loader.isFinishing());

		// The visit goes out in the background after Main is opened, so the test waits for it,
		// then idles longer to be sure no registration follows.
		waitFor(() -> server.visits.size() == 1);
		idle(300);
		assertEquals("a valid stored id is not registered again", 0, server.registrations.size());
	}

	@Test
	public void returningStartRegistersAfterUpdateAndSendsTheIdUntilConfirmed() throws Exception {
		prefs("com.zenneria.grnews").edit().putInt("isInitialised", 1).commit();
		prefs("Loader").edit().putString(Loader.PROPERTY_REG_ID, "old").putInt("appVersion", 0).putInt("has_gcm", 1).commit();
		List<Runnable> tasks = holdTasks();
		// With the server down, a new id is still obtained and saved, but sending it fails, which
		// must leave has_gcm at 0.
		server.stop();
		Robolectric.buildActivity(Loader.class).setup();
		waitFor(() -> tasks.size() == 2);
		runTasks(tasks);
		String id = prefs("Loader").getString(Loader.PROPERTY_REG_ID, "");
		assertFalse(id.equals("old"));
		assertEquals("the new id's send failed", 0, prefs("Loader").getInt("has_gcm", 0));

		server = new NewsServer(80);
		// With the server back, a second start must get the id to the server, recorded once and
		// equal to the stored one, and set has_gcm to 1.
		Robolectric.buildActivity(Loader.class).setup();
		waitFor(() -> tasks.size() == 2);
		runTasks(tasks);
		assertEquals(1, server.registrations.size());
		assertEquals(server.registrations.get(0), prefs("Loader").getString(Loader.PROPERTY_REG_ID, ""));
		assertEquals(1, prefs("Loader").getInt("has_gcm", 0));
	}

	@Test
	public void offlineStartShowsRetryAndRetryGoesOnOnceConnected() throws Exception {
		setOnline(false);
		Loader loader = Robolectric.buildActivity(Loader.class).setup().get();
		View retry = loader.findViewById(R.id.retry);
		assertEquals(View.VISIBLE, retry.getVisibility());
		assertEquals(View.GONE, loader.findViewById(R.id.progressBarLoader).getVisibility());
		assertEquals("Ενεργοποιήστε το internet και ξαναδοκιμάστε!", ((TextView) loader.findViewById(R.id.textLoader)).getText().toString());

		setOnline(true);
		retry.performClick();
		assertEquals(View.GONE, retry.getVisibility());
		assertEquals(View.VISIBLE, loader.findViewById(R.id.progressBarLoader).getVisibility());
		waitFor(() -> opened(loader, Main.class));
	}

	@Test
	public void unreachableSitesListShowsToastAndEndsLoader() throws Exception {
		// Nothing answers, so the sites request fails: Loader toasts, finishes without starting
		// Main and leaves isInitialised unset.
		server.stop();
		Loader loader = Robolectric.buildActivity(Loader.class).setup().get();
		waitFor(() -> ShadowToast.getLatestToast() != null);

		assertEquals("Παρακαλώ ελέγξτε την σύνδεση στο δίκτυο και δοκιμάστε αργότερα", ShadowToast.getTextOfLatestToast());
		assertTrue(loader.isFinishing());
		assertNull(shadowOf(loader).peekNextStartedActivity());
		assertEquals(0, prefs("com.zenneria.grnews").getInt("isInitialised", 0));
	}
}
