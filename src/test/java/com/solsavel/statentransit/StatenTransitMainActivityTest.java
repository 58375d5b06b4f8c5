package com.solsavel.statentransit;

import static org.junit.Assert.assertEquals;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class StatenTransitMainActivityTest extends StatenTransitTestBase {

	@Test
	public void messageBoardCyclesThroughRouteMessages() throws Exception {
		ActivityController<StatenTransitMainActivity> controller = Robolectric.buildActivity(StatenTransitMainActivity.class).setup();
		TextView board = controller.get().findViewById(R.id.textViewfiller2);
		List<String> shown = new ArrayList<String>();
		board.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				shown.add(s.toString());
			}
			public void afterTextChanged(Editable s) {}
		});
		waitFor(() -> board.getText().toString().startsWith("Route Name : S62"), 40000);
		controller.pause().stop().destroy();
		// S44 has no message, so the S40 bulletin stays until S62's turn.
		assertEquals(2, shown.size());
		assertEquals("Route Name : S40 - South Avenue\n\nBuses detour around Richmond Terrace roadwork.\n\nAffected Stops : \n\n"
				+ "Richmond Ter / Jersey St\nRichmond Ter / Broadway\n", shown.get(0));
		assertEquals("Route Name : S62 - Victory Boulevard\n\nExpect delays on Victory Boulevard this evening.", board.getText().toString());
	}
}
