/*
 * Sleeps 10 seconds, then calls scheduleLocate only if the client is still started and lat and lng
 * are both still 0; an interrupt during the sleep ends it silently.
 */
package cn.norretia.locate;

/**
 * 等待gps定位，超时未定位则改用网络定位
 */
class GpsLocateRunnable implements Runnable {

	static final long GPS_WAIT = 10000;

	private JHLocateClient locateClient;

	GpsLocateRunnable(JHLocateClient locateClient) {
		this.locateClient = locateClient;
	}

	public void run() {
		try {
			Thread.sleep(GPS_WAIT);
		} catch (InterruptedException e) {
			return;
		}
		if (locateClient.started && locateClient.lat == 0 && locateClient.lng == 0) {
			locateClient.scheduleLocate();
		}
	}
}
