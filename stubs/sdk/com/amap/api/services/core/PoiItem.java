// Stand-in for the AMap search SDK (a server): one place found by PoiSearch.
package com.amap.api.services.core;

public class PoiItem {

	private String poiId;
	private LatLonPoint latLonPoint;
	private String title;
	private String snippet;
	private String cityName = "";

	public PoiItem(String poiId, LatLonPoint latLonPoint, String title, String snippet) {
		this.poiId = poiId;
		this.latLonPoint = latLonPoint;
		this.title = title;
		this.snippet = snippet;
	}

	public String getPoiId() {
		return poiId;
	}

	public LatLonPoint getLatLonPoint() {
		return latLonPoint;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}
}
