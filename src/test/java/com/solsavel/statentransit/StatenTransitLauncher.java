package com.solsavel.statentransit;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric: creates the main screen and prints its message board each time
 * it changes, for about 30 seconds. Surefire runs it only when asked (README, start command).
 */
@RunWith(RobolectricTestRunner.class)
public class StatenTransitLauncher {
	@Test
	public void start() throws Exception {
		ActivityController<StatenTransitMainActivity> controller = Robolectric.buildActivity(StatenTransitMainActivity.class).setup();
		TextView title = controller.get().findViewById(R.id.textViewfiller1);
		TextView board = controller.get().findViewById(R.id.textViewfiller2);
		String shown = "";
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!board.getText().toString().equals(shown)) {
				shown = board.getText().toString();
				System.out.println("==== " + title.getText() + " ====\n" + shown + "\n");
			}
		}
		controller.pause().stop().destroy();
	}
}
