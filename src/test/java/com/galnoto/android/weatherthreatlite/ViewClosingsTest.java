/*
 * Drives the closings map screen against the served fixture. It covers the confirmed, unconfirmed
 * and alert pins, the list and popup behind a pin, settings filters, county picking, hiding the
 * map, location fixes, the location-off dialog, notification messages, flagging, caching and
 * refreshing, plus the shared connection and ad checks. open sets whether the network provider is
 * enabled before building the screen; with it off, the GPS dialog appears. It then idles so the
 * feed's result reaches the map. Pins are read from the map's first overlay and tapped through its
 * onTap at an item's own point, so the screen's own tap handling runs.
 */
package com.galnoto.android.weatherthreatlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.google.android.maps.ItemizedOverlay;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs under Robolectric, with the map classes supplied by the stubs on the test classpath.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewClosingsTest extends ServerTest {

	/**
	 * The provider state must be set before setup, because the screen checks it while starting.
	 */
	ViewClosings open(boolean locationOn) {
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, locationOn);
		ViewClosings activity = Robolectric.buildActivity(ViewClosings.class).setup().get();
		idle();
		return activity;
	}

	/**
	 * Expects the pins to be the map's first overlay. When nothing matches, the map has no
	 * overlays at all, so call this only when pins are shown.
	 */
	static ItemizedOverlay<?> pins(ViewClosings activity) {
		return (ItemizedOverlay<?>) activity.mapView.getOverlays().get(0);
	}

	/**
	 * Tapping at the item's own point makes the overlay resolve the tap to item i; idle then
	 * applies the list and header changes.
	 */
	static void tapPin(ViewClosings activity, int i) {
		pins(activity).onTap(pins(activity).getItem(i).getPoint(), activity.mapView);
		idle();
	}

	/**
	 * Opens settings, presses the given settings button that fills sortList, then picks the row at
	 * that position. The filter takes effect once the looper idles.
	 */
	static void choose(ViewClosings activity, int settingsBtn, int position) {
		click(activity, R.id.settingsBtn);
		click(activity, settingsBtn);
		activity.sortList.performItemClick(null, position, 0);
		idle();
	}

	@Test
	public void opensWithConfirmedPinsReadFromTheServerAndCachesTheFeed() throws Exception {
		ViewClosings activity = open(true);

		// one pin a city, whatever the case of its name in the feed

		assertEquals("Confirmed Closings", activity.currentClosingsTV.getText().toString());
		assertEquals("Touch an icon to view a city's confirmed closings.",
				activity.tableInfoTV.getText().toString());
		// Three pins for the fixture's confirmed closings. Pin 0 lies at 39.9612 degrees, which is
		// 39961200 in microdegrees.
		assertEquals(3, pins(activity).size());
		assertEquals(39961200, pins(activity).getItem(0).getPoint().getLatitudeE6());
		// The feed is written to the private file closing_cache, and the fixture gives eight lines
		// there.
		BufferedReader cache = new BufferedReader(new InputStreamReader(
				activity.openFileInput("closing_cache")));
		assertEquals(8, cache.lines().count());
	}

	@Test
	public void secondStartWithinFiveMinutesReadsTheCacheAndTheFeedIsFetchedEveryFiveMinutes()
			throws Exception {
		serve(feed + "updated\t2026-01-05 06:30:00\n"); // a short line, which the cache keeps too
		open(true);
		// The server now holds no closings, so three pins on the second open can only come from
		// the cache.
		serve("");
		ViewClosings again = open(true);
		assertEquals(3, pins(again).size());

		// Advancing the looper five minutes fetches the now-empty feed again. That clears the pins
		// and removes the overlay entirely.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertEquals("No confirmed closings at this time.", again.tableInfoTV.getText().toString());
		assertEquals(0, again.mapView.getOverlays().size());
	}

	@Test
	public void anUnreachableServerShowsNoClosingsAndIsAskedAgainOnTheNextStart() {
		// An unreachable server gives the empty message. The failure is not cached, because the
		// next open, with the server back, shows three pins.
		reachServer(false);
		ViewClosings activity = open(true);

		assertEquals("No confirmed closings at this time.", activity.tableInfoTV.getText().toString());
		reachServer(true);
		assertEquals(3, pins(open(true)).size());
	}

	@Test
	public void switchesBetweenConfirmedUnconfirmedAndAlerts() {
		ViewClosings activity = open(true);

		// The unconfirmed mode shows two pins and alerts show two; returning to confirmed restores
		// all three.
		click(activity, R.id.unconfirmedBtn);
		assertEquals("Unconfirmed Closings", activity.currentClosingsTV.getText().toString());
		assertEquals("Touch an icon to view a city's unconfirmed closings.",
				activity.tableInfoTV.getText().toString());
		assertEquals(2, pins(activity).size());
		click(activity, R.id.alertBtn);
		assertEquals("County Alerts", activity.currentClosingsTV.getText().toString());
		assertEquals(2, pins(activity).size());
		click(activity, R.id.confirmedBtn);
		assertEquals(3, pins(activity).size());
	}

	@Test
	public void tappingAPinListsItsItemsHighlightsRecentOnesAndTappingAgainClears() {
		ViewClosings activity = open(true);

		// Pin 0 is a city with two confirmed closings. The header combines the count, the mode and
		// the place.
		tapPin(activity, 0);
		assertEquals("2 confirmed: Columbus, OH", activity.currentClosingsTV.getText().toString());
		assertEquals(2, activity.closingList.getAdapter().getCount());
		View recent = row(activity.closingList, 0), older = row(activity.closingList, 1);
		assertEquals("Central High School", text(recent, R.id.nameTV));
		assertEquals("Closed Monday", text(recent, R.id.closingTypeTV));
		assertEquals("Columbus, OH", text(older, R.id.cityTV));
		// The test expects the recently updated row to be highlighted yellow and the older row to
		// stay white.
		assertEquals(Color.YELLOW, ((ColorDrawable) recent.getBackground()).getColor());
		assertEquals(Color.WHITE, ((ColorDrawable) older.getBackground()).getColor());

		// Tapping the same pin again empties the list and brings back the mode's own header.
		tapPin(activity, 0);
		assertEquals(0, activity.closingList.getAdapter().getCount());
		assertEquals("Confirmed Closings", activity.currentClosingsTV.getText().toString());

		click(activity, R.id.alertBtn);
		// An alert row puts the alert text in the name field and the county, with its suffix, in
		// the city field; its header reads alerts.
		tapPin(activity, 0);
		assertEquals("1 alerts: Franklin County, OH", activity.currentClosingsTV.getText().toString());
		View alert = row(activity.closingList, 0);
		assertEquals("Winter Storm Warning until 6 PM", text(alert, R.id.nameTV));
		assertEquals("Franklin County, OH", text(alert, R.id.cityTV));
		assertEquals("Winter Storm Warning", text(alert, R.id.closingTypeTV));
	}

	@Test
	public void aListItemOpensItsDetailsAndAnAlertItsMoreInfoPage() {
		ViewClosings activity = open(true);
		tapPin(activity, 0);

		// Row 1 is the older closing. For a closing, More Info stays INVISIBLE.
		activity.closingList.performItemClick(null, 1, 0);
		assertEquals(View.VISIBLE, activity.closingPopup.getVisibility());
		assertEquals("Eastside Elementary", activity.namePopup.getText().toString());
		assertEquals("Late Start Monday", activity.closingTypePopup.getText().toString());
		assertEquals("Columbus, OH", activity.cityPopup.getText().toString());
		assertEquals("Two hour delay", activity.detailsPopup.getText().toString());
		assertEquals("Updated: 2026-01-05 06:00:00", activity.updatePopup.getText().toString());
		assertEquals(View.INVISIBLE, activity.moreInfoPopup.getVisibility());
		click(activity, R.id.donePopup);
		assertEquals(View.INVISIBLE, activity.closingPopup.getVisibility());

		click(activity, R.id.alertBtn);
		tapPin(activity, 1);
		activity.closingList.performItemClick(null, 0, 0);
		assertEquals("Flood Watch through Tuesday", activity.namePopup.getText().toString());
		assertEquals("Jefferson County, KY", activity.cityPopup.getText().toString());
		// For an alert, More Info is shown, and it starts a VIEW intent on that alert's address.
		click(activity, R.id.moreInfoPopup);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://alerts.example/fw", browser.getDataString());
	}

	@Test
	public void theSettingsFiltersRedrawThePins() {
		ViewClosings activity = open(true);

		choose(activity, R.id.settingsBtn4, 2); // Late Start
		assertEquals("Filter Closings", activity.sortTV.getText().toString());
		// The filter at position 2 leaves one confirmed pin, and that pin holds a single closing.
		assertEquals(1, pins(activity).size());
		tapPin(activity, 0);
		assertEquals("1 confirmed: Columbus, OH", activity.currentClosingsTV.getText().toString());

		// Filters combine: no confirmed closing matches both choices, so the empty message shows.
		choose(activity, R.id.settingsBtn5, 4); // Church, with Late Start still chosen
		assertEquals("No confirmed closings at this time.", activity.tableInfoTV.getText().toString());

		click(activity, R.id.alertBtn);
		// In alert mode settingsBtn6 offers three choices, and position 2 keeps only one county's
		// alerts.
		choose(activity, R.id.settingsBtn6, 2);
		assertEquals(3, activity.sortList.getAdapter().getCount());
		assertEquals(1, pins(activity).size());
		tapPin(activity, 0);
		assertEquals("1 alerts: Jefferson County, KY", activity.currentClosingsTV.getText().toString());
	}

	@Test
	public void changeLocationCentersTheMapOnThePickedCountyAndBackChangesNothing() {
		ViewClosings activity = open(true);

		click(activity, R.id.settingsBtn1);
		// The picker intent comes from the screen and is run through a real Counties activity,
		// whose result is handed back with receiveResult.
		Intent picker = shadowOf(activity).getNextStartedActivity();
		Counties counties = Robolectric.buildActivity(Counties.class, picker).setup().get();
		counties.getListView().performItemClick(null, 2, 0);
		shadowOf(activity).receiveResult(picker, shadowOf(counties).getResultCode(),
				shadowOf(counties).getResultIntent());
		// The third county in the resource is shown with its County suffix. The map centres on
		// that county's latitude, and no location listener is left registered.
		assertEquals("Cook County", activity.locationTV.getText().toString());
		assertEquals(41878100, activity.mapView.getMapCenter().getLatitudeE6());
		assertEquals(0, shadowOf(locationManager).getLocationUpdateListeners().size());

		// A second picker left with back returns COUNTY_BACK and no intent, and the location text
		// stays the same.
		Counties back = Robolectric.buildActivity(Counties.class, picker).setup().get();
		back.onBackPressed();
		shadowOf(activity).receiveResult(picker, shadowOf(back).getResultCode(), null);
		assertEquals("Cook County", activity.locationTV.getText().toString());
	}

	@Test
	public void hideMapAndShowMap() {
		ViewClosings activity = open(true);

		// The same button toggles: the map becomes GONE and the label switches, and a second press
		// reverses both.
		click(activity, R.id.settingsBtn2);
		assertEquals(View.GONE, activity.mapView.getVisibility());
		assertEquals("Show Map", activity.hideMapBtn.getText().toString());
		click(activity, R.id.settingsBtn2);
		assertEquals(View.VISIBLE, activity.mapView.getVisibility());
		assertEquals("Hide Map", activity.hideMapBtn.getText().toString());
	}

	/**
	 * Builds a fix from the network provider, the one that open enables.
	 */
	static Location at(double latitude, double longitude) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		return location;
	}

	@Test
	public void aLocationFixMovesTheMapAtStartAndOnThePinpointButton() {
		ViewClosings activity = open(true);

		// A fix after start moves the map and names it as the current location; 39.1 degrees
		// becomes 39100000 microdegrees.
		shadowOf(locationManager).simulateLocation(at(39.1, -84.5));
		idle();
		assertEquals("Your Current Location", activity.locationTV.getText().toString());
		assertEquals(39100000, activity.mapView.getMapCenter().getLatitudeE6());

		// After pinpoint is pressed, the next fix moves the map again.
		click(activity, R.id.pinpointBtn);
		shadowOf(locationManager).simulateLocation(at(38.2, -85.7));
		idle();
		assertEquals(38200000, activity.mapView.getMapCenter().getLatitudeE6());
	}

	@Test
	public void withTheLocationOffEnableOpensTheSettingsAndCancelLoadsTheClosings() {
		// With the provider off, the dialog's positive button opens the location settings. On a
		// second screen, its negative button labels the location as disabled and still loads all
		// three pins.
		ViewClosings activity = open(false);
		assertEquals("GPS Is Not Enabled", dialogTitle());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS,
				shadowOf(activity).getNextStartedActivity().getAction());

		activity = open(false);
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertEquals("GPS is not enabled", activity.locationTV.getText().toString());
		assertEquals(3, pins(activity).size());
	}

	@Test
	public void helpButtonExplainsMissingClosings() {
		ViewClosings activity = open(true);

		// The help dialog is identified only by its title.
		click(activity, R.id.helpBtn);
		assertEquals("Don't see closings in your area?", dialogTitle());
	}

	@Test
	public void flaggingAnUnconfirmedClosingFromTheListOnceAndAFailureIsSaid() throws Exception {
		// The same flag flow as on the unconfirmed screen, reached through the first unconfirmed
		// pin, whose row 0 is closing 201.
		ViewClosings activity = open(true);
		click(activity, R.id.unconfirmedBtn);
		tapPin(activity, 0);
		View smith = row(activity.closingList, 0);

		reachServer(false);
		smith.findViewById(R.id.flagCellBtn).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("The closing could not be flagged", ShadowToast.getTextOfLatestToast());
		reachServer(true);

		smith.findViewById(R.id.flagCellBtn).performClick();
		assertEquals("Flag Closing", dialogTitle());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("The closing has been flagged", ShadowToast.getTextOfLatestToast());
		assertTrue(unconfirmedXml().contains("<cid>201</cid><fl>1</fl>"));

		smith.findViewById(R.id.flagCellBtn).performClick();
		// This third click shows the already-flagged toast without a dialog, so a flag sent from
		// the map also counts once.
		idle();
		assertEquals("You have already flagged this closing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aNotificationMessageIsShownInADialog() {
		// Enabling the provider means the location-off dialog is not shown, so it cannot be the
		// latest dialog here.
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewClosings.class)
				.putExtra("message", "Schools in Franklin County are closed");
		Robolectric.buildActivity(ViewClosings.class, intent).setup();

		// No idle is needed, because the notification dialog is up as soon as setup returns.
		assertEquals("New Notification", dialogTitle());
		assertEquals("Schools in Franklin County are closed", shadowOf(dialog()).getMessage());
	}

	@Test
	public void backButtonClosesTheScreen() {
		ViewClosings activity = open(true);

		// The back button finishes the map screen directly.
		click(activity, R.id.backBtn);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutAConnectionTheScreenSaysSoAndOkClosesIt() {
		// With no active network, the map screen must close through the dialog's neutral button.
		assertNoConnectionDialogClosesTheScreen(ViewClosings.class);
	}

	@Test
	public void marketAdsSitAtTheBottomAndACustomAdOpensItsPage() {
		// A lambda is used because open here needs the location flag.
		assertAdsOf(() -> open(true), R.id.viewClosingsRL);
	}

	@Test
	public void countiesTakeTheSuffixOfTheirState() {
		// Built with new and never started, so addCountySuffix is checked with no layout, looper
		// or server.
		ViewClosings activity = new ViewClosings();

		// The state code is matched regardless of case, so "la" works. Louisiana takes Parish and
		// Alaska takes Borough, the Alaska name with a parenthesised part is returned as given,
		// and other states take County.
		assertEquals("Orleans Parish", activity.addCountySuffix("la", "Orleans"));
		assertEquals("Juneau Borough", activity.addCountySuffix("AK", "Juneau"));
		assertEquals("Valdez-Cordova (CA)", activity.addCountySuffix("AK", "Valdez-Cordova (CA)"));
		assertEquals("Franklin County", activity.addCountySuffix("OH", "Franklin"));
	}
}
