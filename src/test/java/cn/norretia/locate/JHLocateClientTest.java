/*
 * Drives JHLocateClient end to end inside Robolectric. Each test sets up the phone (operator,
 * network type, GSM cell or CDMA station, Wi-Fi scan) and starts a client. It then idles the main
 * looper until the listener has collected the expected number of locations. All HTTP goes to
 * StubLocationServer through JVM proxy properties set once per class. Locations are checked by
 * response code 2000, lat and lng, plus radius, address or POIs where the data fixes them.
 */
package cn.norretia.locate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowScanResult;

/** Each job of the SDK as an app calls it, on Robolectric's phone, against stubs/' StubLocationServer. */
@RunWith(RobolectricTestRunner.class)
public class JHLocateClientTest {

	private static StubLocationServer server;

	private final List<JHLocation> locations = new CopyOnWriteArrayList<>();
	private final List<JHLocation> poiLocations = new CopyOnWriteArrayList<>();
	private final JHLocateListener listener = new JHLocateListener() {
		public void onReceiveLocation(JHLocation location) {
			locations.add(location);
		}

		public void onReceivePoi(JHLocation location) {
			poiLocations.add(location);
		}
	};
	private Application app;
	private TelephonyManager telephony;
	private WifiManager wifi;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new StubLocationServer();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void newPhone() throws Exception {
		// Clears the static instance field by reflection, so no client, option or listener is left
		// over from the test before.
		Field instance = JHLocateClient.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		app = RuntimeEnvironment.getApplication();
		telephony = app.getSystemService(TelephonyManager.class);
		wifi = app.getSystemService(WifiManager.class);
		// Default phone: operator 46000, Wi-Fi off, EDGE in GSM cell 95/22021. On its own this
		// cell is expected at 39.9075, 116.39723.
		shadowOf(telephony).setNetworkOperator("46000");
		wifi.setWifiEnabled(false);
		cell(TelephonyManager.NETWORK_TYPE_EDGE, 95, 22021);
	}

	private void cell(int networkType, int lac, int cid) {
		GsmCellLocation cell = new GsmCellLocation();
		cell.setLacAndCid(lac, cid);
		phone(networkType, cell);
	}

	/** the CDMA station of locations.txt */
	private void station(int networkType) {
		CdmaCellLocation station = new CdmaCellLocation();
		// Base station id 85, latitude and longitude 0, system id 14, network id 1.
		station.setCellLocationData(85, 0, 0, 14, 1);
		phone(networkType, station);
	}

	private void phone(int networkType, CellLocation cell) {
		shadowOf(telephony).setNetworkType(networkType);
		shadowOf(telephony).setCellLocation(cell);
	}

	private JHLocateClient client(int priority, int interval) {
		JHLocateOption option = new JHLocateOption();
		// COOR_GPS keeps the server's coordinates as it stores them, so the asserted numbers match
		// the data set.
		option.setCoorType(JHLocateOption.COOR_GPS);
		option.setPriority(priority);
		option.setInterval(interval);
		JHLocateClient client = JHLocateClient.getClientInstance(app, "test-appkey");
		client.setJhOption(option);
		client.registerLocateListener(listener);
		return client;
	}

