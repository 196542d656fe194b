/*
 * Shows closings for organisations and county weather alerts as map pins, with a list below the
 * map, in a Google Maps MapActivity. The ServerXml task downloads a feed of tab-separated rows.
 * When the last download is less than five minutes old, checkXmlUpdate reads the rows back from a
 * private cache file instead. The rows are parsed into closingItems and sorted, then filtered by
 * the chosen view and filters. sortAndCountClosings groups them by place and addMapPins draws them
 * through CitiesOverlay. Tapping a pin fills ClosingsArrayAdapter with that place's rows, and
 * tapping a row opens a detail popup. onResume starts a refresh that repeats every five minutes on
 * the handler, and onPause removes it together with the location updates.
 */
package com.galnoto.android.weatherthreatlite;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

public class ViewClosings extends MapActivity {

	ImageView settingsBtn, customAdView;
	MapView mapView;
	MapController mapController;
	ListView closingList, sortList;
	TextView currentClosingsTV, tableInfoTV, locationTV, namePopup,
			closingTypePopup, cityPopup, detailsPopup, updatePopup, sortTV;
	LinearLayout sortLayout, closingPopup;
	Button locationBtn, hideMapBtn, organTypeBtn, closingTypeBtn, unconBtn,
			conBtn, pinpointBtn, helpBtn, moreInfoPopup, donePopup, alertBtn;

	/**
	 * citySelected holds the city of the tapped pin and is reset to empty whenever the pins are
	 * rebuilt. alertUrl is set when an alert row is tapped and is opened by moreInfoClicked.
	 */
	String citySelected = "", alertUrl;

	Context activityContext;

	/**
	 * Screen size in pixels from the display metrics, used for the map height, the list height and
	 * the popup slide distances.
	 */
	int screenHeight, screenWidth;

	SharedPreferences preferences;

	Comparator<ClosingItem> sortComparator;

	LocationListener locationListener;

	ArrayList<ClosingItemCount> closingCountArray;
	/**
	 * closingItems holds every parsed feed row in sorted order. closingItemsSort holds only the
	 * rows whose status matches the current view and is rebuilt in toggleMap.
	 */
	ArrayList<ClosingItem> closingItems, closingItemsSort;
	ArrayAdapter<ClosingItem> adapter;
	ArrayAdapter<String> sortAdapter;
	VCDbAdapter db;

	/**
	 * The handler is created only when a network was active at launch, so a non-null handler is
	 * what onResume and onPause test for. updateRunnable re-posts itself on it.
	 */
	Handler handler;
	Runnable updateRunnable;

	/**
	 * Holds the most recent feed download task so that onPause can cancel it. Flag and delete
	 * tasks are created as local variables and are not stored here.
	 */
	ServerXml serverXml;
	ClosingItem item;

	/**
	 * orderByNum indexes orderByArray. closingTypeNum indexes closingTypeArray. organTypeNum
	 * indexes both organizationTypeArray and organizationExactArray. selectedToggleBtn is 0, 1 or
	 * 2 and is compared with each row's status.
	 */
	int orderByNum, closingTypeNum, organTypeNum, selectedToggleBtn;
	/**
	 * Adapter position of the row whose delete button was tapped last, read back in
	 * ServerXml.onPostExecute once the delete request finishes.
	 */
	int deletePosition;
	/**
	 * Index into weatherAlertTypes chosen in the Filter Alerts popup; 0 selects the "All Alerts"
	 * entry.
	 */
	int alertTypeNum;

	/**
	 * Starts with "All Alerts" and is only appended to: each new short-details value of a status
	 * "2" row is added as rows are parsed.
	 */
	ArrayList<String> weatherAlertTypes;

	LocationManager locationManager;

	String xmlContent;

	TextView effectiveDayPopup;

	/**
	 * Request code and result codes exchanged with startActivityForResult and onActivityResult for
	 * the county picker and the location settings screen.
	 */
	static int ACTIVITY_COUNTIES = 4501;
	static int COUNTY_CLICKED = 4502;
	static int COUNTY_BACK = 4503;
	static int ACTIVITY_GPS = 4504;

	/**
	 * Intent extra keys read from the county picker's result, plus the name of the
	 * shared-preferences file.
	 */
	static String COUNTY_STR = "county";
	static String STATE_STR = "state";
	static String LONGITUDE_STR = "longitude";
	static String LATITUDE_STR = "latitude";
	static String PREFERENCES = "preferences";

	AdView adView;

	/**
	 * cellPB is the progress bar of the list row whose flag or delete button was tapped last, and
	 * it is hidden again when that request ends or its dialog is declined.
	 */
	ProgressBar cellPB, closingsPB, locationPB;

	/**
	 * Private file that receives every feed line on download and is re-parsed by checkXmlUpdate
	 * while the download is fresh.
	 */
	final String CLOSING_CACHE_FILE = "closing_cache";
	long connectionStartTime = 0, connectionEndTime = 0, parseStartTime = 0,
			parseEndTime = 0, sSStartTime = 0, sSEndTime = 0, totalSs = 0;

	/**
	 * Starts with a dot because ServerXml prepends a scheme and a numbered host. The same string
	 * is passed to the task and returned by it, which is how a feed download is told apart from
	 * flag and delete requests.
	 */
	final String CLOSINGS_URL = ".closingsfeed.example/app.php?media_id=all&updated=1";

	final String XML_ITEM = "row", TYPE = "oti", NAME = "on", CITY = "oc",
			STATE = "os", CLOSING_TYPE = "cd", DETAILS = "ld", UPDATE_TIME = "mod",
			EFFECTIVE_DAY = "ceff", SHORT_DETAILS = "sd",
			CLOSING_TYPE_ID = "cti", COUNTY = "c", TYPE_DESCRIPTION = "otd",
			START_DATE_STAMP = "csd", END_DATE_STAMP = "cend",
			ENTERED_DATE_STAMP = "cent", ORGAN_ID = "oid", CLOSING_ID = "cid",
			LATITUDE = "lat", LONGITUDE = "lon";

	/**
	 * Parallel to orderByArray by index: entry n names the getter for the nth "Order By" label.
	 */
	final String[] orderByMethods = { "getType", "getClosingType",
			"getType", "getName", "getCity", "getState", "getEffectiveDay",
			"getUpdateTime" };

	final String[] orderByArray = { "Order By Default", "Closing Type",
			"Organization Type", "Organization Name", "City", "State",
			"Effective Day", "Last Updated" };

	/**
	 * Each chosen entry is upper-cased and matched as a substring of a row's closing type. Index 0
	 * is replaced by an empty filter in filterClosingArray.
	 */
	final String[] closingTypeArray = { "All Closing Types", "Closed",
			"Late Start", "Closing Early", "Event Cancelled",
			"Event Rescheduled", "Notice" };

	final String[] organizationTypeArray = { "All Organization Types",
			"College", "K-12 School", "Preschool or Daycare", "Church",
			"Government", "Factory", "Civic/Community", "Business",
			"Auction" };

	/**
	 * Parallel to organizationTypeArray: the label at index n selects the string at index n, which
	 * is matched as an upper-cased substring of the row's type. The empty first entry matches
	 * every row.
	 */
	final String[] organizationExactArray = { "", "collegeu",
			"k12schoo", "preschoo", "churchno", "governme", "factoryi",
			"communit", "business", "auctions" };

	/**
	 * These have no scheme; ServerXml prefixes a numbered host and compares incoming task
	 * arguments to these strings with equals.
	 */
	final String DELETE_CLOSING_URL = "closingsfeed.example/app.php?action=deleteClosing&updated=1";

	final String FLAG_CLOSING_URL = "closingsfeed.example/app.php?action=flagClosing&updated=1";

	/**
	 * Both values are 300000 ms, which is five minutes. The first is the period of the repeating
	 * refresh, and the second is the maximum cache age that checkXmlUpdate accepts.
	 */
	int updateClosingDelay = 300000;
	int updateXml = 300000;

	String wholeXml = "";

	LinearLayout settingsPopup;

