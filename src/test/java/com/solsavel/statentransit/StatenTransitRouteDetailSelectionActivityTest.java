/*
 * Robolectric tests of the route detail screen, where a direction, service class and schedule
 * class are picked for a route and its timetable is handed on as HTML. Before each test the main
 * screen runs until the feed's routes and choices are stored. Each test then opens the screen for
 * one route and reads the three spinners' adapters. For the button, it checks the Intent started
 * and the HTMLCalendar extra built from the freshly stored schedule rows.
 */
package com.solsavel.statentransit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.KeyEvent;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class StatenTransitRouteDetailSelectionActivityTest extends StatenTransitTestBase {
	private ActivityController<StatenTransitRouteDetailSelectionActivity> controller;

	/** The main screen loads the routes, as it does when the app starts. */
	@Before
	public void loadRoutesThroughTheMainScreen() throws Exception {
		// Starting the main screen triggers the route load whose stored choices this screen's
		// spinners read.
		ActivityController<StatenTransitMainActivity> main = Robolectric.buildActivity(StatenTransitMainActivity.class).setup();
		StatenTransitDbUtilities db = new StatenTransitDbUtilities(RuntimeEnvironment.getApplication());
		// Polls for up to 10 seconds; routes and schedule choices are written in one transaction,
		// so once S62 has a direction every route's choices are stored.
		waitFor(() -> {
			Cursor count = db.open().getroutesscheduleDirectionCount("S62");
			count.moveToFirst();
			boolean loaded = count.getInt(0) > 0;
			count.close();
			db.close();
			return loaded;
		}, 10000);
		// The main screen is closed before the test, leaving only the detail screen running.
		main.pause().stop().destroy();
	}

	@After
	public void stopScreen() {
		// Some tests destroy the screen themselves, so it is torn down here only while still
		// alive.
		if (!controller.get().isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	private StatenTransitRouteDetailSelectionActivity start(String name, String tag) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StatenTransitRouteDetailSelectionActivity.class)
				.putExtra("RouteName", name).putExtra("RouteTag", tag);
		controller = Robolectric.buildActivity(StatenTransitRouteDetailSelectionActivity.class, intent).setup();
		return controller.get();
	}

	private static List<Object> items(Spinner spinner) {
		List<Object> items = new ArrayList<Object>();
		// Returns an empty list when the spinner has no adapter at all.
		for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++) {
			items.add(spinner.getAdapter().getItem(i));
		}
		return items;
	}

	/** Opens S40's detail screen, picks the given list positions and presses the button. */
	private Intent scheduleFor(int directionPosition, int serviceClassPosition) throws Exception {
		StatenTransitRouteDetailSelectionActivity activity = start("S40 - South Avenue", "S40");
		((Spinner) activity.findViewById(R.id.Routedirectionspinner)).setSelection(directionPosition);
		((Spinner) activity.findViewById(R.id.Routeserviceclassspinner)).setSelection(serviceClassPosition);
		// Lets the spinner selections take effect before the button reads them.
		idle();
		activity.findViewById(R.id.buttonroutedetailscalendar).performClick();
		// Finishing means the schedule was fetched, stored and handed on; up to 10 seconds are
		// allowed.
		waitFor(activity::isFinishing, 10000);
		controller.pause().stop().destroy();
		return nextStarted();
	}

	@Test
	public void listsHoldTheRoutesChoices() {
		StatenTransitRouteDetailSelectionActivity activity = start("S40 - South Avenue", "S40");
		assertEquals("Route Name : S40 - South Avenue", ((TextView) activity.findViewById(R.id.RouteNametextView)).getText().toString());
		// Choices come in the order the feed first gave them, not sorted: To St George before To
		// Arlington, wkd before sat.
		assertEquals(List.of("To St George", "To Arlington"), items(activity.findViewById(R.id.Routedirectionspinner)));
		assertEquals(List.of("wkd", "sat"), items(activity.findViewById(R.id.Routeserviceclassspinner)));
		assertEquals(List.of("2026Fall"), items(activity.findViewById(R.id.Routescheduleclassspinner)));
	}

	@Test
	public void chosenScheduleIsHandedOnAsAnHtmlTable() throws Exception {
		// Positions 0 and 0 pick To St George and wkd, whose first trip row must appear in the
		// table.
		assertTrue(scheduleFor(0, 0).getStringExtra("HTMLCalendar").contains("<td>06:00</td><td>06:12</td><td>06:30</td>"));
		// Positions 1 and 1 pick To Arlington and sat, with 2026Fall the only schedule class.
		Intent schedule = scheduleFor(1, 1);
		assertEquals("com.solsavel.StatenTransitScheduleWebViewActivity", schedule.getAction());
		assertEquals("S40 - South Avenue", schedule.getStringExtra("RouteName"));
		assertEquals("S40", schedule.getStringExtra("RouteTag"));
		// Only the chosen block's rows: the earlier choice's rows were replaced.
		assertEquals("<html><body><h3>S40 - South Avenue</h3><p>Direction : To Arlington<br/>Service Class : sat"
				+ "<br/>Schedule Class : 2026Fall</p><table border=\"1\">"
				+ "<tr><th>St George Ferry</th><th>Richmond Ter / Jersey St</th><th>Arlington Terminal</th></tr>"
				+ "<tr><td>09:10</td><td>09:20</td><td>09:40</td></tr><tr><td>10:10</td><td>--</td><td>10:40</td></tr>"
				+ "</table></body></html>", schedule.getStringExtra("HTMLCalendar"));
	}

	@Test
	public void unlistedRouteLeavesTheListsEmptyAndOpensNoSchedule() throws Exception {
		StatenTransitRouteDetailSelectionActivity activity = start("S99 - Nowhere", "S99");
		// A tag with no schedule choices leaves every spinner without an adapter.
		assertNull(((Spinner) activity.findViewById(R.id.Routedirectionspinner)).getAdapter());
		assertNull(((Spinner) activity.findViewById(R.id.Routeserviceclassspinner)).getAdapter());
		assertNull(((Spinner) activity.findViewById(R.id.Routescheduleclassspinner)).getAdapter());
		activity.findViewById(R.id.buttonroutedetailscalendar).performClick();
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		// The button still starts the load; once its progress dialog closes, the failure shows as
		// a toast and nothing opens.
		waitFor(() -> !dialog.isShowing(), 10000);
		assertEquals("Failed to load schedule calendar", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void backKeyReturnsToRouteSelection() {
		StatenTransitRouteDetailSelectionActivity activity = start("S44 - Richmond Avenue", "S44");
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back from the S44 screen leads to route selection and finishes this screen.
		assertEquals("com.solsavel.StatenTransitRouteSelectionActivity", nextStarted().getAction());
		assertEquals(true, activity.isFinishing());
	}
}
