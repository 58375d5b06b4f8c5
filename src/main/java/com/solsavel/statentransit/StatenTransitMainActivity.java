/*
 * Runs the home screen of a transit app. It shows a message board that cycles through per-route
 * bulletins, a rate-app button, a button that takes one location fix and hands it to a
 * save-favorite screen, and a menu that loads route data before opening route, tracking or arrival
 * screens. At start a background task loads the route list and then sets gvref.InitializeMessage
 * to 1. That releases a worker thread that walks the routes every 8 seconds, builds BulletinBody
 * and signals a main-thread Handler to show it. Stopping or destroying the activity sets the flag
 * to 2 and interrupts the thread, and a repeating broadcast alarm is scheduled only when no
 * matching pending broadcast exists yet.
 */
package com.solsavel.statentransit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.concurrent.TimeUnit;

public class StatenTransitMainActivity extends Activity {
	/**
	 * Replaced with a fresh instance by every route or message load; both background tasks and
	 * PrepareMessageBody assign it.
	 */
	private StatenTransitDbUtilities dbnew;
	private TextView tvfiller;
	private TextView tvfiller1;
	/**
	 * Written by the worker thread just before PrepareMessageBody reads it, together with
	 * RouteName.
	 */
	private String RouteTag;
	/**
	 * Shared state: InitializeMessage acts as a phase flag (0 loading, 1 cycling bulletins, 2
	 * stopped), while MessageText and the messagestopslist fields are filled by the feed utilities
	 * for the current route.
	 */
	private StatenTransitGlobalVariables gvref = new StatenTransitGlobalVariables();
	private String BulletinBody,RouteName,ServiceProvider;
	private Thread updateUIThread;
	private boolean alarmDReminderEvents;
	/**
	 * Picks the screen PrepareRouteData opens when done: 0 route selection, 1 vehicle tracking, 2
	 * real-time route selection; the menu handler sets it before starting each task.
	 */
	private int ActivityFlag = 0;
	private ProgressDialog dialog,prgdialog;
	private ImageView RateApp,SaveCurrentLoc;
	private LocationManager lm;
	private Criteria criteria;
	/**
	 * Last fix, narrowed to float, passed as extras to the save-favorite screen.
	 */
	private float favlatitude,favlongitude;
	LocationListener locationListener;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.actransit_main_layout);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// Starting at 0 keeps the worker thread idle until PrepareMessageRoutes finishes and sets
		// 1.
		gvref.InitializeMessage = 0;
		if(gvref.InitializeMessage == 0){
			PrepareMessageRoutes pmr = new PrepareMessageRoutes(this);
			pmr.execute();
		}
		tvfiller1 = (TextView) findViewById(R.id.textViewfiller1);
		// Html.fromHtml renders the u tag so the heading shows underlined.
		tvfiller1.setText(Html.fromHtml("<u>Message Board</u>"));
		tvfiller = (TextView) findViewById(R.id.textViewfiller2);
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    	locationListener = new MyLocationListener();
    	
    	criteria = new Criteria();
    	criteria.setAccuracy(Criteria.ACCURACY_FINE);
    	criteria.setPowerRequirement(Criteria.POWER_LOW);
    	criteria.setAltitudeRequired(false);
    	criteria.setBearingRequired(false);
    	criteria.setSpeedRequired(false);
    	criteria.setCostAllowed(true);
    	// With enabledOnly true only a currently enabled provider is returned; null means none
    	// fits, which the save-location button checks.
    	ServiceProvider = lm.getBestProvider(criteria, true);
    	        
		// Created on the main thread, so handleMessage runs there and may touch the TextView; the
		// worker thread only posts empty messages to it.
		final Handler handler = new Handler() {  
		 	public void handleMessage(Message msg) { 
		 		try{
			 		// Skips the update when the current route has no message text, so the board
			 		// keeps showing the previous bulletin.
			 		if(gvref.MessageText != null && !gvref.MessageText.equalsIgnoreCase("")){
			 			SetMessageBody(tvfiller);
			 		}
		 		}
		 		catch(Exception ex){
		 			ex.printStackTrace();
		 		}
		 	}
		};  
		updateUIThread = new Thread(new Runnable() {
		    public void run() {
		    	// The outer loop spins without sleeping while the flag is 0, and after one pass
		    	// over all routes begins the next pass, so bulletins cycle until the flag reaches
		    	// 2 or the thread is interrupted.
		    	while ((gvref.InitializeMessage < 2) && !Thread.currentThread().isInterrupted()) {
			    		if((gvref.InitializeMessage == 1) && !Thread.currentThread().isInterrupted()){
				    		// A fresh database handle per pass; the route rows supply the name
				    		// from column 0 and the tag from column 1.
				    		StatenTransitDbUtilities dbobj = new StatenTransitDbUtilities(StatenTransitMainActivity.this);
				    		dbobj.open();
				    		Cursor curroutes = dbobj.getroutesData(0, null);
				    		curroutes.moveToFirst();
				    		for(int i = 0; i<curroutes.getCount(); i++){
				    			try {
					    			// Each route stays on screen for 8 seconds, so with 5 routes a
					    			// full cycle takes about 40 seconds.
					    			TimeUnit.SECONDS.sleep(8);
						    		RouteTag = curroutes.getString(1);
						    		RouteName = curroutes.getString(0);
						    		PrepareMessageBody();
						    		if(!Thread.currentThread().isInterrupted()){
						    			// Checked again because onStop may interrupt the thread
						    			// while PrepareMessageBody is running.
						    			handler.sendEmptyMessage(0);
						    		}
						    		curroutes.moveToNext();
				    			}
								catch (InterruptedException e) {
									dbobj.close();
									e.printStackTrace();
									// Sleep clears the interrupt status when it throws, so it is
									// set again for the loop conditions to see.
									Thread.currentThread().interrupt();
								}
				    		}
				    		curroutes.close();
				    		dbobj.close();
				    	}
		    }
		    	// Drops any bulletin still queued so it is not applied after the activity stops.
		    	handler.removeCallbacksAndMessages(null);
		    }
		});
		updateUIThread.start();
		
		RateApp = (ImageView) findViewById(R.id.rateimageView);
		RateApp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				String RatingText = "Thank you for rating the app.\nDo you want to continue ?";
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(StatenTransitMainActivity.this);
				// Setting Dialog Title
				alertDialog.setTitle("Rate App");
				// Setting Dialog Message
				alertDialog.setMessage(RatingText);
				// Setting Yes Button
				alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Opens the app's store listing through ACTION_VIEW, leaving the choice of
						// viewer to the system.
						Intent i = new Intent(Intent.ACTION_VIEW,
								Uri.parse("https://play.google.com/store/apps/details?id=com.solsavel.statentransit&hl=en"));
							startActivity(i);
						}
					});
				alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
					 public void onClick(DialogInterface dialog, int which) {
						 dialog.dismiss();                            
					 }
				}); 
				
				final AlertDialog alert = alertDialog.create();
				alert.show();
			}
		});
		
		SaveCurrentLoc = (ImageView) findViewById(R.id.savecurrentlocationView);
		SaveCurrentLoc.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				final String DisclaimerText = "Application user will have full privileges for saving and managing geo locations of "
						+ "his or her favorite places.Therefore, user will be solely accountable for the confidentiality and maintenance of such"
						+ " data.Under no circumstances, can any third party or the developer, be held responsible for any damage arising out of"
						+ " theft or loss of such geo location data.";
				// Without a provider no fix can be requested, so only a toast is shown.
				if(ServiceProvider != null){
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(StatenTransitMainActivity.this);

					// Setting Dialog Title
					alertDialog.setTitle("DISCLAIMER:Save Current Location");
					
					// Setting Dialog Message
					alertDialog.setMessage(DisclaimerText);
					
					// Setting OK Button
					alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							prgdialog = new ProgressDialog(StatenTransitMainActivity.this);
							prgdialog.setMessage("Acquiring Geo Location..Please Wait");
							prgdialog.show();
							// Marks that the user asked for a fix; onLocationChanged ignores
							// updates while it is 0.
							savefavlocationflag = 1;
							// A null looper delivers the single callback on the calling thread's
							// looper, here the main thread, so the listener may dismiss dialogs
							// and start activities.
							lm.requestSingleUpdate(ServiceProvider, locationListener, null);
						}
					});
					 
					// Showing Alert Message
					final AlertDialog alert = alertDialog.create();
					alert.show();
				}
				else{
					Toast.makeText(getApplicationContext(), "No services active to acquire geo location", Toast.LENGTH_SHORT).show();
				}
				
			}
		});
		
		// FLAG_NO_CREATE makes getBroadcast return null instead of creating an intent, so this
		// tells whether the alarm's pending intent already exists from an earlier launch.
		alarmDReminderEvents = (PendingIntent.getBroadcast(this, 0, new Intent("com.solsavel.StatenTransitDReminderNotificationReceiver"), 
				PendingIntent.FLAG_NO_CREATE) != null);
		if (alarmDReminderEvents == false) {
			final int alarmType = AlarmManager.RTC_WAKEUP;
	        // INTERVAL_FIFTEEN_MINUTES is 900000 ms; divided by 30 it gives 30000 ms, used as both
	        // the trigger time and the repeat interval.
	        final long timeOrLengthofWait = AlarmManager.INTERVAL_FIFTEEN_MINUTES / 30; // 30 seconds	        
	        String ALARM_ACTION = "com.solsavel.StatenTransitDReminderNotificationReceiver";
	        Intent intentToFire = new Intent(ALARM_ACTION);
	        PendingIntent alarmIntent = PendingIntent.getBroadcast(getBaseContext(), 0, intentToFire, 0);
	        AlarmManager alarmManager = (AlarmManager)getSystemService(ALARM_SERVICE);  
	        // RTC_WAKEUP wakes the device for each broadcast.
	        alarmManager.setRepeating(alarmType, timeOrLengthofWait, timeOrLengthofWait, alarmIntent);
		}
		
	}
	
    /**
     * Stays 0 until the user confirms the save dialog.
     */
    private int savefavlocationflag = 0;
    
    private class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location loc) {
        	try{
	        	if((loc != null) && (savefavlocationflag != 0)){
	        		if(prgdialog.isShowing()){
	        			prgdialog.dismiss();
	        		}
	    			favlatitude = (float) loc.getLatitude();
		            favlongitude = (float) loc.getLongitude();
		            // Exact zero for both coordinates is taken as a failed fix rather than a real
		            // position, so nothing is saved.
		            if((favlatitude == 0) && (favlongitude == 0)){
		            	Toast.makeText(getApplicationContext(), "Could not acquire geo location.Position cannot be saved.", Toast.LENGTH_LONG).show();
		            }
		            else{
		            	Intent i = new Intent("com.solsavel.StatenTransitSaveFavoriteLocationActivity");
			            i.putExtra("FavoriteLatitude", favlatitude);
			            i.putExtra("FavoriteLongitude", favlongitude);
			            startActivity(i);
			            //removelisteners are implemented on onDestroy()
		            }
		        }
        	}
			catch(Exception ex){
				ex.printStackTrace();
			}
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

    } 
	
    /**
     * Loads the route list in the background on launch. Its only effect on this screen is setting
     * InitializeMessage to 1 in onPostExecute, on the main thread, which starts the bulletin
     * cycle.
     */
    private class PrepareMessageRoutes extends AsyncTask<Void, Object, String> {
		private String task = "Success";
		private StatenTransitMainActivity activityref;
		public PrepareMessageRoutes(StatenTransitMainActivity activityref){
			this.activityref = activityref;
		}
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected String doInBackground(Void... params) {
			// Errors are printed and swallowed, so the task returns "Success" and onPostExecute
			// still sets the flag when the load fails.
			try{
				try{
					dbnew = new StatenTransitDbUtilities(StatenTransitMainActivity.this);
					StatenTransitFeedUtilities proutefeedobj = new StatenTransitFeedUtilities(dbnew,gvref);
					proutefeedobj.RoutesWrapper(null);
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
			}
			catch(Throwable th){
				
			}
			return task;
		}	
		@Override 
		protected void onProgressUpdate(Object... params) { 
			
		}
		@Override
		protected void onPostExecute(String result) {
			gvref.InitializeMessage = 1;
		}		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
	}
	@Override
	public void onPause() {
		super.onPause();
		// Cancels a pending single fix when leaving the screen, so the listener does not fire
		// while the activity is paused.
		lm.removeUpdates(locationListener);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		lm.removeUpdates(locationListener);
		// Setting 2 together with the interrupt ends the worker thread's outer loop.
		gvref.InitializeMessage = 2;
		try{
			if(updateUIThread != null){
				updateUIThread.interrupt();
			}
		}
		catch(Exception ex){
			
		}
		finish();
	}
	
	@Override
	public void onStop() {
	    super.onStop();
	    lm.removeUpdates(locationListener);
	    // Performs the same stop as onDestroy, since onStop runs first. The thread is started only
	    // in onCreate, so after returning the board keeps its last bulletin.
	    gvref.InitializeMessage = 2;
		try{
			if(updateUIThread != null){
				updateUIThread.interrupt();
			}
		}
		catch(Exception ex){
			
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Above API 10 a single action-bar icon toggles a menu fragment; older versions inflate a
		// classic options menu handled by the switch in MenuChoice.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
	        CreateMenu(menu);
	    }
		else{
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.actransit_menu, menu);			
		}
		return true;
	}
	
	@SuppressLint("NewApi")
	private void CreateMenu(Menu menu)
    {
        MenuItem mnu_icon = menu.add(0, 0, 0, "Menu_Icon");
        {
            mnu_icon.setIcon(R.drawable.menuicon);
            // SHOW_AS_ACTION_ALWAYS needs API 11, hence the NewApi suppression and the version
            // check in the caller.
            mnu_icon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return MenuChoice(item);
	}
	
	@SuppressLint("NewApi")
	private boolean MenuChoice(MenuItem item) {
		boolean flag;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			// findFragmentByTag returns null when the menu is not shown; isVisible then throws and
			// the catch adds the fragment.
			StatenTransitMenuFragmentActivity menufragment = (StatenTransitMenuFragmentActivity) 
					getFragmentManager().findFragmentByTag("MENU_FRAGMENT");
			try {
				if (menufragment.isVisible()) {
					FragmentManager fragmentManager = getFragmentManager();
		            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		            fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
		            fragmentTransaction.remove(menufragment);
		            fragmentTransaction.commit();
				} 
				else {
					FragmentManager fragmentManager = getFragmentManager();
					FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
					StatenTransitMenuFragmentActivity menufragmt = new StatenTransitMenuFragmentActivity();
					// Adding into android.R.id.content overlays the menu on the whole content
					// area, under the tag used for the lookup above.
					fragmentTransaction.add(android.R.id.content, menufragmt, "MENU_FRAGMENT");
					fragmentTransaction.commit();
				}
			} catch (Exception e) {
				FragmentManager fragmentManager = getFragmentManager();
				FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
				fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
				StatenTransitMenuFragmentActivity menufragmt = new StatenTransitMenuFragmentActivity();
				fragmentTransaction.add(android.R.id.content, menufragmt, "MENU_FRAGMENT");
				fragmentTransaction.commit();
			}
			flag = true;
		} else {
			switch (item.getItemId()) {
			case R.id.rtarrivals:
				ActivityFlag = 2;
				// The flag is set before execute so onPostExecute knows which screen to open.
				PrepareRouteData prdd = new PrepareRouteData(this);
	    		prdd.execute();
				flag = true;
				break;
				
			case R.id.managefavorites:
				Intent i = new Intent("com.solsavel.StatenTransitManageFavoriteLocationsActivity");
				startActivity(i);
				// Finishing here means the new screen replaces this one instead of stacking on it.
				finish();
				flag = true;
				break;
				
			case R.id.viewfavorites:
				Intent mapIntent = new Intent("com.solsavel.StatenTransitDisplayMapActivity");
				startActivity(mapIntent);
				flag = true;
				break;
				
			case R.id.setproximityalert:
				Intent alertIntent = new Intent("com.solsavel.StatenTransitSelectAlertLocationActivity");
				startActivity(alertIntent);
				finish();
				flag = true;
				break;
				
			case R.id.routeschedule:
				ActivityFlag = 0;
				PrepareRouteData prod = new PrepareRouteData(this);
	    		prod.execute();
				flag = true;
				break;
				
			case R.id.vehicletracking:
				ActivityFlag = 1;
				PrepareRouteData pd = new PrepareRouteData(this);
	    		pd.execute();
				flag = true;
				break;
			case R.id.exit:					   
				  Intent homeIntent = new Intent(Intent.ACTION_MAIN);
				  homeIntent.addCategory( Intent.CATEGORY_HOME );
				  homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				  startActivity(homeIntent);	 
				  finish();
				  // Ends the process after sending the user to the home screen, so the lines after
				  // it do not run.
				  System.exit(0);
				  flag = true;
				  break;
			default:
				flag = false;
			}
		}
		return flag;
	}
	
	/**
	 * Does the same load as PrepareMessageRoutes but behind a progress dialog, then opens the
	 * screen chosen by ActivityFlag and finishes this activity.
	 */
	private class PrepareRouteData extends AsyncTask<Void, Object, String> {
		private String task = "Success";
		private StatenTransitMainActivity activityref;
		public PrepareRouteData(StatenTransitMainActivity activityref){
			this.activityref = activityref;
		}
		@Override
		protected void onPreExecute() {
			// Uses activityref as the dialog's context; the dialog goes into the outer field so
			// onPostExecute can dismiss it.
			dialog = new ProgressDialog(activityref);
			dialog.setMessage("Loading Route List..Please Wait");
			dialog.show();
		}
		@Override
		protected String doInBackground(Void... params) {
			try{
				try{
					dbnew = new StatenTransitDbUtilities(StatenTransitMainActivity.this);
					StatenTransitFeedUtilities proutefeedobj = new StatenTransitFeedUtilities(dbnew,gvref);
					proutefeedobj.RoutesWrapper(null);
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
			}
			catch(Throwable th){
				
			}
			return task;
		}	
		@Override 
		protected void onProgressUpdate(Object... params) { 
			
		}
		@Override
		protected void onPostExecute(String result) {
			if(dialog.isShowing()){
				dialog.dismiss();
			}
			// Any other ActivityFlag value only dismisses the dialog and stays on this screen.
			if(ActivityFlag==0){
				Intent i = new Intent("com.solsavel.StatenTransitRouteSelectionActivity");
				startActivity(i);
				finish();
			}
			else if(ActivityFlag==1){
				Intent i = new Intent("com.solsavel.StatenTransitVehicleTrackActivity");
				startActivity(i);
				finish();
			}
			else if(ActivityFlag==2){
				Intent i = new Intent("com.solsavel.StatenTransitRealTimeRouteSelectionActivity");
				startActivity(i);
				finish();
			}
		}
		
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key so it neither closes nor leaves this screen; other keys get the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {   
        	return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }
	
	/**
	 * Runs on the worker thread: it fetches messages for RouteTag into gvref, then joins the stops
	 * one per line. Example: name R1, text T, stops A and B with count 2 gives "Route Name :
	 * R1\n\nT\n\nAffected Stops : \n\nA\nB\n".
	 */
	public void PrepareMessageBody(){
		try{
			String StopsList = "";
			dbnew = new StatenTransitDbUtilities(StatenTransitMainActivity.this);
			StatenTransitFeedUtilities proutefeedobj = new StatenTransitFeedUtilities(dbnew,gvref);
			proutefeedobj.MessagesRoutesWrapper(RouteTag);
			for(int i = 0; i < gvref.messagestopslist.size(); i++){
				StopsList = StopsList + gvref.messagestopslist.get(i) + "\n";
			}
			BulletinBody = "Route Name : " + RouteName + "\n\n" + gvref.MessageText;
			// The stop section is added only when the count field is positive, although the list
			// text is built above in every case.
			if(gvref.MessagesStopsListCount > 0){
				BulletinBody = BulletinBody + "\n\n" + "Affected Stops : " + "\n\n" + StopsList;
			}
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
		
	}
	
	public void SetMessageBody(TextView tv){
		try{
			// Called on the UI thread from the handler; shows whatever BulletinBody the worker
			// built last.
			tv.setText(BulletinBody);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}		
	}
	
}
