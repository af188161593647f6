/*
 * Turns a spoken destination into a navigation app launch. A tap on the button starts speech
 * recognition. The top match is resolved to coordinates through the favorites map, the coordinate
 * cache, a literal "lat,lng" string or an HTTP search. A background countdown then fills the
 * progress wheel, builds a URL or intent for the selected navigation app and records the
 * destination in history. The `running` flag is shared between the UI thread and the countdown
 * thread, and a second tap clears it to cancel. When a search returns several results, they
 * collect in the static `destinations` list and are offered as a chooser on cancel.
 */
package gps.voice.navigation;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.speech.RecognizerIntent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.GoogleMapsspeakdrive.R;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.mapquest.android.intent.MapQuestAppLauncher;
import com.mapquest.android.maps.GeoPoint;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

public class VoiceControlFragment extends SherlockFragment {
	
	/**
	 * Tags the recognizer request so onActivityResult can tell its own result apart; only the
	 * first of the two requested matches is used.
	 */
	private int SPEECH_REQUEST_CODE = 1234;
	ProgressWheel pw_two;
	int progress = 0;
	EditText destination;
	/**
	 * Created in onActivityCreated, so a search that returns several results needs that to have
	 * run first; it is cleared on pause and before each new recognition.
	 */
	static ArrayList<String> destinations;
	/**
	 * Coordinates of the last recognized place as {lat, lng} strings, or null when the lookup
	 * failed, in which case the navigation step looks the text up again.
	 */
	String[] mLatAndLng = null;
	/**
	 * Written on the UI thread and read in the countdown loop, so clearing it from a tap or
	 * onPause stops the loop within one 10 ms step.
	 */
	volatile boolean running;
	static final int UPGRADE_ID = 2;
	static final int SHARE_ID = 1;
	private com.google.ads.AdView adView = null;
	private com.google.ads.AdView adView2 = null;
	private ImageButton imageButton2;

