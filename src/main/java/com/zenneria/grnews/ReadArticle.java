/*
 * Shows one article: onCreate finds the views, sets up the WebView and starts a GetEidisi task
 * with the "article_id" intent extra. The task calls showProgress(true) first. It then posts the
 * id to a remote JSON endpoint on a background thread and keeps the fields of the entries in the
 * "data" array. Back on the UI thread it fills in the title, date, HTML body and header image, or
 * shows a long toast if anything failed. It ends with showProgress(false), which cross-fades the
 * status view back out and the scroll view in.
 */
package com.zenneria.grnews;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReadArticle extends Activity {

	private Bundle extras;
    private TextView eidisi_titlos;
    private WebView eidisi_description;
    private TextView eidisi_date;
    private ImageView eidisi_image;
    private LinearLayout mEidisiStatusView;
    private ScrollView eidisi_layout;

    private ImageLoader imageLoader;

    public static String SITEID;
    private ArrayList<String> imagesSource=new ArrayList<String>();
    // JSON node keys
    public static final String KEY_ID = "id";
    public static final String KEY_TITLOS = "title";
    public static final String KEY_IMAGE = "photo";
    public static final String KEY_DATE = "time";
    public static final String KEY_CONTENT = "content_final";

    public static final String KEY_WIDTH = "width";
    public static final String KEY_HEIGHT = "height";

    public static final String TAG_NAME_EIDISI = "eidisi";

    
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.read_fragment);

		/**********************************************************************************************************************
		 * Show loading view and hide the content before is fully loaded
		 */

        mEidisiStatusView = (LinearLayout)findViewById(R.id.eidisi_status);
        eidisi_layout=(ScrollView)findViewById(R.id.eidisi_layout);

	    // Loader image - will be shown before loading image
		imageLoader=new ImageLoader(ReadArticle.this);

        eidisi_titlos  = (TextView)findViewById(R.id.eidisiTitlos);
        eidisi_description  = (WebView)findViewById(R.id.eidisi_description);
        eidisi_date = (TextView)findViewById(R.id.eidisi_date);
        eidisi_image = (ImageView)findViewById(R.id.eidisi_image);
        
        // Sets the header image width to the display width minus 20 pixels, so a 720-pixel-wide
        // display gives 700.
        eidisi_image.getLayoutParams().width =  getWindowManager().getDefaultDisplay().getWidth()-20;

        
