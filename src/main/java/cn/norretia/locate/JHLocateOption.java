/*
 * Holds the coordinate type, request interval and priority that JHLocateClient reads at start. The
 * defaults are COOR_GOOGLE, 1000 ms and NETWORK_FIRST; since the client repeats only for intervals
 * above 1000, the default gives a single lookup.
 */
package cn.norretia.locate;

/**
 * 此类用于设置定位相关参数, 如坐标类型，时间间隔
*/
public class JHLocateOption {
	/**
	 * 谷歌
	 */
	public static final int COOR_GOOGLE = 0;
	/**
	 * 百度
	 */
	public static final int COOR_BAIDU = 1;
	/**
	 * gps
	 */
	public static final int COOR_GPS = 2;
	/**
	 * gps定位优先。
	 */
	public static final int	GPS_FIRST = 0;
	/**
	 * 网络定位优先
	 */
	public static final int NETWORK_FIRST = 1;
	private int coorType  = COOR_GOOGLE;//返回坐标值类型
	private int interval  = 1000 ;//调用定位时间间隔(毫秒)
	private int priority = NETWORK_FIRST;
	
	public int getCoorType() {
		return coorType;
	}

	/**
	 * 设置返回坐标值类型（可选，默认为COOR_GOOGLE坐标）
	 * @param coorType
	 */
	public void setCoorType(int coorType) {
		this.coorType = coorType;
	}

	public int getInterval() {
		return interval;
	}

	/**
	 * 设置发起定位请求的间隔（可选,不大于1000时只定位一次）
	 * @param interval
	 */
	public void setInterval(int interval) {
		this.interval = interval;
	}

	public int getPriority() {
		return priority;
	}

	/**
	 * 设置定位方式 有gps_first && network_first 组合
	 * @param priority
	 */
	public void setPriority(int priority) {
		this.priority = priority;
	}

	/**
	 * Both values go into every request through getCommonParam.
	 */
	public static String getSdkVersion(){
		return "2.0";
	}
	
	public static String getMacType(){
		return "android";
	}
}
