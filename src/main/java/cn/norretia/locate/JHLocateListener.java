package cn.norretia.locate;

/**
 * 定位回调
*/
public interface JHLocateListener{  
	/**
	 * 定位结果回调，重写此方法以获取定位结果
	 * @param location  - 定位结果
	*/
	public void onReceiveLocation(JHLocation location);
	/**
	 * 周边建筑信息
	 * @param location poi
	 */
	public void onReceivePoi(JHLocation location);
}