	TextView noClosingsTV;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.view_closings);

		// Nearly all setup depends on an active network at launch. Without one most fields stay
		// null, which is why onResume, onWindowFocusChanged and checkAdSource check handler,
		// organTypeBtn or preferences before using them.
		ConnectivityManager conMgr = (ConnectivityManager) this
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo connectInfo = conMgr.getActiveNetworkInfo();

		if (connectInfo != null) {

			db = new VCDbAdapter(this);

			DisplayMetrics displayMetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
			screenHeight = displayMetrics.heightPixels;
			screenWidth = displayMetrics.widthPixels;

			mapView = (MapView) findViewById(R.id.mapView);
			closingList = (ListView) findViewById(R.id.closingsList);
			settingsBtn = (ImageView) findViewById(R.id.settingsBtn);
			currentClosingsTV = (TextView) findViewById(R.id.currentClosingsTV);
			tableInfoTV = (TextView) findViewById(R.id.tableInfoTV);
			settingsPopup = (LinearLayout) findViewById(R.id.settingsPopup);
			locationBtn = (Button) findViewById(R.id.settingsBtn1);
			hideMapBtn = (Button) findViewById(R.id.settingsBtn2);
			closingTypeBtn = (Button) findViewById(R.id.settingsBtn4);
			organTypeBtn = (Button) findViewById(R.id.settingsBtn5);
			locationTV = (TextView) findViewById(R.id.locationTV);
			closingPopup = (LinearLayout) findViewById(R.id.closingPopup);
			namePopup = (TextView) findViewById(R.id.namePopup);
			closingTypePopup = (TextView) findViewById(R.id.closingTypePopup);
			cityPopup = (TextView) findViewById(R.id.cityPopup);
			detailsPopup = (TextView) findViewById(R.id.detailsPopup);
			moreInfoPopup = (Button) findViewById(R.id.moreInfoPopup);
			updatePopup = (TextView) findViewById(R.id.updatePopup);
			donePopup = (Button) findViewById(R.id.donePopup);
			sortLayout = (LinearLayout) findViewById(R.id.sortPopup);
			sortTV = (TextView) findViewById(R.id.sortTitle);
			sortList = (ListView) findViewById(R.id.sortList);
			unconBtn = (Button) findViewById(R.id.unconfirmedBtn);
			conBtn = (Button) findViewById(R.id.confirmedBtn);
			alertBtn = (Button) findViewById(R.id.alertBtn);
			locationPB = (ProgressBar) findViewById(R.id.locationPB);
			closingsPB = (ProgressBar) findViewById(R.id.closingsPB);
			customAdView = (ImageView) findViewById(R.id.customAdView);

			mapController = mapView.getController();

			closingItems = new ArrayList<ClosingItem>();
			closingItemsSort = new ArrayList<ClosingItem>();
			locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			locationListener = createLocationListener();

			closingList.setBackgroundColor(Color.WHITE);

			weatherAlertTypes = new ArrayList<String>();
			weatherAlertTypes.add("All Alerts");

			// Resize the map view to a proper height
			LayoutParams mapParams = mapView.getLayoutParams();
			// The map takes two fifths of the screen height; for example, an 800 px tall screen
			// gives a map 320 px high.
			mapParams.height = (int) (screenHeight / 2.5);
			mapView.setLayoutParams(mapParams);

			mapView.setBuiltInZoomControls(true);

			// Centres the map at once on the last fix the network provider knows about, before a
			// fresh fix arrives. When the provider has no fix, the map keeps its default position.
			Location location = locationManager
					.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location != null) {
				// GeoPoint takes microdegrees, so 40.5 degrees becomes 40500000.
				int latitude = (int) (location.getLatitude() * 1E6);
				int longitude = (int) (location.getLongitude() * 1E6);
				GeoPoint point = new GeoPoint(latitude, longitude);
				mapController.animateTo(point);
				mapController.setZoom(10);
			}

			settingsPopup.setBackgroundColor(Color.DKGRAY);

			pinpointBtn = (Button) findViewById(R.id.pinpointBtn);
			helpBtn = (Button) findViewById(R.id.helpBtn);

			handler = new Handler();

			// setListHeight measures from mapView.getBottom(), which is 0 until the first layout
			// pass. Here, therefore, the list is given the full screen height.
			setListHeight(mapView.isShown());

			closingList.setOnItemClickListener(createClosingItemClickListener());

			sortList.setOnItemClickListener(createSortItemClickListener());

			orderByNum = 0;
			closingTypeNum = 0;
			organTypeNum = 0;

			// Starts in the confirmed view; the values 0, 1 and 2 match the status field of the
			// parsed rows.
			selectedToggleBtn = 1;

			// The application context is used by CitiesOverlay and ClosingsArrayAdapter for
			// resources, inflation and toasts.
			activityContext = this.getApplicationContext();

			closingCountArray = new ArrayList<ClosingItemCount>();

			// Asks for fixes at most every 5000 ms or 5 m. The listener removes itself after the
			// first fix, so this yields a single position.
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 5000, 5,
					locationListener);

			locationTV.setText("Refreshing Location");
			locationPB.setVisibility(View.VISIBLE);

			serverXml = new ServerXml();

			// This file stores the "update" timestamp, the comma-separated "flags" list, the
			// "uuid" and the "adArray" ad settings.
			preferences = getSharedPreferences(PREFERENCES,
					Context.MODE_PRIVATE);

		} else {
			// With no network the only way out is OK, which finishes the activity.
			AlertDialog alertDialog = new AlertDialog.Builder(ViewClosings.this)
					.setTitle("No Internet Connection")
					.setMessage(
							"You need an active internet connection to view closings.")
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							ViewClosings.this.finish();
						}
					}).create();
			alertDialog.show();
		}

		// A notification message passed in the launching intent is shown whether or not a network
		// is available.
		String message = getIntent().getStringExtra("message");
		if (message != null) {

			AlertDialog alertDialog = new AlertDialog.Builder(ViewClosings.this)
					.setTitle("New Notification")
					.setMessage(message)
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					}).create();
			alertDialog.show();
		}

		checkAdSource();

	}

	@Override
	public void onResume() {
		super.onResume();

		if (handler != null) {
			// When the network provider is off, checkGpsEnabled shows a dialog and returns false.
			// The load then waits for Cancel, or for the next onResume after returning from the
			// settings screen.
			boolean gpsEnabled = checkGpsEnabled();

			if (gpsEnabled) {
				checkXmlUpdate();
			}

			// Each run starts a fresh task, because an AsyncTask can execute only once. It stores
			// the task in serverXml so onPause cancels the latest one, then posts itself again
			// five minutes later.
			updateRunnable = new Runnable() {
				public void run() {
					serverXml = new ServerXml();
					serverXml.execute(CLOSINGS_URL);
					handler.postDelayed(this, updateClosingDelay);
				}
			};
			// The first scheduled refresh comes one full interval after resuming; the immediate
			// load is done by checkXmlUpdate.
			handler.postDelayed(updateRunnable, updateClosingDelay);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (serverXml != null) {
			serverXml.cancel(true);
		}

		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}

		if (handler != null) {
			handler.removeCallbacks(updateRunnable);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean focus) {

		super.onWindowFocusChanged(focus);

		// the buttons are only looked up when a connection is available
		if (organTypeBtn == null) {
			return;
		}

		// Button widths are known only after layout, which is why this runs on a focus change.
		// Copying organTypeBtn's width gives the settings buttons equal widths.
		locationBtn.setWidth(organTypeBtn.getWidth());
		hideMapBtn.setWidth(organTypeBtn.getWidth());
		closingTypeBtn.setWidth(organTypeBtn.getWidth());
		organTypeBtn.setWidth(organTypeBtn.getWidth());

		setMapBtnProperties();

	}

	/**
	 * Opens alertUrl, which is set only when an alert row (status 2) is tapped and its detail
	 * popup shows this button.
	 */
	public void moreInfoClicked(View view) {
		Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
				Uri.parse(alertUrl));
		startActivity(intent);
	}

	/**
	 * Switches between unconfirmed (0), confirmed (1) and alert (2) views. Switching resets the
	 * filters for that view, empties the list and redraws the pins from closingItems.
	 */
	public void toggleMap(View view) {

		switch (view.getId()) {
		case R.id.confirmedBtn:
			selectedToggleBtn = 1;
			closingTypeNum = 0;
			organTypeNum = 0;

			currentClosingsTV.setText("Confirmed Closings");

			break;
		case R.id.unconfirmedBtn:
			selectedToggleBtn = 0;
			closingTypeNum = 0;
			organTypeNum = 0;

			currentClosingsTV.setText("Unconfirmed Closings");

			break;
		case R.id.alertBtn:
			selectedToggleBtn = 2;
			alertTypeNum = 0;

			currentClosingsTV.setText("County Alerts");

			break;
		default:
			break;
		}

		if (adapter != null) {
			adapter.clear();
		}

		citySelected = "";

		/** Initialize and count the closings on the map */
		closingItemsSort.clear();
		int status;

		for (int i = 0; i < closingItems.size(); i++) {
			ClosingItem currItem = closingItems.get(i);

			// Status arrives as text ("0", "1" or "2"), so a non-numeric value would make parseInt
			// throw here.
			status = Integer.parseInt(currItem.getStatus());

			if (status == selectedToggleBtn) {

				closingItemsSort.add(currItem);
			}
		}

		// closingItems is kept sorted, so the filtered copy keeps rows of one place next to each
		// other, which is what sortAndCountClosings needs for its grouping.
		ArrayList<ClosingItemCount> alCount = sortAndCountClosings(closingItemsSort);

		addMapPins(alCount, closingItemsSort);

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// The county picker returns the county name and its coordinates as strings. The map moves
		// there, and location updates stop so that a later fix does not pull the map away from the
		// chosen county.
		if (requestCode == ACTIVITY_COUNTIES) {
			if (resultCode == COUNTY_CLICKED) {
				String countyName = intent.getStringExtra(COUNTY_STR);

				double latitude = Double.parseDouble(intent
						.getStringExtra(LATITUDE_STR));
				double longitude = Double.parseDouble(intent
						.getStringExtra(LONGITUDE_STR));

				int latitudeE6 = (int) (latitude * 1E6);
				int longitudeE6 = (int) (longitude * 1E6);

				locationTV.setText(countyName);

				GeoPoint point = new GeoPoint(latitudeE6, longitudeE6);
				mapController.animateTo(point);
				mapController.setZoom(10);

				locationManager.removeUpdates(locationListener);
				if (locationPB.getVisibility() == View.VISIBLE) {
					locationPB.setVisibility(ProgressBar.INVISIBLE);
				}
			}
		} else if (requestCode == ACTIVITY_GPS) {
			// Runs on return from the location settings screen. When the provider is now on, a
			// single-fix location request starts again.
			boolean gpsEnabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			if (gpsEnabled) {
				// start gps listener

				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 5000, 5,
						locationListener);
				locationTV.setText("Refreshing Location");
				locationPB.setVisibility(ProgressBar.VISIBLE);
			}
		}
	}

	public void mapBtnClicked(View view) {

		switch (view.getId()) {
		case R.id.pinpointBtn:

			// Requests a new single fix, because the listener removes itself after each location
			// it receives.
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 5000, 5, locationListener);

			break;
		case R.id.helpBtn:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);

			builder.setMessage(
					"Ask your school principal to sign up for free at closingsfeed.example. Touch an icon to see closings.")
					.setTitle("Don't see closings in your area?")
					.setCancelable(false)
					.setNeutralButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			AlertDialog alert = builder.create();

			alert.show();

			break;

		default:
			// unknown button
			break;
		}

	}

	/**
	 * The back button hides the settings popup first, so it is not left visible while the activity
	 * finishes.
	 */
	public void btnClicked(View view) {

		switch (view.getId()) {
		case R.id.backBtn:
			settingsPopup.setVisibility(View.GONE);
			finish();
			break;
		case R.id.settingsBtn:
			animateSettingsPopup();
			break;
		default:
			// unknown button
			break;
		}
	}

	public void donePopupClicked(View view) {
		animateClosingPopup();
	}

	/**
	 * For the filter buttons this prepares the list and the title of the sort popup. The title is
	 * later compared by the sort listener to decide which filter a choice applies to, so the
	 * strings must match exactly.
	 */
	public void settingsBtnClicked(View view) {
		switch (view.getId()) {
		case R.id.settingsBtn1:
			Intent intent = new Intent(this, Counties.class);
			startActivityForResult(intent, ACTIVITY_COUNTIES);
			break;
		case R.id.settingsBtn2:
			hideMap();
			break;
		case R.id.settingsBtn4:
			sortAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, android.R.id.text1,
					closingTypeArray);
			sortTV.setText("Filter Closings");
			animateSortPopup();
			break;
		case R.id.settingsBtn5:
			sortAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, android.R.id.text1,
					organizationTypeArray);
			sortTV.setText("Filter Organizations");
			animateSortPopup();
			break;
		case R.id.settingsBtn6:
			sortAdapter = new ArrayAdapter<String>(this,
					android.R.layout.simple_list_item_1, android.R.id.text1,
					weatherAlertTypes);
			sortTV.setText("Filter Alerts");
			animateSortPopup();
			break;
		default:
			// unknown
			break;
		}

		// Toggles the settings popup after any choice. For settingsBtn1 and settingsBtn2,
		// sortAdapter keeps whatever value it held before.
		animateSettingsPopup();
		sortList.setAdapter(sortAdapter);
	}

	/* Sort/filter list listener
	* 
	based on selection in the menu make changes to the listview
	*/
	public OnItemClickListener createSortItemClickListener() {
		return new AdapterView.OnItemClickListener() {
			/**
			 * This method will be invoked when an item in the
			 * listview is clicked.
			 */
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Get the title of the popup to know which menu is open
				String sort = sortTV.getText().toString();

				// Any choice closes the popup before the choice is applied.
				animateSortPopup();

				if (sort.equals("Order List By")) {
					orderByNum = position;
				} else if (sort.equals("Filter Closings")) {

					closingTypeNum = position;

					// The list is cleared because the pins are about to be rebuilt and no pin is
					// selected any more.
					if (adapter != null) {
						adapter.clear();
						closingList.setAdapter(adapter);
					}

					tableInfoTV.setVisibility(View.VISIBLE);

					filterClosingIcons();

				} else if (sort.equals("Filter Organizations")) {

					organTypeNum = position;

					if (adapter != null) {
						adapter.clear();
						closingList.setAdapter(adapter);
					}

					tableInfoTV.setVisibility(View.VISIBLE);

					filterClosingIcons();

				} else if (sort.equals("Filter Alerts")) {

					alertTypeNum = position;

					if (adapter != null) {
						adapter.clear();
						closingList.setAdapter(adapter);
					}

					tableInfoTV.setVisibility(View.VISIBLE);
					filterAlertIcons();
				}
			}
		};
	}

	public OnItemClickListener createClosingItemClickListener() {
		return new AdapterView.OnItemClickListener() {
			/**
			 * This method will be invoked when an item in the
			 * listview is clicked.
			 */
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Get the selected item from ListView
				ClosingItem item = adapter.getItem(position);

				int status = Integer.parseInt(item.getStatus());

				// Alert rows (status 2) show their type description, short details and county, and
				// enable the more-info link. Other rows show name, closing type, effective day and
				// city.
				if (status == 2) {
					namePopup.setText(item.getTypeDescription());
					closingTypePopup.setText(item.getShortDetails());
					cityPopup.setText(String.format("%s, %s",
							item.getCounty(), item.getState()));

					alertUrl = item.getAlertUrl();
					moreInfoPopup.setVisibility(View.VISIBLE);
				} else {
					namePopup.setText(item.getName());
					closingTypePopup.setText(String.format("%s %s",
							item.getClosingType(), item.getEffectiveDay()));
					cityPopup.setText(String.format("%s, %s",
							item.getCity(), item.getState()));
					moreInfoPopup.setVisibility(View.INVISIBLE);
				}

				detailsPopup.setText(item.details);

				updatePopup.setText("Updated: " + item.updateTime);

				animateClosingPopup();
			}
		};
	}

	// Location Listener
	public LocationListener createLocationListener() {
		// Centres the map on the first fix, then removes itself. Each single-fix request therefore
		// ends after one location.
		return new LocationListener() {
			public void onLocationChanged(Location loc) {
				int latitude = (int) (loc.getLatitude() * 1E6);
				int longitude = (int) (loc.getLongitude() * 1E6);
				GeoPoint point = new GeoPoint(latitude, longitude);
				mapController.animateTo(point);
				mapController.setZoom(10);
				locationTV.setText("Your Current Location");
				locationPB.setVisibility(ProgressBar.INVISIBLE);
				locationManager.removeUpdates(locationListener);
			}

			public void onProviderDisabled(String provider) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

		};
	}

	/**
	 * The "adArray" preference is a comma-separated list. When the first field is "market" or the
	 * preference is missing, a banner ad is added at the bottom of the layout. Otherwise field 1
	 * is an image URL and field 2 the URL opened when the image is tapped.
	 */
	public void checkAdSource() {
		// preferences are only loaded when a connection is available
		if (preferences == null) {
			return;
		}

		final String[] adArray = preferences.getString("adArray", "market").split(",");

		if (adArray[0].equals("market")) {
			adView = new AdView(this, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.viewClosingsRL);
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM,
					RelativeLayout.TRUE);
			adView.setLayoutParams(params);

			layout.addView(adView);

			AdRequest adRequest = new AdRequest();
			adRequest.addTestDevice("86D6C8309CD9B6E8F42742B210EFB624"); // HTC
																	// Incredible
			adRequest.addTestDevice("A1812E149AD9F24E01F55DC6265F29CD"); // HTC
																	// Aria
			adView.loadAd(adRequest);
		} else {
			// the image is fetched off the main thread and shown on it
			new AsyncTask<Void, Void, Bitmap>() {

				@Override
				protected Bitmap doInBackground(Void... params) {
					try {
						URL url = new URL(adArray[1]);
						URLConnection urlConn = url.openConnection();
						InputStream urlStream = urlConn.getInputStream();

						Bitmap bmp = BitmapFactory.decodeStream(urlStream);
						urlStream.close();
						return bmp;

					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {

						e.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Bitmap bmp) {
					if (bmp == null) {
						return;
					}

					customAdView.setImageBitmap(bmp);
					customAdView.setVisibility(View.VISIBLE);

					customAdView.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW,
									Uri.parse(adArray[2]));
							startActivity(browserIntent);
						}
					});
				}
			}.execute();
		}
	}

	/**
	 * Yes starts a separate task with the flag URL and the closing id. No hides the row progress
	 * bar that the flag click had shown.
	 */
	public void sendFlag(final String closingId) {

		AlertDialog alertDialog = new AlertDialog.Builder(this)

		.setTitle("Flag Closing")
				.setMessage(
						"By flagging this closing you will be reporting it as incorrect or inappropiate."
								+ "Do you want to proceed?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						ServerXml serverXml = new ServerXml();
						serverXml.execute(FLAG_CLOSING_URL, closingId);
					}
				})

				.setNegativeButton("No", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						cellPB.setVisibility(View.INVISIBLE);
						dialog.cancel();
					}
				})

				.create();

		alertDialog.show();
	}

	/**
	 * The task receives the closing id at index 1 and the uuid at index 2; ServerXml builds the
	 * POST body from those positions.
	 */
	public void sendDelete(final String uuid, final String closingId) {
		AlertDialog alertDialog = new AlertDialog.Builder(this)

		.setTitle("Delete Confirmation")
				.setMessage(
						"Are you sure you want to remove your unconfirmed closing from the network?")
				.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						ServerXml serverXml = new ServerXml();
						serverXml.execute(DELETE_CLOSING_URL, closingId, uuid);
					}
				})

				.setNegativeButton("No", new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						cellPB.setVisibility(View.INVISIBLE);
						dialog.cancel();
					}
				})

				.create();

		alertDialog.show();
	}

	/**
	 * Rebuilds the pins for the alert view from the current alert filter, clearing any selected
	 * city.
	 */
	public void filterAlertIcons() {
		citySelected = "";

		ArrayList<ClosingItem> closings = new ArrayList<ClosingItem>();

		closings = filterAlertArray(closings);

		ArrayList<ClosingItemCount> countRecords = sortAndCountClosings(closings);
		addMapPins(countRecords, closings);

	}

	/**
	 * Rebuilds the pins from the current closing-type, organization and view filters, clearing any
	 * selected city.
	 */
	public void filterClosingIcons() {

		citySelected = "";

		ArrayList<ClosingItem> closings = new ArrayList<ClosingItem>();

		closings = filterClosingArray(closings);

		ArrayList<ClosingItemCount> countRecords = sortAndCountClosings(closings);
		addMapPins(countRecords, closings);

	}

	/**
	 * Clears the list passed in, fills it with every status "2" row, then keeps only rows whose
	 * short details equal the chosen alert type, ignoring case. For example, with "All Alerts"
	 * chosen every alert row stays.
	 */
	public ArrayList<ClosingItem> filterAlertArray(ArrayList<ClosingItem> closings) {

		/** Filter closings based on spinner position */
		String alertTypeFilter = weatherAlertTypes.get(alertTypeNum).toUpperCase();

		closings.clear();
		ClosingItem currItem;
		for (int j = 0; j < closingItems.size(); j++) {
			currItem = closingItems.get(j);

			if (currItem.getStatus().equals("2")) {
					closings.add(closingItems.get(j));
			}
		}

		if (!alertTypeFilter.equalsIgnoreCase("All Alerts")) {
			Iterator<ClosingItem> it = closings.iterator();
			ClosingItem item;
			while (it.hasNext()) {
				item = it.next();

				if (!item.getShortDetails().equalsIgnoreCase(alertTypeFilter)) {
					it.remove();
				}
			}
		}

		
		Log.d("2", String.format("FILTERALERTARRAY %d", closings.size()));

		return closings;
	}

	/**
	 * Keeps the rows whose closing type contains the chosen type, whose type contains the chosen
	 * organization string and whose status equals selectedToggleBtn. For example, closingTypeNum 2
	 * gives "LATE START", which matches a closing type of "Late Start".
	 */
	public ArrayList<ClosingItem> filterClosingArray(ArrayList<ClosingItem> closings) {

		/** Filter closings based on spinner position */
		String closingTypeFilter = closingTypeArray[closingTypeNum].toUpperCase();

		String organTypeFilter = organizationExactArray[organTypeNum].toUpperCase();

		// An empty filter matches every row, because contains("") is true; the "ALL CLOSING TYPES"
		// label would not match any row.
		if (closingTypeNum == 0) {
			closingTypeFilter = "";
		}

		closings.clear();
		ClosingItem currItem;
		int status;
		for (int j = 0; j < closingItems.size(); j++) {
			currItem = closingItems.get(j);
			status = Integer.parseInt(currItem.getStatus());

			if (currItem.getClosingType().toUpperCase()
					.contains(closingTypeFilter)
					&& currItem.getType().toUpperCase()
							.contains(organTypeFilter)
					&& status == selectedToggleBtn) {
				closings.add(closingItems.get(j));
			}
		}

	 
		Log.d("2", String.format("FILTERCLOSINGARRAY %d", closings.size()));

		return closings;
	}

	/**
	 * "Orleans" in "LA" becomes "Orleans Parish", and "Juneau" in "AK" becomes "Juneau Borough"
	 * unless the name ends in "(CA)", in which case it is kept as it is. Any other state adds "
	 * County".
	 */
	public String addCountySuffix(String state, String countyName) {

		String county = "";
		String countySuffix = "";

		/** Figure out the right county suffix */
		if (state.equalsIgnoreCase("LA")) {
			countySuffix = "Parish";
			county = String.format("%s %s", countyName, countySuffix); // Louisiana is
																// different
		} else if (state.equalsIgnoreCase("AK")) {
			// Alaskan borough handling
			if (!countyName.endsWith("(CA)")) {
				countySuffix = "Borough";
				county = String.format("%s %s", countyName, countySuffix); // Alaska is
																	// different
			} else {
				county = String.format("%s", countyName);
			}
		} else {
			countySuffix = "County";
			county = String.format("%s %s", countyName, countySuffix); // The rest of
																// the country
																// is the same
		}

		return county;
	}

	public void setMapBtnProperties() {
	}

	/**
	 * Uses the cache while the last successful download is under five minutes old. For example, a
	 * download 200000 ms ago reads the file, while one 400000 ms ago, or no "update" value (0),
	 * fetches the feed again.
	 */
	public void checkXmlUpdate() {
		long currentTime = System.currentTimeMillis();
		long prevUpdateTime = preferences.getLong("update", 0);
		// check the cache
		// if outdated use the server
		if ((currentTime - prevUpdateTime < updateXml)) {
			// cache is still valid
			// parse the cached file
			closingItems.clear();
			ClosingItem item;

			FileInputStream fis = null;
			try {
				fis = openFileInput(CLOSING_CACHE_FILE);
			} catch (FileNotFoundException e1) {

				e1.printStackTrace();
				// no cache to read: update it from the server
				serverXml = new ServerXml();
				serverXml.execute(CLOSINGS_URL);
				return;
			}
			BufferedReader r = new BufferedReader(new InputStreamReader(fis),
					8192);
			String line;
			try {
				while ((line = r.readLine()) != null) {
					// The -1 limit keeps trailing empty fields, so a row whose last column is
					// empty still splits into 17 entries.
					String[] itemInfo = line.split("\t", -1);

					// the cache keeps the feed's short lines too
					if (itemInfo.length < 17) {
						continue;
					}

					item = new ClosingItem();
					// Column positions 0 to 16 match the parsing in ServerXml.doInBackground; a
					// change to the feed layout has to be made in both places.
					item.setClosingTypeId(itemInfo[0]);
					item.setClosingType(itemInfo[1]);
					item.setType(itemInfo[2]);
					item.setDetails(itemInfo[3]);
					item.setName(itemInfo[4]);
					item.setCity(itemInfo[5]);
					item.setState(itemInfo[6]);
					item.setCounty(itemInfo[7]);

					// The suffix is added before the county is stored. Later comparisons of
					// counties in sortAndCountClosings and CitiesOverlay therefore use the
					// suffixed names.
					String county = addCountySuffix(item.getState(),
							item.getCounty());

					item.setCounty(county);
					item.setEffectiveDay(itemInfo[8]);
					item.setUpdateTime(itemInfo[9]);
					item.setLatitude(itemInfo[10]);
					item.setLongitude(itemInfo[11]);
					item.setStatus(itemInfo[12]);
					item.setTypeDescription(itemInfo[13]);
					item.setAlertUrl(itemInfo[14]);
					item.setClosingId(itemInfo[15]);
					item.setShortDetails(itemInfo[16]);
					closingItems.add(item);

					if (!weatherAlertTypes.contains(item.getShortDetails())
							&& item.getStatus().equals("2")) {
						weatherAlertTypes.add(item.getShortDetails());
					}
				}
				// If a read fails partway, the rows parsed so far are still sorted and shown
				// below.
				fis.close();
				r.close();

			} catch (IOException e) {

				e.printStackTrace();
			}
			// Collections.sort is stable, so three sorts applied in this order leave the rows
			// ordered by city, then county, then state. For example, "Ada, Kent County, MI" comes
			// before "Ada, Ottawa County, MI". This grouping is what sortAndCountClosings relies
			// on.
			Collections.sort(closingItems, new ClosingItemComparator("getState"));
			Collections.sort(closingItems, new ClosingItemComparator("getCounty"));
			Collections.sort(closingItems, new ClosingItemComparator("getCity"));

			closingItemsSort = new ArrayList<ClosingItem>(closingItems);

			currentClosingsTV.setText("Current Closings");
			closingsPB.setVisibility(View.INVISIBLE);
			Log.d("1", (closingItems.size() + ""));

			ArrayList<ClosingItem> closings = new ArrayList<ClosingItem>();

			closings = filterClosingArray(closings);

			// Shows the confirmed view with filters reset and the pins redrawn from the rows just
			// loaded.
			toggleMap(conBtn);

			Log.d("2", "ALREADY UP TO DATE");
		} else {
			// the cache is out of date or empty
			Log.d("2", "NEEDS UPDATED");

			// update the cache
			serverXml = new ServerXml();
			serverXml.execute(CLOSINGS_URL);

		}
	}

	/**
	 * Checks the network location provider, not GPS. When it is off, this returns false
	 * immediately while the dialog stays open. Enable opens the location settings, and Cancel
	 * loads the closings without a location.
	 */
	public boolean checkGpsEnabled() {

		boolean gpsEnabled = true;

		if (!locationManager
				.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			gpsEnabled = false;
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

			// setup an alert dialog box
			alertDialogBuilder.setMessage("Enable GPS in settings?")
					.setTitle("GPS Is Not Enabled").setCancelable(false)
					.setPositiveButton("Enable", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {

							// bring the user to the settings menu
							Intent gpsSettingsIntent = new Intent(
									Settings.ACTION_LOCATION_SOURCE_SETTINGS);
							startActivityForResult(gpsSettingsIntent,
									ACTIVITY_GPS);

						}
					});
			alertDialogBuilder.setNegativeButton("Cancel",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							locationTV.setText("GPS is not enabled");
							locationPB.setVisibility(ProgressBar.INVISIBLE);

							checkXmlUpdate();

						}
					});

			AlertDialog alert = alertDialogBuilder.create();
			// show it
			alert.show();
		}

		return gpsEnabled;
	}

	/** Adds visible map pins */
	public void addMapPins(ArrayList<ClosingItemCount> cityCounts, ArrayList<ClosingItem> closings) {

		/**
		 * The function takes a count of stacked closings, whether each pin
		 * should be uncon or con map pin, the number of closings signifying a
		 * single pin and the distinct locations to assign pins
		 */

		if (cityCounts != null) {
			// Every caller passes rows of a single status, so the status of the first group sets
			// the marker colour for every pin.
			Drawable marker = getResources().getDrawable(R.drawable.gmarker);

			ClosingItemCount itemCount = cityCounts.get(0);
			int status = itemCount.getStatus();

			if (status == 0) {
				marker = getResources().getDrawable(R.drawable.rmarker);
			} else if (status == 1) {
				marker = getResources().getDrawable(R.drawable.gmarker);
			} else if (status == 2) {
				marker = getResources().getDrawable(R.drawable.pmarker);
			}

			marker.setBounds(0, 0, marker.getIntrinsicWidth(),
					marker.getIntrinsicHeight());

			// Removing the old overlays first keeps a single CitiesOverlay on the map.
			mapView.getOverlays().clear();
			mapView.getOverlays()
					.add(new CitiesOverlay(marker, cityCounts, closings));

			mapView.invalidate();

			if (selectedToggleBtn == 0) {
				tableInfoTV.setText("Touch an icon to view a city's unconfirmed closings.");
			} else if (selectedToggleBtn == 1) {
				tableInfoTV.setText("Touch an icon to view a city's confirmed closings.");
			} else if (selectedToggleBtn == 2) {
				tableInfoTV.setText("Touch an icon to view a county's alerts.");
			}

			tableInfoTV.setVisibility(View.VISIBLE);

		} else {

			// A null count list is how sortAndCountClosings reports no rows; the map is then
			// cleared and a message for the current view is shown.
			Log.d("NO PINS", "NO PINS TO MAP");
			mapView.getOverlays().clear();

			if (selectedToggleBtn == 0) {
				tableInfoTV.setText("No unconfirmed closings at this time.");
			} else if (selectedToggleBtn == 1) {
				tableInfoTV.setText("No confirmed closings at this time.");
			} else if (selectedToggleBtn == 2) {
				tableInfoTV.setText("No alerts at this time.");
			}

			tableInfoTV.setVisibility(View.VISIBLE);
		}
	}

	/** Sort closings by city and return the number of closings with each city */
	public ArrayList<ClosingItemCount> sortAndCountClosings(
			ArrayList<ClosingItem> closings) {
		/**
		 * Goes through the current listview and counts the number of closings
		 * for a single city. Then returns the counts at the end.
		 */
		ArrayList<ClosingItemCount> cityCounts = null;

		// Counts runs of consecutive rows that share city, county and state, ignoring case. For
		// example, [Ada, Ada, Troy] gives Ada with 2 and Troy with 1. Each group takes its
		// coordinates and status from its last row. An empty input returns null.
		if (closings.size() > 0) {

			cityCounts = new ArrayList<ClosingItemCount>();

			int cityCount = 1;
			ClosingItemCount itemCount;

			for (int i = 1; i < closings.size(); i++) {

				// if the current item is the same as the previous one add 1 to
				// the counter
				if (closings.get(i - 1).getCity()
						.equalsIgnoreCase(closings.get(i).getCity())
						&& closings.get(i - 1)
								.getCounty()
								.equalsIgnoreCase(closings.get(i).getCounty())
						&& closings.get(i - 1).getState()
								.equalsIgnoreCase(closings.get(i).getState())) {
					cityCount += 1;
				} else {
					// A change of place closes the previous run, using row i-1 as the
					// representative, and restarts the count at 1.
					itemCount = new ClosingItemCount(
							closings.get(i - 1).getCity(), closings.get(i - 1).getState(),
							cityCount, Double.parseDouble(closings.get(i - 1)
									.getLatitude()), Double.parseDouble(closings
									.get(i - 1).getLongitude()), closings.get(i - 1)
									.getCounty(), Integer.parseInt(closings.get(i - 1)
									.getStatus()));

					cityCounts.add(itemCount);
					cityCount = 1;
				}
			}

			// The final run is never closed inside the loop, so it is added here.
			itemCount = new ClosingItemCount(closings.get(closings.size() - 1).getCity(),
					closings.get(closings.size() - 1).getState(), cityCount,
					Double.parseDouble(closings.get(closings.size() - 1).getLatitude()),
					Double.parseDouble(closings.get(closings.size() - 1).getLongitude()),
					closings.get(closings.size() - 1).getCounty(),
					Integer.parseInt(closings.get(closings.size() - 1).getStatus()));

			cityCounts.add(itemCount);

		}

		else {
			Log.d("EMPTY", "SORTANDCOUNT");
		}

		return cityCounts;

	}

	/**
	 * The list fills the space below the map, or below the location label when the map is hidden;
	 * both heights depend on views that have already been laid out.
	 */
	public void setListHeight(boolean mapDisplayed) {

		LayoutParams listParams = closingList.getLayoutParams();

		if (mapDisplayed) {
			listParams.height = screenHeight - mapView.getBottom();
			closingList.setLayoutParams(listParams);
		} else {
			listParams.height = screenHeight - locationTV.getBottom();
			closingList.setLayoutParams(listParams);
		}
	}

	/**
	 * Toggles the map together with its pinpoint and help buttons, then resizes the list to the
	 * space that is freed or taken.
	 */
	public void hideMap() {

		if (mapView.isShown()) {
			mapView.setVisibility(View.GONE);
			hideMapBtn.setText("Show Map");
			pinpointBtn.setVisibility(View.INVISIBLE);
			helpBtn.setVisibility(View.INVISIBLE);
		} else {
			mapView.setVisibility(View.VISIBLE);
			hideMapBtn.setText("Hide Map");
			pinpointBtn.setVisibility(View.VISIBLE);
			helpBtn.setVisibility(View.VISIBLE);

		}

		setListHeight(mapView.isShown());

	}

	public void animateSortPopup() {

		// The popup counts as closed only when INVISIBLE. Opening slides it up from a full screen
		// height below; closing slides it back down.
		if (sortLayout.getVisibility() == View.INVISIBLE) {

			sortLayout.clearAnimation();
			sortLayout.setVisibility(View.VISIBLE);

			TranslateAnimation anim = new TranslateAnimation(0, 0, screenHeight, 0);
			anim.setDuration(300);
			anim.setFillAfter(true);
			sortLayout.startAnimation(anim);
		}

		else {

			sortLayout.clearAnimation();

			TranslateAnimation anim = new TranslateAnimation(0, 0, 0, screenHeight);
			// Visibility changes only when the slide-out ends, so the animation stays visible.
			// fillAfter holds the final position until then.
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					sortLayout.clearAnimation();
					sortLayout.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			anim.setDuration(300);
			anim.setFillAfter(true);
			sortLayout.startAnimation(anim);
		}

	}

	public void animateSettingsPopup() {

		if (settingsPopup.getVisibility() == View.INVISIBLE) {
			settingsPopup.clearAnimation();
			settingsPopup.setVisibility(View.VISIBLE);

			// Slides in from above by ten button heights; for example, a 48 px button gives a 480
			// px travel.
			TranslateAnimation anim = new TranslateAnimation(0, 0,
					-(organTypeBtn.getHeight() * 10), 0);
			anim.setDuration(300);
			anim.setFillAfter(true);
			settingsPopup.startAnimation(anim);
		} else {
			settingsPopup.clearAnimation();

			TranslateAnimation anim = new TranslateAnimation(0, 0, 0,
					-(organTypeBtn.getHeight() * 10));
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					settingsPopup.clearAnimation();
					settingsPopup.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			anim.setDuration(300);
			anim.setFillAfter(true);
			settingsPopup.startAnimation(anim);
		}

	}

	public void animateClosingPopup() {

		if (closingPopup.getVisibility() == View.INVISIBLE) {
			closingPopup.clearAnimation();
			closingPopup.setVisibility(View.VISIBLE);

			// Slides in horizontally from twice the screen width to the right and leaves the same
			// way.
			TranslateAnimation anim = new TranslateAnimation(screenWidth * 2, 0,
					0, 0);
			anim.setDuration(300);
			anim.setFillAfter(true);
			closingPopup.startAnimation(anim);
		}

		else {

			closingPopup.clearAnimation();

			TranslateAnimation anim = new TranslateAnimation(0, screenWidth * 2,
					0, 0);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					closingPopup.clearAnimation();
					closingPopup.setVisibility(View.INVISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			anim.setDuration(300);
			anim.setFillAfter(true);
			closingPopup.startAnimation(anim);
		}

	}

	/**
	 * MapActivity requires this method; false reports that no route is shown.
	 */
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/** Custom city overlay. */
	private class CitiesOverlay extends ItemizedOverlay<OverlayItem> {

		/**
		 * items and alCount share indexes, so the index passed to onTap also finds the matching
		 * place count.
		 */
		private List<OverlayItem> items = new ArrayList<OverlayItem>();
		OverlayItem oldFocus;
		private ArrayList<ClosingItemCount> alCount;

		public CitiesOverlay(Drawable marker, ArrayList<ClosingItemCount> cityCounts,
				ArrayList<ClosingItem> closings) {
			super(marker);
			// Anchors the marker's bottom centre on the pin's coordinates.
			boundCenterBottom(marker);

			alCount = cityCounts;

			for (ClosingItemCount cityCount : cityCounts) {

				items.add(new OverlayItem(new GeoPoint(
						(int) (cityCount.getLatitude() * 1E6),
						(int) (cityCount.getLongitude() * 1E6)), String.format(
						"%d closings", cityCount.getClosingsCount()), String
						.format("%s, %s", cityCount.getCity(),
								cityCount.getState())));

			}

			// populate() reads size() and createItem(), so it must run after items has been
			// filled.
			populate();

		}

		@Override
		protected OverlayItem createItem(int i) {
			return items.get(i);
		}

		@Override
		protected boolean onTap(int i) {

			if (oldFocus != null) {
				ClosingItemCount itemCount = alCount.get(i);
				int status = itemCount.getStatus();

				Drawable marker = activityContext.getResources().getDrawable(
						R.drawable.gmarker);

				// restore the previously focused marker to its normal color
				if (status == 0) {

					currentClosingsTV.setText(String.format(
							"%d unconfirmed: %s, %s",
							itemCount.getClosingsCount(), itemCount.getCity(),
							itemCount.getState()));

					marker = activityContext.getResources().getDrawable(
							R.drawable.rmarker);
				} else if (status == 1) {
					currentClosingsTV.setText(String.format(
							"%d confirmed: %s, %s",
							itemCount.getClosingsCount(), itemCount.getCity(),
							itemCount.getState()));

					marker = activityContext.getResources().getDrawable(
							R.drawable.gmarker);
				} else if (status == 2) {
					currentClosingsTV.setText(String.format(
							"%d %s: %s, %s",
							itemCount.getClosingsCount(),
							(itemCount.getClosingsCount() > 1 ? "alerts"
									: "alert"), itemCount.getCounty(),
							itemCount.getState()));

					marker = activityContext.getResources().getDrawable(
							R.drawable.pmarker);
				}

				marker.setBounds(0, 0, marker.getIntrinsicWidth(),
						marker.getIntrinsicHeight());
				boundCenterBottom(marker);
				oldFocus.setMarker(marker);

			}

			if (oldFocus == null || !oldFocus.equals(getItem(i))) {

				tableInfoTV.setVisibility(View.INVISIBLE);
				OverlayItem item = getItem(i);
				Drawable marker = activityContext.getResources().getDrawable(
						R.drawable.gmarkerd);
				oldFocus = item;

				ClosingItemCount itemCount = alCount.get(i);
				int status = itemCount.getStatus();

				if (status == 0) {

					currentClosingsTV.setText(String.format(
							"%d unconfirmed: %s, %s",
							itemCount.getClosingsCount(), itemCount.getCity(),
							itemCount.getState()));
					marker = activityContext.getResources().getDrawable(
							R.drawable.rmarkerd);
				} else if (status == 1) {
					currentClosingsTV.setText(String.format(
							"%d confirmed: %s, %s",
							itemCount.getClosingsCount(), itemCount.getCity(),
							itemCount.getState()));
					marker = activityContext.getResources().getDrawable(
							R.drawable.gmarkerd);
				} else if (status == 2) {
					currentClosingsTV.setText(String.format("%d alerts: %s, %s",
							itemCount.getClosingsCount(), itemCount.getCounty(),
							itemCount.getState()));

					marker = activityContext.getResources().getDrawable(
							R.drawable.pmarkerd);
				}

				marker.setBounds(0, 0, marker.getIntrinsicWidth(),
						marker.getIntrinsicHeight());
				boundCenterBottom(marker);

				item.setMarker(marker);

				citySelected = itemCount.getCity();

				String stateSelected = itemCount.getState();
				String county = itemCount.getCounty();

				ArrayList<ClosingItem> alItems = new ArrayList<ClosingItem>();

				// Filter the current results by the selected city

				if (selectedToggleBtn != 2) {
					// Rebuilds from the whole set using the current filters, then drops rows that
					// are not at the tapped city, state and county.
					alItems = filterClosingArray(alItems);
				} else {
					alItems = filterAlertArray(alItems);
				}

				// j advances only when a row is kept, because remove shifts the later rows down
				// into position j.
				for (int j = 0; j < alItems.size();) {
					ClosingItem closingItem = alItems.get(j);
					if (closingItem.getCity().equalsIgnoreCase(citySelected)
							&& closingItem.getState().equalsIgnoreCase(
									stateSelected)
							&& closingItem.county.equalsIgnoreCase(county)) {
						j++;
					} else {
						alItems.remove(alItems.get(j));
					}
				}

				adapter = new ClosingsArrayAdapter(activityContext, 0, alItems);
				closingList.setAdapter(adapter);

			} else {
				// Second tap on the same pin clears the focus and restores the header for the
				// current view.
				setFocus(null);
				oldFocus = null;
				adapter.clear();
				closingList.setAdapter(adapter);

				tableInfoTV.setVisibility(View.VISIBLE);

				if (selectedToggleBtn == 0) {
					currentClosingsTV.setText("Unconfirmed Closings");
				} else if (selectedToggleBtn == 1) {
					currentClosingsTV.setText("Confirmed Closings");
				} else if (selectedToggleBtn == 2) {
					currentClosingsTV.setText("County Alerts");
				}
			}

			return true;

		}

		@Override
		public int size() {
			return items.size();
		}
	}

	/**
	 * Rows updated less than fifteen minutes ago get a yellow background. In the unconfirmed view
	 * each row also shows flag and delete buttons.
	 */
	private class ClosingsArrayAdapter extends ArrayAdapter<ClosingItem> {

		Date now;
		SimpleDateFormat sdf;
		final long NEW_CLOSING_LIMIT = 900000; // 15 Minutes

		private Context context;
		private ArrayList<ClosingItem> items;

		public ClosingsArrayAdapter(Context context, int textViewResourceId,
				ArrayList<ClosingItem> items) {
			super(context, textViewResourceId, items);

			this.context = context;
			this.items = items;
			// The update-time text must follow this format; any text that does not parse leaves
			// the row white.
			sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			View view = convertView;
			// Recycled rows are reused, so every branch below sets the background and texts again.
			if (view == null) {
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.un_closing_list_item, null);
			}

			final ClosingItem item = items.get(position);

			// closing details
			if (item != null) {

				now = new Date();
				Date cellDate = null;
				try {
					cellDate = sdf.parse(item.updateTime);
				} catch (ParseException e) {
					e.printStackTrace();
				}

				if (cellDate != null) {
					long nowMillis = now.getTime();
					long cellMillis = cellDate.getTime();

					// For example, an update 600000 ms ago is under 900000, so the row is yellow;
					// one 1200000 ms ago is white.
					if (nowMillis - cellMillis < NEW_CLOSING_LIMIT) {
						view.setBackgroundColor(Color.YELLOW);
					} else {
						view.setBackgroundColor(Color.WHITE);
					}

				} else {
					view.setBackgroundColor(Color.WHITE);
				}

				TextView nameTV = (TextView) view.findViewById(R.id.nameTV);
				TextView cityTV = (TextView) view.findViewById(R.id.cityTV);
				TextView closingTypeTV = (TextView) view
						.findViewById(R.id.closingTypeTV);

				doUnconfirmedStuff(view, item, position);

				if (Integer.parseInt(item.getStatus()) != 2) {

					nameTV.setText(item.getName());
					cityTV.setText(String.format("%s, %s", item.getCity(), item.getState()));
					closingTypeTV.setText(String.format("%s %s",
							item.getClosingType(), item.getEffectiveDay()));
				} else {

					nameTV.setText(item.getTypeDescription());
					cityTV.setText(String.format("%s, %s", item.getCounty(), item.getState()));
					closingTypeTV.setText(String.format("%s",
							item.getShortDetails()));
				}
			}

			return view;
		}

		/**
		 * Flag and delete buttons appear only in the unconfirmed view; in the other views both are
		 * hidden.
		 */
		public void doUnconfirmedStuff(final View view, final ClosingItem item,
				final int position) {

			ImageView flagBtn = (ImageView) view.findViewById(R.id.flagCellBtn);
			ImageView deleteBtn = (ImageView) view
					.findViewById(R.id.deleteCellBtn);

			if (selectedToggleBtn == 0) {
				
				// The image buttons are made non-focusable so that the list row still receives
				// item clicks.
				flagBtn.setFocusable(false);
				deleteBtn.setFocusable(false);

				// getUnconOwner decides whether this device may delete the row; the delete button
				// is shown only then.
				if (item.getUnconOwner()) {
					deleteBtn.setVisibility(View.VISIBLE);
				} else {
					deleteBtn.setVisibility(View.GONE);
				}

				flagBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						cellPB = (ProgressBar) view.findViewById(R.id.cellPB);
						String closingId = item.closingId;

						String allFlags = preferences.getString("flags", "");

						// "flags" holds comma-separated ids, for example "12,34,". split drops the
						// trailing empty entry, so a closing already listed is refused with a
						// toast.
						if (!allFlags.equals("")) {
							String[] flagsArr = allFlags.split(",");

							for (String s : flagsArr) {
								if (s.equals(closingId)) {
									Toast.makeText(activityContext,
											"You have already flagged this closing",
											Toast.LENGTH_SHORT).show();
									return;
								}
							}
						}

						cellPB.setVisibility(ProgressBar.VISIBLE);
						sendFlag(closingId);
					}
				});

				deleteBtn.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						cellPB = (ProgressBar) view.findViewById(R.id.cellPB);
						String closingId = item.closingId;
						// The position is kept so that onPostExecute can remove the same row once
						// the server confirms the delete.
						deletePosition = position;

						cellPB.setVisibility(ProgressBar.VISIBLE);

						String uuid = preferences.getString("uuid", "");
						sendDelete(uuid, closingId);
					}
				});

			} else {
				flagBtn.setVisibility(View.INVISIBLE);
				deleteBtn.setVisibility(View.INVISIBLE);
			}

		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

	}

	/**
	 * The first argument chooses the request and is also returned, so onPostExecute can tell which
	 * request finished. failed is set only when an exception is caught.
	 */
	private class ServerXml extends AsyncTask<String, Void, String> {

		boolean failed;

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected String doInBackground(String... strings) {
			String result = strings[0];

			try {

				Random rand = new Random(System.nanoTime());
				// nextInt(6) + 1 picks a host number from 1 to 6 for each request.
				int serverNum = rand.nextInt(6) + 1;

				// contains is used for the feed URL, while the flag and delete URLs are compared
				// with equals.
				if (result.contains(CLOSINGS_URL)) {
					String urlString = "http://wt" + serverNum + CLOSINGS_URL;
					// Create a file to cache the server response

					connectionStartTime = System.currentTimeMillis();
					URL url = new URL(urlString);
					URLConnection urlConn = url.openConnection();

					InputStream urlStream = urlConn.getInputStream();

					BufferedReader r = new BufferedReader(
							new InputStreamReader(urlStream), 8192);
					String line;

					FileOutputStream fos = openFileOutput(
							CLOSING_CACHE_FILE,
							Context.MODE_PRIVATE);

					// replace the previous records instead of appending to them
					closingItems.clear();

					while ((line = r.readLine()) != null) {
						// Every line is written to the cache, short ones included, so
						// checkXmlUpdate re-reads exactly what the server sent.
						fos.write((line + "\n").getBytes());

						String[] itemInfo = line.split("\t", -1);

						if (itemInfo.length < 17) {
							Log.d("LINE", line + " " + itemInfo.length);
							continue;
						}

						ClosingItem item = new ClosingItem();
						item.setClosingTypeId(itemInfo[0]);
						item.setClosingType(itemInfo[1]);
						item.setType(itemInfo[2]);
						item.setDetails(itemInfo[3]);
						item.setName(itemInfo[4]);
						item.setCity(itemInfo[5]);
						item.setState(itemInfo[6]);
						item.setCounty(itemInfo[7]);

						String county = addCountySuffix(item.getState(),
								item.getCounty());

						item.setCounty(county);
						item.setEffectiveDay(itemInfo[8]);
						item.setUpdateTime(itemInfo[9]);
						item.setLatitude(itemInfo[10]);
						item.setLongitude(itemInfo[11]);
						item.setStatus(itemInfo[12]);
						item.setTypeDescription(itemInfo[13]);
						item.setAlertUrl(itemInfo[14]);
						item.setClosingId(itemInfo[15]);
						item.setShortDetails(itemInfo[16]);
						closingItems.add(item);

						if (!weatherAlertTypes.contains(item.getShortDetails())
								&& item.getStatus().equals("2")) {
							weatherAlertTypes.add(item.getShortDetails());
						}
					}

					fos.flush();
					fos.close();

					urlStream.close();
					r.close();

				} else if (DELETE_CLOSING_URL.equals(result)) {

					// The uuid comes from strings[2] and the closing id from strings[1], matching
					// the order used by sendDelete.
					String post = String.format(
							"deviceuuid=%s&closingid=%s", strings[2],
							strings[1]);

					String urlString = String.format("http://wt%d.%s",
							serverNum, result);

					URL url = new URL(urlString);
					HttpURLConnection connection = (HttpURLConnection) url
							.openConnection();
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
					connection.setRequestMethod("POST");

					OutputStreamWriter osw = new OutputStreamWriter(
							connection.getOutputStream());
					osw.write(post);
					osw.flush();
					osw.close();

					InputStreamReader isr = new InputStreamReader(
							connection.getInputStream());
					// Getting the response stream completes the POST; the response body is not
					// read.
					isr.close();

				} else if (FLAG_CLOSING_URL.equals(result)) {

					String post = String.format("closingid=%s",
							strings[1]);

					String urlString = String.format("http://wt%d.%s",
							serverNum, result);

					URL url = new URL(urlString);
					HttpURLConnection connection = (HttpURLConnection) url
							.openConnection();
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type",
							"application/x-www-form-urlencoded");
					connection.setRequestMethod("POST");

					OutputStreamWriter osw = new OutputStreamWriter(
							connection.getOutputStream());
					osw.write(post);
					osw.flush();
					osw.close();

					InputStreamReader isr = new InputStreamReader(
							connection.getInputStream());
					isr.close();

					// The id is stored only after the POST succeeds. For example, "" becomes
					// "12,", and a later flag turns it into "12,34,".
					Editor edit = preferences.edit();

					String allFlags = preferences.getString("flags", "");

					allFlags = allFlags + strings[1];

					edit.putString("flags", allFlags + ",");
					edit.commit();

				}

			} catch (MalformedURLException e) {
				e.printStackTrace();
				failed = true;
			} catch (IOException e) {
				e.printStackTrace();
				failed = true;
			}

			return result;
		}

		@Override
		protected void onPostExecute(String finished) {

			Log.d("ctime", (connectionEndTime - connectionStartTime) + "");
			Log.d("ptime", (parseEndTime - parseStartTime) + "");
			Log.d("sstime", (sSEndTime - sSStartTime) + "");

			// only a feed that was read makes the cache fresh
			if (!failed && finished.contains(CLOSINGS_URL)) {
				Editor editor = preferences.edit();
				editor.putLong("update", System.currentTimeMillis());
				editor.commit();
			}

			// A failed download still redraws, using whatever rows were parsed before the error.
			if (finished.contains(CLOSINGS_URL)) {

				Collections.sort(closingItems, new ClosingItemComparator("getState"));
				Collections.sort(closingItems, new ClosingItemComparator("getCounty"));
				Collections.sort(closingItems, new ClosingItemComparator("getCity"));

				closingItemsSort = new ArrayList<ClosingItem>(
						closingItems);

				currentClosingsTV.setText("Current Closings");
				closingsPB.setVisibility(View.INVISIBLE);
				Log.d("1", (closingItems.size() + ""));

				ArrayList<ClosingItem> closings = new ArrayList<ClosingItem>();

				closings = filterClosingArray(closings);

				toggleMap(conBtn);

			} else if (finished.equals(FLAG_CLOSING_URL)) {
				cellPB.setVisibility(ProgressBar.INVISIBLE);
				Toast.makeText(activityContext, failed ? "The closing could not be flagged"
						: "The closing has been flagged", Toast.LENGTH_SHORT).show();

			} else if (finished.equals(DELETE_CLOSING_URL)) {

				if (!failed) {
					// The row is removed from closingItems first, while
					// adapter.getItem(deletePosition) still returns it; removing it from the
					// adapter shifts the later rows.
					closingItems.remove(adapter.getItem(deletePosition));
					adapter.remove(adapter.getItem(deletePosition));
				}

				cellPB.setVisibility(ProgressBar.INVISIBLE);
				Toast.makeText(activityContext, failed ? "The closing could not be deleted"
						: "The closing has been deleted", Toast.LENGTH_SHORT)
						.show();
			}

		}
	}

}