// getting extras
        extras = getIntent().getExtras();
   
 
        eidisi_description.setWebChromeClient(new WebChromeClient());
        
        // Drops any cached content and back history before this article's HTML is loaded into the
        // view.
        eidisi_description.clearCache(true);
        eidisi_description.clearHistory();
 
        eidisi_description.getSettings().setJavaScriptEnabled(true);
        eidisi_description.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        // Requires the launching intent to carry extras: if getExtras returns null, this call
        // throws before the task starts. The id arrives as valueID[0].
        new GetEidisi().execute(extras.getString("article_id"));
        
    }


	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
	private void showProgress(final boolean show) {
		// On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which
		// allow for very
		// easy animations. If available, use these APIs to fade-in
		// the progress spinner.


		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(
					android.R.integer.config_shortAnimTime);

			// Made visible before the fade so that fading in from GONE can be seen. The listener
			// only sets the final visibility once the animation ends.
			mEidisiStatusView.setVisibility(View.VISIBLE);
			mEidisiStatusView.animate().setDuration(shortAnimTime)
					.alpha(show ? 1 : 0)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							mEidisiStatusView.setVisibility(show ? View.VISIBLE
									: View.GONE);
						}
					});

			// Mirrors the status view with opposite alpha, so one view fades out while the other
			// fades in.
			eidisi_layout.setVisibility(View.VISIBLE);
			eidisi_layout.animate().setDuration(shortAnimTime)
					.alpha(show ? 0 : 1)
					.setListener(new AnimatorListenerAdapter() {
						@Override
						public void onAnimationEnd(Animator animation) {
							eidisi_layout.setVisibility(show ? View.GONE
									: View.VISIBLE);
						}
					});
		} else {
			// The ViewPropertyAnimator APIs are not available, so simply
			// show
			// and hide the relevant UI components.
			mEidisiStatusView.setVisibility(show ? View.VISIBLE : View.GONE);
			// Without animation, the two views simply swap visibility at once.
			eidisi_layout.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}
    
	/**********************************************************************************************************************
	 * Async Task start
	 * load the article from the remote server
	 *
	 * onPreExecute - show the loading progress
	 * doInBackground - fetch the article data from the server
	 * onPostExecute - show the article, or a network error message
	 */

	private class GetEidisi extends AsyncTask<String, Void, Void> {
		// Create JSON Parser object
		JSONParser jParser = new JSONParser();
		JSONObject jsonObj, data;
		JSONArray eidisiArray;

		/**
		 * These fields are overwritten on each loop pass, so with several entries in "data" the
		 * last entry's values are displayed. With an empty array they stay null and error stays 0.
		 */
		String eidisi_id,titlos,image,content, date, width, height;
		Spanned description_spaned;
		String URL_EIDISI = "http://www.news-source.example/api/article.php";
		private ArrayList<String> newsIds=new ArrayList<String>();
		/**
		 * Set to 1 by any failure in doInBackground and read in onPostExecute. Any nonzero value
		 * skips all display.
		 */
		private int error=0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showProgress(true);
		}

		@Override
		protected Void doInBackground(String... valueID) {
			// Building Parameters
			try {
				List<NameValuePair> eidisi_params= new ArrayList<NameValuePair>(2);
				// The request carries a single "news_item" parameter holding the article id.
				eidisi_params.add(new BasicNameValuePair("news_item", valueID[0]));

				//get Json Data
				jsonObj = jParser.getJSONFromUrl(URL_EIDISI,eidisi_params);
				// Getting Array of Eidisi
				eidisiArray = jsonObj.getJSONArray("data");
				// looping through All EidisiArray
				for(int i = 0; i < eidisiArray.length(); i++){
					// If a key is missing in an entry, the fields read before it keep their new
					// values, error becomes 1 and the loop goes on to the next entry.
					try {
						data = eidisiArray.getJSONObject(i);
						eidisi_id = data.getString(KEY_ID);
						titlos = data.getString(KEY_TITLOS);
						image = data.getString(KEY_IMAGE);
						date = data.getString(KEY_DATE);
						width = data.getString(KEY_WIDTH);
						height = data.getString(KEY_HEIGHT);
						content = data.getString(KEY_CONTENT);
					}
					catch(NullPointerException ex) {
						Log.e("exN", ex.getMessage());
						ex.printStackTrace();
						error = 1;
					}
					catch(Exception ex) {
						Log.e("ex", ex.getMessage());
						ex.printStackTrace();
						error = 1;
					}

				}
			}
			catch(Exception e) {
				// Catches a failed request or a missing "data" array. In either case nothing from
				// the response is shown.
				error = 1;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			if(error==0) {

				eidisi_titlos.setText(titlos);
				// limit embedded images and iframes to the view width
				String injection="<style>iframe,img{max-width:100% !important;height:auto !important;}</style>";
				// The CSS is prepended to the article HTML so that wide images and iframes shrink
				// to the WebView width.
				content = injection+content;
				// With a null base URL, relative links in the content have no site to resolve
				// against.
				eidisi_description.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);

	            eidisi_date.setText(date);

				try {
					// A non-numeric "height" is logged and ignored here, leaving the image with
					// its default minimum height.
					eidisi_image.setMinimumHeight(Integer.parseInt(height));
				}catch(Exception e){
					Log.e("setMinimumHeight exception","!");
				}

	            imageLoader.DisplayImage(image, eidisi_image);
	            try {
	                // A height of 0 hides the image view; the image load above has already been
	                // requested. A non-numeric height leaves the view visible.
	                if(Integer.parseInt(height)==0){
	                     eidisi_image.setVisibility(View.GONE);
	                }
	            }catch(NumberFormatException e){
	                Log.e("image height exception","!");
	            }
			}
			else{

				// This toast is shown for any error, including a JSON parsing failure, not only a
				// network one.
				Toast.makeText(ReadArticle.this, "Ελέγξτε την σύνδεση στο δίκτυο σας!", Toast.LENGTH_LONG).show();
			}

			// Runs after both branches, so the status view is always faded out.
			showProgress(false);

		}
	}
}
