/*
 * Stand-in for the Baidu location SDK (a device and map service that is not to be had here):
 * a fix as the platform's LocationManager gave it.
 */
package com.baidu.location;

import android.location.Location;

public class BDLocation {
	private final Location location;

	BDLocation(Location location) {
		this.location = location;
	}

	public double getLatitude() {
		return location.getLatitude();
	}

	public double getLongitude() {
		return location.getLongitude();
	}
}
