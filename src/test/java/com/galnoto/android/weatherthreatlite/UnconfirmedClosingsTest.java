/*
 * Drives the unconfirmed-closings screen against the served fixture. It covers listing, filtering
 * by name, the detail and warning popups, flagging, deleting the device's own closing, leaving the
 * screen, the no-connection dialog and ads. Each test opens a fresh screen through open, which
 * stores a device uuid first. Flag and delete are each tried while the server is unreachable,
 * expecting a failure toast and no change, and then while it is reachable, after which
 * unconfirmedXml checks that the server's data changed.
 */
package com.galnoto.android.weatherthreatlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs under Robolectric, so activities, dialogs and toasts work on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class UnconfirmedClosingsTest extends ServerTest {

	/**
	 * The uuid is stored before the activity is built, so it is there from the screen's first
	 * read. The idle afterwards delivers the fetched list, which the tests read at once.
	 */
	UnconfirmedClosings open() {
		// the device's uuid, as the part of the app that submits closings leaves it
		RuntimeEnvironment.getApplication().getSharedPreferences(ViewClosings.PREFERENCES,
				Context.MODE_PRIVATE).edit().putString("uuid", "device-uuid").commit();
		UnconfirmedClosings activity = Robolectric.buildActivity(UnconfirmedClosings.class).setup().get();
		idle();
		return activity;
	}

	/**
	 * Reads a row of this screen's closingList, built fresh from its adapter.
	 */
	static View row(UnconfirmedClosings activity, int i) {
		return row(activity.closingList, i);
	}

	@Test
	public void opensWithTheNoticeAndListsTheServersUnconfirmedClosings() throws Exception {
		UnconfirmedClosings activity = open();

		// The notice dialog is up as soon as the screen opens; its message is matched only by a
		// substring.
		assertTrue(shadowOf(dialog()).getMessage().toString().contains("submitted as unconfirmed"));
		// The fixture holds two unconfirmed closings, and row 0 is the one submitted under the
		// stored uuid.
		assertEquals(2, activity.closingList.getAdapter().getCount());
		assertEquals("Smith & Sons Academy", text(row(activity, 0), R.id.nameTV));
		assertEquals("Columbus, OH", text(row(activity, 0), R.id.cityTV));
		assertEquals("Closed Tuesday", text(row(activity, 0), R.id.closingTypeTV));
		// The loading text becomes INVISIBLE, not GONE, once the list has loaded.
		assertEquals(View.INVISIBLE, activity.loadingTV.getVisibility());

		// An empty feed and an unreachable server must give different messages. serve("") also
		// makes the server reachable again before the second check.
		serve("");
		activity = open();
		assertEquals("There Are No Unconfirmed Closings", activity.loadingTV.getText().toString());
		reachServer(false);
		activity = open();
		assertEquals("The closings could not be loaded", activity.loadingTV.getText().toString());
	}

	@Test
	public void theSearchBarFiltersByNameAndEmptiedShowsAll() {
		UnconfirmedClosings activity = open();

		// An upper-case query still matches a mixed-case name, and only one of the two names
		// contains it.
		activity.searchBarET.setText("MARKET");
		assertEquals(1, activity.closingList.getAdapter().getCount());
		assertEquals("Corner Market", text(row(activity, 0), R.id.nameTV));
		// Clearing the text restores the full list instead of leaving the last filter in place.
		activity.searchBarET.setText("");
		assertEquals(2, activity.closingList.getAdapter().getCount());
	}

	@Test
	public void aRowOpensItsDetailsAndDoneHidesThem() {
		UnconfirmedClosings activity = open();

		// A null view at position 1 is enough to open the second row's details.
		activity.closingList.performItemClick(null, 1, 0);
		assertEquals(View.VISIBLE, activity.detailPopup.getVisibility());
		assertEquals("Corner Market", activity.nameTV.getText().toString());
		assertEquals("Closing Early", activity.closingTypeTV.getText().toString());
		assertEquals("Monday", activity.effectiveDayTV.getText().toString());
		assertEquals("Dayton, OH", activity.cityTV.getText().toString());
		assertEquals("Closing at noon", activity.detailsTV.getText().toString());
		// The update line is the served stamp with "Updated: " in front of it.
		assertEquals("Updated: 2026-01-05 06:20:00", activity.updatedTV.getText().toString());
		click(activity, R.id.donePopupBtn);
		assertEquals(View.INVISIBLE, activity.detailPopup.getVisibility());
	}

	@Test
	public void moreShowsTheWarningAndOkHidesIt() {
		UnconfirmedClosings activity = open();

		// The warning popup appears on more and hides on ok, ending INVISIBLE rather than GONE.
		click(activity, R.id.moreWarningBtn);
		assertEquals(View.VISIBLE, activity.warningPopup.getVisibility());
		click(activity, R.id.okPopupBtn);
		assertEquals(View.INVISIBLE, activity.warningPopup.getVisibility());
	}

	@Test
	public void flaggingSendsYesOnceNoNothingAndAFailureIsSaid() throws Exception {
		UnconfirmedClosings activity = open();

		// Answering No sends nothing, so the server still reports closing 202 with a flag of 0.
		row(activity, 1).findViewById(R.id.flagCellBtn).performClick();
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(unconfirmedXml().contains("<cid>202</cid><fl>0</fl>"));

		// The same row view is clicked three times, so its button must keep working after both the
		// failed and the successful attempt.
		View market = row(activity, 1);
		reachServer(false);
		market.findViewById(R.id.flagCellBtn).performClick();
		// A failed send leaves the closing unflagged, so the next click asks again with the Flag
		// Closing dialog.
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("The closing could not be flagged", ShadowToast.getTextOfLatestToast());
		reachServer(true);

		market.findViewById(R.id.flagCellBtn).performClick();
		assertEquals("Flag Closing", dialogTitle());
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("The closing has been flagged", ShadowToast.getTextOfLatestToast());
		assertTrue(unconfirmedXml().contains("<cid>202</cid><fl>1</fl>"));

		// A third click shows the already-flagged toast without any dialog, so a Yes counts only
		// once per closing.
		market.findViewById(R.id.flagCellBtn).performClick();
		idle();
		assertEquals("You have already flagged this closing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void onlyTheDevicesOwnClosingCanBeDeletedAndAFailureIsSaid() throws Exception {
		UnconfirmedClosings activity = open();
		// Only the device's own row shows delete; the other row's button is GONE, not just hidden.
		View own = row(activity, 0);
		assertEquals(View.VISIBLE, own.findViewById(R.id.deleteCellBtn).getVisibility());
		assertEquals(View.GONE, row(activity, 1).findViewById(R.id.deleteCellBtn).getVisibility());

		reachServer(false);
		// A failed delete leaves both rows in the list.
		own.findViewById(R.id.deleteCellBtn).performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertEquals("The closing could not be deleted", ShadowToast.getTextOfLatestToast());
		assertEquals(2, activity.closingList.getAdapter().getCount());
		reachServer(true);

		own.findViewById(R.id.deleteCellBtn).performClick();
		assertEquals("Delete Confirmation", dialogTitle());
		answer(DialogInterface.BUTTON_POSITIVE);
		// After a successful delete the server no longer lists closing 201, and the list shrinks
		// to the remaining row.
		assertFalse(unconfirmedXml().contains("<cid>201</cid>"));
		assertEquals(1, activity.closingList.getAdapter().getCount());
		assertEquals("Corner Market", text(row(activity, 0), R.id.nameTV));
		// and it stays deleted once a search is emptied
		activity.searchBarET.setText("a");
		activity.searchBarET.setText("");
		assertEquals(1, activity.closingList.getAdapter().getCount());
	}

	@Test
	public void backButtonClosesTheScreen() {
		UnconfirmedClosings activity = open();

		// The back button finishes the screen directly, without a confirmation dialog.
		click(activity, R.id.backBtn);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void withoutAConnectionTheScreenSaysSoAndOkClosesIt() {
		// With no active network, the screen's dialog must close the screen through its neutral
		// button.
		assertNoConnectionDialogClosesTheScreen(UnconfirmedClosings.class);
	}

	@Test
	public void marketAdsSitAtTheBottomAndACustomAdOpensItsPage() {
		// Passes open itself, so each ad check also stores the uuid and waits for the list.
		assertAdsOf(this::open, R.id.unconClosingsRL);
	}
}
