/*
 * Builds one action-bar tab per site row read from the sites database, each showing the site's
 * name and its logo, loaded through an ImageLoader cached under a logos folder. Selecting a tab
 * finds its site by the tab's position, which matches the list because tabs are added in list
 * order. It then copies that site id into the static SITEID fields of ListNewsFragment and
 * ReadArticle and swaps a new news-list fragment into the container.
 */
package com.zenneria.grnews;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The sites screen: a tab per stored site, showing that site's news
 */
public class Main extends Activity implements ActionBar.TabListener {

	private ArrayList<HashMap<String, String>> sites;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		SitesListDB sitesListDB = new SitesListDB();
		sites = sitesListDB.select(sitesListDB.new SitesListDBHelper(this));

		ImageLoader imageLoader = new ImageLoader(this, "logos");
		ActionBar actionBar = getActionBar();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

		for (HashMap<String, String> site : sites) {
			View tabView = getLayoutInflater().inflate(R.layout.site_tab, null);
			((TextView) tabView.findViewById(R.id.site_name)).setText(site.get(SitesListDB.SitesListDBEntry.COLUMN_NAME));
			imageLoader.DisplayImage(site.get(SitesListDB.SitesListDBEntry.COLUMN_LOGO), (ImageView) tabView.findViewById(R.id.site_logo));

			actionBar.addTab(actionBar.newTab().setCustomView(tabView).setTabListener(this));
		}
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// The first tab added is selected automatically, so this already runs during onCreate for
		// the first site in the list.
		ListNewsFragment.SITEID = sites.get(tab.getPosition()).get(SitesListDB.SitesListDBEntry.COLUMN_SITEID);
		ReadArticle.SITEID = ListNewsFragment.SITEID;
		ft.replace(R.id.container, new ListNewsFragment());
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
}