	/** runs the main looper until count locations came or millis passed */
	private void await(int count, long millis) throws InterruptedException {
		// Sleeps in 20 ms steps and idles the main looper each time, so callbacks posted there can
		// run. It returns early once count is reached and never fails by itself.
		for (long end = System.currentTimeMillis() + millis; locations.size() < count && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private JHLocation only(int count) throws InterruptedException {
		await(count, 5000);
		// A further 300 ms catches an unexpected extra location. For example, only(2) fails if a
		// third arrives in that time, and also fails if fewer than two arrive within 5 s.
		await(count + 1, 300);
		assertEquals(count, locations.size());
		return locations.get(count - 1);
	}

	private static void assertAt(double lat, double lng, JHLocation location) {
		assertEquals(2000, location.getResponseCode());
		// 1e-6 degrees allows only for double rounding.
		assertEquals(lat, location.getLat(), 1e-6);
		assertEquals(lng, location.getLng(), 1e-6);
	}

	@Test
	public void locatesOnceByGsmCellAndCarrierWifi() throws Exception {
		// The expected 39.9075, 116.3975 differs from the bare cell's 39.9075, 116.39723 in
		// gpsOffLocatesByNetwork. So the Wi-Fi scan, not the cell, decides this result.
		wifi.setWifiEnabled(true);
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("CMCC-EDU", "00:11:22:33:44:01", "", -50, 2412),
				ShadowScanResult.newInstance("Home", "00:11:22:33:44:03", "", -40, 2412),
				ShadowScanResult.newInstance("ChinaNet", "00:11:22:33:44:02", "", -60, 2437)));
		client(JHLocateOption.NETWORK_FIRST, 1000).start();

		JHLocation location = only(1);
		assertAt(39.9075, 116.3975, location);
		assertEquals(50, location.getRadius());
		assertEquals("北京市东城区东长安街", location.getAddress());
		assertEquals("东城区", location.getDistrict());
		// LocateRequestRunnable hands one instance to lastLocation, onReceiveLocation and
		// onReceivePoi, so assertSame holds for all three.
		assertSame(location, JHLocateClient.lastLocation);
		assertSame(location, poiLocations.get(0));
		List<String> names = new ArrayList<>();
		for (Object poi : location.getPois()) {
			names.add(((JHPoiInfo) poi).getName());
		}
		// Names are compared in the order getPois returns them.
		assertEquals(Arrays.asList("天安门", "人民英雄纪念碑", "人民大会堂"), names);
	}

	@Test
	public void locatesByCellTextAndByCdmaStation() throws Exception {
		cell(TelephonyManager.NETWORK_TYPE_GPRS, 16934, 19455);
		JHLocateClient client = client(JHLocateOption.NETWORK_FIRST, 1000);
		client.start();
		assertAt(31.2396, 121.4997, only(1));
		assertEquals("上海市", locations.get(0).getCity());
		client.stop();

		// Between stop and start the phone moves to the CDMA station, so the restart must build a
		// CDMA request instead of reusing the GSM one.
		station(TelephonyManager.NETWORK_TYPE_1xRTT);
		client.start();
		assertAt(39.905, 116.391, only(2));
		assertEquals(1000, locations.get(1).getRadius());
	}

