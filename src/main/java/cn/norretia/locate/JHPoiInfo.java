/*
 * Holds one nearby point's name, coordinates and distance in metres. JHLocation fills it from the
 * reply, and the protected setters keep outside callers read-only unless they subclass.
 */
package cn.norretia.locate;

public class JHPoiInfo {
	
	private String name;//名称
	private double lat;//纬度
	private double lng;//经度
	private int distance;//距离目标点距离 单位：米
	
	public JHPoiInfo() {
		super();
	}
	
	public String getName() {
		return name;
	}
	protected void setName(String name) {
		this.name = name;
	}
	public double getLat() {
		return lat;
	}
	protected void setLat(double lat) {
		this.lat = lat;
	}
	public double getLng() {
		return lng;
	}
	protected void setLng(double lng) {
		this.lng = lng;
	}
	public int getDistance() {
		return distance;
	}
	protected void setDistance(int distance) {
		this.distance = distance;
	}
}
