/*
 * Checks the sites database helper in one run. select returns rows sorted by name, each a map of
 * name, logo and site id. clearSitesTable empties the table, and onUpgrade from version 1 leaves
 * the table queryable but empty.
 */
package com.zenneria.grnews;

import static org.junit.Assert.assertEquals;

import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SitesListDBTest {

	@Test
	public void selectSortsByNameClearEmptiesAndUpgradeRecreates() {
		SitesListDB db = new SitesListDB();
		SitesListDB.SitesListDBHelper helper = db.new SitesListDBHelper(RuntimeEnvironment.getApplication());
		db.insert(helper, "Πρωινά Νέα", "logo1", "1");
		db.insert(helper, "Αθηναϊκά Νέα", "logo2", "2");

		ArrayList<HashMap<String, String>> sites = db.select(helper);
		// The row inserted second comes first, which shows that the list is sorted by name, not by
		// insertion order.
		assertEquals(2, sites.size());
		assertEquals("Αθηναϊκά Νέα", sites.get(0).get(SitesListDB.SitesListDBEntry.COLUMN_NAME));
		assertEquals("logo2", sites.get(0).get(SitesListDB.SitesListDBEntry.COLUMN_LOGO));
		assertEquals("2", sites.get(0).get(SitesListDB.SitesListDBEntry.COLUMN_SITEID));
		assertEquals("1", sites.get(1).get(SitesListDB.SitesListDBEntry.COLUMN_SITEID));

		db.clearSitesTable(helper);
		assertEquals(0, db.select(helper).size());

		db.insert(helper, "Βόρεια Νέα", "logo3", "3");
		helper.onUpgrade(helper.getWritableDatabase(), 1, SitesListDB.SitesListDBHelper.DATABASE_VERSION);
		assertEquals(0, DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), SitesListDB.SitesListDBEntry.TABLE_NAME));
	}
}
