/*
 * Screen where the user enters a radius and registers a system proximity alert for one stop whose
 * name, coordinates and origin arrive as intent extras. On save, setProximityAlert parses the
 * radius and starts location updates through a listener that ignores its callbacks. It then
 * inserts a database row for the stop, reads back its id and registers a broadcast PendingIntent
 * keyed by that id, which StatenTransitProximityIntentReceiver later receives and cancels. The
 * options menu either toggles the shared menu fragment (API 11 and above) or offers the same
 * entries directly, three of which refresh route data through PrepareRouteData before opening a
 * screen.
 */
package com.solsavel.statentransit;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class StatenTransitProximityAlertActivity extends Activity{
	
	/**
	 * First holds the launching screen for the back key: 0 returns to alert-location selection, 1
	 * to the route's stop list. Menu route entries overwrite it with 0, 1 or 2 as the target read
	 * by PrepareRouteData.
	 */
	private int ActivityFlag;
	private String FavQuery;
	
	private EditText Radiuset;
	private Button savebt;

	private String kstopname,radiusetvalue;
	private float klat,klon;
	private int kpid;
	private StatenTransitDbUtilities dbnew;
	private ProgressDialog dialog;
	private StatenTransitGlobalVariables gvref=new StatenTransitGlobalVariables();
	private LocationManager lm;
	private  MyLocationListener locationListener;
	private Criteria criteria;
	private String ServiceProvider;
	
	private int proximitynotificationid;
	
	private String StopQuery,RouteTag,RouteName,RouteDirection;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.proximityalert_layout);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		FavQuery=getIntent().getStringExtra("BrowseFavQuery");
		
		kstopname=getIntent().getStringExtra("StopName");
		// Missing coordinate extras default to 0, so an intent without them yields an alert
		// centred at latitude 0, longitude 0.
		klat=getIntent().getFloatExtra("Latitude", 0);
		klon=getIntent().getFloatExtra("Longitude", 0);
		kpid=getIntent().getIntExtra("PKID", 0);
		
		ActivityFlag=getIntent().getIntExtra("ActivityFlag", 0);
		
		RouteTag=getIntent().getStringExtra("RouteTag");
		RouteName=getIntent().getStringExtra("RouteName");
		RouteDirection=getIntent().getStringExtra("RouteDirection");
		StopQuery=getIntent().getStringExtra("BrowseStopQuery");
		
		Radiuset=(EditText)findViewById(R.id.paradiusedittext);
		savebt=(Button)findViewById(R.id.pasavebutton);
		
		savebt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				setProximityAlert();
			}
		});
	}
	
	private void setProximityAlert()
	{
		radiusetvalue=Radiuset.getText().toString();
		// An empty field gets the radius prompt. Non-numeric text such as "1a" makes parseInt
		// throw before anything is registered, ending in the failure toast.
		if(radiusetvalue!=null&&!radiusetvalue.equalsIgnoreCase(""))
		{
			try
			{
				// addProximityAlert takes the radius in metres, so an entry of "150" gives a 150 m
				// circle around the stop.
				int radiusinint=Integer.parseInt(radiusetvalue);
				
				lm=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
				
				// The listener is created once and reused on later saves; onDestroy relies on this
				// single field to remove it.
				if(locationListener==null)
				{
					locationListener=new MyLocationListener();
				}
				
				criteria=new Criteria();
				criteria.setAccuracy(Criteria.ACCURACY_FINE);
				criteria.setPowerRequirement(Criteria.POWER_LOW);
				criteria.setAltitudeRequired(false);
				criteria.setBearingRequired(false);
				criteria.setSpeedRequired(false);
				criteria.setCostAllowed(true);
				// Passing true restricts the choice to providers that are currently enabled.
				ServiceProvider=lm.getBestProvider(criteria, true);
				// Requests fixes every 60000 ms (one minute) or every 10 m of movement. The
				// listener ignores every callback; onDestroy removes it.
				lm.requestLocationUpdates(ServiceProvider, 60000, 10, locationListener);
				
				StatenTransitDbUtilities dbnew=new StatenTransitDbUtilities(this);
				
				dbnew.insertProximityAlertRow(kstopname);
				
				dbnew.open();
				// The first column of this query is taken as the id of the row just inserted, so
				// this relies on the insert producing the highest id. That id becomes the
				// PendingIntent request code here and, in the receiver, both the notification id
				// (89000 plus the id) and the row to delete.
				Cursor curmaxid=dbnew.getmaxidProximityAlert();
				curmaxid.moveToFirst();
				proximitynotificationid=curmaxid.getInt(0);
				curmaxid.close();
				dbnew.close();
				
				Intent intent=new Intent("com.solsavel.StatenTransitProximityIntentReceiver");
				intent.putExtra("StopName", kstopname);
				intent.putExtra("proximityid", proximitynotificationid);
				// Extras do not count when intents are matched, so the alert's id is the request
				// code; each alert keeps its own pending intent. The receiver rebuilds this exact
				// intent to remove the alert.
				PendingIntent proximityIntent=PendingIntent.getBroadcast(this, proximitynotificationid, intent, PendingIntent.FLAG_CANCEL_CURRENT);
				
				// 14400000 ms is 4 hours (14400000 / 3600000); after that the system drops the
				// alert if it has not fired. The float coordinates widen to the double parameters.
				lm.addProximityAlert(klat, klon, radiusinint, 14400000, proximityIntent);
				
				Toast.makeText(getApplicationContext(), "Proximity Alert successfully set for Stop : "+kstopname, Toast.LENGTH_LONG).show();
			}
			catch(Exception e)
			{
				Toast.makeText(getApplicationContext(), "Failed to set proximity alert", Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
		}
		else
		{
			Toast.makeText(getApplicationContext(), "Please enter a radius", Toast.LENGTH_SHORT).show();
		}
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
		// locationListener is set only inside setProximityAlert, after lm has been assigned, so lm
		// is non-null whenever removeUpdates runs here.
		if(locationListener!=null)
		{
			lm.removeUpdates(locationListener);
		}
		finish();
	}

	@Override
	public void onStop(){
		super.onStop();
	}
	
	@Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// GINGERBREAD_MR1 is API 10. API 11 and above get one action-bar icon that toggles the
		// menu fragment, while older versions inflate the full XML menu handled by the switch in
		// MenuChoice.
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			CreateMenu(menu);
		}
		else
		{
			MenuInflater inflater=getMenuInflater();
			inflater.inflate(R.menu.actransit_menu, menu);
		}
		return true;
	}

	private void CreateMenu(Menu menu)
	{
		// Group 0, id 0, order 0. MenuChoice does not check the id on newer versions, so any item
		// selected there toggles the fragment.
		MenuItem mnu_icon=menu.add(0,0,0,"Item_Exit");
		mnu_icon.setIcon(R.drawable.menuicon);
		mnu_icon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return MenuChoice(item);
	}

	private boolean MenuChoice(MenuItem item)
	{
		boolean handled=false;
		if(Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1)
		{
			// When no fragment has this tag, findFragmentByTag returns null and isVisible throws,
			// so the catch adds a new menu fragment. That catch path is how the menu opens the
			// first time.
			StatenTransitMenuFragmentActivity menufragment=(StatenTransitMenuFragmentActivity) getFragmentManager().findFragmentByTag("MENU_FRAGMENT");      	   
	       	   try
	       	   {
		       	   // A visible fragment is removed with the slide animation. A tagged but hidden
		       	   // one leads to another fragment being added over android.R.id.content under the
		       	   // same tag.
		       	   if(menufragment.isVisible())
		       	   {
		       		   FragmentManager fragmentManager = getFragmentManager();
		    	   	   FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		    	   	   fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
		    	   	   fragmentTransaction.remove(menufragment);
		    	   	   fragmentTransaction.commit(); 
		       	   }
		       	   else
		       	   {
		       		   FragmentManager fragmentManager = getFragmentManager();
		    	   	   FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		    	   	   fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
		    	   	   StatenTransitMenuFragmentActivity menufragmt= new StatenTransitMenuFragmentActivity();
		    	   	   fragmentTransaction.add(android.R.id.content,menufragmt,"MENU_FRAGMENT");
		    	   	   fragmentTransaction.commit();
		       	   }
	       	   }
	       	   catch(Exception e)
	       	   {
	   	   		   FragmentManager fragmentManager = getFragmentManager();
	   	   		   FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	   	   		   fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
	   	   		   StatenTransitMenuFragmentActivity menufragmt= new StatenTransitMenuFragmentActivity();
	   	   		   fragmentTransaction.add(android.R.id.content,menufragmt,"MENU_FRAGMENT");
	   	   		   fragmentTransaction.commit();
	       	   }
	       	   handled=true;
		}
		else
		{
			switch(item.getItemId())
			{
				case R.id.rtarrivals:
					// The target is set before execute because onPostExecute reads ActivityFlag
					// only when loading ends. This also changes what the back key does afterwards.
					ActivityFlag=2;
					PrepareRouteData prdd=new PrepareRouteData(this);
					prdd.execute();
					handled=true;
				break;
				case R.id.managefavorites:
					Intent i=new Intent("com.solsavel.StatenTransitManageFavoriteLocationsActivity");
					startActivity(i);
					finish();
					handled=true;
				break;
				case R.id.viewfavorites:
					Intent viewIntent=new Intent("com.solsavel.StatenTransitDisplayMapActivity");
					startActivity(viewIntent);
					handled=true;
				break;
				case R.id.setproximityalert:
					Intent alertIntent=new Intent("com.solsavel.StatenTransitSelectAlertLocationActivity");
					startActivity(alertIntent);
					finish();
					handled=true;
				break;
				case R.id.routeschedule:
					ActivityFlag=0;
					PrepareRouteData prod=new PrepareRouteData(this);
					prod.execute();
					handled=true;
				break;
				case R.id.vehicletracking:
					ActivityFlag=1;
					PrepareRouteData pd=new PrepareRouteData(this);
					pd.execute();
					handled=true;
				break;
				case R.id.exit:
					// The launcher is brought forward and the process ends at System.exit(0), so
					// the lines after it do not run.
					Intent homeIntent = new Intent(Intent.ACTION_MAIN);
					homeIntent.addCategory( Intent.CATEGORY_HOME );
					homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(homeIntent);
					finish();
					System.exit(0);
					handled=true;
				break;
			}
		}
		return handled;
	}
	
	@Override
	public boolean onKeyDown(int keyCode,KeyEvent event)
	{
		// Back is always reported handled. For an ActivityFlag other than 0 or 1, the key is
		// consumed with no navigation.
		boolean handled=true;
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				// Each branch reopens the launching screen, passing back the extras saved in
				// onCreate, then finishes this screen.
				if(ActivityFlag==0)
				{
					Intent i=new Intent("com.solsavel.StatenTransitSelectAlertLocationActivity");
	    			i.putExtra("BrowseFavQuery", FavQuery);
	    			startActivity(i);
	    			finish();
				}
				else if(ActivityFlag==1)
				{
					Intent i=new Intent("com.solsavel.StatenTransitLoadStopsActivity");
	    			i.putExtra("BrowseStopQuery", StopQuery);
	    			i.putExtra("RouteTag", RouteTag);
	    			i.putExtra("RouteName", RouteName);
	    			i.putExtra("RouteDirection", RouteDirection);
	    			startActivity(i);
	    			finish();
				}
			break;
			default:handled=super.onKeyDown(keyCode, event);
		}
		return handled;
	}

	/**
	 * Exists only to satisfy requestLocationUpdates; every callback is empty and no fix is read.
	 */
	private class MyLocationListener implements LocationListener{

		@Override
		public void onLocationChanged(Location loc) {
				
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
	 * Same flow as the menu fragment's task, but with this activity as the dialog context, and
	 * finish() is called on this activity after launching.
	 */
	private class PrepareRouteData extends AsyncTask<Void, Object, String>{
		
		private String task="Success";
		private StatenTransitProximityAlertActivity activityref;
		
		public PrepareRouteData (StatenTransitProximityAlertActivity activityref) {
			this.activityref=activityref;
		}
		
		@Override
		protected void onPreExecute() {
			activityref.dialog = new ProgressDialog(activityref);
			activityref.dialog.setMessage("Loading Route List..Please Wait");
			activityref.dialog.show();	
		}
		
		@Override
		protected String doInBackground(Void... params) {
			try{
				try{
					dbnew=new StatenTransitDbUtilities(StatenTransitProximityAlertActivity.this);
					StatenTransitFeedUtilities setbusfeeds=new StatenTransitFeedUtilities(dbnew,gvref);
					setbusfeeds.RoutesWrapper(null);
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			catch(Throwable th)
			{
				
			}
			return task;
			}
		
			@Override
			protected void onProgressUpdate(Object... progress) {
				
			}
			
			@Override
			protected void onPostExecute(String result) {
				
			    if (activityref.dialog.isShowing()) {
		            activityref.dialog.dismiss();                  
		        }
				if(ActivityFlag==0)
			    {   
					Intent i=new Intent("com.solsavel.StatenTransitRouteSelectionActivity");
					startActivity(i);
					finish();
			    }
				else if(ActivityFlag==1)
				{
					Intent i=new Intent("com.solsavel.StatenTransitVehicleTrackActivity");
					startActivity(i);
					finish();
				}
				else if(ActivityFlag==2)
			    {   
					Intent i=new Intent("com.solsavel.StatenTransitRealTimeRouteSelectionActivity");
					startActivity(i);
					finish();
			    }
			}
	}
}
