package cn.norretia.locate;

import static java.lang.Math.*;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the location server, which can't be had here: answers /sdk/index.php (cells and Wi-Fi)
 * and /sdk/geo (a GPS fix) from stubs/locations.txt, on 127.0.0.1. The SDK reaches it through the JVM's
 * http.proxyHost/http.proxyPort settings. Its key is the one that stubs/juhe_bs.c hands the SDK.
 */
public class StubLocationServer {
	static final String KEY = "stubkey1";
	static final double A = 6378245.0, EE = 0.00669342162296594323;

	final HttpServer server;
	/** gsm, cdma and wifi rows by their key fields: lat, lon, raggio */
	private final Map<String, double[]> stations = new HashMap<>();
	private final List<String[]> places = new ArrayList<>(), pois = new ArrayList<>();

	public StubLocationServer() throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/locations.txt"), UTF_8)) {
			String[] f = line.split("\\|");
			if (f[0].equals("place")) {
				places.add(f);
			} else if (f[0].equals("poi")) {
				pois.add(f);
			} else if (!line.startsWith("#")) {
				int n = f.length;
				stations.put(String.join("|", Arrays.copyOf(f, n - 3)).toLowerCase(),
						new double[] {Double.parseDouble(f[n - 3]), Double.parseDouble(f[n - 2]), Double.parseDouble(f[n - 1])});
			}
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/sdk/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String reply;
		try {
			reply = answer(exchange.getRequestURI().getPath(), exchange.getRequestURI().getRawQuery()).toString();
		} catch (JSONException e) {
			throw new IOException(e);
		}
		byte[] body = reply.getBytes(UTF_8);
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private JSONObject answer(String path, String query) throws JSONException {
		Map<String, String> q = new HashMap<>();
		int coortype;
		double[] at;
		try {
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(KEY.getBytes())),
					new IvParameterSpec("12345678".getBytes()));
			for (String pair : new String(cipher.doFinal(Base64.getDecoder().decode(query)), UTF_8).split("&")) {
				String[] nameValue = pair.split("=", 2);
				q.put(nameValue[0], nameValue.length > 1 ? nameValue[1] : "");
			}
			coortype = Integer.parseInt(q.get("coortype"));
			if (!q.keySet().containsAll(Arrays.asList("appkey", "version", "mactype"))) {
				throw new IllegalArgumentException("appkey, version, mactype");
			}
			if (path.equals("/sdk/geo")) {
				at = new double[] {Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")), Integer.parseInt(q.get("raggio"))};
			} else {
				String[] keys = q.containsKey("bid") ? new String[] {"cdma", "mcc", "sid", "nid", "bid"}
						: new String[] {"gsm", "mcc", "mnc", "lac", "cell"};
				StringBuilder cell = new StringBuilder(keys[0]);
				for (int i = 1; i < keys.length; i++) {
					cell.append('|').append(Integer.parseInt(q.get(keys[i])));
				}
				at = mean(q.getOrDefault("macs", ""), stations.get(cell.toString()));
			}
		} catch (Exception e) {
			return reply(1001, "1001: 请求参数错误");
		}
		if (at == null) {
			return reply(2001, "2001: 未知基站或wifi");
		}
		double lat = at[0], lon = at[1];
		Comparator<String[]> nearest = Comparator.comparingDouble(row -> distance(lat, lon, row));
		String[] place = Collections.min(places, nearest);
		List<String[]> near = new ArrayList<>();
		for (String[] row : pois) {
			if (distance(lat, lon, row) <= 1000) {
				near.add(row);
			}
		}
		near.sort(nearest);
		JSONArray poi = new JSONArray();
		for (String[] row : near) {
			double[] c = convert(coortype, Double.parseDouble(row[1]), Double.parseDouble(row[2]));
			poi.put(new JSONObject().put("title", row[3]).put("lat", c[0]).put("lon", c[1])
					.put("distance", (int) round(distance(lat, lon, row))));
		}
		double[] shown = convert(coortype, lat, lon);
		return reply(2000, "2000: 成功").put("result", new JSONObject().put("lat", shown[0]).put("lon", shown[1])
				.put("raggio", (int) round(at[2])).put("address", place[6]).put("province", place[3])
				.put("city", place[4]).put("district", place[5]).put("poi", poi));
	}

	/** the mean of the known access points in macs, else the cell's row */
	private double[] mean(String macs, double[] cell) {
		double[] sum = new double[3];
		int known = 0;
		for (String mac : macs.toLowerCase().split("\\|")) {
			double[] ap = stations.get("wifi|" + mac);
			if (ap != null) {
				for (int i = 0; i < 3; i++) {
					sum[i] += ap[i];
				}
				known++;
			}
		}
		return known == 0 ? cell : new double[] {sum[0] / known, sum[1] / known, sum[2] / known};
	}

	private static JSONObject reply(int code, String reason) throws JSONException {
		return new JSONObject().put("resultcode", String.valueOf(code)).put("reason", reason);
	}

	/** metres from lat, lon to the lat, lon of a place or poi row */
	private static double distance(double lat, double lon, String[] row) {
		double lat2 = toRadians(Double.parseDouble(row[1])), dLat = lat2 - toRadians(lat);
		double dLon = toRadians(Double.parseDouble(row[2]) - lon);
		double h = pow(sin(dLat / 2), 2) + cos(toRadians(lat)) * cos(lat2) * pow(sin(dLon / 2), 2);
		return 2 * 6371000 * asin(sqrt(h));
	}

	/** WGS-84 to GCJ-02 (COOR_GOOGLE) or on to BD-09 (COOR_BAIDU); COOR_GPS as it is */
	static double[] convert(int coortype, double lat, double lon) {
		if (coortype == JHLocateOption.COOR_GPS) {
			return new double[] {lat, lon};
		}
		double x = lon - 105, y = lat - 35, common = (20 * sin(6 * x * PI) + 20 * sin(2 * x * PI)) * 2 / 3;
		double dLat = -100 + 2 * x + 3 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * sqrt(abs(x)) + common
				+ (20 * sin(y * PI) + 40 * sin(y / 3 * PI)) * 2 / 3 + (160 * sin(y / 12 * PI) + 320 * sin(y * PI / 30)) * 2 / 3;
		double dLon = 300 + x + 2 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * sqrt(abs(x)) + common
				+ (20 * sin(x * PI) + 40 * sin(x / 3 * PI)) * 2 / 3 + (150 * sin(x / 12 * PI) + 300 * sin(x / 30 * PI)) * 2 / 3;
		double radLat = toRadians(lat), magic = 1 - EE * pow(sin(radLat), 2);
		lat += dLat * 180 / (A * (1 - EE) / (magic * sqrt(magic)) * PI);
		lon += dLon * 180 / (A / sqrt(magic) * cos(radLat) * PI);
		if (coortype == JHLocateOption.COOR_BAIDU) {
			double z = sqrt(lon * lon + lat * lat) + 0.00002 * sin(lat * PI * 3000 / 180);
			double theta = atan2(lat, lon) + 0.000003 * cos(lon * PI * 3000 / 180);
			return new double[] {z * sin(theta) + 0.006, z * cos(theta) + 0.0065};
		}
		return new double[] {lat, lon};
	}
}
