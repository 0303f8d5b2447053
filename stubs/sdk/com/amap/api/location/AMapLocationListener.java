// Stand-in for the AMap location SDK (a device): the listener that AMapLocationClient reports to.
package com.amap.api.location;

public interface AMapLocationListener {
	void onLocationChanged(AMapLocation location);
}
