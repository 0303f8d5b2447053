// Stand-in for the AMap search SDK (a server). searchPOIAsyn() searches the places in pois.json
// beside this file (a class-path resource) by keyword (in name or address; empty = all), type and
// city, within the bound's radius of its centre, nearest first when the bound asks for it, then
// pages the matches. The answer comes on the main thread through onPoiSearched(result, 1000).
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class PoiSearch {

	/** Answer code of a search that could not read its data. */
	private static final int CODE_FAIL = 1900;

	private static JSONArray places;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private Query query;
	private SearchBound bound;
	private OnPoiSearchListener listener;

	public interface OnPoiSearchListener {
		void onPoiSearched(PoiResult result, int rcode);

		void onPoiItemSearched(PoiItem item, int rcode);
	}

	public static class Query {
		private String keyword;
		private String category;
		private String city;
		private int pageSize = 20;
		private int pageNum = 0;

		public Query(String keyword, String category, String city) {
			this.keyword = keyword;
			this.category = category;
			this.city = city;
		}

		public void setPageSize(int pageSize) {
			this.pageSize = pageSize;
		}

		public void setPageNum(int pageNum) {
			this.pageNum = pageNum;
		}
	}

	public static class SearchBound {
		private LatLonPoint center;
		private int radius;
		private boolean distanceSort;

		public SearchBound(LatLonPoint center, int radius, boolean distanceSort) {
			this.center = center;
			this.radius = radius;
			this.distanceSort = distanceSort;
		}
	}

	public PoiSearch(Context context, Query query) {
		this.query = query;
	}

	public void setBound(SearchBound bound) {
		this.bound = bound;
	}

	public void setOnPoiSearchListener(OnPoiSearchListener listener) {
		this.listener = listener;
	}

	public void searchPOIAsyn() {
		final Query q = query;
		final SearchBound b = bound;
		new Thread() {
			@Override
			public void run() {
				PoiResult result = null;
				int code = 1000;
				try {
					result = new PoiResult(q, search(q, b));
				} catch (Exception e) {
					code = CODE_FAIL;
				}
				final PoiResult r = result;
				final int c = code;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (listener != null) {
							listener.onPoiSearched(r, c);
						}
					}
				});
			}
		}.start();
	}

	private static ArrayList<PoiItem> search(Query q, final SearchBound b) throws Exception {
		final ArrayList<JSONObject> found = new ArrayList<JSONObject>();
		final ArrayList<Double> distance = new ArrayList<Double>();
		for (Object o : places()) {
			JSONObject p = (JSONObject) o;
			double d = b == null ? 0 : meters(b.center, p.getDoubleValue("lat"), p.getDoubleValue("lng"));
			if ((b == null || d <= b.radius) && has(q.keyword, p.getString("name") + " " + p.getString("address"))
					&& has(q.category, p.getString("type")) && has(q.city, p.getString("city"))) {
				found.add(p);
				distance.add(d);
			}
		}
		ArrayList<Integer> order = new ArrayList<Integer>();
		for (int i = 0; i < found.size(); i++) {
			order.add(i);
		}
		if (b != null && b.distanceSort) {
			Collections.sort(order, new Comparator<Integer>() {
				@Override
				public int compare(Integer x, Integer y) {
					return Double.compare(distance.get(x), distance.get(y));
				}
			});
		}
		ArrayList<PoiItem> page = new ArrayList<PoiItem>();
		int from = Math.max(q.pageNum, 0) * q.pageSize;
		for (int i = from; i < order.size() && i < from + q.pageSize; i++) {
			JSONObject p = found.get(order.get(i));
			PoiItem item = new PoiItem(p.getString("id"), new LatLonPoint(p.getDoubleValue("lat"), p.getDoubleValue("lng")),
					p.getString("name"), p.getString("address"));
			item.setCityName(p.getString("city"));
			page.add(item);
		}
		return page;
	}

	/** An empty wanted text matches everything. */
	private static boolean has(String wanted, String text) {
		return wanted == null || wanted.length() == 0 || (text != null && text.contains(wanted));
	}

	/** Great-circle distance in metres. */
	private static double meters(LatLonPoint c, double lat, double lng) {
		double p1 = Math.toRadians(c.getLatitude()), p2 = Math.toRadians(lat);
		double dp = p2 - p1, dl = Math.toRadians(lng - c.getLongitude());
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	private static synchronized JSONArray places() throws Exception {
		if (places == null) {
			InputStream in = PoiSearch.class.getClassLoader().getResourceAsStream("com/amap/api/services/poisearch/pois.json");
			if (in == null) {
				throw new Exception("pois.json not on the class path");
			}
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
				places = JSON.parseArray(out.toString("UTF-8"));
			} finally {
				in.close();
			}
		}
		return places;
	}
}