	// Fills the progress wheel and launches navigation unless cancelled before it completes
	final Runnable progressRunnable = new Runnable() {
		// Runs on its own thread: 361 steps of 10 ms sleeps take about 3.6 seconds, and navigation
		// starts only if the loop ran to the end without `running` being cleared.
		public void run() {
			progress = 0;
			while (progress < 361 && running) {
				pw_two.incrementProgress();
				progress++;
				try {
					Thread.sleep(10);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
			if (progress == 361) {
				runNavigationApp(getActivity(), mLatAndLng, destination.getText().toString());
			}
			progress = 0;
		}
	};

	/**
	 * Picks whichever last known fix is newer, treating a missing fix as time 0; it may return
	 * null when neither provider has one.
	 */
	private static Location getLastBestLocation(Context context) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
        Location locationGPS = locationManager
                .getLastKnownLocation(LocationManager.GPS_PROVIDER);
        Location locationNet = locationManager
                .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        
        long GPSLocationTime = 0;
        if (null != locationGPS) {
        	GPSLocationTime = locationGPS.getTime();
        }
        
        long NetLocationTime = 0;

        if (null != locationNet) {
            NetLocationTime = locationNet.getTime();
        }

        // For example, GPS at time 1000 and network at 900 gives 100 > 0, so GPS wins; equal
        // times, or no GPS fix at all, fall to the network fix.
        if ( 0 < GPSLocationTime - NetLocationTime ) {
            return locationGPS;
        }
        else {
            return locationNet;
        }
	}

	
	
	/**
	 * Any parse failure, including a null argument, gives false; surrounding whitespace is
	 * accepted, so " 13.4" counts as a number.
	 */
	public static boolean isDouble(String value) {
	    boolean result = false;
	    try {
	        Double.parseDouble(value);
	        result = true;
	    } catch (Exception e) { /* not important */ }
	    return result;
	}

	/**
	 * Returns {lat, lng} strings or null, and writes the found name into `dest` only when that
	 * field is given and still empty. Any exception is printed and turns into null.
	 */
	public static String[] getLatAndLngByPlace(Context context,
			String place, String language, EditText dest) {
		try {

	        // A favorite name is shown as typed and then replaced by its stored value, so both the
	        // cache and the search below use the stored value.
	        if (VoiceControlActivity.mFavoritesHash.containsKey(place)) {
	        	if (dest != null) {
	        		dest.setText(place);
	        	}
	        	place = VoiceControlActivity.mFavoritesHash.get(place);
	        }
			// The cache is keyed by the resolved place text, so repeated destinations skip the
			// network.
			String[] ret = VoiceControlActivity.mCoordinatesHash.get(place);
			if (ret != null) {
				return ret;
			}
			
	    	// A spoken or stored "52.1, 13.4" splits into two numeric parts and is returned as is;
	    	// "Main St, Springfield" also gives two parts, but they are not numbers, so it goes on
	    	// to the search.
	    	ret = place.split(",");
	        if (ret.length == 2 && isDouble(ret[0]) && isDouble(ret[1])) {
	        	return ret;
	        }

	        // Relaxes the thread policy so the blocking request below is allowed on whatever
	        // thread calls this, including the UI thread from onActivityResult.
	        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
			.permitAll().build();
			StrictMode.setThreadPolicy(policy);

			HttpClient httpclient = new DefaultHttpClient();

			Location loc = getLastBestLocation(context);
			// The query is URL-encoded and, when a fix is known, biased by "near=(lat,lng)", with
			// %2C as the encoded comma.
			String url = VoiceControlActivity.mSearchUrl + "?hl=" + language
					+ "&q=" + URLEncoder.encode(place, "utf-8")
					+ (loc == null ? "" : "&near=(" + loc.getLatitude() + "%2C"
					+ loc.getLongitude() + ")") + "&v=1.0";

			HttpGet httpget = new HttpGet(url);

			// Create a response handler
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String response_str = httpclient.execute(httpget, responseHandler);

			// An empty body falls through to null; a body lacking responseData or results throws
			// and is caught below.
			if (response_str != null && response_str.length() > 0) {
				JSONObject json = new JSONObject(response_str);
				JSONArray results = json.getJSONObject("responseData")
						.getJSONArray("results");
				JSONObject result;
		        ret = null;
				for (int i = 0; i < results.length(); i++) {
					result = results.getJSONObject(i);
					String lat = result.getString("lat");
					String lng = result.getString("lng");
					// JSONArray.join quotes each string element, so the quotes are stripped to
					// leave a plain "title\naddress" line.
					String destination = result.getString("titleNoFormatting");
					destination += "\n"
							+ result.getJSONArray("addressLines").join(" ")
									.replace("\"", "");
					// Only multi-result searches feed the chooser list, so a single hit never
					// offers a choice.
					if (results.length() > 1) {
						destinations.add(destination);
		        	}
					
					// The first result supplies the coordinates; later ones only add chooser
					// entries.
					if (ret == null) {
			        	ret = new String[2];
				        ret[0] = lat;
				        ret[1] = lng;
					}
					
		        	// Only the first result's text lands in an empty field; a favorite name set
		        	// earlier is kept.
		        	if (dest != null && dest.getText().length() == 0) {
		            	dest.setText(destination);
		        	}
				}

		        // An empty results array leaves ret null, so nothing is cached and null is
		        // returned.
		        if (ret != null) {
		        	VoiceControlActivity.mCoordinatesHash.put(place, ret);
		        	VoiceControlActivity.saveCoordinatesToPrefs("coordinatesHash", VoiceControlActivity.mCoordinatesHash);
		        }
		        
		        return ret;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

        return null;
	}
	
	/**
	 * Returns a URL to open, or null when the app was already started directly here or nothing
	 * could be resolved.
	 */
	public static String getNavigationUrl(Context context, String[] latAndLng, String destination) {
		String url = null;
		
		// If we have url template with %s, just replace this with destination address  
        if (VoiceControlActivity.mSelectedNavigationAppURL.split("\\Q%s\\E", -1).length == 2) {
			// Exactly one "%s" makes the split yield two parts, e.g. "x?q=%s" gives "x?q=" and "",
			// so the destination text is used and no coordinates are needed.
			url = String.format(VoiceControlActivity.mSelectedNavigationAppURL,  destination);
        } else {
			// If we don't have lat/'lng, send request to Google to get them from address
			if (latAndLng == null || latAndLng.length != 2) {
				// No EditText is passed, so this lookup never changes the screen and can run on
				// the countdown thread.
				latAndLng = getLatAndLngByPlace(context,  destination, VoiceControlActivity.mSelectedLanguage, null);
			}
	
	        // If we have lat/lng, launch or build the navigation request for the selected app
			if (latAndLng != null && latAndLng.length == 2) {
				// The launcher library starts navigation itself; when a coordinate is empty the
				// point stays null and only the destination text is passed.
				if (VoiceControlActivity.mSelectedNavigationApp.equals("MapQuest")) {
					GeoPoint point = null;
					if (latAndLng[0] != null && latAndLng[0].length() > 0 && latAndLng[1] != null && latAndLng[1].length() > 0) {
		    			point = new GeoPoint(Float.parseFloat(latAndLng[0]), Float.parseFloat(latAndLng[1]));	
					}
					MapQuestAppLauncher.launchNavigation(context, point, destination, false);
				} else if (VoiceControlActivity.mSelectedNavigationApp.equals("Yandex.Navigator")) {
					// Two app names are started directly through an explicit intent carrying float
					// lat_to/lon_to extras, so url stays null.
					Intent intent = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP");
					intent.setPackage("ru.yandex.yandexnavi");
					if (latAndLng[0] != null && latAndLng[0].length() > 0) {
						intent.putExtra("lat_to", Float.parseFloat(latAndLng[0]));
					}
					if (latAndLng[1] != null && latAndLng[1].length() > 0) {
						intent.putExtra("lon_to", Float.parseFloat(latAndLng[1]));
					}
					context.startActivity(intent);
				} else if (VoiceControlActivity.mSelectedNavigationApp.equals("Yandex.Maps")) {
					Intent intent = new Intent("ru.yandex.yandexmaps.action.BUILD_ROUTE_ON_MAP");
					intent.setPackage("ru.yandex.yandexmaps");
					if (latAndLng[0] != null && latAndLng[0].length() > 0) {
						intent.putExtra("lat_to", Float.parseFloat(latAndLng[0]));
					}
					if (latAndLng[1] != null && latAndLng[1].length() > 0) {
						intent.putExtra("lon_to", Float.parseFloat(latAndLng[1]));
					}
					context.startActivity(intent);
				} else if (VoiceControlActivity.mSelectedNavigationApp.equals("Sygic") || 
						VoiceControlActivity.mSelectedNavigationApp.equals("Navfree") ||
						VoiceControlActivity.mSelectedNavigationApp.equals("Navmii")) {
	    			// These three templates take longitude first, hence the swapped arguments.
	    			url = String.format(VoiceControlActivity.mSelectedNavigationAppURL, latAndLng[1], latAndLng[0]);
				} else if (VoiceControlActivity.mSelectedNavigationApp.equals("M8/Telmap")) {
	    			// Each coordinate is cut to its first 9 characters, e.g. "52.123456789"
	    			// becomes "52.123456".
	    			url = String.format(VoiceControlActivity.mSelectedNavigationAppURL,
							latAndLng[0].length() > 9 ? latAndLng[0].substring(0, 9) : latAndLng[0],
							latAndLng[1].length() > 9 ? latAndLng[1].substring(0, 9) : latAndLng[1]);					
				} else {
					url = String.format(VoiceControlActivity.mSelectedNavigationAppURL, latAndLng[0], latAndLng[1]);
				}
	        } else {
				// When no coordinates could be found, only this app name still gets a URL, built
				// as a text query from the destination.
				if (VoiceControlActivity.mSelectedNavigationApp.equals("Waze")) {
					url = "waze://?q="+Uri.encode(destination);
				}
	        }
		}

        return url;
	}

	/**
	 * Expects a non-null URL; one app name receives it through a custom remote-command action, and
	 * all others through ACTION_VIEW.
	 */
	public static void launchNavigationApp(Context context, String url) {
		Intent intent;

    	if (VoiceControlActivity.mSelectedNavigationApp.equals("M8/Telmap")) {
			intent = new Intent("remote.ACTION_REMOTE_COMMAND", Uri.parse(url));
		} else {
        	intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		}
    	context.startActivity(intent);		
	}
	
	public static void runNavigationApp(Context context, String[] latAndLng, String destination) {
        String url = getNavigationUrl(context, latAndLng, destination);
        
        if (url != null) {
        	launchNavigationApp(context, url);
        }
        
        // History is recorded even when url is null, which covers apps launched directly and
        // lookups that failed.
        VoiceControlActivity.addToHistory(destination);
	}

	@Override
	public void onPause() {
		// Clears the field and chooser list and sets `running` to false, so a countdown still in
		// flight stops instead of launching after the fragment leaves.
		destination.setText("");
		destination.setHint("Drive where?");
		destinations.clear();
		super.onPause();
		pw_two.resetCount();
		if (running) {
			imageButton2.setImageResource(android.R.drawable.ic_btn_speak_now);
		}
		running = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A wheel still spinning on resume is stopped rather than starting another recognition.
		if (pw_two.isSpinning) {
			pw_two.stopSpinning();
		} else {
			// With the record-on-load setting on, returning to this screen starts listening at
			// once unless a countdown is active.
			if (VoiceControlActivity.mRecordOnLoad && !running) {
				imageButton2.setImageResource(android.R.drawable.ic_media_pause);
				pw_two.spin();
				sendRecognizeIntent();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedState) {

		return inflater.inflate(R.layout.talk, container, false);
	}

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	MenuItem item2 = menu.add(0, UPGRADE_ID, 0, "Upgrade");
    	item2.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    	item2.setIcon(android.R.drawable.ic_menu_upload);
    	MenuItem item1 = menu.add(0, SHARE_ID, 0, "Share");
    	item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    	item1.setIcon(android.R.drawable.ic_menu_share);
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
        case SHARE_ID:
            VoiceControlActivity.share(getActivity());
            return true;
        case UPGRADE_ID:
            VoiceControlActivity.upgrade(getActivity());
            return true;
        default:
            return super.onOptionsItemSelected(item);
        }
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// enable menu options
	    setHasOptionsMenu(true);

        // Views are looked up through the activity, which works because the fragment's inflated
        // layout is attached by the time onActivityCreated runs.
        pw_two = (ProgressWheel) getActivity().findViewById(R.id.progressBarTwo);
		destination = (EditText) getActivity().findViewById(R.id.destination);

		destinations = new ArrayList<String>();
		
		imageButton2 = (ImageButton) getActivity().findViewById(R.id.imageButton2);
		imageButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Every tap first resets the wheel, the counter and the field, whether it starts
				// listening or cancels.
				if (pw_two.isSpinning) {
					pw_two.stopSpinning();
				} 
				progress = 0;
				pw_two.resetCount();
				destination.setText("");
				destination.setHint("Drive where?");
				if (!running) {
					destinations.clear();
					imageButton2.setImageResource(android.R.drawable.ic_media_pause);
					pw_two.spin();
					sendRecognizeIntent();
				} else {
					// Cancelling stops the countdown thread; if the last search gathered several
					// results, the user can pick one instead.
					running = false;
					imageButton2.setImageResource(android.R.drawable.ic_btn_speak_now);
					if (destinations.size() > 1) {
		        		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		        		builder.setTitle("All options");
		        		String[] arr = new String[destinations.size()];
		        		builder.setItems(destinations.toArray(arr), new DialogInterface.OnClickListener() {
		        			public void onClick(DialogInterface dialog, int index)         
		        			{
		        				// No coordinates are passed, so the chosen entry's text (title and
		        				// address) is looked up again, off the UI thread as in the countdown.
		        				final String chosen = destinations.get(index);
		        				new Thread(new Runnable() {
		        					public void run() {
		        						runNavigationApp(getActivity(), null, chosen);
		        					}
		        				}).start();
		        			}
		        		});
		        		builder.create().show();
					}
				}
			}
		});
		
        // Load Ads if required 
        if (VoiceControlActivity.mShowADs) {
        	 // Both banners are appended at the end of the main layout in this order, and only
        	 // when the ads setting is on.
        	 LinearLayout layout = (LinearLayout) getActivity().findViewById(R.id.mainLayout);

		    // Create the adView
		    adView = new com.google.ads.AdView(getActivity(), com.google.ads.AdSize.SMART_BANNER, "ca-app-pub-0000000000000000/0000000000");
		    
		    // Add the adView to it
		    layout.addView(adView);
		    
		    // Initiate a generic request to load it with an ad
		    adView.loadAd(new com.google.ads.AdRequest());
		    
		    // Create the adView
		    adView2 = new com.google.ads.AdView(getActivity(), com.google.ads.AdSize.IAB_MRECT, "ca-app-pub-0000000000000000/1111111111");
		    
		    // Add the adView to it
		    layout.addView(adView2);
		    
		    // Initiate a generic request to load it with an ad
		    adView2.loadAd(new com.google.ads.AdRequest());
		}

	}

