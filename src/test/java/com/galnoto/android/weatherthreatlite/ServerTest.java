/*
 * Base class for the screen tests. Before each test it loads the closings fixture, puts the
 * current time in place of every NOW, and serves the result through an HTTP server from
 * ClosingsServer; after each test it stops that server. Reachability is switched through the
 * http.proxyPort system property, which names either the server's port or port 9, so a test can
 * make requests fail without losing the server's data. The static helpers drive Robolectric's
 * paused main looper: click and answer press a view or dialog button and then idle, so results
 * from background work are in place before a test asserts.
 */
package com.galnoto.android.weatherthreatlite;

import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.ads.AdView;

import closingsserver.ClosingsServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Starts the closings server's stand-in on src/test/resources/closings.tsv, its NOW the present time. */
public abstract class ServerTest {

	/**
	 * Replaced by each serve call; stopServer stops whichever server is current.
	 */
	HttpServer server;
	/**
	 * The fixture with NOW filled in, kept so a test can serve it again with lines appended.
	 */
	String feed;
	LocationManager locationManager;

	@Before
	public void startServer() throws IOException {
		String data = new String(Files.readAllBytes(Paths.get("src/test/resources/closings.tsv")),
				StandardCharsets.UTF_8);
		// The stamp uses the pattern yyyy-MM-dd HH:mm:ss in the JVM's default time zone, so NOW
		// rows carry the time of the test run.
		feed = data.replace("NOW", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
		serve(feed);
		// the app's AsyncTasks run at once; their onPostExecute at the next idle()
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Kept so subclasses can enable providers and simulate location fixes through its shadow.
		locationManager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	void serve(String data) throws IOException {
		// A test that serves new data replaces the running server, so only one server from this
		// class runs at a time.
		if (server != null) {
			server.stop(0);
		}
		// ClosingsServer.start takes a file path, so the data goes to a temporary file, which is
		// deleted when the JVM exits.
		File file = File.createTempFile("closings", ".tsv");
		file.deleteOnExit();
		Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
		// Port 0 lets the system pick a free port, which reachServer then reads from the server's
		// address.
		server = ClosingsServer.start(0, file.getPath());
		// Serving always makes the server reachable again, undoing any earlier reachServer(false).
		reachServer(true);
	}

	void reachServer(boolean reachable) {
		// With false the property names port 9, where the tests expect nothing to answer, so the
		// app's requests fail while the server keeps its state.
		System.setProperty("http.proxyPort", reachable ? "" + server.getAddress().getPort() : "9");
	}

	/** The server's unconfirmed closings, read as UnconfirmedClosings reads them. */
	static String unconfirmedXml() throws IOException {
		// Goes through the same proxy property as the app, so it shows the server's current data,
		// including flags and deletions the tests have caused; it is only called while the server
		// is reachable.
		try (InputStream in = new URL("http://wt2.closings-server.example/app.php?action=getUnconfirmedClosings")
				.openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	static View row(ListView list, int i) {
		// Builds the row from the adapter with no recycled view, so it shows the item at that
		// position right now.
		return list.getAdapter().getView(i, null, list);
	}

	static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	static void idle() {
		// Runs everything queued on the paused main looper, including the onPostExecute of tasks
		// that have already run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	static AlertDialog dialog() {
		// Returns the latest dialog from any screen, so it must be read right after the action
		// that opens the dialog.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static CharSequence dialogTitle() {
		return shadowOf(dialog()).getTitle();
	}

	static void answer(int button) {
		dialog().getButton(button).performClick();
		idle();
	}

	static void assertNoConnectionDialogClosesTheScreen(Class<? extends Activity> screen) {
		// The network is removed before the screen is built, so the screen finds no connection
		// from its first check.
		shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Activity activity = Robolectric.buildActivity(screen).setup().windowFocusChanged(true).get();

		assertEquals("No Internet Connection", dialogTitle());
		answer(DialogInterface.BUTTON_NEUTRAL);
		assertTrue(activity.isFinishing());
	}

	/** preference adArray "market": the ad banner at the bottom; "x,imageUrl,clickUrl": the image, a click opens clickUrl */
	static void assertAdsOf(Supplier<Activity> open, int screenId) {
		Activity activity = open.get();
		RelativeLayout screen = activity.findViewById(screenId);
		// The ad is expected to be the layout's last child, pinned to the parent's bottom edge.
		View ad = screen.getChildAt(screen.getChildCount() - 1);
		assertTrue(ad instanceof AdView);
		assertEquals(RelativeLayout.TRUE, ((RelativeLayout.LayoutParams) ad.getLayoutParams())
				.getRules()[RelativeLayout.ALIGN_PARENT_BOTTOM]);

		// commit writes synchronously, so the second open reads the new adArray value.
		activity.getSharedPreferences(ViewClosings.PREFERENCES, Context.MODE_PRIVATE).edit()
				.putString("adArray", "x,http://ads.example/banner.png,http://ads.example/click").commit();
		activity = open.get();
		ImageView custom = activity.findViewById(R.id.customAdView);
		assertEquals(View.VISIBLE, custom.getVisibility());
		assertNotNull(custom.getDrawable());
		custom.performClick();
		// The click is expected to start an activity whose data is the third comma-separated part
		// of adArray.
		assertEquals("http://ads.example/click", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