	@Test
	public void locatesWithoutSimByWifiAndOnLteAndEvdo() throws Exception {
		// No SIM: an empty operator, an unknown network type and no cell location leave the Wi-Fi
		// scan as the only input.
		shadowOf(telephony).setNetworkOperator("");
		phone(TelephonyManager.NETWORK_TYPE_UNKNOWN, null);
		wifi.setWifiEnabled(true);
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("ChinaUnicom", "00:11:22:33:44:03", "", -50, 2412),
				ShadowScanResult.newInstance("Home", "00:11:22:33:44:01", "", -40, 2412)));
		JHLocateClient client = client(JHLocateOption.NETWORK_FIRST, 1000);
		client.start();
		assertAt(31.24, 121.499, only(1));
		client.stop();

		wifi.setWifiEnabled(false);
		shadowOf(telephony).setNetworkOperator("46000");
		// LTE with a GsmCellLocation must still be sent as a GSM cell.
		cell(TelephonyManager.NETWORK_TYPE_LTE, 16934, 19455);
		client.start();
		assertAt(31.2396, 121.4997, only(2));
		client.stop();

		// EVDO rev. 0 must be read as a CDMA station, like 1xRTT in the test above.
		station(TelephonyManager.NETWORK_TYPE_EVDO_0);
		client.start();
		assertAt(39.905, 116.391, only(3));
	}

	@Test
	public void periodicLocationFollowsCellChangesUntilStopped() throws Exception {
		JHLocateClient client = client(JHLocateOption.NETWORK_FIRST, 1100);
		client.start();
		// The two waits span several ticks of the 1100 interval with the cell unchanged, so the
		// count must stay at 1.
		await(1, 5000);
		await(2, 2500);
		assertEquals(1, locations.size());

		// A new cell makes the next tick's checkCellChanged true, so a second location arrives
		// without calling start.
		cell(TelephonyManager.NETWORK_TYPE_EDGE, 16934, 19455);
		assertAt(31.2396, 121.4997, only(2));

		client.stop();
		// After stop, the next tick cancels the timer, so moving back to the first cell brings no
		// third location.
		cell(TelephonyManager.NETWORK_TYPE_EDGE, 95, 22021);
		await(3, 2500);
		assertEquals(2, locations.size());
	}

	@Test
	public void gpsFixIsLocatedThroughGeo() throws Exception {
		JHLocateClient client = client(JHLocateOption.GPS_FIRST, 1000);
		client.start();
		// Under GPS_FIRST, the simulated fix must come back from the server with its accuracy 30
		// as the radius and an address.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(31.24);
		fix.setLongitude(121.495);
		fix.setAccuracy(30);
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(app.getSystemService(LocationManager.class)).simulateLocation(fix);

		JHLocation location = only(1);
		assertAt(31.24, 121.495, location);
		assertEquals(30, location.getRadius());
		assertEquals("上海市黄浦区中山东一路", location.getAddress());
		client.stop();
	}

	@Test
	public void gpsOffLocatesByNetwork() throws Exception {
		// With the GPS provider off, GPS_FIRST must fall back to the network. only waits at most 5
		// s, well inside the 10 s GPS_WAIT.
		shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		client(JHLocateOption.GPS_FIRST, 1000).start();
		assertAt(39.9075, 116.39723, only(1));
	}

	@Test
	public void noGpsFixLocatesByNetworkAfterTheWait() throws Exception {
		JHLocateClient client = client(JHLocateOption.GPS_FIRST, 1000);
		client.start();
		// Nothing may arrive in the first 9 s of the 10 s GPS_WAIT. only then allows up to 5 s
		// more for the network fallback.
		await(1, GpsLocateRunnable.GPS_WAIT - 1000);
		assertEquals(0, locations.size());
		assertAt(39.9075, 116.39723, only(1));
		client.stop();
	}

	@Test
	public void restartLocatesAgainAndStartedClientKeepsItsSettings() throws Exception {
		JHLocateClient client = client(JHLocateOption.NETWORK_FIRST, 1000);
		client.start();
		only(1);

		List<JHLocation> other = new ArrayList<>();
		// This listener, registered after start, must never be called.
		client.registerLocateListener(new JHLocateListener() {
			public void onReceiveLocation(JHLocation location) {
				other.add(location);
			}

			public void onReceivePoi(JHLocation location) {
			}
		});
		JHLocateOption baidu = new JHLocateOption();
		baidu.setCoorType(JHLocateOption.COOR_BAIDU);
		client.setJhOption(baidu);
		// start on a client that is already started gives no new location. only(1) fails if a
		// second arrives.
		client.start();
		only(1);

		client.stop();
		client.start();
		// A stop and start locates again, still with the COOR_GPS figures, so the option set while
		// started did not take effect.
		assertAt(39.9075, 116.39723, only(2));
		assertTrue(other.isEmpty());
	}

	@Test
	public void serverErrorsGiveNoLocationAndUnknownCellGivesItsCode() throws Exception {
		// An extra server context that answers 200 with a body that is not JSON.
		server.server.createContext("/bad", exchange -> {
			exchange.sendResponseHeaders(200, 0);
			exchange.getResponseBody().write("<html>".getBytes());
			exchange.close();
		});
		JHLocateClient client = client(JHLocateOption.NETWORK_FIRST, 1000);
		ShadowLog.reset();
		// These requests go to a path the server lacks, to the bad body, and to a query the server
		// answers with 1001. Each must log a code and deliver no location.
		for (String url : new String[] {"http://api.example/none", "http://api.example/bad", "http://api.example/sdk/index.php?bm90REVT"}) {
			new LocateRequestRunnable(client, url).run();
		}
		List<String> logged = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("LocateSdk")) {
			// The first four characters hold the code that LocateRequestRunnable logs before ": ".
			// Any exception that is not a JuheException would show as "-1: ".
			logged.add(item.msg.substring(0, 4));
		}
		assertEquals(Arrays.asList("3001", "3002", "1001"), logged);
		await(1, 300);
		assertTrue(locations.isEmpty());

		// Cell 1/1 is not in the server's data. Unlike the errors above, the server's 2001 reply
		// still reaches the listener as a location.
		cell(TelephonyManager.NETWORK_TYPE_EDGE, 1, 1);
		client.start();
		await(1, 5000);
		assertEquals(2001, locations.get(0).getResponseCode());
		assertTrue(locations.get(0).getResponse().startsWith("2001"));
	}
}
