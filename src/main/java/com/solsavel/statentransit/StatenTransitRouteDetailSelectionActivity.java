package com.solsavel.statentransit;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Each spinner's selection is kept in the matching Existing* field, and the schedule task reads
 * those three fields when the button is pressed.
 */
public class StatenTransitRouteDetailSelectionActivity extends Activity{
	private StatenTransitDbUtilities dbnew;
	private ProgressDialog dialog;
	private StatenTransitGlobalVariables gvref=new StatenTransitGlobalVariables();
	private String RouteName;
	private String RouteTag;
	private String ExistingDirection;
	private String ExistingServiceClass;
	private String ExistingScheduleClass;
	private Spinner routeDirectionSpinner;
	private Spinner routeServiceClassSpinner;
	private Spinner routeScheduleClassSpinner;
	private String[] jDirection;
	private String[] jServiceClass;
	private String[] jScheduleClass;
	private int jDirectionCount;
	private int jServiceClassCount;
	private int jScheduleClassCount;
	/**
	 * Shared by all three spinner listeners, so it holds the position from whichever spinner fired
	 * last. Each listener reads it straight after setting it, so the value never carries over
	 * between spinners.
	 */
	private int index=0;
	/**
	 * Picks where PrepareRouteData goes when it finishes: 0 is route selection, 1 is vehicle
	 * tracking, 2 is real-time route selection.
	 */
	private int ActivityFlag=0;
	private TextView routenametv;
	private Button GetSchedulebt;
	/**
	 * Called when the activity is first created. 
	 * This is where you should do all of your normal static set up: 
	 * create views, bind data to lists, and so on. This method is passed a 
	 * Bundle object containing the activity's previous state, if that state 
	 * was captured. 
	 * Always followed by onStart().
	 */
	protected void onCreate(Bundle savedInstanceState) {
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.routedetailselect_layout);
		 // The layout stays portrait, so onConfigurationChanged only needs to pass to super.
		 setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		 
		 getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
		
		 // Both extras are null if the caller left them out. The name label would then read "Route
		 // Name : null".
		 RouteName=getIntent().getStringExtra("RouteName");
		 RouteTag=getIntent().getStringExtra("RouteTag");
		 
		 //setup of Selected Route Name TextView
		 routenametv=(TextView)findViewById(R.id.RouteNametextView);
		 routenametv.setText("Route Name : "+RouteName);
		 
