/*
 * Singleton entry point for location lookups. setJhOption must come before start, which reads the
 * option to choose between repeated network lookups on a Timer and GPS updates through
 * JHGpsLocationListener. Both paths encrypt their query with DES, keyed by the native getContent
 * string, and hand the URL to LocateRequestRunnable on a new thread. The listener and option can
 * only be set while stopped, and stop clears the flags, stored coordinates and cached cell
 * fragment so a restart sends a fresh request.
 */
package cn.norretia.locate;

import android.content.Context;
import android.location.Criteria;
import android.location.LocationManager;
import android.os.Handler;
import android.util.Log;

import java.util.Timer;

/**
 * 定位SDK核心类 
 */
public class JHLocateClient {
	
	private static JHLocateClient instance;
	
	private JHLocateOption option;
	
	private Context context;
	
	JHLocateListener listener;
	
	/**
	 * 基站参数对象
	 */
	private JHBaseStaParams baseStaParams;
	
	/**
	 * 上一次的定位信息
	 */
	static JHLocation lastLocation;
	
	static JHLocation gpsLocation;
	
	Handler handler = new Handler();
	
	static {
		System.loadLibrary("juhe_bs");
	}
	
	public static native String  getContent();
	
	/**
	 * 设置client单例
	 */
	public static JHLocateClient getClientInstance(Context context,String appkey) {
		// Once the instance exists, later context and appkey arguments are ignored.
		if (instance==null) {
			instance = new JHLocateClient(context,appkey);
		}
		return instance;
	}
	
	/**
	 * JHLocateClient 构造函数
	 * @param context
	 * @param appkey
	 */ 
	private JHLocateClient(Context context,String appkey) {
		this.context = context;
		lastLocation = null;
		baseStaParams = new JHBaseStaParams(context);
		this.appKey = appkey;
	}

	boolean started = false;
	
	/**
	 * True only when the interval exceeds 1000 ms; false means one lookup per start.
	 */
	protected boolean locateFlag = false;//时间间隔是否有效
	
	public void start() {
		if (started) {
			Log.i("LocateSdk","定位中不可重复启动，请先stop()，再重新启动。");
			return;
		}
		started = true;
		JHLocateClient.lastLocation = null;
		// Example: interval 1000 gives a single lookup, and 5000 gives repeated lookups every 5 s.
		if (this.option.getInterval()>1000) {
			locateFlag = true;
		}else{
			locateFlag = false;
		}
		if (this.option.getPriority()==JHLocateOption.NETWORK_FIRST) {
			this.scheduleLocate();
		}else{
			if(JHLocateUtil.checkGps(context)){
				startGpsLocating(this.option.getInterval());
			}else{
				// Falling back also rewrites the caller's option object, so the fallback persists
				// into later starts.
				this.option.setPriority(JHLocateOption.NETWORK_FIRST);
				this.scheduleLocate();
			}
		}
	}

	private String appKey;
	private JHGpsLocationListener gpsListener;

	protected LocationManager locationManager;
	
	private void startGpsLocating(int minTime) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		criteria.setAltitudeRequired(false);
		criteria.setBearingRequired(false);//bearing(方向)
		criteria.setCostAllowed(true);
		criteria.setPowerRequirement(Criteria.POWER_LOW);
		// enabledOnly is true, so only a provider enabled right now is chosen.
		String provider = locationManager.getBestProvider(criteria, true);
		if (gpsListener==null) {
			gpsListener = new JHGpsLocationListener(instance);	
		}
		// The interval doubles as the minimum time between updates, with a 10 m minimum distance.
		locationManager.requestLocationUpdates(provider, minTime, 10, gpsListener);
		new Thread(new GpsLocateRunnable(this)).start();
	}
	
	/**
	 * 定位逻辑
	 */
	final void scheduleLocate() {
		// A repeating Timer with zero delay handles interval-based network lookups. Otherwise a
		// single request goes out, and only when the cell fragment changed.
		if (locateFlag && this.option.getPriority() == JHLocateOption.NETWORK_FIRST) {
			Timer timer = new Timer();
			timer.schedule(new LocateTimerTask(this,timer), 0, option.getInterval());
		}else{
			if (checkCellChanged()) {
				new Thread(new LocateRequestRunnable(this,buildLocateUrl(this.getCommonParam()))).start();
			}
		}
	}
	
	/**
	 * 默认请求参数字符串.
	 * @return commonParam
	 */
	protected String getCommonParam(){
		// Example result: "coortype=0&appkey=K&version=2.0&mactype=android", which the cell
		// fragment then extends with "&" pairs.
		StringBuffer param = new StringBuffer();
		param.append("coortype="+option.getCoorType());
		param.append("&appkey="+appKey);
		param.append("&version="+JHLocateOption.getSdkVersion());
		param.append("&mactype="+JHLocateOption.getMacType());
		return param.toString();
	}
	
	/**
	 * 判断基站数据是否有改变
	 * @return
	 */
	final boolean checkCellChanged(){
		return baseStaParams.hasChanged(); 
	}
	
	String buildLocateUrl(String commonParam){
		String url = null;
		String param = "";
		try {
			param = commonParam + baseStaParams.getParams();
			// DES.encode throws unchecked, and the catch below turns any failure into a null URL.
			String encrypted = DES.encode(JHLocateClient.getContent(), param.getBytes());
			url = "http://api.example/sdk/index.php?"+encrypted;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return url;
	}

	protected String getGpsUrl(String commonParam){
		String url = null;
		String encrypted;
		try {
			encrypted = DES.encode(JHLocateClient.getContent(), (commonParam+"&lat="+lat+"&lon="+lng+"&raggio="+radius).getBytes());
			url = "http://api.example/sdk/geo?"+encrypted;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return url;
	}
	
	public void stop(){
		// Zeroing lat, lng and radius lets the first fix after a restart differ and trigger a
		// request.
		started = false;
		locateFlag = false;
		this.lat = 0;
		this.lng = 0;
		this.radius = 0;
		if (baseStaParams!=null) {
			baseStaParams.setParams(null);
		}
		removeGpsUpdates();
	}
	
	private void removeGpsUpdates() {
		if (gpsListener != null) {
			// gpsListener is created only in startGpsLocating, right after locationManager is set,
			// so the manager is present here.
			locationManager.removeUpdates(gpsListener);
		}
	}

	public void registerLocateListener(JHLocateListener listener){
		if(!started){
			this.listener = listener;
		}
	}
	
	public void setJhOption(JHLocateOption jhOption){
		if (!started) {
			this.option = jhOption;
		}
	}
	
	
	// 保存gps数据
	protected double lat, lng;
	/**
	 * Accuracy of the last GPS fix in whole metres.
	 */
	protected int radius;

	protected void startRequest() {
		new Thread(new LocateRequestRunnable(this, getGpsUrl(getCommonParam()))).start();
	}

}
