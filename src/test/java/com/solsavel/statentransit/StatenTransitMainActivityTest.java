/*
 * Robolectric tests of the main screen: its rotating route message board, the rate-app dialog,
 * saving the current location through a disclaimer and a simulated fix, the repeating reminder
 * alarm and the back key. Each test builds screens through start(), which records their
 * controllers so the @After method can take every one down. Screens are driven by clicks and
 * dialog buttons, and each test checks the Intent an action starts, or that none starts.
 */
package com.solsavel.statentransit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class StatenTransitMainActivityTest extends StatenTransitTestBase {
	/**
	 * Every controller built by start(), kept so each screen can be destroyed after the test.
	 */
	private final List<ActivityController<StatenTransitMainActivity>> started = new ArrayList<>();

	private StatenTransitMainActivity start() {
		ActivityController<StatenTransitMainActivity> controller = Robolectric.buildActivity(StatenTransitMainActivity.class).setup();
		started.add(controller);
		return controller.get();
	}

	/**
	 * Takes each screen built through pause, stop and destroy, so its background message loop ends
	 * with the test instead of rewriting the board during the next one.
	 */
	@After
	public void stopMessageThreads() {
		for (ActivityController<StatenTransitMainActivity> controller : started) {
			controller.pause().stop().destroy();
		}
	}

	@Test
	public void messageBoardCyclesThroughRouteMessages() throws Exception {
		TextView board = start().findViewById(R.id.textViewfiller2);
		List<String> shown = new ArrayList<String>();
		// Records every text the board shows, in order, so the test counts real changes instead of
		// sampling the board.
		board.addTextChangedListener(new android.text.TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				shown.add(s.toString());
			}
			public void afterTextChanged(android.text.Editable s) {}
		});
		// Waits up to 40 seconds, long enough for the board to pass S40 and S44 before it reaches
		// S62.
		waitFor(() -> board.getText().toString().startsWith("Route Name : S62"), 40000);
		// S44 has no message, so the S40 bulletin stays until S62's turn.
		assertEquals(2, shown.size());
		// A route with affected stops shows the message, a blank line, the Affected Stops heading
		// and one line per stop title; S62 has no stops, so its text ends after the message.
		assertEquals("Route Name : S40 - South Avenue\n\nBuses detour around Richmond Terrace roadwork.\n\nAffected Stops : \n\n"
				+ "Richmond Ter / Jersey St\nRichmond Ter / Broadway\n", shown.get(0));
		assertEquals("Route Name : S62 - Victory Boulevard\n\nExpect delays on Victory Boulevard this evening.", shown.get(1));
	}

	@Test
	public void rateAppYesOpensTheStoreAndNoOnlyCloses() {
		StatenTransitMainActivity activity = start();
		activity.findViewById(R.id.rateimageView).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rate App", shadowOf(dialog).getTitle());
		// The negative button only dismisses the dialog and starts no Intent.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertNull(nextStarted());

		activity.findViewById(R.id.rateimageView).performClick();
		// The positive button opens the app's store page with ACTION_VIEW.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		Intent store = nextStarted();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals("https://play.google.com/store/apps/details?id=com.solsavel.statentransit&hl=en", store.getDataString());
	}

	/** Taps save location, accepts the disclaimer and plays one fix through the location provider. */
	private ProgressDialog saveLocationWithFix(double latitude, double longitude) {
		start().findViewById(R.id.savecurrentlocationView).performClick();
		AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("DISCLAIMER:Save Current Location", shadowOf(disclaimer).getTitle());
		disclaimer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// Accepting the disclaimer shows a progress dialog that waits for the first fix.
		ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// The shadow LocationManager hands the fix to the screen's location listener.
		shadowOf(lm).simulateLocation(fix);
		idle();
		return progress;
	}

	@Test
	public void saveCurrentLocationHandsTheFixOn() {
		ProgressDialog progress = saveLocationWithFix(40.6437, -74.0736);
		assertFalse(progress.isShowing());
		Intent save = nextStarted();
		assertEquals("com.solsavel.StatenTransitSaveFavoriteLocationActivity", save.getAction());
		// Coordinates travel as float extras, so the expected values are float literals compared
		// with zero tolerance; 40.6437 rounds to the same float on both sides.
		assertEquals(40.6437f, save.getFloatExtra("FavoriteLatitude", 0), 0f);
		assertEquals(-74.0736f, save.getFloatExtra("FavoriteLongitude", 0), 0f);
	}

	@Test
	public void aFixAtZeroZeroIsNotSaved() {
		// A fix at latitude 0 and longitude 0 counts as no location: the screen warns with a toast
		// and opens nothing.
		saveLocationWithFix(0, 0);
		assertEquals("Could not acquire geo location.Position cannot be saved.", ShadowToast.getTextOfLatestToast());
		assertNull(nextStarted());
	}

	@Test
	public void withLocationOffSavingIsRefused() {
		// With location disabled before the screen starts, the save button refuses at once and
		// shows no disclaimer.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		start().findViewById(R.id.savecurrentlocationView).performClick();
		assertEquals("No services active to acquire geo location", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reminderAlarmIsScheduledOnlyOnce() {
		start();
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		// The first start schedules one repeating alarm every 30000 ms, 30 seconds, whose
		// PendingIntent broadcasts the reminder receiver's action.
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
		assertEquals(30000, alarm.getIntervalMs());
		assertEquals("com.solsavel.StatenTransitDReminderNotificationReceiver", shadowOf(alarm.operation).getSavedIntent().getAction());
		start();
		// A second start leaves the same single alarm object in place instead of adding or
		// replacing one.
		assertEquals(1, alarms.getScheduledAlarms().size());
		assertSame(alarm, alarms.getScheduledAlarms().get(0));
	}

	@Test
	public void backKeyIsConsumed() {
		StatenTransitMainActivity activity = start();
		// Both halves of the back key are sent, and the screen must still not be finishing
		// afterwards.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertFalse(activity.isFinishing());
	}
}
