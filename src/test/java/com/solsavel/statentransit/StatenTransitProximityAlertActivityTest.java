/*
 * Robolectric tests of the proximity alert screen, run with ShadowProximityLocationManager from
 * stubs installed as a shadow. Saving a radius stores an alert row for a stop at fixed
 * coordinates. Simulated fixes east of the stop move the device in and out of that radius while
 * the tests watch posted notifications and the highest alert id in the database. They also cover
 * the four-hour expiry, a leaving broadcast, bad radius input and where the back key returns.
 */
package com.solsavel.statentransit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stubs.ShadowProximityLocationManager;

@Config(shadows = ShadowProximityLocationManager.class)
public class StatenTransitProximityAlertActivityTest extends StatenTransitTestBase {
	/**
	 * The stop's coordinates, sent as float extras and used as the origin for moveTo.
	 */
	private static final double STOP_LATITUDE = 40.6437, STOP_LONGITUDE = -74.0736;
	private ActivityController<StatenTransitProximityAlertActivity> controller;

	/**
	 * Some tests destroy the screen themselves, so it is torn down here only while still alive.
	 */
	@After
	public void stopScreen() {
		if (!controller.get().isDestroyed()) {
			controller.pause().stop().destroy();
		}
	}

	private StatenTransitProximityAlertActivity start(int activityFlag) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StatenTransitProximityAlertActivity.class)
				.putExtra("StopName", "St George Ferry").putExtra("Latitude", (float) STOP_LATITUDE)
				.putExtra("Longitude", (float) STOP_LONGITUDE).putExtra("PKID", 12).putExtra("ActivityFlag", activityFlag)
				.putExtra("BrowseFavQuery", "favorites").putExtra("BrowseStopQuery", "stops").putExtra("RouteTag", "S40")
				.putExtra("RouteName", "S40 - South Avenue").putExtra("RouteDirection", "To St George");
		controller = Robolectric.buildActivity(StatenTransitProximityAlertActivity.class, intent).setup();
		return controller.get();
	}

	/**
	 * Types the radius as given and presses save, so empty or non-numeric text reaches the
	 * screen's own checks.
	 */
	private void setAlert(String radius) {
		((EditText) controller.get().findViewById(R.id.paradiusedittext)).setText(radius);
		controller.get().findViewById(R.id.pasavebutton).performClick();
		idle();
	}

	/** Plays a fix the given number of metres east of the stop (a degree of longitude is about 84.5 km there). */
	private static void moveTo(double metresEast) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(STOP_LATITUDE);
		// Only longitude changes: 120 m east adds 120 / 84500, about 0.00142 degrees, and 80 m
		// about 0.00095.
		fix.setLongitude(STOP_LONGITUDE + metresEast / 84500);
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		idle();
	}

	private static ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
	}

	/**
	 * Highest proximityalert _id; MAX over an empty table is null, which getInt reads as 0, so 0
	 * means no alert rows remain.
	 */
	private static int lastAlertId() {
		StatenTransitDbUtilities db = new StatenTransitDbUtilities(RuntimeEnvironment.getApplication()).open();
		Cursor max = db.getmaxidProximityAlert();
		max.moveToFirst();
		int id = max.getInt(0);
		max.close();
		db.close();
		return id;
	}

	@Test
	public void eachAlertFiresOnceWhenTheDeviceEntersItsRadius() {
		start(0);
		// The 100 m alert gets row id 1, since no alert rows exist before it.
		setAlert("100");
		assertEquals("Proximity Alert successfully set for Stop : St George Ferry", ShadowToast.getTextOfLatestToast());
		assertEquals(1, lastAlertId());
		// A second alert leaves the first one in force.
		setAlert("50");
		// 120 m is outside both the 100 m and the 50 m radius, so nothing fires.
		moveTo(120);
		assertEquals(0, notifications().size());
		// 80 m is inside only the 100 m radius: one notification, while the 50 m alert's row, id
		// 2, remains.
		moveTo(80);
		assertEquals("Proximity Alert. You are near Stop : St George Ferry", shadowOf(notifications().getNotification(89001)).getBigText());
		assertEquals(2, lastAlertId());
		// 40 m enters the 50 m radius too and posts a second notification; both rows are now
		// deleted, so the max id reads 0.
		moveTo(40);
		assertEquals(2, notifications().size());
		assertEquals(0, lastAlertId());
		((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		// Leaving and re-entering after the notifications were cleared posts nothing, because each
		// alert fired once and its row is gone.
		moveTo(120);
		moveTo(40);
		assertEquals(0, notifications().size());
		// Closing the screen releases its location updates.
		controller.pause().stop().destroy();
		// No location listener may stay registered once the screen is destroyed.
		assertTrue(shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void alertExpiresAfterFourHours() {
		start(0);
		setAlert("100");
		// 239 minutes is just under four hours, 240 minutes, so the alert still fires on entry.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(239));
		moveTo(80);
		assertEquals(1, notifications().size());
		setAlert("100");
		// After 241 minutes the second alert has expired: moving out to 120 m and back to 80 m
		// adds no notification.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(241));
		moveTo(120);
		moveTo(80);
		assertEquals(1, notifications().size());
	}

	@Test
	public void leavingTheRadiusPostsAndDeletesNothing() {
		start(0);
		setAlert("100");
		// A proximity broadcast for alert id 1 with KEY_PROXIMITY_ENTERING false goes straight to
		// the receiver.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.solsavel.StatenTransitProximityIntentReceiver")
				.putExtra(LocationManager.KEY_PROXIMITY_ENTERING, false).putExtra("StopName", "St George Ferry").putExtra("proximityid", 1));
		idle();
		// Leaving posts nothing and keeps the row, so the max id stays 1.
		assertEquals(0, notifications().size());
		assertEquals(1, lastAlertId());
	}

	@Test
	public void radiusMustBeANumber() {
		start(0);
		// An empty radius is rejected with its own toast; a word that is not a number fails with a
		// different toast; neither stores a row.
		setAlert("");
		assertEquals("Please enter a radius", ShadowToast.getTextOfLatestToast());
		setAlert("far");
		assertEquals("Failed to set proximity alert", ShadowToast.getTextOfLatestToast());
		assertEquals(0, lastAlertId());
	}

	@Test
	public void backKeyReturnsToTheScreenThatOpenedIt() {
		StatenTransitProximityAlertActivity screen = start(0);
		// ActivityFlag 0 sends the back key to the alert-location chooser, handing back the
		// favorites query.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent back = nextStarted();
		assertEquals("com.solsavel.StatenTransitSelectAlertLocationActivity", back.getAction());
		assertEquals("favorites", back.getStringExtra("BrowseFavQuery"));
		assertTrue(screen.isFinishing());
		// The first screen is destroyed here because the second start replaces the controller
		// field.
		controller.pause().stop().destroy();

		screen = start(1);
		// ActivityFlag 1 returns to the stop list, carrying the stop query and the route's tag,
		// name and direction.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		back = nextStarted();
		assertEquals("com.solsavel.StatenTransitLoadStopsActivity", back.getAction());
		assertEquals("stops", back.getStringExtra("BrowseStopQuery"));
		assertEquals("S40", back.getStringExtra("RouteTag"));
		assertEquals("S40 - South Avenue", back.getStringExtra("RouteName"));
		assertEquals("To St George", back.getStringExtra("RouteDirection"));
		assertTrue(screen.isFinishing());
	}
}
