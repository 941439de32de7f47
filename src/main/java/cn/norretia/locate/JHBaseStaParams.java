/*
 * Builds a query-string fragment from the serving cell's identifiers and nearby Wi-Fi BSSIDs, and
 * reports whether it differs from the last fragment built. hasChanged chooses a loader by network
 * type; the loader sets cellType and the matching id fields, and then the fragment is assembled
 * from those fields plus at most five matching scan results. Fields persist between calls, so an
 * unmatched network type or a missing operator reuses earlier values, initially zero. params keeps
 * the last fragment, and setParams(null) makes the next hasChanged report a change.
 */
package cn.norretia.locate;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import java.util.List;

/**
 * 基站参数
 * 基站信息：
 * 1、GsmCellLocation[mLac=95,mCid=22021]
 * 2、GsmCellLocation[mLac=16934,mCid=19455]
 * 3、-1,-1,460,00
 * 4、GsmCellLocation[mLac=16932,mCid=31920,mPSC=-1]
**/

public class JHBaseStaParams{
	
	private Context context;
	private TelephonyManager telephonyManager;
	private WifiManager wifiManager;
	private CellLocation cellLocation;
	private List<ScanResult> scanResults;
	private int mcc;//mobile country code
	private int mnc;//mobile network code
	private int cid;//cell id
	private int lac;//location area code
	private int baseStationId;//CdmaCellLocation
	private int systemId;//CdmaCellLocation only
	private int networkId;//CdmaCellLocation only 
	/**
	 * 0 selects the lac/cell fragment and 1 the bid/sid/nid fragment; it stays 0 until a loader
	 * runs.
	 */
	private int cellType;
	/**
	 * Null until the first hasChanged or after setParams(null); the built string never equals
	 * null, so that next comparison reports a change.
	 */
	private String params;

	public JHBaseStaParams(Context context) {
		this.context = context;
		this.telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		this.wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}
	
	//Cdma基站
	private void loadCdmaCell(){
		cellType = 1;
		// Assumes getCellLocation returns a CdmaCellLocation for the CDMA types dispatched here;
		// the casts rely on it.
		cellLocation = telephonyManager.getCellLocation();
		baseStationId = ((CdmaCellLocation) cellLocation).getBaseStationId();
		systemId = ((CdmaCellLocation) cellLocation).getSystemId();
		networkId = ((CdmaCellLocation) cellLocation).getNetworkId();
	}
	//GSM基站
	private void loadGsmCell(){
		cellType = 0;
		cellLocation = telephonyManager.getCellLocation();
        cid = ((GsmCellLocation) cellLocation).getCid();
        lac = ((GsmCellLocation) cellLocation).getLac();
	}
	
	/**
	 * 1、基站信息：
	 * 2、GsmCellLocation[mLac=95,mCid=22021]
	 * 3、GsmCellLocation[mLac=16934,mCid=19455]
	 * 4、-1,-1,460,00
	 * 5、GsmCellLocation[mLac=16932,mCid=31920,mPSC=-1]
	 * 6、CdmaCellLocation[[85 EvtLMvrt] set=true
	 * 7、-1,-1,460,01
	 * 8、type=1 state=0 early
	 * 9、CdmaCellLocation[bsed] set=true
	 * */
	private void loadCellFromString(){
		cellType = 0;
		cellLocation = telephonyManager.getCellLocation();
		// Expects toString to split on commas into a first element of one leading character plus
		// digits, then a plain number. For example "[95,22021,-1]" gives lac 95 and cid 22021.
		String[] cellInfo = cellLocation.toString().split(",");
		lac = Integer.parseInt(cellInfo[0].substring(1));
		cid = Integer.parseInt(cellInfo[1]);		
	}
	
	/**
	 * 获取本地基站数据作为指纹标识
	 * @return
	 */
	public boolean hasChanged(){
		//1.基站数据
		String networkOperator = telephonyManager.getNetworkOperator();
		// Example: "46000" gives mcc 460 and mnc 0; a shorter string leaves both at their previous
		// values.
		if (networkOperator.length()>=5) {//无SIM卡或未注册网络时为空
			mcc = Integer.parseInt(networkOperator.substring(0, 3));
			mnc = Integer.parseInt(networkOperator.substring(3, 5));
		}
		int networkType = telephonyManager.getNetworkType();

		// The network type decides which loader fills the cell fields. Types in none of the three
		// groups load nothing new.
		if (networkType==TelephonyManager.NETWORK_TYPE_CDMA
				||networkType==TelephonyManager.NETWORK_TYPE_1xRTT
				||networkType==TelephonyManager.NETWORK_TYPE_EVDO_0
				||networkType==TelephonyManager.NETWORK_TYPE_EVDO_A) {
			this.loadCdmaCell();
		} else if (networkType==TelephonyManager.NETWORK_TYPE_EDGE
				||networkType==TelephonyManager.NETWORK_TYPE_UMTS
				||networkType==TelephonyManager.NETWORK_TYPE_LTE) {
			this.loadGsmCell();
		} else if (networkType==TelephonyManager.NETWORK_TYPE_GPRS
				 ||networkType==TelephonyManager.NETWORK_TYPE_HSDPA// 3.5g
				 ||networkType==TelephonyManager.NETWORK_TYPE_HSPA
				){
			this.loadCellFromString();
		}
		
		//2.wifi数据组装
		StringBuffer p = new StringBuffer();
		if (cellType==0) {
			// Example: mcc 460, mnc 0, lac 95, cid 22021 give "&mcc=460&mnc=0&lac=95&cell=22021".
			p.append("&mcc="+mcc+"&mnc="+mnc+"&lac="+lac+"&cell="+cid);
		}else if (cellType==1) {
			p.append("&mcc="+mcc+"&bid="+baseStationId+"&sid="+systemId+"&nid="+networkId);
		}
		if (JHLocateUtil.checkWifi(context)) {
			// startScan runs asynchronously, so getScanResults returns the latest completed scan,
			// not the one just requested.
			wifiManager.startScan();
			scanResults = wifiManager.getScanResults();
			
			if (scanResults!=null && scanResults.size()>0) {
				int size = scanResults.size();
				int j = 0;
				// The "&macs=" key is appended whenever results exist, even if no SSID matches.
				p.append("&macs=");
				// j counts the BSSIDs appended and caps them at five; "|" goes between entries,
				// never before the first.
				for (int i = 0;i<size&&j<5;i++) {
					String ssid = scanResults.get(i).SSID;
					if (ssid.contains("CMCC") ||ssid.contains("ChinaNet")|| ssid.contains("ChinaUnicom")) {
						if (j>0) {
							p.append("|");
						}
						p.append(scanResults.get(i).BSSID);
						j++;
					}
				}
			}
		}
		
		// An unchanged fragment returns false without touching params.
		if (p.toString().equals(params)) {
			return false;
		}
		params = p.toString();
		return true;
	}

	public String getParams() {
		return params;
	}

	protected void setParams(String params) {
		this.params = params;
	}

}
