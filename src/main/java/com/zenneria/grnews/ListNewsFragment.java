/*
 * Shows a paged list of news items for the site in SITEID, and opens one in ReadArticle when it is
 * tapped. onCreateView clears the shared newsIds and newsList, binds newsList to a NewsAdapter and
 * starts GetNews, which fills both lists from the reply's data array. Scrolling near the end of
 * the loaded rows starts GetMoreNews, which sends the current offset and appends the next page.
 * isloading, offset and onThisItemGetMore carry the paging state between tasks. newsIds and
 * newsList stay index-aligned, so a row position is also the index of that row's article id.
 */
package com.zenneria.grnews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListNewsFragment extends Fragment implements AbsListView.OnScrollListener {
	
    public static final String TAG_NAME_EIDISI = "eidisi";
	public static final String TAG_NAME = "news";
    public static final String KEY_ID = "id";
    public static final String KEY_IMAGE = "photo";
    public static final String KEY_TITLOS = "title";
    public static final String KEY_DATE = "time";
    public static final String KEY_DESCRIPTION = "description";
	/**
	 * Sent as the value of the news and more_news parameters; whatever it holds when a task runs
	 * is what the server receives.
	 */
	public static String SITEID;	

	private ArrayList<HashMap<String, String>> newsList = new ArrayList<HashMap<String, String>>();
	
	
	/**
	 * Article ids in row order. An id is added here exactly when its map is added to newsList, so
	 * both lists keep equal length.
	 */
	private ArrayList<String> newsIds = new ArrayList<String>();
	private ImageLoader imageLoader;
	private LinearLayout mListStatusView;	
	private ListView list;		
	private ConnectionDetector cd;
	private boolean internetConnection = true;
	private NewsAdapter adapter;
	
    // paging vars
	private final int MAX_ITEMS = 11;
    /**
     * Offset of the next page to request. It starts at one page size, 11, because GetNews loads
     * the first page, and it becomes 22, 33 and so on after each complete page.
     */
    private int offset = MAX_ITEMS;
    private boolean isloading = false;

    /**
     * Row count that triggers a page load: 11/2 = 5 at first, then 16 and 27 as pages succeed.
     */
    private int onThisItemGetMore=MAX_ITEMS/2;
    
    private GetMoreNews getMoreNews;
    
	
	public ListNewsFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	
		
		
		View rootView = inflater.inflate(R.layout.list_news_fragment, container, false);
		
		
		imageLoader = new ImageLoader(getActivity()); 		
		
		mListStatusView = (LinearLayout) rootView.findViewById(R.id.list_status);
	
	
	
	
	
	// The lists are fields and outlive a recreated view; clearing them keeps items from being
	// listed twice.
	newsIds.clear();
	newsList.clear();
	
	
	list = (ListView) rootView.findViewById(R.id.list);		
	
	
	adapter = new NewsAdapter(getActivity(), newsList);
	list.setAdapter(adapter);		
	
	cd = new ConnectionDetector(getActivity());			       	
		      
	
    	
    	new GetNews().execute();   
  
    	
    	// Click event for single list row
    	
    	list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    	
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view, int position,
    				long id) {
    			
    			// Connectivity is checked at tap time; with no network a toast is shown instead of
    			// opening the article.
    			internetConnection = cd.isConnectingToInternet();
    			if(internetConnection) {
	    			
	        			Intent read = new Intent(getActivity(), ReadArticle.class);

	        			read.putExtra("article_id", newsIds.get(position));
	        			startActivity(read);
	        			
    			}else {
	    			Toast.makeText(getActivity(), "Δεν υπάρχει σύνδεση στο δίκτυο!", Toast.LENGTH_SHORT).show();

    			}
    			
    		}
					
		});
    	
    	
        list.setOnScrollListener(this);							
		
		

		
		
	return rootView;
	}

	/**
	 * Called repeatedly while scrolling and on layout. Example: with the threshold at 5, first
	 * visible row 0 and 5 visible rows gives 5 >= 5, so a page request starts.
	 * GetMoreNews.onPreExecute sets isloading inside execute() on this same thread, so the next
	 * onScroll call already sees it and starts no second task.
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		// load the next page once the threshold item becomes visible
		if( (firstVisibleItem + visibleItemCount >= onThisItemGetMore)
			&& (isloading == false) ) {

			getMoreNews = new GetMoreNews();
			getMoreNews.execute();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	 /**
	  * Cross-fades between the status view and the list: true fades the status view in and the
	  * list out, false does the reverse. Both views are made visible before animating so the fade
	  * is seen, and each listener hides its faded-out view with GONE when the animation ends.
	  */
	 @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	    private void showProgress(final boolean show) {
	        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
	        // for very easy animations. If available, use these APIs to fade-in
	        // the progress spinner.
	        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
	            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

	            mListStatusView.setVisibility(View.VISIBLE);
	            mListStatusView.animate().setDuration(shortAnimTime).alpha(
	                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
	                @Override
	                public void onAnimationEnd(Animator animation) {
	                    mListStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
	                }
	            });

	            list.setVisibility(View.VISIBLE);
	            
	            list.animate().setDuration(shortAnimTime).alpha(
	                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
	                @Override
	                public void onAnimationEnd(Animator animation) {
	                	list.setVisibility(show ? View.GONE : View.VISIBLE);
	                }
	            });
	        } else {
	            // The ViewPropertyAnimator APIs are not available, so simply show
	            // and hide the relevant UI components.
	            mListStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
	            list.setVisibility(show ? View.GONE : View.VISIBLE);
	        }
	    }	
	
/**
 * Background Async Task to get news 
 * */
