/*
 * Slide-in menu fragment whose entries either open another screen by intent action or, for the
 * three route-based screens, first refresh route data. Route Schedules, Vehicle Tracking and
 * real-time arrivals set ActivityFlag to 0, 1 or 2 and start PrepareRouteData. That task shows a
 * progress dialog, runs StatenTransitFeedUtilities.RoutesWrapper(null) on a background thread,
 * then dismisses the dialog and launches the screen the flag selects. The flag lives on the
 * fragment and is read only when the task finishes, so the latest click decides the target. Most
 * entries finish the host activity after launching, so back does not return to it.
 */
package com.solsavel.statentransit;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class StatenTransitMenuFragmentActivity extends Fragment {
	
	private ProgressDialog dialog;
	private StatenTransitGlobalVariables gvref=new StatenTransitGlobalVariables();
	private StatenTransitDbUtilities dbnew;
	
	private TextView RouteSchedules,SelRoutes,VehicleTracking,MapViewbt,Exit,ManageFavLoc,ProximityAlert;
	
	/**
	 * Selects the screen opened after route loading: 0 is route selection, 1 vehicle tracking, 2
	 * real-time route selection. Any other value falls through every branch in onPostExecute and
	 * opens nothing.
	 */
	private int ActivityFlag=0;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View V=inflater.inflate(R.layout.menufragment_layout, container, false); 
		
		/*
		 * Initialize and Set Click Listeners for Widgets
		 */
		SelRoutes=(TextView)V.findViewById(R.id.realtimearrivaltextView);
		SelRoutes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				ActivityFlag=2;
				PrepareRouteData prd=new PrepareRouteData(StatenTransitMenuFragmentActivity.this);
				prd.execute();
			}
		});
		
		// manage your favorite locations
		ManageFavLoc=(TextView)V.findViewById(R.id.managefavoritelocationtextView);
		ManageFavLoc.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i=new Intent("com.solsavel.StatenTransitManageFavoriteLocationsActivity");
				startActivity(i);
				getActivity().finish();
			}
		});
		
		// Opens the map screen without finishing the host, unlike the other launching entries, so
		// back returns to the host.
		MapViewbt=(TextView)V.findViewById(R.id.viewfavoritelocationstextView);
		MapViewbt.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i=new Intent("com.solsavel.StatenTransitDisplayMapActivity");
				startActivity(i);
				
			}
		});
		
		// set a proximity notification
		ProximityAlert=(TextView)V.findViewById(R.id.setproximityalerttextView);
		ProximityAlert.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i=new Intent("com.solsavel.StatenTransitSelectAlertLocationActivity");
				startActivity(i);
				getActivity().finish();
			}
		});
		
		RouteSchedules=(TextView)V.findViewById(R.id.routescheduletextView);
		RouteSchedules.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityFlag=0;
				PrepareRouteData prd=new PrepareRouteData(StatenTransitMenuFragmentActivity.this);
				prd.execute();
			}
		});
		
		VehicleTracking=(TextView)V.findViewById(R.id.vehicletrackingtextView);
		VehicleTracking.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ActivityFlag=1;
				PrepareRouteData prd=new PrepareRouteData(StatenTransitMenuFragmentActivity.this);
				prd.execute();
			}
		});
		
		// exit app: move to the home screen and end the process
		Exit=(TextView)V.findViewById(R.id.exittextView);
		Exit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Brings the launcher to the front, then finishes the host and ends the whole
				// process with System.exit(0), so nothing after that call runs.
				Intent homeIntent = new Intent(Intent.ACTION_MAIN);
				homeIntent.addCategory( Intent.CATEGORY_HOME );
				homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(homeIntent);
				getActivity().finish();
				System.exit(0);
			}
		});
		return V;  

    }
	
	@Override
	public void onDestroy(){
		super.onDestroy();

	}
	
	@Override
	public void onStop(){
		super.onStop();
	}
	
	private class PrepareRouteData extends AsyncTask<Void, Object, String>{

		private String task="Success";
		private StatenTransitMenuFragmentActivity activityref;
		
		public PrepareRouteData (StatenTransitMenuFragmentActivity activityref) {
			this.activityref=activityref;
		}
		
		@Override
		protected void onPreExecute() {
			// The dialog is stored on the fragment's field rather than in the task, so
			// onPostExecute reaches it through activityref. Its context is the host activity,
			// which must be attached when the task starts.
			activityref.dialog = new ProgressDialog(StatenTransitMenuFragmentActivity.this.getActivity());
			activityref.dialog.setMessage("Loading Route List..Please Wait");
			activityref.dialog.show();	
		}
		
		@Override
		protected String doInBackground(Void... params) {
			// Both catches swallow failures, so a failed route load still returns "Success" and
			// onPostExecute opens the chosen screen as usual; the result string is never read
			// there.
			try{
				try{
					// dbnew is the fragment's field and is replaced on each run of the task.
					dbnew=new StatenTransitDbUtilities(getActivity());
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
				// Once the menu is closed or its host gone, the fragment is detached and opens
				// nothing.
				if(getActivity()==null)
				{
					return;
				}
				if(ActivityFlag==0)
			    {   
					Intent i=new Intent("com.solsavel.StatenTransitRouteSelectionActivity");
					startActivity(i);
					// The host is finished so that back does not return to this menu.
					getActivity().finish();
			    }
				else if(ActivityFlag==1)
				{
					Intent i=new Intent("com.solsavel.StatenTransitVehicleTrackActivity");
					startActivity(i);
					getActivity().finish();
				}
				else if(ActivityFlag==2)
			    {   
					Intent i=new Intent("com.solsavel.StatenTransitRealTimeRouteSelectionActivity");
					startActivity(i);
					getActivity().finish();
			    }
			}
	}
	
}