		 //setup of Route Direction Spinner
		 routeDirectionSpinner=(Spinner)findViewById(R.id.Routedirectionspinner);
		 StatenTransitDbUtilities dbobj=new StatenTransitDbUtilities(this);
		 dbobj.open();
		 // The count query must return one row, or getInt(0) fails on the empty cursor.
		 Cursor curdirectioncount=dbobj.getroutesscheduleDirectionCount(RouteTag);
		 curdirectioncount.moveToFirst();
		 jDirectionCount=curdirectioncount.getInt(0);
		 curdirectioncount.close();
		 dbobj.close();
		 // When the count is 0, the spinner gets no adapter, jDirection stays null and
		 // ExistingDirection stays null. The null is later passed into the schedule lookup.
		 if(jDirectionCount>0)
		 {
			 dbobj.open();
			 Cursor curdirectionname=dbobj.getroutesscheduleDirection(RouteTag);
			 curdirectionname.moveToFirst();
			 jDirection=new String[jDirectionCount];
			 jDirection[0]=null;
			 // The row query must give at least jDirectionCount rows. Reading past the last row
			 // makes getString throw.
			 for(int i=0;i<jDirectionCount;i++)
			 {
				 jDirection[i]=curdirectionname.getString(0);
				 curdirectionname.moveToNext();
			 }
			 curdirectionname.close();
			 dbobj.close();
			 ArrayAdapter<String> directionadapter = new ArrayAdapter<String> (this,android.R.layout.simple_spinner_item,jDirection);
			 
			 routeDirectionSpinner.setAdapter(directionadapter);
			 // index is still 0 here, so the first direction is the default choice.
			 ExistingDirection=jDirection[index];
		 }
		 routeDirectionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
         {
			    // Only fires once an adapter is set, which happens only when the count was above
			    // 0, so jDirection is non-null here.
			    public void onItemSelected(AdapterView<?> parent, View view, int position,long id)
         		{          
			    	index = parent.getSelectedItemPosition();   
			    	ExistingDirection=jDirection[index];
         		}
			    public void onNothingSelected(AdapterView<?> parent) 
         		{
			    	
         		}
		});
		 
		 //setup of Route Service Class  Spinner
		 routeServiceClassSpinner=(Spinner)findViewById(R.id.Routeserviceclassspinner);
		 // The same helper is opened again after the close above. Each query pair opens and closes
		 // it.
		 dbobj.open();
		 Cursor curserviceclasscount=dbobj.getroutesscheduleServiceClassCount(RouteTag);
		 curserviceclasscount.moveToFirst();
		 
		 jServiceClassCount=curserviceclasscount.getInt(0);
		 curserviceclasscount.close();
		 dbobj.close();
		 if(jServiceClassCount>0)
		 {
			 dbobj.open();
			 Cursor curserviceclass=dbobj.getroutesscheduleServiceClass(RouteTag);
			 curserviceclass.moveToFirst();
			 
			 jServiceClass=new String[jServiceClassCount]; 
			 jServiceClass[0]=null;
			 for(int j=0;j<jServiceClassCount;j++)
			 {
				 jServiceClass[j]=curserviceclass.getString(0);
				 curserviceclass.moveToNext();
			 }
			 curserviceclass.close();
			 dbobj.close();
			 ArrayAdapter<String> serviceclassadapter = new ArrayAdapter<String> (this,android.R.layout.simple_spinner_item,jServiceClass);
			 
			 routeServiceClassSpinner.setAdapter(serviceclassadapter);
			 // index is still 0 here, because no listener has run yet during onCreate.
			 ExistingServiceClass=jServiceClass[index];
		 }
		 
		 routeServiceClassSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
	         {
				    public void onItemSelected(AdapterView<?> parent, View view, int position,long id)
	         		{          
				    	index = parent.getSelectedItemPosition();   
				    	ExistingServiceClass=jServiceClass[index];
	         		}
				    public void onNothingSelected(AdapterView<?> parent) 
	         		{
				    	
	         		}
		});
		 
		 //setup of Route Schedule  Class Spinner
		 routeScheduleClassSpinner=(Spinner)findViewById(R.id.Routescheduleclassspinner);
		 dbobj.open();
		 Cursor curscheduleclasscount=dbobj.getroutesscheduleClassCount(RouteTag);
		 curscheduleclasscount.moveToFirst();
		 jScheduleClassCount=curscheduleclasscount.getInt(0);
		 curscheduleclasscount.close();
		 dbobj.close();
		 if(jScheduleClassCount>0)
		 {
			 dbobj.open();
			 Cursor curscheduleclass=dbobj.getroutesscheduleClass(RouteTag);
			 curscheduleclass.moveToFirst();
			 jScheduleClass=new String[jScheduleClassCount]; 
			 jScheduleClass[0]=null;
			 for(int k=0;k<jScheduleClassCount;k++)
			 {
				 jScheduleClass[k]=curscheduleclass.getString(0);
				 curscheduleclass.moveToNext();
			 }
			 curscheduleclass.close();
			 dbobj.close();
			 ArrayAdapter<String> scheduleclassadapter = new ArrayAdapter<String> (this,android.R.layout.simple_spinner_item,jScheduleClass);
			 
			 routeScheduleClassSpinner.setAdapter(scheduleclassadapter);
			 // Uses index as it stands during onCreate, which is 0, so the first schedule class is
			 // the default.
			 ExistingScheduleClass=jScheduleClass[index];
		 }
		 routeScheduleClassSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() 
	         {
				    public void onItemSelected(AdapterView<?> parent, View view, int position,long id)
	         		{          
				    	index = parent.getSelectedItemPosition();   
				    	ExistingScheduleClass=jScheduleClass[index];
	         		}
				    public void onNothingSelected(AdapterView<?> parent) 
	         		{
				    	
	         		}
		});
		 
		 //Setup of Getschedule Button
		 GetSchedulebt=(Button)findViewById(R.id.buttonroutedetailscalendar);
		 GetSchedulebt.setOnClickListener(new View.OnClickListener() 
		 {
			 //Perform action on click   
			 public void onClick(View v) 
			 {
				
				  //Load the schedule for the selected parameters
				  PrepareRouteDetailsSelectionData prdd=new PrepareRouteDetailsSelectionData(StatenTransitRouteDetailSelectionActivity.this);
				  // A new task is built on every click, since an AsyncTask instance can run only
				  // once.
				  prdd.execute(); 
			 }
	     });
	}
    

	/**
	 * Called when the activity will start interacting with the user.
	 */

	public void onResume()
	{
		super.onResume();
	}
	
	
	/**
	 * Called when the system is about to start resuming another activity. 
	 * This method is typically used to commit unsaved changes to persistent data,
	 * stop animations and other things that may be consuming CPU, and so on. 
	 * It should do whatever it does very quickly, because the next activity 
	 * will not be resumed until it returns. 
	 * Followed either by onResume() if the activity returns back to the front, 
	 * or by onStop() if it becomes invisible to the user.
	 */
	
	public void onPause()
	{
		super.onPause();
	}


	/**
	 * Called before the activity is destroyed. 
	 * This is the final call that the activity will receive. 
	 * It could be called either because the activity is finishing 
	 * (someone called finish() on it, or because the system is temporarily 
	 * destroying this instance of the activity to save space. 
	 * You can distinguish between these two scenarios with the isFinishing() method. 
	 */
	
	public void onDestroy()
	{
		super.onDestroy();
		finish();
	}

	/**
	 * Called when the activity is no longer visible to the user, 
	 * because another activity has been resumed and is covering this one. 
	 * This may happen because a new activity is being started, an existing one 
	 * is being brought in front of this one, or this one is being destroyed.
	 */
	

    
	public void onStop()
	{
		super.onStop();
	}
	
	public void onConfigurationChanged(Configuration newConfig) 
	{
	 super.onConfigurationChanged(newConfig);
	}
	
	 //Override onCreateOption Menu to initialize Menu options
	 public boolean onCreateOptionsMenu(Menu menu) 
	 {
	   super.onCreateOptionsMenu(menu);
	   // setShowAsAction needs API 11. Older versions inflate the XML menu and use the switch in
	   // MenuChoice instead.
	   if(Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1)
	   {
	     CreateMenu(menu);	
	   }
	   else
	   {
	     MenuInflater inflater = getMenuInflater();
		 inflater.inflate(R.menu.actransit_menu, menu);
	   }
	   return true;
	 }
	  
	 private void CreateMenu(Menu menu)
	 {
	    
		// Item id 0. On API above 10, MenuChoice ignores the id and only toggles the menu
		// fragment.
		MenuItem mnu_icon = menu.add(0,0,0, "Item_Exit");
	    {	
	        mnu_icon.setIcon(R.drawable.menuicon);
	        mnu_icon.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    } 
	  }
	  
	 //override onOptionsItemsSelected to perform action when Menu items are selected.
	 public boolean onOptionsItemSelected(MenuItem item)
	 {
	    return MenuChoice(item);
		  
	 }
	  
	 //perform action when Menu Items are selected.
	 private boolean MenuChoice(MenuItem item)
	 {
	   boolean retval;
	   if(Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1)
	   {
		   // The tag must match the one used in add below. With no such fragment, this returns
		   // null, isVisible throws, and the catch adds the fragment. So the first press shows the
		   // menu and the next press hides it.
		   StatenTransitMenuFragmentActivity menufragment=(StatenTransitMenuFragmentActivity)getFragmentManager().findFragmentByTag("MENU_FRAGMENT");
		   	try
		    {
			    if(menufragment.isVisible())
				{
			      FragmentManager manager = getFragmentManager();
				  FragmentTransaction transaction = manager.beginTransaction();
				  transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
				  transaction.remove(menufragment);
				  transaction.commit();
				}
				  else
				  {
					   FragmentManager manager = getFragmentManager();
					   FragmentTransaction transaction = manager.beginTransaction();
					   transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
					   StatenTransitMenuFragmentActivity menufragmt=new StatenTransitMenuFragmentActivity();
					   transaction.add(android.R.id.content,menufragmt , "MENU_FRAGMENT");
					   transaction.commit();
				  }
		    }
		    catch(Exception e)
		    {
			  FragmentManager manager = getFragmentManager();
			  FragmentTransaction transaction = manager.beginTransaction();
			  transaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
			  StatenTransitMenuFragmentActivity menufragmt=new StatenTransitMenuFragmentActivity();
			  transaction.add(android.R.id.content,menufragmt , "MENU_FRAGMENT");
			  transaction.commit();
		    }
			retval=true;
	   }
	   else
	   {
	     // Only reached on API 10 and below, where the inflated menu supplies these ids.
	     switch (item.getItemId()) 
	 	 {
			case R.id.rtarrivals:
			 {
			   //Real time arrivals route list
			   ActivityFlag=2;
			    PrepareRouteData prdd=new PrepareRouteData(StatenTransitRouteDetailSelectionActivity.this);
				  prdd.execute(); 
				  retval=true;
				  break;
				}
			case R.id.managefavorites:
			{
				Intent i = new Intent("com.solsavel.StatenTransitManageFavoriteLocationsActivity");
				StatenTransitRouteDetailSelectionActivity.this.startActivity(i);
			    StatenTransitRouteDetailSelectionActivity.this.finish();
			    retval=true;
			    break;
			}
			case R.id.viewfavorites:
			{
				Intent a = new Intent("com.solsavel.StatenTransitDisplayMapActivity");
				StatenTransitRouteDetailSelectionActivity.this.startActivity(a);
				retval=true;
				break;
			}
			case R.id.setproximityalert:
			{
				Intent b = new Intent("com.solsavel.StatenTransitSelectAlertLocationActivity");
				StatenTransitRouteDetailSelectionActivity.this.startActivity(b);
				StatenTransitRouteDetailSelectionActivity.this.finish();
				retval=true;
				break;
			}
			case R.id.routeschedule:
			 {
			   //View Routes Schedule
			   ActivityFlag=0;
			    PrepareRouteData prod=new PrepareRouteData(StatenTransitRouteDetailSelectionActivity.this);
				  prod.execute(); 
				  retval=true;
				  break;
				}
			case R.id.vehicletracking:
			 {
			   //Vehicle tracking route list
			   ActivityFlag=1;
			    PrepareRouteData pd=new PrepareRouteData(StatenTransitRouteDetailSelectionActivity.this);
				  pd.execute(); 
				  retval=true;
				  break;
				}
			case R.id.exit:
			{
				Intent homeIntent = new Intent(Intent.ACTION_MAIN);
	        	homeIntent.addCategory( Intent.CATEGORY_HOME );
	        	homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	StatenTransitRouteDetailSelectionActivity.this.startActivity(homeIntent);
	        	StatenTransitRouteDetailSelectionActivity.this.finish();
	        	// System.exit does not return, so the process ends here and the lines after it
	        	// never run.
	        	System.exit(0);
	        	retval=true;
	        	break;
			}
			default:
			retval=false;
			break;
		  }
	   }
	  return retval;
	 }
	 
	//overide the onKeyDown to perform action when Back button is pressed
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		boolean keydownretval;	
		// Back does not pop the stack. It opens route selection and closes this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) 
		{
			Intent i = new Intent("com.solsavel.StatenTransitRouteSelectionActivity");
		    StatenTransitRouteDetailSelectionActivity.this.startActivity(i);
		    StatenTransitRouteDetailSelectionActivity.this.finish(); 
		    keydownretval= true;
		}
		else 
		{
			keydownretval= super.onKeyDown(keyCode, event);
		}
		return(keydownretval);
	}  
	
	private class PrepareRouteData extends AsyncTask<Void,Object,String>
	{
		    private String task="Success";
		    private StatenTransitRouteDetailSelectionActivity activityref=null;
		    public PrepareRouteData(StatenTransitRouteDetailSelectionActivity activityref)
		    {
		    	this.activityref=activityref;
		    }
		    
			@Override
			protected void onPreExecute() 
			{
				// Both tasks store their dialog in the same activity field. onPostExecute
				// dismisses whichever one was stored last.
				activityref.dialog = new ProgressDialog(activityref);
				activityref.dialog.setMessage("Loading Route List..Please Wait");
				activityref.dialog.show();
		    }
			
		    @Override
		    protected String doInBackground(Void... inputs) 
		    {
		        // Every exception and error is swallowed and task is never changed. So
		        // onPostExecute always runs and always navigates, even when the load failed.
		        try
		        {
		        	try 
		        	{
   		        	     //db initialization
   		 	 		     dbnew=new StatenTransitDbUtilities(StatenTransitRouteDetailSelectionActivity.this);
   		        	    
     					 //prepare the Feed Utility object
     					 StatenTransitFeedUtilities proutesobj=new StatenTransitFeedUtilities(dbnew,gvref);
     					 
   						 // Fills dbnew, which is rebuilt on each run, before the next screen reads
   						 // the route list.
   						 proutesobj.RoutesWrapper(null);
   						 
   					 }
   					catch(Exception e)
   					{
   						e.printStackTrace();
   					}
		        }
		        catch(Throwable t)
		        {
		        }
		    	return task;
		    }
		   
		    	
		    protected void onProgressUpdate(Object... values) 
			{
			
		    }
		    	
			
			 @Override
		     protected void onPostExecute(String result) 
			 {
				    // Checked first so a dialog that is already closed is not dismissed again.
				    if(activityref.dialog.isShowing()==true)
			   	        activityref.dialog.dismiss();	
				    // Any value other than 0, 1 or 2 dismisses the dialog and stays on this
				    // screen.
				    if(ActivityFlag==0)
				    {
					      Intent i = new Intent("com.solsavel.StatenTransitRouteSelectionActivity");
						  StatenTransitRouteDetailSelectionActivity.this.startActivity(i);
						  StatenTransitRouteDetailSelectionActivity.this.finish();  
				    }
				    else if(ActivityFlag==1)
				    {
				    	Intent i = new Intent("com.solsavel.StatenTransitVehicleTrackActivity");
						StatenTransitRouteDetailSelectionActivity.this.startActivity(i);
						StatenTransitRouteDetailSelectionActivity.this.finish(); 
				    }
				    else if(ActivityFlag==2)
				    {
				    	Intent i = new Intent("com.solsavel.StatenTransitRealTimeRouteSelectionActivity");
					    StatenTransitRouteDetailSelectionActivity.this.startActivity(i);
					    StatenTransitRouteDetailSelectionActivity.this.finish(); 
				    }
		     }
	 }
	
	private class PrepareRouteDetailsSelectionData extends AsyncTask<Void,Object,String> 
	{
		private String task="Success";
		/**
		 * Stays null if loading throws; then no schedule view opens.
		 */
		private String htmlcontent=null;
		private StatenTransitRouteDetailSelectionActivity activityref=null;
		public PrepareRouteDetailsSelectionData(StatenTransitRouteDetailSelectionActivity activityref)
		{
			this.activityref=activityref;
		}

		@Override
		protected void onPreExecute() 
		{
			activityref.dialog = new ProgressDialog(activityref);
			activityref.dialog.setMessage("Loading Schedule Calendar..Please Wait");
			activityref.dialog.show();
		}

		@Override
		protected String doInBackground(Void... inputs) 
		{
			try
			{
				try 
				{
			        //db initialization
	 	 		    dbnew=new StatenTransitDbUtilities(StatenTransitRouteDetailSelectionActivity.this);
	        
				    //prepare the Feed Utility object
				    StatenTransitFeedUtilities proutedetailsobj=new StatenTransitFeedUtilities(dbnew,gvref);
	            
				    // Any of the three Existing* values is null when its count query returned 0.
				    proutedetailsobj.RoutesScheduleWrapper(RouteTag,ExistingDirection,ExistingServiceClass,ExistingScheduleClass); 
	            
				    // Runs only after RoutesScheduleWrapper succeeds. If that throws, the catch
				    // skips this line.
				    htmlcontent=proutedetailsobj.Preparehtmlschedule(RouteName,RouteTag,ExistingDirection,ExistingServiceClass,ExistingScheduleClass);
				 }
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
			catch(Throwable t)
			{
			}
			return task;
		}

		protected void onProgressUpdate(Object... values) 
		{
		
		}

		@Override
		protected void onPostExecute(String result)
		{
			if(activityref.dialog.isShowing()==true)
				activityref.dialog.dismiss();
			if(htmlcontent==null)
			{
				Toast.makeText(getApplicationContext(), "Failed to load schedule calendar", Toast.LENGTH_SHORT).show();
				return;
			}
			Intent i = new Intent("com.solsavel.StatenTransitScheduleWebViewActivity");
			i.putExtra("HTMLCalendar", htmlcontent);
			i.putExtra("RouteName", RouteName);
			i.putExtra("RouteTag", RouteTag);
			StatenTransitRouteDetailSelectionActivity.this.startActivity(i);
			// This activity closes, so going back from the schedule view does not return here.
			StatenTransitRouteDetailSelectionActivity.this.finish();
		}
    }
  
}
