/*
 * Shows a list of unconfirmed closings downloaded as XML, lets the user search it by name, open a
 * sliding detail popup, flag any entry, and delete entries this device submitted. onCreate checks
 * connectivity, wires the views and starts a ServerXml task with the list URL. That task parses
 * the XML into closingItems on its background thread, and its onPostExecute wraps a copy of the
 * list in an UnconfirmedArrayAdapter. closingItems always holds every parsed row, while the
 * adapter's list holds what is on screen, and the search box rebuilds that list from closingItems.
 * Row flag and delete buttons confirm in a dialog, then run ServerXml with their own URL; the
 * shared cellPB and deletePosition fields carry the tapped row's state through to the result
 * handler.
 */
package com.galnoto.android.weatherthreatlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Random;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class UnconfirmedClosings extends Activity{
	
	ListView closingList;
	UnconfirmedArrayAdapter adapter;
	EditText searchBarET;
	TextView nameTV;
	TextView closingTypeTV;
	TextView effectiveDayTV;
	TextView cityTV;
	TextView detailsTV;
	TextView updatedTV;
	TextView loadingTV;
	/**
	 * Row being built while parsing; startElement replaces it at each "row" tag and the child end
	 * tags fill it in.
	 */
	ClosingItem item;
	Context activityContext;
	/**
	 * This device's id from preferences; parseXml compares each row's uid with it to decide
	 * ownership, and sendDelete sends it to the server.
	 */
	String uuid;
	
	RelativeLayout warningPopup;
	RelativeLayout detailPopup;
	Button donePopup;
	/**
	 * Screen size in pixels; the popup animations use twice the width as an off-screen start or
	 * end offset.
	 */
	int screenHeight;
	int screenWidth;
	ProgressBar loadingPB;
	ProgressBar cellPB;
	/**
	 * Text collected for the element being parsed; startElement resets it and characters appends
	 * to it.
	 */
	String xmlContent;
	/**
	 * Every row from the last download; the search filter and the delete handler both rely on it
	 * staying complete.
	 */
	ArrayList<ClosingItem> closingItems;
	/**
	 * Copy of closingItems that backs the current adapter, so adapter.clear, add and remove change
	 * this list and leave closingItems whole.
	 */
	ArrayList<ClosingItem> closingItemsSort;
	SharedPreferences preferences;
	ImageView customAdView;
	AdView adView;
	
	int deletePosition;//needed to be able to access on return from server call
	
	/**
	 * Tag names in the server XML: each XML_ITEM element is one closing, and the other tags are
	 * its fields, which parseXml.endElement maps onto ClosingItem setters.
	 */
	final String XML_ITEM = "row";
	final String TYPE = "ot";
	final String NAME = "on";
	final String CITY = "c";
	final String STATE = "s";
	final String CLOSING_TYPE = "ct";
	final String DETAILS = "cd";
	final String EFFECTIVE_DAY = "eff";
	final String START_DATE_STAMP = "sd";
	final String END_DATE_STAMP = "end";
	final String ENTERED_DATE_STAMP = "ent";
	final String CLOSING_ID = "cid";
	final String FLAG = "fl";
	final String USER_ID = "uid";
	
	/**
	 * These strings are completed by ServerXml, which prepends a scheme and host prefix, and each
	 * one also serves as the key ServerXml and its onPostExecute use to pick the request type.
	 */
	final String VIEW_UNCONFIRMED_URL = "closings-server.example/app.php?action=getUnconfirmedClosings";

	final String DELETE_CLOSING_URL = "closings-server.example/app.php?action=deleteClosing";
	final String FLAG_CLOSING_URL = "closings-server.example/app.php?action=flagClosing";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		setContentView(R.layout.unconfirmed_closings);
		
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// With no active network only the warning dialog is shown and its OK finishes the
		// activity; none of the fields below are set in that case.
		if(netInfo != null){//if there is an internet connection
			//store screen dimensions
			DisplayMetrics metrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			screenHeight = metrics.heightPixels;
			screenWidth = metrics.widthPixels;
			
			//initialize variables
			warningPopup = (RelativeLayout)findViewById(R.id.warningPopup);
			detailPopup = (RelativeLayout)findViewById(R.id.detailPopup);
			nameTV = (TextView)findViewById(R.id.namePopupTV);
			closingTypeTV = (TextView)findViewById(R.id.closingTypePopupTV);
			effectiveDayTV = (TextView)findViewById(R.id.effectivePopupTV);
			cityTV = (TextView)findViewById(R.id.cityPopupTV);
			detailsTV = (TextView)findViewById(R.id.detailsPopupTV);
			updatedTV = (TextView)findViewById(R.id.updatePopupTV);
			donePopup = (Button)findViewById(R.id.donePopupBtn);
			searchBarET = (EditText)findViewById(R.id.searchBar);
			loadingTV = (TextView)findViewById(R.id.loadingTV);
			loadingPB = (ProgressBar)findViewById(R.id.loadingPB);
			closingList = (ListView)findViewById(R.id.closingList);
			closingList.setBackgroundColor(Color.WHITE);
			customAdView = (ImageView)findViewById(R.id.customAdView);
			
			//initialize collections
			closingItems = new ArrayList<ClosingItem>();
			closingItemsSort = new ArrayList<ClosingItem>();
	
			activityContext = this.getApplicationContext();
			
			preferences = getSharedPreferences(ViewClosings.PREFERENCES, MODE_PRIVATE);
			
			//user's uuid stored in preferences
			uuid = preferences.getString("uuid", "");
			
			// The listener reads rows from the adapter at tap time, so it works on the filtered
			// list as well as the full one.
			closingList.setOnItemClickListener(createClosingItemClickListener());
			
			setupSearch();
			 
			//start background task
			ServerXml sXml = new ServerXml();
			// The adapter stays null until this task's onPostExecute runs, which is why the search
			// watcher checks it before filtering.
			sXml.execute(VIEW_UNCONFIRMED_URL);
			
			loadingTV.setVisibility(View.VISIBLE);
			loadingPB.setVisibility(View.VISIBLE);
			
			AlertDialog noticeDialog = new AlertDialog.Builder(this).
			setTitle("").
			setMessage("The list will now only display matching closings that were originally submitted as unconfirmed closings by "+
					"individuals who do not have confirmed StormAlert accounts. It is possible that one or more of the closings below have since been confirmed. "+
					"Check the normal closings list to see if that is the case.").
			setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//close dialog
					dialog.cancel();
				}
			}).create();
			noticeDialog.show();
			
			// Needs preferences, so it must stay after the preferences lookup above.
			checkAdSource();
		}else{
			AlertDialog warningDialog = new AlertDialog.Builder(this).
			setTitle("No Internet Connection").
			setMessage("You need an active internet connection to view unconfirmed closings.").
			setNeutralButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					//close activity
					UnconfirmedClosings.this.finish();
				}
			}).create();
			warningDialog.show();
		}
	}
	
	/**
	 * Dispatches the screen's buttons by view id; ids not listed here do nothing. The done button
	 * and a list tap both call animateClosingPopup, so they toggle the same popup.
	 */
	public void btnClicked(View v){
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.donePopupBtn://detail popup done button
			animateClosingPopup();
			break;
		case R.id.moreWarningBtn:
			animateWarningPopup();
			break;
		case R.id.okPopupBtn:
			animateWarningPopup();
			break;
		default:
			break;
		}
	}
	
	public void checkAdSource(){
		// The preference holds comma-separated fields. When the first is "market", or the key is
		// missing, a banner is shown; otherwise the second field is the image URL and the third is
		// the page opened on tap, so a custom value needs at least three fields.
		final String[]adArray = preferences.getString("adArray", "market").split(",");
		if(!adArray[0].equals("market")){
			// Removes any banner created earlier before the custom image takes its place.
			if(adView != null){
				adView.destroy();
			}
			//the image is fetched off the main thread and shown on it
			new AsyncTask<Void, Void, Bitmap>() {
				protected Bitmap doInBackground(Void... params) {
					try{
						URL customAdURL = new URL(adArray[1]);
						InputStream adStream = customAdURL.openConnection().getInputStream();
						Bitmap bitmap = BitmapFactory.decodeStream(adStream);
						adStream.close();
						return bitmap;
					}catch(MalformedURLException mue){
						mue.printStackTrace();
					}catch(IOException ioe){
						ioe.printStackTrace();
					}
					return null;
				}
				protected void onPostExecute(Bitmap bitmap) {
					// A null bitmap means the download or decode threw or returned nothing; the
					// image view is then left untouched.
					if(bitmap == null){
						return;
					}
					customAdView.setImageBitmap(bitmap);
					customAdView.setVisibility(View.VISIBLE);
					customAdView.setOnClickListener(new OnClickListener() {
						public void onClick(View view) {
							Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(adArray[2]));
							startActivity(browserIntent);
						}
					});
				}
			}.execute();
		}else{
			// The banner is added in code, pinned to the bottom of the root layout at full width.
			adView = new AdView(this, AdSize.BANNER, "YOUR_AD_UNIT_ID");
			RelativeLayout adRL = (RelativeLayout)findViewById(R.id.unconClosingsRL);
			RelativeLayout.LayoutParams bannerLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			bannerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

			adView.setLayoutParams(bannerLayoutParams);
			adRL.addView(adView);
			AdRequest adRequest = new AdRequest();
			// Registers two devices to receive test ads.
			adRequest.addTestDevice("86D6C8309CD9B6E8F42742B210EFB624");
			adRequest.addTestDevice("A1812E149AD9F24E01F55DC6265F29CD");
			adView.loadAd(adRequest);
		}
	}
	
	/**
	 * Toggles the warning popup. When it is invisible, the popup is made visible and slides in
	 * from twice the screen width (1440 px on a 720 px wide screen) to its place over 300 ms.
	 * Otherwise it slides out and is only set invisible when the animation ends, so it still
	 * counts as visible during the slide-out. clearAnimation drops the fill-after offset left by
	 * the previous run before a new one starts.
	 */
	public void animateWarningPopup(){
		if(warningPopup.getVisibility() == View.INVISIBLE){
			warningPopup.clearAnimation();
			warningPopup.setVisibility(View.VISIBLE);
			
			//show popup
			TranslateAnimation pAnimate = new TranslateAnimation(screenWidth*2,0,0,0);
			pAnimate.setDuration(300);
			pAnimate.setFillAfter(true);
			warningPopup.startAnimation(pAnimate);
		}else{
			warningPopup.clearAnimation();
			
			//hide popup
			TranslateAnimation pAnimate = new TranslateAnimation(0,screenWidth*2,0,0);
			pAnimate.setAnimationListener(new AnimationListener() {
				public void onAnimationStart(Animation arg0) {}
				public void onAnimationRepeat(Animation arg0) {}
				public void onAnimationEnd(Animation arg0) {
					warningPopup.clearAnimation();
					warningPopup.setVisibility(View.INVISIBLE);
				}
			});
			pAnimate.setDuration(300);
			pAnimate.setFillAfter(true);
			warningPopup.startAnimation(pAnimate);
		}
	}
	
	/**
	 * Same show or hide toggle as animateWarningPopup, applied to the detail popup.
	 */
	public void animateDetailPopup(){
		if(detailPopup.getVisibility() == View.INVISIBLE){
			detailPopup.clearAnimation();
			detailPopup.setVisibility(View.VISIBLE);
			
			//show popup
			TranslateAnimation pAnimate = new TranslateAnimation(screenWidth*2,0,0,0);
			pAnimate.setDuration(300);
			pAnimate.setFillAfter(true);
			detailPopup.startAnimation(pAnimate);
		}else{
			detailPopup.clearAnimation();
			
			//hide popup
			TranslateAnimation pAnimate = new TranslateAnimation(0,screenWidth*2,0,0);
			pAnimate.setAnimationListener(new AnimationListener() {
				public void onAnimationStart(Animation arg0) {}
				public void onAnimationRepeat(Animation arg0) {}
				public void onAnimationEnd(Animation arg0) {
					detailPopup.clearAnimation();
					detailPopup.setVisibility(View.INVISIBLE);
				}
			});
			pAnimate.setDuration(300);
			pAnimate.setFillAfter(true);
			detailPopup.startAnimation(pAnimate);
		}
	}
	
	/**
	 * Same toggle on the detail popup; this is the version called by the done button and by list
	 * taps.
	 */
	public void animateClosingPopup(){
		if(detailPopup.getVisibility() == View.INVISIBLE){
			detailPopup.clearAnimation();
			detailPopup.setVisibility(View.VISIBLE);
			
			//show popup
			TranslateAnimation pAnimate = new TranslateAnimation(screenWidth*2,0,0,0);
			pAnimate.setDuration(300);
			pAnimate.setFillAfter(true);
			detailPopup.startAnimation(pAnimate);
		}else{
			detailPopup.clearAnimation();
			
			//hide popup
			TranslateAnimation pAnimate = new TranslateAnimation(0,screenWidth*2,0,0);
			pAnimate.setAnimationListener(new AnimationListener() {
				public void onAnimationStart(Animation arg0) {}
				public void onAnimationRepeat(Animation arg0) {}
				public void onAnimationEnd(Animation arg0) {
					detailPopup.clearAnimation();
					detailPopup.setVisibility(View.INVISIBLE);
				}
			});
			pAnimate.setDuration(300);
			pAnimate.setFillAfter(true);
			detailPopup.startAnimation(pAnimate);
		}
	}
	
	public void setupSearch(){
		//enable text filter
		closingList.setTextFilterEnabled(true);
		
		searchBarET.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) {
				// adapter is null until the first download finishes, so typing before then has no
				// effect.
				if(adapter != null){//check if there are list items
					// Both sides are lowercased, so "nor" matches a row named "North High".
					String searchString = s.toString().toLowerCase(); 
					  
					if(!searchString.equals("")){//check if the search box is empty
						// Clears only the adapter's list (closingItemsSort), so closingItems still
						// has every row to test on the next keystroke.
						adapter.clear();//clear list
					  
						for(int i = 0; i < closingItems.size(); i++){
							ClosingItem searchItem = closingItems.get(i);
							  
							//Filter by name... 
							if(searchItem.getName().toLowerCase().contains(searchString)){
								adapter.add(searchItem);
							}
						}
					}else{//if empty...
						// An empty search box restores all rows by building a fresh copy and a new
						// adapter.
						closingItemsSort = new ArrayList<ClosingItem>(closingItems);
						adapter = new UnconfirmedArrayAdapter(activityContext, 0, closingItemsSort);
					}
					closingList.setAdapter(adapter);
				}
			}
		});
	}

	/**
	 * Fills the detail popup from the adapter row at the tapped position, then toggles the popup.
	 * If the popup is already open, a tap sets the new texts and slides it out.
	 */
	public OnItemClickListener createClosingItemClickListener()
	{		
		return new OnItemClickListener(){

			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				ClosingItem item = adapter.getItem(position);
				nameTV.setText(item.getName());
				closingTypeTV.setText(item.getClosingType());
				effectiveDayTV.setText(item.getEffectiveDay());
				// Shows, for example, "Town, ST".
				cityTV.setText(String.format("%s, %s", item.getCity(), item.getState()));
				detailsTV.setText(item.details);
				updatedTV.setText("Updated: "+item.startDateStamp);
				animateClosingPopup(); 
			}
			
		};
	}
	
	/**
	 * Runs on ServerXml's background thread. It clears closingItems first, so a parse that stops
	 * partway leaves only the rows completed before the error. Parser and IO errors are printed
	 * and swallowed here, so they do not set ServerXml's failed flag, and the caller just sees a
	 * short or empty list.
	 */
	public void parseXml(InputStream is){
		//xml parsing...
		SAXParserFactory spf = SAXParserFactory.newInstance();
		closingItems.clear();//clear old items
		
		try {
		  SAXParser sp = spf.newSAXParser();
		  		  
		  DefaultHandler dh = new DefaultHandler() {
			  // Every start tag resets the collected text, so each field's end tag sees only its
			  // own text.
			  public void startElement(String uri, String localName, String qName, Attributes attributes) {
				  if (qName.equals(XML_ITEM)) {
					 item = new ClosingItem();
				  }
				  xmlContent = "";
			  }
			  
			  // On each field's end tag, the trimmed text goes to the matching setter on the
			  // current item; the closing "row" tag decides whether the item is kept.
			  public void endElement(String uri, String localName, String qName) {
				  xmlContent = xmlContent.trim();
				  if(qName.equals(TYPE)){
					 item.setType(xmlContent);
				  }else if(qName.equals(NAME)){
					 item.setName(xmlContent);
				  }else if(qName.equals(CITY)){
					 item.setCity(xmlContent);
				  }else if(qName.equals(STATE)){
					 item.setState(xmlContent);
				  }else if(qName.equals(CLOSING_TYPE)){
					 item.setClosingType(xmlContent);
				  }else if(qName.equals(DETAILS)){
					 item.setDetails(xmlContent);
				  }else if(qName.equals(EFFECTIVE_DAY)){
					 item.setEffectiveDay(xmlContent);
				  }else if(qName.equals(START_DATE_STAMP)){
					 item.setStartDateStamp(xmlContent);
				  }else if(qName.equals(END_DATE_STAMP)){
					 item.setEndDateStamp(xmlContent);
				  }else if(qName.equals(ENTERED_DATE_STAMP)){
					 item.setEnteredDateStamp(xmlContent);
				  }else if(qName.equals(CLOSING_ID)){
					 item.setClosingId(xmlContent);
				  }else if(qName.equals(FLAG)){
					 item.setUnconFlagged(xmlContent);
				  }else if(qName.equals(USER_ID)){
					 item.setUnconUserId(xmlContent);
					 // Ownership is true only when the row's uid equals this device's stored id,
					 // and getView shows the delete button only for owned rows.
					 if(xmlContent.equals(uuid)){
						 item.setUnconOwner(true);
					 }else{
						 item.setUnconOwner(false);
					 }
				  }else if(qName.equals(XML_ITEM)){
					 // Rows with no "ot" element keep a null type and are dropped.
					 if(item.getType() != null){
						closingItems.add(item);
					 }
				  }
			  }
			  
			  public void characters(char[] ch, int start, int length) {
				  // the parser may hand one text in several parts (at an escaped & for one)
				  xmlContent += new String(ch, start, length);
			  }
		  };
		  
		  sp.parse(is, dh);
		  
		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		} catch (SAXException se) {
			se.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
	/**
	 * Asks before flagging. Yes sends the closing id to the flag URL in a new ServerXml task; No
	 * hides cellPB, which the row's flag button just pointed at its own progress bar.
	 */
	public void sendFlag(final String closingId){
		AlertDialog confirmDialog = new AlertDialog.Builder(this).
		setTitle("Flag Closing").
		setMessage("By flagging this closing you will be reporting it as incorrect or inappropiate."+
				"Do you want to proceed?").
		setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ServerXml sXml = new ServerXml();
				sXml.execute(FLAG_CLOSING_URL, closingId);
			}
		}).
		setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cellPB.setVisibility(View.INVISIBLE);
				dialog.cancel();
			}
		}).
		create();
		confirmDialog.show();
	}
	
	/**
	 * Asks before deleting. Yes posts the closing id and this device's id; No hides the tapped
	 * row's progress bar the same way sendFlag does.
	 */
	public void sendDelete(final String usrUUID, final String closingId){ 
		AlertDialog confirmDialog = new AlertDialog.Builder(this).
		setTitle("Delete Confirmation").
		setMessage("Are you sure you want to remove your unconfirmed closing from the network?").
		setPositiveButton("Yes", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				ServerXml sXml = new ServerXml();
				sXml.execute(DELETE_CLOSING_URL, closingId, usrUUID);
			}
		}).
		setNegativeButton("No", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				cellPB.setVisibility(View.INVISIBLE);
				dialog.cancel();
			}
		}).
		create();
		confirmDialog.show();
	}
	
	/**
	 * Binds closings to rows built from un_closing_list_item and keeps its own reference to the
	 * list it was given so getView can read rows by position.
	 */
	private class UnconfirmedArrayAdapter  extends ArrayAdapter<ClosingItem> {

		private ArrayList<ClosingItem> items;
		private Context context;
		
		public UnconfirmedArrayAdapter(Context context, int textViewResourceId, ArrayList<ClosingItem> objects) {
			super(context, textViewResourceId, objects);
			this.context = context;
			this.items = objects;
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			//grab correct closing item
			View v = convertView;
			
			// A recycled row is reused; a new one is inflated only when the list has none to hand
			// over.
			if(v == null){//if no view is found to recycle
				//inflate(create) a view from a layout
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.un_closing_list_item, null);
			}
			// Final copy so the click listeners below can find this row's own progress bar later.
			final View view = v;
			
			final ClosingItem item = items.get(position);
									
			if(item != null){//check if there is a closing item available
				TextView nameTV = (TextView)v.findViewById(R.id.nameTV);
				TextView cityTV = (TextView)v.findViewById(R.id.cityTV);
				TextView closingTypeTV = (TextView)v.findViewById(R.id.closingTypeTV);
				ImageView flagBtn = (ImageView)v.findViewById(R.id.flagCellBtn);
				ImageView deleteBtn = (ImageView)v.findViewById(R.id.deleteCellBtn);
				
				//PB
				cellPB = (ProgressBar)v.findViewById(R.id.cellPB);
				
				//stop from receiving focus
				flagBtn.setFocusable(false);
				deleteBtn.setFocusable(false);
				
				if(item.getUnconOwner()){
					deleteBtn.setVisibility(View.VISIBLE);
				}else{
					deleteBtn.setVisibility(View.GONE);
				}
				
				//button listeners
				flagBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View arg0) {
						cellPB = (ProgressBar)view.findViewById(R.id.cellPB);
						String id = item.closingId;
						// "flags" holds ids this device has flagged, each followed by a comma. For
						// "12,40," the split gives 12 and 40, so tapping closing 40 only shows the
						// toast and sends nothing.
						String flagString = preferences.getString("flags", "");
						if(!flagString.equals("")){
							String[] flagArray = flagString.split(",");
							for(String cid : flagArray){
								if(cid.equals(id)){
									Toast.makeText(activityContext, "You have already flagged this closing", Toast.LENGTH_SHORT).show();
									return;
								}
							}
						}
						cellPB.setVisibility(View.VISIBLE);
						sendFlag(id);
					}
				});
				
				deleteBtn.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						cellPB = (ProgressBar)view.findViewById(R.id.cellPB);
						String closingId = item.closingId;
						// Adapter position of this row, kept in the field so the delete result
						// handler can find the row after the server answers.
						deletePosition = position;
						cellPB.setVisibility(View.VISIBLE);
						sendDelete(uuid, closingId);
					}
				});
				
				// Each text view is null-checked, so a row layout without one of them still binds.
				if(nameTV != null){
					nameTV.setText(item.getName());
				}
				if(cityTV != null){
					cityTV.setText(String.format("%s, %s", item.getCity(), item.getState()));
				}
				if(closingTypeTV != null){
					// Joins closing type and effective day with a space.
					closingTypeTV.setText(String.format("%s %s", item.getClosingType(), item.getEffectiveDay()));
				}
			}
			return v;
		}
		
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
	}
	
	/**
	 * Runs one server request off the main thread. The arguments are the URL key plus extras: the
	 * list takes none, delete takes closing id then device id, and flag takes closing id. It
	 * returns the URL key so onPostExecute can branch on it, and failed records a URL or IO
	 * exception.
	 */
	private class ServerXml extends AsyncTask<String, Void, String> {
		
		boolean failed;
		
		protected void onPreExecute() { }
		
		 protected String doInBackground(String... request) {
			 String requestUrl = request[0];
			 try {
				 //random server number (unused; server 1 is always requested)
				 Random rand = new Random(System.nanoTime());
				 int serverInt = rand.nextInt(6)+1;
				 String urlStr = String.format("http://wt%d.%s", 1, requestUrl);
				 if(VIEW_UNCONFIRMED_URL.equals(request[0])){
					 URL closingsUrl = new URL(urlStr);
					 URLConnection closingsConn = closingsUrl.openConnection();
					 InputStream closingsStream = closingsConn.getInputStream();
					 parseXml(closingsStream);
					 closingsStream.close();
				 }else if(DELETE_CLOSING_URL.equals(request[0])){
					 // request[2] is the device id and request[1] is the closing id, matching the
					 // order sendDelete passes them.
					 String data = String.format("deviceuuid=%s&closingid=%s", request[2], request[1]);
					 //url connection with post
					 URL serverUrl = new URL(urlStr);
					 HttpURLConnection conn = (HttpURLConnection)serverUrl.openConnection();
					 conn.setDoOutput(true);
					 conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
					 conn.setRequestMethod("POST");
					 OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
					 wr.write(data);
					 wr.flush();
					 wr.close();
					 // The response body is not read. Opening the input stream waits for the
					 // server's answer, and HttpURLConnection throws an IOException here for an
					 // error status, which sets failed.
					 InputStreamReader input = new InputStreamReader(conn.getInputStream());
					 input.close();
				 }else if(FLAG_CLOSING_URL.equals(request[0])){
					 String data = String.format("closingid=%s", request[1]);
					 //url connection with post
					 URL serverUrl = new URL(urlStr);
					 HttpURLConnection conn = (HttpURLConnection)serverUrl.openConnection();
					 conn.setDoOutput(true);
					 conn.setRequestProperty( "Content-Type", "application/x-www-form-urlencoded" );
					 conn.setRequestMethod("POST");
					 OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
					 wr.write(data);
					 wr.flush();
					 wr.close();
					 InputStreamReader input = new InputStreamReader(conn.getInputStream());
					 input.close();
					 //store in preferences
					 Editor edit = preferences.edit();
					 String flags = preferences.getString("flags", "");
					 flags += request[1];//append flag id
					 flags += ",";
					 edit.putString("flags", flags);
					 edit.commit();
				 }
			} catch (MalformedURLException e) {
				e.printStackTrace();
				failed = true;
			} catch (IOException e) {
				e.printStackTrace();
				failed = true;
			}
			
			// Returns the URL key instead of any content; the parsed rows are already in
			// closingItems.
			return requestUrl;
		}
		
		protected void onPostExecute(String xmlOrType) {
			 //check which type of request was initiated
			if(VIEW_UNCONFIRMED_URL.equals(xmlOrType)){
				// Runs on the UI thread after parsing. When the list is empty, loadingTV stays
				// visible and explains whether the request failed or nothing was returned.
				closingItemsSort = new ArrayList<ClosingItem>(closingItems);
				adapter = new UnconfirmedArrayAdapter(activityContext, 0, closingItemsSort);
				closingList.setAdapter(adapter);
				if(adapter.isEmpty()){
					loadingTV.setText(failed ? "The closings could not be loaded" : "There Are No Unconfirmed Closings");
				}else{
					loadingTV.setVisibility(View.INVISIBLE);
				}
				loadingPB.setVisibility(View.INVISIBLE);
				 
			}else if(DELETE_CLOSING_URL.equals(xmlOrType)){
				//delete item from list to update view, and from all closings for the search
				if(!failed){
					// Removes from closingItems first, using the row still at deletePosition, so
					// the search cannot bring it back. Removing from the adapter first would shift
					// the positions, and the second getItem would return the next row.
					closingItems.remove(adapter.getItem(deletePosition));
					adapter.remove(adapter.getItem(deletePosition));
				}
				// Hides the progress bar of the row whose button last set cellPB.
				cellPB.setVisibility(View.INVISIBLE);
				Toast.makeText(activityContext, failed ? "The closing could not be deleted" : "The closing has been deleted", Toast.LENGTH_SHORT).show();
			}else if(FLAG_CLOSING_URL.equals(xmlOrType)){
				cellPB.setVisibility(View.INVISIBLE);
				Toast.makeText(activityContext, failed ? "The closing could not be flagged" : "The closing has been flagged", Toast.LENGTH_SHORT).show();
			}
		}
	}
}
