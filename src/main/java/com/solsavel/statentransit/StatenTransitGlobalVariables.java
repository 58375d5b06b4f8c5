package com.solsavel.statentransit;

import java.util.ArrayList;

/**
 * Values that one screen's tasks and threads share: the message board's stage and the bulletin
 * that StatenTransitFeedUtilities fills for one route.
 */
public class StatenTransitGlobalVariables {
	/**
	 * 0 while the route feed loads, 1 once it is loaded, 2 after the screen stops. The message
	 * thread reads it while the main thread writes it, so it is volatile.
	 */
	public volatile int InitializeMessage = 0;
	public String MessageText = "";
	public ArrayList<String> messagestopslist = new ArrayList<String>();
	public int MessagesStopsListCount = 0;
	/** Base address of the transit feed; the system property statentransit.feed sets it. */
	public String FeedUrl = System.getProperty("statentransit.feed", "http://localhost:8080/service/publicXMLFeed");
}