	/**
	 * Send an intent to start voice recognition
	 */
	public void sendRecognizeIntent() {

		// A device with no recognizer makes startActivityForResult throw, which is caught to show
		// a toast instead.
		try {
			Intent intent = new Intent(
					RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
					RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
					"Say your destination address, place or favorite name");
			intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 2);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, VoiceControlActivity.mSelectedLanguage);
			startActivityForResult(intent, SPEECH_REQUEST_CODE);
		} catch (Exception e) {
			Toast.makeText(getActivity(),
					"Voice recognition not installed on this device",
					Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * Handle the results from the recognition activity.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The wheel is reset for any recognizer result, and non-OK results, such as a cancelled
		// prompt, skip the lookup.
		if (requestCode == SPEECH_REQUEST_CODE) {
			pw_two.resetCount();
			if (resultCode == Activity.RESULT_OK) {

				// A list of results in order based on confidence ranking
				ArrayList<String> matches = data
						.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
				if (matches.size() > 0) {
		        	if (mLatAndLng != null) {
		        		mLatAndLng = null;
		        	}
		        	// Passing the EditText lets the lookup show the favorite name or the first
		        	// result's title and address.
		        	mLatAndLng = getLatAndLngByPlace(getActivity(), matches.get(0), VoiceControlActivity.mSelectedLanguage, destination);
		        	if (mLatAndLng != null && mLatAndLng.length == 2) {
		        		// If the lookup found coordinates but wrote no text, the spoken words fill
		        		// the field so the countdown has a destination.
		        		if (destination.getText().length() == 0) {
		                	destination.setText(matches.get(0));
		        		}
		        	}
				} 
			}
		}
		// The countdown starts whenever the field has text, even when the coordinates are null,
		// because navigation retries the lookup from that text; an empty field ends the attempt
		// with a retry hint.
		if (destination.getText().toString().length() > 0) {
			running = true;
			Thread thread = new Thread(progressRunnable);
			thread.start();
		} else {
			destination.setHint("Not found, try again");
			imageButton2.setImageResource(android.R.drawable.ic_btn_speak_now);
		}
		// The superclass is called last, after this fragment has acted on the result.
		super.onActivityResult(requestCode, resultCode, data);
	}
}
