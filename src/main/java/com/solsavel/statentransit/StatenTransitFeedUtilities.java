package com.solsavel.statentransit;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

/**
 * Reads the transit feed (the NextBus XML shape: commands routeList, schedule and messages, the
 * route given as r=) at StatenTransitGlobalVariables.FeedUrl, and stores what it reads through
 * StatenTransitDbUtilities or in the global variables.
 */
public class StatenTransitFeedUtilities {
	private StatenTransitDbUtilities dbref;
	private StatenTransitGlobalVariables gvref;

	public StatenTransitFeedUtilities(StatenTransitDbUtilities dbref, StatenTransitGlobalVariables gvref) {
		this.dbref = dbref;
		this.gvref = gvref;
	}

	/** Fetches one command's answer whole, then hands back a parser over it. */
	private XmlPullParser Feed(String Query) throws IOException, XmlPullParserException {
		HttpURLConnection conn = (HttpURLConnection) new URL(gvref.FeedUrl + "?" + Query).openConnection();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			InputStream in = conn.getInputStream();
			byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				body.write(buffer, 0, n);
			}
		} finally {
			conn.disconnect();
		}
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new StringReader(body.toString("UTF-8")));
		return parser;
	}

	private String RouteQuery(String Command, String RouteTag) throws IOException {
		return "command=" + Command + "&r=" + URLEncoder.encode(RouteTag, "UTF-8");
	}

	/**
	 * Replaces the stored routes with the feed's route list, and each route's directions, service
	 * classes and schedule classes with those its schedule lists. Callers pass null: every route
	 * is loaded.
	 */
	public void RoutesWrapper(String RouteTag) throws IOException, XmlPullParserException {
		ArrayList<String[]> routes = new ArrayList<String[]>();
		XmlPullParser parser = Feed("command=routeList");
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && parser.getName().equals("route")) {
				routes.add(new String[] { parser.getAttributeValue(null, "title"), parser.getAttributeValue(null, "tag") });
			}
		}
		ArrayList<String[]> choices = new ArrayList<String[]>();
		for (String[] route : routes) {
			parser = Feed(RouteQuery("schedule", route[1]));
			for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
				if (event == XmlPullParser.START_TAG && parser.getName().equals("route")) {
					choices.add(new String[] { route[1], parser.getAttributeValue(null, "direction"),
							parser.getAttributeValue(null, "serviceClass"), parser.getAttributeValue(null, "scheduleClass") });
				}
			}
		}
		dbref.open();
		try {
			dbref.replaceRoutes(routes, choices);
		} finally {
			dbref.close();
		}
	}

	/**
	 * Puts the route's message into MessageText ("" when it has none), and the names of the stops
	 * it affects into messagestopslist, their number into MessagesStopsListCount.
	 */
	public void MessagesRoutesWrapper(String RouteTag) throws IOException, XmlPullParserException {
		gvref.MessageText = "";
		gvref.messagestopslist.clear();
		gvref.MessagesStopsListCount = 0;
		XmlPullParser parser = Feed(RouteQuery("messages", RouteTag));
		String text = "";
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event == XmlPullParser.START_TAG && parser.getName().equals("text")) {
				text = text + (text.length() > 0 ? "\n" : "") + parser.nextText().trim();
			} else if (event == XmlPullParser.START_TAG && parser.getName().equals("stop")) {
				gvref.messagestopslist.add(parser.getAttributeValue(null, "title"));
			}
		}
		gvref.MessageText = text;
		gvref.MessagesStopsListCount = gvref.messagestopslist.size();
	}

	/**
	 * Stores the header's stops and the times of each trip of the schedule block that matches the
	 * three choices, in place of an earlier call's rows.
	 */
	public void RoutesScheduleWrapper(String RouteTag, String Direction, String ServiceClass, String ScheduleClass)
			throws IOException, XmlPullParserException {
		ArrayList<String[]> rows = new ArrayList<String[]>();
		XmlPullParser parser = Feed(RouteQuery("schedule", RouteTag));
		boolean chosen = false;
		int trip = 0;
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG) {
				continue;
			}
			if (parser.getName().equals("route")) {
				chosen = parser.getAttributeValue(null, "direction").equals(Direction)
						&& parser.getAttributeValue(null, "serviceClass").equals(ServiceClass)
						&& parser.getAttributeValue(null, "scheduleClass").equals(ScheduleClass);
			} else if (chosen && parser.getName().equals("tr")) {
				trip++;
			} else if (chosen && parser.getName().equals("stop")) {
				rows.add(new String[] { String.valueOf(trip), parser.nextText().trim() });
			}
		}
		dbref.open();
		try {
			dbref.replaceScheduleTimes(rows);
		} finally {
			dbref.close();
		}
	}

	/**
	 * An HTML page of the stored schedule: the route name and the three choices, then a table with
	 * a header row of stop names and one row of times per trip.
	 */
	public String Preparehtmlschedule(String RouteName, String RouteTag, String Direction, String ServiceClass,
			String ScheduleClass) {
		StringBuilder html = new StringBuilder("<html><body><h3>" + TextUtils.htmlEncode(RouteName) + "</h3><p>Direction : "
				+ TextUtils.htmlEncode(Direction) + "<br/>Service Class : " + TextUtils.htmlEncode(ServiceClass)
				+ "<br/>Schedule Class : " + TextUtils.htmlEncode(ScheduleClass) + "</p><table border=\"1\">");
		dbref.open();
		Cursor cursor = dbref.getScheduleTimes();
		int trip = -1;
		while (cursor.moveToNext()) {
			if (cursor.getInt(0) != trip) {
				html.append(trip == -1 ? "<tr>" : "</tr><tr>");
				trip = cursor.getInt(0);
			}
			String cell = TextUtils.htmlEncode(cursor.getString(1));
			html.append(trip == 0 ? "<th>" + cell + "</th>" : "<td>" + cell + "</td>");
		}
		cursor.close();
		dbref.close();
		html.append(trip == -1 ? "</table></body></html>" : "</tr></table></body></html>");
		return html.toString();
	}
}
