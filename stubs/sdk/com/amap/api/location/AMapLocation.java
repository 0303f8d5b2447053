// Stand-in for the AMap location SDK (a device): one location result, a fix or an error.
package com.amap.api.location;

public class AMapLocation {

	/** Error code of a result without a position: no setting gives one. */
	static final int NO_POSITION = 12;

	private int errorCode;
	private String errorInfo = "success";
	private double latitude;
	private double longitude;

	AMapLocation(double latitude, double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}

	AMapLocation(int errorCode, String errorInfo) {
		this.errorCode = errorCode;
		this.errorInfo = errorInfo;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorInfo() {
		return errorInfo;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public int getLocationType() {
		return errorCode == 0 ? 1 : 0;
	}

	public float getAccuracy() {
		return 0f;
	}
}
