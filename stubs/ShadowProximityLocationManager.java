// Stand-in for the device's proximity alerts, which Robolectric's LocationManager takes but never
// fires: this shadow keeps each addProximityAlert registration and, as locations are played through
// simulateLocation, sends its PendingIntent with KEY_PROXIMITY_ENTERING when the location enters
// (true) or leaves (false) the radius, until the alert expires, is removed or its PendingIntent is
// cancelled. Tests name it in @Config(shadows = ...).
package stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class ShadowProximityLocationManager extends ShadowLocationManager {
	private static class Alert {
		double latitude, longitude;
		float radius;
		long expiresAt;
		PendingIntent intent;
		boolean inside;
	}

	private final List<Alert> alerts = new ArrayList<>();

	@Implementation
	protected void addProximityAlert(double latitude, double longitude, float radius, long expiration, PendingIntent intent) {
		removeProximityAlert(intent);
		Alert alert = new Alert();
		alert.latitude = latitude;
		alert.longitude = longitude;
		alert.radius = radius;
		alert.expiresAt = expiration == -1 ? Long.MAX_VALUE : SystemClock.elapsedRealtime() + expiration;
		alert.intent = intent;
		alerts.add(alert);
	}

	@Implementation
	protected void removeProximityAlert(PendingIntent intent) {
		alerts.removeIf(alert -> alert.intent.equals(intent));
	}

	@Override
	public void simulateLocation(Location location) {
		super.simulateLocation(location);
		for (Alert alert : new ArrayList<>(alerts)) {
			if (SystemClock.elapsedRealtime() > alert.expiresAt) {
				alerts.remove(alert);
				continue;
			}
			float[] distance = new float[1];
			Location.distanceBetween(alert.latitude, alert.longitude, location.getLatitude(), location.getLongitude(), distance);
			boolean inside = distance[0] <= alert.radius;
			if (inside != alert.inside) {
				alert.inside = inside;
				try {
					alert.intent.send(RuntimeEnvironment.getApplication(), 0,
							new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, inside));
				} catch (PendingIntent.CanceledException e) {
					alerts.remove(alert);
				}
			}
		}
	}
}
