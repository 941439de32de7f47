/*
 * Receives location fixes and copies them into the client's lat, lng and radius, starting a
 * coordinate-based request only when one of the three differs. When the client's locateFlag is
 * false, meaning a single lookup, it unregisters itself on the first non-null fix.
 */
package cn.norretia.locate;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * gps地址监听
 * @see  LocationListener
**/
public class JHGpsLocationListener implements LocationListener {
	
	private JHLocateClient locateClient;
	
	public JHGpsLocationListener(JHLocateClient jhLocateClient) {
		this.locateClient = jhLocateClient;
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {}

	public void onProviderEnabled(String provider) {}

	public void onProviderDisabled(String provider) {}

	public void onLocationChanged(Location location) {
		if (location!= null ) {
			if (!locateClient.locateFlag) {
				locateClient.locationManager.removeUpdates(this);
			}
			
			//三个参数有一个不同则请求
			if (locateClient.lat != location.getLatitude() || locateClient.lng != location.getLongitude() || locateClient.radius != (int)location.getAccuracy()) {
				locateClient.lat = location.getLatitude();
				locateClient.lng = location.getLongitude();
				locateClient.radius = (int) location.getAccuracy();
				locateClient.startRequest();
			}
			
		}
	}
}