private class GetNews extends AsyncTask<Void, Void, Void> {
	
	
	JSONObject data;
	JSONArray dataArray;
	JSONObject jsonObj;
	String URL_NEWS = "http://www.news-service.example/gr_news/android.php";					
	/**
	 * Set to 1 when the request or the data array lookup failed; onPostExecute then treats the
	 * result as empty and shows a connection toast.
	 */
	private int error = 0;
	
	JSONParser parser = new JSONParser();
	
		/**
		 * Before starting background thread
		 * Show Progress Bar Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(true);
		}		

	@Override
	protected Void doInBackground(Void... unused) {
		try {	
			
					List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
					// Building Parameters					
	   				nameValuePair.add(new BasicNameValuePair(TAG_NAME, SITEID));	
					
					   		      
			   		// If this yields null, or the reply has no data array, the exception lands in
			   		// the catch below.
			   		jsonObj = parser.getJSONFromUrl(URL_NEWS, nameValuePair);	
			   		
			   			   		
					dataArray = jsonObj.getJSONArray("data");
					
			
		} 
		catch (Exception e) {	    			 
			error = 1;
		}
		return null;
	}

	
	@Override
	protected void onPostExecute(Void result) {
		
		super.onPostExecute(result);
		// Skips all UI work once the fragment is detached, since the task may finish after the
		// user has left.
		if(isAdded()) {
		try {
			
				// On error dataArray may never have been set, so the loop count is forced to 0.
				int len = error == 0 ? dataArray.length() : 0;
		
				for (int i = 0; i < len; i++) {
			
					HashMap<String, String> map = new HashMap<String, String>();
			
					data = dataArray.getJSONObject(i);
					
					
					// Each getString throws if its key is missing. Both lists are only appended
					// after all three reads succeed, so a bad item is skipped whole and the lists
					// stay aligned.
					try {
			    			map.put(KEY_ID, data.getString(KEY_ID));
			    			map.put(KEY_TITLOS, data.getString(KEY_TITLOS));		    			
			    			map.put(KEY_IMAGE, data.getString(KEY_IMAGE));    			
			
			    			
							newsIds.add(data.getString(KEY_ID));			    				
			    			newsList.add(map);
			    			
	
			    		}catch (NullPointerException es) {
			    			
			    			es.printStackTrace();
			    			
			    		}
			    		catch (Exception es) {
			    			
			    			es.printStackTrace();
			    			
			    		}		
					
				}
		
				if(error == 0) {

					showProgress(false);
					adapter.notifyDataSetChanged();
				}else {
					showProgress(false);
					Toast.makeText(getActivity(), "Ελέγξτε την σύνδεση στο δίκτυο σας!", Toast.LENGTH_LONG).show();
				}		
		}catch (Exception ex) {}
		
		}
	}
	
}

/**
 * Background Async Task to get more news 
 * */
private class GetMoreNews extends AsyncTask<Void, Void, Void> {
	
	
	
	String URL_NEWS = "http://www.news-service.example/gr_news/android.php";					
	private int error = 0;
	JSONObject data;
	JSONArray dataArray;
	JSONObject jsonObj;
	JSONParser parser = new JSONParser();
	
	private int counter = 0;
	
		/**
		 * Before starting background thread
		 * Mark that a page is being loaded
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();			
			
			isloading = true;
		}		

	@Override
	protected Void doInBackground(Void... unused) {
		try {	
			
					List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
					// Building Parameters					
	   				nameValuePair.add(new BasicNameValuePair("more_news", SITEID));
	   				nameValuePair.add(new BasicNameValuePair("offset", offset+""));
	   				
					   		      
			   		jsonObj = parser.getJSONFromUrl(URL_NEWS, nameValuePair);
			   		
			   		dataArray = jsonObj.getJSONArray("data");

	
		} 
		catch (Exception e) {	    			 
			error = 1;
		}
		return null;
	}

	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		if(isAdded()) {
		
 		try {	
 			
 			// If doInBackground failed, dataArray is null and this throws; the catch below sets
 			// error while counter stays 0.
 			for (int i = 0; i < dataArray.length(); i++) {
				
				HashMap<String, String> map = new HashMap<String, String>();
		
				try {
		
					// An entry that is not an object is skipped and marks the page as failed, but
					// the loop goes on.
					data = dataArray.getJSONObject(i);
				} catch (JSONException e) {

					error = 1;
					continue;
				}
							

	    			// A missing key throws out of the loop, so the rest of this page is dropped.
	    			// Items already appended stay, and both lists remain aligned.
	    			map.put(KEY_ID, data.getString(KEY_ID));
	    			map.put(KEY_TITLOS, data.getString(KEY_TITLOS));		    			
	    			map.put(KEY_IMAGE, data.getString(KEY_IMAGE));    			

	    			
					newsIds.add(data.getString(KEY_ID));			    				
	    			newsList.add(map);
	    			
	    			counter++;

				
 			
			}
		}
 		catch (NullPointerException es) {
 			
 			es.printStackTrace();
 			
 			error = 1;
 			
 		}
		catch (Exception es) {
			
			es.printStackTrace();
 			
			error = 1;
		}
 		
 		// There are three outcomes. Full success advances offset and the threshold by 11 and
 		// allows the next request. A partial page refreshes the list but leaves isloading true, so
 		// onScroll starts no further page. A failure with no items only clears isloading.
 		if(error == 0) {
 			

 			adapter.notifyDataSetChanged();

		
 			isloading = false;
 			
			offset = offset + MAX_ITEMS;
			onThisItemGetMore = onThisItemGetMore + MAX_ITEMS;
			
 		}else if(counter > 0){

 			adapter.notifyDataSetChanged();
 			
 		}else {
 			
 			//nothing came: the next scroll asks for this page again
 			isloading = false;
 		}
		
		}
	}
	
}	

	
	
	
}
