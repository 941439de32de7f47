/*
 * Static checks that read the state straight from the system services of any Context: whether
 * Wi-Fi is switched on and whether the GPS provider is enabled.
 */
package cn.norretia.locate;

import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiManager;

/**
 * 定位工具类
 */
public class JHLocateUtil {

	/**
	 * wifi是否打开
	 */
	public static boolean checkWifi(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		return wifiManager.isWifiEnabled();
	}

	/**
	 * gps是否打开
	 */
	public static boolean checkGps(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// Reports whether the GPS provider is switched on, not whether a fix has been obtained.
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}
}
