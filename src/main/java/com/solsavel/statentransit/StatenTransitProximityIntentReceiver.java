/*
 * Broadcast receiver for the proximity alerts registered by StatenTransitProximityAlertActivity.
 * On entry into the radius it builds a notification naming the stop, choosing the builder by API
 * level, posts it under 89000 plus the alert id and deletes that alert's database row. On every
 * broadcast, entering or leaving, it then rebuilds the matching PendingIntent and removes the
 * alert from LocationManager, so the alert is gone after its first broadcast.
 */
package com.solsavel.statentransit;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

public class StatenTransitProximityIntentReceiver extends BroadcastReceiver{
	private NotificationManager notificationManager;
	private Notification upcomingreminderNotification;
	private int NOTIFICATION_ID; 
	private LocationManager lm;
	private String stopname;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// KEY_PROXIMITY_ENTERING is true on entering the circle and false on leaving. A missing
		// extra counts as leaving, which skips the notification.
		boolean entering=intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);
		stopname=intent.getStringExtra("StopName");
		
		// 60000 is used when the extra is missing. For example, alert id 5 gives notification id
		// 89005, so each alert gets its own notification slot.
		int notifid=intent.getIntExtra("proximityid", 60000);
		NOTIFICATION_ID=89000+notifid;
		
		StatenTransitDbUtilities dbnew=new StatenTransitDbUtilities(context);
		
		if(entering)
		{
			String title="Staten Island Transit";
			String shorttext= "Proximity Alert. You are near Stop : "+stopname;

			notificationManager =(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
			
			// HONEYCOMB is API 11. API 10 and below use the compat builder, 14 and 15 also do, and
			// 16 and above use the platform builder. API 11 to 13 fall to the last branch, which
			// uses setLatestEventInfo.
			if(Build.VERSION.SDK_INT<Build.VERSION_CODES.HONEYCOMB)
			{
				 NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
				 upcomingreminderNotification=mBuilder.setContentTitle(title).setContentText(shorttext).setSmallIcon(R.drawable.ic_bus).build();
				 // Each branch ORs the same settings onto the built notification: sound,
				 // vibration, default lights, a white LED blinking 1500 ms on and 1500 ms off, and
				 // auto-cancel on tap.
				 upcomingreminderNotification.defaults |=Notification.DEFAULT_SOUND;
				 upcomingreminderNotification.flags|= Notification.FLAG_AUTO_CANCEL;
				 upcomingreminderNotification.flags|= Notification.FLAG_SHOW_LIGHTS;
				 upcomingreminderNotification.defaults|=Notification.DEFAULT_VIBRATE; 
				 upcomingreminderNotification.defaults |= Notification.DEFAULT_LIGHTS;
				 upcomingreminderNotification.ledARGB =context.getResources().getColor(R.color.white);
				 upcomingreminderNotification.ledOnMS =1500;
				 upcomingreminderNotification.ledOffMS =1500;
				 notificationManager.notify(NOTIFICATION_ID,upcomingreminderNotification);
				 // The row is deleted only when a notification was posted; a leaving broadcast
				 // keeps it.
				 dbnew.deleteProximityAlert(notifid);
			}
			else if(Build.VERSION.SDK_INT==Build.VERSION_CODES.ICE_CREAM_SANDWICH||Build.VERSION.SDK_INT==Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
			{
				NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
				upcomingreminderNotification=mBuilder.setContentTitle(title).setContentText(shorttext).setSmallIcon(R.drawable.ic_bus).build();
				 upcomingreminderNotification.defaults |= Notification.DEFAULT_SOUND;
				 upcomingreminderNotification.flags |= Notification.FLAG_AUTO_CANCEL;
				 upcomingreminderNotification.flags|= Notification.FLAG_SHOW_LIGHTS;
				 upcomingreminderNotification.defaults|=Notification.DEFAULT_VIBRATE; 
				 upcomingreminderNotification.defaults |= Notification.DEFAULT_LIGHTS;
				 upcomingreminderNotification.ledARGB =context.getResources().getColor(R.color.white);
				 upcomingreminderNotification.ledOnMS =1500;
				 upcomingreminderNotification.ledOffMS =1500;
				 notificationManager.notify(NOTIFICATION_ID, upcomingreminderNotification);
				 dbnew.deleteProximityAlert(notifid);
			}
			else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN)
			{
				// The text goes only into BigTextStyle here, with no setContentText, so the stop
				// message appears in the expanded view.
				upcomingreminderNotification=new Notification.Builder(context)
                .setContentTitle(title)
                .setSmallIcon(R.drawable.ic_bus)
                .setStyle(new Notification.BigTextStyle().bigText(shorttext))
                .build();
				 upcomingreminderNotification.defaults |= Notification.DEFAULT_SOUND;
				 upcomingreminderNotification.flags |= Notification.FLAG_AUTO_CANCEL;
				 upcomingreminderNotification.flags|= Notification.FLAG_SHOW_LIGHTS;
				 upcomingreminderNotification.defaults|=Notification.DEFAULT_VIBRATE; 
				 upcomingreminderNotification.defaults |= Notification.DEFAULT_LIGHTS;
				 upcomingreminderNotification.ledARGB =context.getResources().getColor(R.color.white);
				 upcomingreminderNotification.ledOnMS =1500;
				 upcomingreminderNotification.ledOffMS =1500;
				 notificationManager.notify(NOTIFICATION_ID, upcomingreminderNotification);
				 dbnew.deleteProximityAlert(notifid);
			}
			else
			{
				 // A null PendingIntent means tapping the notification opens nothing.
				 PendingIntent pIntent = null;
				 upcomingreminderNotification = new Notification();
				 upcomingreminderNotification.setLatestEventInfo(context,title,shorttext,pIntent);
				 upcomingreminderNotification.icon =R.drawable.ic_bus;
				 upcomingreminderNotification.defaults |= Notification.DEFAULT_SOUND;
				 upcomingreminderNotification.flags |= Notification.FLAG_AUTO_CANCEL;
				 upcomingreminderNotification.flags|= Notification.FLAG_SHOW_LIGHTS;
				 upcomingreminderNotification.defaults|=Notification.DEFAULT_VIBRATE; 
				 upcomingreminderNotification.defaults |= Notification.DEFAULT_LIGHTS;
				 upcomingreminderNotification.ledARGB =context.getResources().getColor(R.color.white);
				 upcomingreminderNotification.ledOnMS =1500;
				 upcomingreminderNotification.ledOffMS =1500;
				 notificationManager.notify(NOTIFICATION_ID, upcomingreminderNotification);
				 dbnew.deleteProximityAlert(notifid); 
			}   
		}
		// Now remove the proximity alert.
	     try 
	     {
	    	 lm=(LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			 Intent i=new Intent("com.solsavel.StatenTransitProximityIntentReceiver");
			 i.putExtra("StopName", stopname);
			 i.putExtra("proximityid", notifid);
		     // The action and request code (the alert's id) must match the ones in
		     // setProximityAlert for removeProximityAlert to find the registration. The extras do
		     // not take part in matching.
		     PendingIntent proximityIntent=PendingIntent.getBroadcast(context, notifid, i,PendingIntent.FLAG_CANCEL_CURRENT);
		     lm.removeProximityAlert(proximityIntent);
		 } 
	     catch (Exception e) 
	     {
	    	 // A failure here is only logged; the notification and row deletion above have already
	    	 // taken effect.
	    	 e.printStackTrace();
	     }
	}

}
