package com.solsavel.statentransit;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The app's SQLite database: the feed's routes, each route's schedule choices (direction, service
 * class, schedule class), the stops and times of the schedule loaded last, and the proximity
 * alerts. Queries need open() first; the alert row methods open and close it themselves.
 */
public class StatenTransitDbUtilities {
	private static final String DATABASE_NAME = "statentransit.db";
	private static final int DATABASE_VERSION = 1;
	private DatabaseHelper dbhelper;
	private SQLiteDatabase db;

	public StatenTransitDbUtilities(Context context) {
		dbhelper = new DatabaseHelper(context);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE routes (_id INTEGER PRIMARY KEY AUTOINCREMENT, routename TEXT, routetag TEXT)");
			db.execSQL("CREATE TABLE routesschedule (_id INTEGER PRIMARY KEY AUTOINCREMENT, routetag TEXT, "
					+ "direction TEXT, serviceclass TEXT, scheduleclass TEXT)");
			// Trip 0 holds the header's stop names; each later trip holds its times in header order.
			db.execSQL("CREATE TABLE scheduletimes (_id INTEGER PRIMARY KEY AUTOINCREMENT, trip INTEGER, stoptext TEXT)");
			db.execSQL("CREATE TABLE proximityalert (_id INTEGER PRIMARY KEY AUTOINCREMENT, stopname TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public StatenTransitDbUtilities open() {
		db = dbhelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbhelper.close();
	}

	/** Every route in feed order; callers pass 0 and null. Column 0 is the name, column 1 the tag. */
	public Cursor getroutesData(int RouteId, String RouteTag) {
		return db.rawQuery("SELECT routename, routetag FROM routes ORDER BY _id", null);
	}

	/** Replaces the stored routes and their schedule choices in one transaction. */
	public void replaceRoutes(ArrayList<String[]> Routes, ArrayList<String[]> ScheduleChoices) {
		db.beginTransaction();
		try {
			db.delete("routes", null, null);
			db.delete("routesschedule", null, null);
			insertRows("INSERT INTO routes (routename, routetag) VALUES (?, ?)", Routes);
			insertRows("INSERT INTO routesschedule (routetag, direction, serviceclass, scheduleclass) VALUES (?, ?, ?, ?)",
					ScheduleChoices);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/** Replaces the stored schedule with rows of trip number and stop name or time. */
	public void replaceScheduleTimes(ArrayList<String[]> Rows) {
		db.beginTransaction();
		try {
			db.delete("scheduletimes", null, null);
			insertRows("INSERT INTO scheduletimes (trip, stoptext) VALUES (?, ?)", Rows);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	private void insertRows(String InsertSql, ArrayList<String[]> Rows) {
		for (String[] row : Rows) {
			db.execSQL(InsertSql, row);
		}
	}

	public Cursor getScheduleTimes() {
		return db.rawQuery("SELECT trip, stoptext FROM scheduletimes ORDER BY _id", null);
	}

	public Cursor getroutesscheduleDirectionCount(String RouteTag) {
		return countrouteschedule("direction", RouteTag);
	}

	public Cursor getroutesscheduleServiceClassCount(String RouteTag) {
		return countrouteschedule("serviceclass", RouteTag);
	}

	public Cursor getroutesscheduleClassCount(String RouteTag) {
		return countrouteschedule("scheduleclass", RouteTag);
	}

	public Cursor getroutesscheduleDirection(String RouteTag) {
		return getrouteschedule("direction", RouteTag);
	}

	public Cursor getroutesscheduleServiceClass(String RouteTag) {
		return getrouteschedule("serviceclass", RouteTag);
	}

	public Cursor getroutesscheduleClass(String RouteTag) {
		return getrouteschedule("scheduleclass", RouteTag);
	}

	private Cursor countrouteschedule(String Column, String RouteTag) {
		return db.rawQuery("SELECT COUNT(DISTINCT " + Column + ") FROM routesschedule WHERE routetag = ?",
				new String[] { RouteTag });
	}

	/** The distinct values of one column for the route, in the order the feed gave them. */
	private Cursor getrouteschedule(String Column, String RouteTag) {
		return db.rawQuery("SELECT " + Column + " FROM routesschedule WHERE routetag = ? GROUP BY " + Column
				+ " ORDER BY MIN(_id)", new String[] { RouteTag });
	}

	public void insertProximityAlertRow(String StopName) {
		open();
		ContentValues values = new ContentValues();
		values.put("stopname", StopName);
		db.insert("proximityalert", null, values);
		close();
	}

	public void deleteProximityAlert(int AlertId) {
		open();
		db.delete("proximityalert", "_id = ?", new String[] { String.valueOf(AlertId) });
		close();
	}

	public Cursor getmaxidProximityAlert() {
		return db.rawQuery("SELECT MAX(_id) FROM proximityalert", null);
	}
}
