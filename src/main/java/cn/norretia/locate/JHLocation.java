/*
 * Parses a server JSON reply into coordinates, accuracy, address, administrative region and nearby
 * POIs. The constructor throws JuheException unchecked, with code 3001 for a null or empty reply,
 * 3002 for malformed JSON, and the server's code when it is below 2000. Code 2000 fills every
 * field; other codes log the reason and leave the location fields at their defaults.
 */
package cn.norretia.locate;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  定位结果，包括定位精度、维度、经度和地址信息等
*/
public class JHLocation{
	
	private double longitude;
	private double latitude;
	private int radius;//定位精度 单位：米
	private String address;
	/**
	 * Holds JHPoiInfo entries; null when the reply lists no POI.
	 */
	private List pois;
	private String response;//response信息
	private int responseCode;//返回响应码,2000为正常
	//行政区划
	private String province;
	private String city;
	private String district;
	private boolean hasPoi = false;
	
	public JHLocation(String response){
		if(response==null || response.equals("")){
			this.latitude = 0;
			this.longitude = 0;
			this.radius = 0;
			this.address = null;
			this.pois = null;
			this.hasPoi = false;
			this.response = "3001: 连接不上服务器！";
			this.responseCode = 3001;
			throw sneakyThrow(new JuheException(this.response, this.responseCode));
		}else{
            JSONObject responseJson = null;
            JSONObject jhResultObject = null;
            try {
                responseJson = new JSONObject(response);
                // resultcode arrives as a string and is parsed; reason becomes the response text.
                responseCode = Integer.parseInt(responseJson.getString("resultcode"));
                this.response = responseJson.getString("reason");
                
                if (responseCode==2000) {
                	jhResultObject = responseJson.getJSONObject("result");
                	latitude = Double.parseDouble(jhResultObject.getString("lat"));
                	longitude = Double.parseDouble(jhResultObject.getString("lon"));
                	radius = Integer.parseInt(jhResultObject.getString("raggio"));
                	address = jhResultObject.getString("address");
                	province = jhResultObject.getString("province");
                	city = jhResultObject.getString("city");
                	district = jhResultObject.getString("district");
                	//POI
                	JSONArray poiArray = jhResultObject.getJSONArray("poi");
                	int poiCount = poiArray.length();
                	if (poiCount>0) {
                		hasPoi = true;
                		pois = new ArrayList();
						for (int i = 0; i < poiCount; i++) {
							JSONObject poiObject = poiArray.optJSONObject(i);
							JHPoiInfo poiInfo = new JHPoiInfo();
							poiInfo.setName(poiObject.getString("title"));
							poiInfo.setLng(Double.parseDouble(poiObject.getString("lon")));
							poiInfo.setLat(Double.parseDouble(poiObject.getString("lat")));
							// distance is read as an int; the coordinates are strings parsed to
							// double.
							poiInfo.setDistance(poiObject.getInt("distance"));
							pois.add(poiInfo);
						}
					}else{
						hasPoi = false;
						pois = null;
					}
				}else if (responseCode < 2000) {
					// Codes below 2000 throw with the server's own reason and code.
					throw sneakyThrow(new JuheException(this.response, responseCode));
				}else if (responseCode > 2000 || responseCode < 3000) {
					Log.i("JHLocation", this.response);
				}
            } catch (JSONException e) {
            	e.printStackTrace();
           		this.latitude = 0;
    			this.longitude = 0;
    			this.radius = 0;
    			this.address = null;
    			this.hasPoi = false;
    			this.pois = null;
    			this.response = "3002: 远程服务器错误!";
    			this.responseCode = 3002;
    			throw sneakyThrow(new JuheException(this.response, this.responseCode));
			}
		}
	}

	public double getLat() {
		return latitude;
	}

	public double getLng() {
		return longitude;
	}

	public int getRadius() {
		return radius;
	}

	public String getAddress() {
		return address;
	}


	public String getResponse() {
		return response;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public String getProvince() {
		return province;
	}

	public String getCity() {
		return city;
	}

	public String getDistrict() {
		return district;
	}

	public boolean isHasPoi() {
		return hasPoi;
	}

	public List getPois() {
		return pois;
	} 

	// 抛出受检异常而无需在构造函数签名中声明
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
