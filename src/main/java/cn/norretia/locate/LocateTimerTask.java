/*
 * On each timer tick it cancels the whole Timer once the client has stopped. Otherwise, when
 * checkCellChanged reports a change, it runs a location request synchronously on the timer's
 * thread.
 */
package cn.norretia.locate;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 定时定位：基站数据改变时请求，stop()后取消
 */
class LocateTimerTask extends TimerTask {

	private JHLocateClient locateClient;
	private Timer timer;

	LocateTimerTask(JHLocateClient locateClient, Timer timer) {
		this.locateClient = locateClient;
		this.timer = timer;
	}

	public void run() {
		if (!locateClient.started) {
			timer.cancel();
		} else if (locateClient.checkCellChanged()) {
			new LocateRequestRunnable(locateClient, locateClient.buildLocateUrl(locateClient.getCommonParam())).run();
		}
	}
}
