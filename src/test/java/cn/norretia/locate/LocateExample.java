/*
 * Runs the SDK once as an app would. It starts a local StubLocationServer, routes HTTP to it
 * through the JVM proxy settings and sets up a phone in Robolectric. It then registers a listener
 * that prints the location and its POIs, and idles the main looper until the first location
 * arrives. It asserts nothing; the printed lines are the result.
 */
package cn.norretia.locate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowScanResult;

/**
 * The README's example: an app locating itself through the SDK, with Robolectric as the phone and
 * stubs/' StubLocationServer as the location server. Run it with: mvn -q test -Dtest=LocateExample
 */
@RunWith(RobolectricTestRunner.class)
public class LocateExample {

	@Test
	public void locate() throws Exception {
		StubLocationServer server = new StubLocationServer();
		System.setProperty("http.proxyHost", "127.0.0.1");
		// Every plain-HTTP request of the SDK goes to the local server, whatever host its URL
		// names.
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));

		// the phone: China Mobile (46000) on EDGE in cell 95/22021, Wi-Fi on with two carrier access points
		Application app = RuntimeEnvironment.getApplication();
		TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
		shadowOf(telephony).setNetworkOperator("46000");
		shadowOf(telephony).setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(95, 22021);
		shadowOf(telephony).setCellLocation(cell);
		WifiManager wifi = app.getSystemService(WifiManager.class);
		wifi.setWifiEnabled(true);
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("CMCC", "00:11:22:33:44:01", "", -50, 2412),
				ShadowScanResult.newInstance("ChinaNet", "00:11:22:33:44:02", "", -60, 2437)));

		// the app
		JHLocateClient client = JHLocateClient.getClientInstance(app, "example-appkey");
		// Unlike the tests, this keeps the coordinate type and priority that JHLocateOption starts
		// with.
		client.setJhOption(new JHLocateOption());
		// A one-element array lets the anonymous listener set the flag, since a captured local
		// must be effectively final.
		final boolean[] received = {false};
		client.registerLocateListener(new JHLocateListener() {
			public void onReceiveLocation(JHLocation location) {
				System.out.printf("lat %f, lng %f, radius %d m, %s (%s %s %s), response %d%n", location.getLat(),
						location.getLng(), location.getRadius(), location.getAddress(), location.getProvince(),
						location.getCity(), location.getDistrict(), location.getResponseCode());
				received[0] = true;
			}

			public void onReceivePoi(JHLocation location) {
				// Each POI is cast to JHPoiInfo because getPois is iterated as plain Objects.
				for (Object poi : location.getPois()) {
					JHPoiInfo info = (JHPoiInfo) poi;
					System.out.printf("  %s at %f, %f, %d m away%n", info.getName(), info.getLat(), info.getLng(), info.getDistance());
				}
			}
		});
		client.start();
		// At most 200 rounds of 50 ms, about 10 s. Idling the main looper lets the posted
		// callbacks run. If no location arrives, the loop just ends without failing.
		for (int i = 0; i < 200 && !received[0]; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		client.stop();
		server.stop();
	}
}
