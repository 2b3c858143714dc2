/*
 * Runs at launch and decides whether first-run setup is needed. On a first run with a network, it
 * obtains a GCM registration id and has GetListAndLogos download the news sites and logos into
 * SitesListDB. That task then sets the isInitialised preference and opens Main. Later runs open
 * Main at once, recheck the GCM id and post a visit record. GCM state lives in a separate
 * preferences file: the id, the app version it was issued for, and whether the server confirmed
 * it. An app update or an unconfirmed id therefore leads to a new registration. Without a network
 * the retry button is shown and reruns the same check.
 */
package com.zenneria.grnews;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class Loader  extends Activity {
	
    /**
     * Keys in the GCM preferences file from getGCMPreferences, which is separate from mPrefs,
     * where isInitialised lives.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    private static final String PROPERTY_REG_CONFIRM = "has_gcm";
	
    public static final String EXTRA_MESSAGE = "message";
    
	public static final String TAG_NAME = "list";
	/**
	 * Field names read from each entry of the sites reply's data array.
	 */
	public static final String KEY_LOGO = "image";
    public static final String KEY_NAME = "title";
    public static final String KEY_ID = "id";

    private SharedPreferences mPrefs;
	
	private boolean internetConnection = true;
	private ConnectionDetector cd;
		
	private TextView loaderText;
	
	private SitesListDB sitesListDB;
	private SitesListDB.SitesListDBHelper mDbHelper;
	
	/**
	 * Becomes 1 once GetListAndLogos has stored a site. It selects the fast path in isConnected
	 * and decides whether registerGCMInBackground closes the activity.
	 */
	private int isInitialised = 0;
	
    //GCM
    GoogleCloudMessaging gcm;
    String regid,imei;
    String SENDER_ID = "YOUR_GCM_SENDER_ID";	    

    static final String TAG = "GCM";
    AtomicInteger msgId = new AtomicInteger();	    
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
	     setContentView(R.layout.loader);
	        
	     loaderText = (TextView)findViewById(R.id.textLoader);
	     
	     mPrefs = getSharedPreferences("com.zenneria.grnews", Context.MODE_PRIVATE);
	     
		    //get imei of the device
		    final TelephonyManager mngr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);      
		    // Sent as the imei field with each registration and visit post.
		    imei = mngr.getDeviceId(); 		    
	     
		    try {
		    	
		    	 // Falls back to 0 if the stored value cannot be read as an int, which sends the
		    	 // user through first-run setup.
		    	 isInitialised = mPrefs.getInt("isInitialised", 0);
		    }catch (Exception ex) {isInitialised = 0;}
		    
		    isConnected();	    
		    
		    sitesListDB = new SitesListDB();

			mDbHelper = sitesListDB.new SitesListDBHelper(this); 								
		        
		 findViewById(R.id.retry).setOnClickListener(
		   new View.OnClickListener() {
			     public void onClick(View v) {
			    	 
			    	 isConnected();	    	 
 
			     }
		   });
	
	}
	
    /**
     * Called from onCreate and from the retry button. It rebuilds the ConnectionDetector and GCM
     * instance each time and returns true on every path, so callers use it only for its effects.
     */
    private boolean isConnected() {
	    
	    //check if user has internet connection
	     cd = new ConnectionDetector(this);    
	     internetConnection = cd.isConnectingToInternet();	   
	     
	     //google cloud messaging
	     gcm = GoogleCloudMessaging.getInstance(this);	    
	    

		     if(internetConnection) {	    	 
		    				    	
			    	 
			    	//if the app is  already initialised, only then register id and jump the list and logos retrieval
			    	if(isInitialised == 1) {
						
							// Main opens straight away. The GCM check and visit post run in the
							// background, and finish() closes the loader without waiting for them.
							Intent mainScreen = new Intent(Loader.this, Main.class);
			    			startActivity(mainScreen);
			    			
			    			
			    			//register GCM Id and send (new) visit to server
			    			checkGCMConfirmation(this);
			    			sendVisit();
			    			
			    			finish();	
			    			
				    }else {			    	   
					    	   
				    	   //first time user, retrieve gcm id and register it with server
				    	    regid = getGCMRegistrationId(this);
				    	    
				            if (regid.isEmpty()) {
				            	
				            	registerGCMInBackground();
				                
				            }else {
				            	
				            	 checkGCMConfirmation(this);
				            	
				            }
			    	   
			    	   
				    	   // Runs alongside the GCM work; only this task moves a first-time user
				    	   // on to Main.
				    	   new GetListAndLogos().execute();
				    	   
				    	   
				    	   findViewById(R.id.progressBarLoader).setVisibility(View.VISIBLE);
				    	   findViewById(R.id.retry).setVisibility(View.GONE);
			    	   
			    	   
				    	}
		            
		     }	else {

		    	 	 // Offline: hide the spinner, show retry and ask the user to enable the
		    	 	 // internet.
		    	 	 findViewById(R.id.progressBarLoader).setVisibility(View.GONE);
		    	 	 findViewById(R.id.retry).setVisibility(View.VISIBLE);
		    	 loaderText.setText("Ενεργοποιήστε το internet και ξαναδοκιμάστε!");
		     
		     }		    			
		return true;	    	
	}
    
    /**
     * Returns the stored id only if it was saved under the current versionCode. Example: an id
     * saved at version 3 while the app is now at 4 gives "", so the caller registers afresh. A
     * missing version reads as Integer.MIN_VALUE and does not match an ordinary versionCode.
     */
    private String getGCMRegistrationId(Context context) {
        
    	final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i(TAG, "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, the stored registration ID is not used.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
            return "";
        }
        return registrationId;
    }
    
    /**
     * Reads the preferences on a worker thread. It re-registers unless the stored id is non-empty,
     * still valid for this version and flagged 1 as confirmed by the server. An id stored but
     * never confirmed therefore triggers a fresh registration on each launch until the server
     * confirms it.
     */
    private void checkGCMConfirmation(final Context context){
        
    	new Thread(new Runnable() {

            public void run() {
                	
                	final SharedPreferences prefs = getGCMPreferences(context);
                	String stored_id = prefs.getString(PROPERTY_REG_ID, "");
                	
                	
                	//if there is a valid id already stored and the server confirmed it
                	if(stored_id.equals(getGCMRegistrationId(context)) && !stored_id.isEmpty() && prefs.getInt(PROPERTY_REG_CONFIRM, 0) == 1 ) {
                		
                		//do nothing
                		
                	}else {
                		
                		//otherwise retrieve
                		runOnUiThread(new Runnable() {
                			public void run() {
                				// Posted to the UI thread, where registerGCMInBackground creates
                				// and executes its AsyncTask.
                				registerGCMInBackground();
                			}
                		});
                			                		
                	}
            }
    }).start();
    	  

    }    
    
    
  
    /**
     * Named after the class, so this is a different file from mPrefs.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        return getSharedPreferences(Loader.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * versionCode of the installed package; a missing package becomes an unchecked exception.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }    
    
    /**
     * gcm.register blocks, so it runs in doInBackground. On success the id goes to
     * sendRegistrationGCMIdToBackend on the UI thread and is stored locally. On IOException the
     * error is only logged and nothing is stored.
     */
    private void registerGCMInBackground() {
        new AsyncTask<Void, Void, Void>() {
            String msg = "";
            @Override
            protected Void doInBackground(Void... params) {
                try {

                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(Loader.this);
                    }
                    
                    //get registration id from google server
                    regid = gcm.register(SENDER_ID);
                    
                    
                    msg = "Device registered";

                    runOnUiThread(new Runnable() {
                        public void run() {
                            sendRegistrationGCMIdToBackend(regid);
                        }
                    });

                    // Persist the regID - no need to register again.
                    storeRegistrationGCMId(Loader.this, regid);
                    
                    
                } catch (final IOException ex) {
                    msg = "Error :" + ex.getMessage();

                Log.e("GCM_ERROR", msg);
                }
                return null;
            }
                 
            // On the initialised path this closes the loader once registration ends; on a first
            // start GetListAndLogos does that instead.
            @Override
            protected void onPostExecute(Void param) {
	            Log.e("Post", msg+"!");
	            
				//on a first start the sites list task closes the Loader
				if(isInitialised == 1) finish();	            
            }
        }.execute(null, null, null);
    }		    
    
    /**
     * Sends the registration ID to the server over HTTP.
     */
    private void sendRegistrationGCMIdToBackend(final String rID) {
    	
    	// Posts gcm_register=1, the device id and the registration id as a UTF-8 form. The id is
    	// marked confirmed only if the reply body contains the expected marker text. Every failure
    	// is swallowed, which leaves the flag at 0, so checkGCMConfirmation registers again on a
    	// later launch.
    	new AsyncTask<Void, Void, Void>() {
    		
    		@Override
    		protected Void doInBackground(Void... params) {
    			
    			
    			
	    			try {
	    				
		    			DefaultHttpClient httpClient = new DefaultHttpClient();
		    			HttpPost httpPost = new HttpPost("http://www.news-service.example/gr_news/android.php");
		    			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);										
								
		    			nameValuePair.add(new BasicNameValuePair("gcm_register", "1"));	
		    			nameValuePair.add(new BasicNameValuePair("imei", imei));        
		    			nameValuePair.add(new BasicNameValuePair("gcm_id", rID));        
		
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, "UTF-8"));
	    			HttpResponse httpResponse = httpClient.execute(httpPost);
	    			HttpEntity httpEntity = httpResponse.getEntity();
	    			String response = EntityUtils.toString(httpEntity);	    			
	    			
	    			Log.e("response gcm_insert", response+"!");
	    			
	    			//mark in shared preferences that the GCM id was sent to the server
	    			if(response.indexOf("zenneria1") > -1) {
	    			
	    				storeConfirmationOfGCMId(Loader.this);
	    			}
	    			
				} catch (UnsupportedEncodingException e) {} 
	    			catch (ClientProtocolException e) {} 
	    			  catch (IOException e) {} 
	    				catch (Exception e) {}
    			
    			
    			return null;
    		}	

    		@Override
    		protected void onPostExecute(Void param) {
            }	
	
    	}.execute(null, null, null);

    }
    
    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}, the ID not yet confirmed by the server.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationGCMId(Context context, String regId) {
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        // getGCMRegistrationId compares against this stored version to drop the id after an app
        // update.
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.putInt(PROPERTY_REG_CONFIRM, 0);
        editor.commit();
    }
    
    /**
     * Stores a value in app settings that indicate that this identical gcm id was stored and transfered on server
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     */
    private void storeConfirmationOfGCMId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        getAppVersion(context);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(PROPERTY_REG_CONFIRM, 1);
        editor.commit();
    }
    
    /**
     * function to store visit to the server
     */
    private void sendVisit(){
    	
    	// Fire-and-forget post of app_visit=1 with the device id; the reply is read and dropped,
    	// and every error is ignored.
    	new AsyncTask<Void, Void, Void>() {
    		
    		@Override
    		protected Void doInBackground(Void... params) {
    			
    			
    			
	    			try {
	    				
		    			DefaultHttpClient httpClient = new DefaultHttpClient();
		    			HttpPost httpPost = new HttpPost("http://www.news-service.example/gr_news/android.php");
		    			List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);										
								
		    			nameValuePair.add(new BasicNameValuePair("app_visit", "1"));	
		    			nameValuePair.add(new BasicNameValuePair("imei", imei));
		
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair, "UTF-8"));
	    			HttpResponse httpResponse = httpClient.execute(httpPost);
	    			HttpEntity httpEntity = httpResponse.getEntity();
	    			EntityUtils.toString(httpEntity);	    			
	    			
				} catch (UnsupportedEncodingException e) {} 
	    			catch (ClientProtocolException e) {} 
	    			  catch (IOException e) {} 
	    				catch (Exception e) {}
    			
    			
    			return null;
    		}	

    		@Override
    		protected void onPostExecute(Void param) {
            }		
	
    	}.execute(null, null, null);  	
    }

	/**
	 * 
	 * Async Task to get list of sites and their logo from server
	 *
	 */
	
	private class GetListAndLogos extends AsyncTask<Void, Void, Void> {


		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		
		String URL_LIST_LOGO = "http://www.news-service.example/gr_news/android.php";					
		private int error = 0;
		
		private Intent tabs_intent;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();			
		}
		
		/**
		 * Posts sources=1 and walks the reply's data array, inserting each site's title, logo and
		 * id into SitesListDB.
		 */
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				JSONParser jParser = new JSONParser();
	
				
						List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>(2);
						// Building Parameters					
		   				nameValuePair.add(new BasicNameValuePair("sources", "1"));	   				
						
				   		JSONObject jsonObj = jParser.getJSONFromUrl(URL_LIST_LOGO, nameValuePair);				
						JSONArray dataArray = jsonObj.getJSONArray("data");
						for (int i = 0; i < dataArray.length(); i++) {
									
									JSONObject data = dataArray.getJSONObject(i);
                                                   
	                                 
	                                 try {			 
		
						
						    					//Add sitelists nd logos to Database
						    			
	                                            sitesListDB.insert(mDbHelper, data.getString(KEY_NAME), data.getString(KEY_LOGO), data.getString(KEY_ID));
	                                            
	                          
						    			
						    			//update shared prefer
						    			SharedPreferences.Editor prefEditor = mPrefs.edit();
						    			// Written after each successful insert, so one stored site
						    			// is enough to mark the app as initialised and skip this
						    			// download on later launches.
						    			prefEditor.putInt("isInitialised", 1);
						    			prefEditor.commit(); 
						    			
			    						
	                                 }	    		catch (NullPointerException e) {
						    											
						    			Log.e("errorN", e.getMessage());
						    			e.printStackTrace();
						    		}
	                                 catch (Exception e) {
						 		    			
						 		    			e.printStackTrace();
						 		    		}				    		
	                                 
	                                 
							}

										
					}
					catch (Exception e) 
					{	    			
						// Reached when the request fails or the reply lacks a data array; entries
						// already inserted stay in the database.
						error = 1;
					}
				
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);
			// Success opens Main. On failure a toast is shown and the loader closes without
			// opening Main.
			if(error == 0) {
				
				//Go to main screen
				Intent mainScreen = new Intent(Loader.this, Main.class);
    			startActivity(mainScreen);	
    			Loader.this.finish();  			
			
			} else {
				
    			Toast.makeText(Loader.this, "Παρακαλώ ελέγξτε την σύνδεση στο δίκτυο και δοκιμάστε αργότερα", Toast.LENGTH_LONG).show();
    			Loader.this.finish();
			}
		
		}	
		
	}
	


}
