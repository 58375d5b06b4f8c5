/*
 * Robolectric tests of the slide-in menu fragment on the main, proximity alert and route detail
 * screens. Pressing the first action-bar item adds the fragment and pressing it again removes it.
 * Its entries either load the route list behind a progress dialog before opening a screen, or open
 * one at once. Most entry tests use the proximity alert screen as host and check the started
 * Intent's action and whether the host finishes.
 */
package com.solsavel.statentransit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class StatenTransitMenuFragmentActivityTest extends StatenTransitTestBase {
	private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

	@After
	public void stopScreens() {
		for (ActivityController<? extends Activity> controller : started) {
			controller.pause().stop().destroy();
		}
	}

	private Activity start(Class<? extends Activity> screen) {
		// The same S44 route extras go to every screen, so the route detail screen, which is built
		// for one route, can start like the others.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("RouteName", "S44 - Richmond Avenue")
				.putExtra("RouteTag", "S44");
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, intent).setup();
		started.add(controller);
		return controller.get();
	}

	/** Presses the action-bar item and lets the slide animation end. */
	private Fragment pressMenu(Activity screen) {
		shadowOf(screen).clickMenuItem(0);
		// One second of looper time lets the slide animation finish, so the fragment is either
		// fully added or gone when it is looked up by tag.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return screen.getFragmentManager().findFragmentByTag("MENU_FRAGMENT");
	}

	@Test
	public void menuItemTogglesTheMenuOnEachScreen() {
		for (Class<? extends Activity> screen : List.of(StatenTransitMainActivity.class, StatenTransitProximityAlertActivity.class,
				StatenTransitRouteDetailSelectionActivity.class)) {
			Activity activity = start(screen);
			Fragment menu = pressMenu(activity);
			assertTrue(screen.getSimpleName(), menu instanceof StatenTransitMenuFragmentActivity && menu.isVisible());
			// The second press removes the fragment, so the tag lookup finds nothing.
			assertNull(screen.getSimpleName(), pressMenu(activity));
		}
	}

	private Activity openMenuOnAlertScreen() {
		Activity host = start(StatenTransitProximityAlertActivity.class);
		pressMenu(host);
		return host;
	}

	@Test
	public void loadingEntriesLoadTheRoutesThenOpenTheirScreen() throws Exception {
		int[] entries = { R.id.routescheduletextView, R.id.vehicletrackingtextView, R.id.realtimearrivaltextView };
		String[] screens = { "com.solsavel.StatenTransitRouteSelectionActivity", "com.solsavel.StatenTransitVehicleTrackActivity",
				"com.solsavel.StatenTransitRealTimeRouteSelectionActivity" };
		for (int i = 0; i < entries.length; i++) {
			Activity host = openMenuOnAlertScreen();
			// Each loading entry shows the route-list progress dialog, then finishes the host once
			// the load ends; the wait allows 10 seconds.
			host.findViewById(entries[i]).performClick();
			ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
			assertEquals("Loading Route List..Please Wait", shadowOf(dialog).getMessage());
			waitFor(host::isFinishing, 10000);
			assertFalse(dialog.isShowing());
			assertEquals(screens[i], nextStarted().getAction());
		}
		// After three loads the routes table holds the test feed's three routes once each, because
		// each load deletes the stored routes before inserting the new ones.
		StatenTransitDbUtilities db = new StatenTransitDbUtilities(RuntimeEnvironment.getApplication()).open();
		Cursor routes = db.getroutesData(0, null);
		assertEquals(3, routes.getCount());
		routes.close();
		db.close();
	}

	@Test
	public void closingTheMenuWhileLoadingOpensNothing() {
		// AsyncTask work is collected in loads instead of run, so nothing executes until the
		// forEach below.
		List<Runnable> loads = new ArrayList<>();
		// The route list loads only once the menu has been closed again.
		ShadowPausedAsyncTask.overrideExecutor(loads::add);
		Activity host = openMenuOnAlertScreen();
		host.findViewById(R.id.routescheduletextView).performClick();
		pressMenu(host);
		loads.forEach(Runnable::run);
		idle();
		// A load that finishes after its menu was closed starts no screen and leaves the host
		// open.
		assertNull(nextStarted());
		assertFalse(host.isFinishing());
	}

	@Test
	public void screenOpensEvenWhenTheFeedIsDown() throws Exception {
		// Nothing is expected to listen on port 1, so every feed request fails; the property must
		// be set before the host starts, because the global variables read it when they are
		// created.
		System.setProperty("statentransit.feed", "http://localhost:1/service/publicXMLFeed");
		Activity host = openMenuOnAlertScreen();
		host.findViewById(R.id.routescheduletextView).performClick();
		waitFor(host::isFinishing, 10000);
		// The route selection screen still opens even though loading the routes failed.
		assertEquals("com.solsavel.StatenTransitRouteSelectionActivity", nextStarted().getAction());
	}

	@Test
	public void directEntriesOpenTheirScreen() {
		Activity host = openMenuOnAlertScreen();
		// Manage favorite locations and set proximity alert both open their screen and finish the
		// host.
		host.findViewById(R.id.managefavoritelocationtextView).performClick();
		assertEquals("com.solsavel.StatenTransitManageFavoriteLocationsActivity", nextStarted().getAction());
		assertTrue(host.isFinishing());

		host = openMenuOnAlertScreen();
		host.findViewById(R.id.setproximityalerttextView).performClick();
		assertEquals("com.solsavel.StatenTransitSelectAlertLocationActivity", nextStarted().getAction());
		assertTrue(host.isFinishing());

		host = openMenuOnAlertScreen();
		// View favorite locations opens the map but leaves the host running.
		host.findViewById(R.id.viewfavoritelocationstextView).performClick();
		assertEquals("com.solsavel.StatenTransitDisplayMapActivity", nextStarted().getAction());
		assertFalse(host.isFinishing());
	}
}
