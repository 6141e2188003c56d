/*
 * Stand-in for the Baidu location SDK (a device and map service that is not to be had here):
 * the options that the app sets. Coordinates stay as the platform gives them, whatever the type.
 */
package com.baidu.location;

public class LocationClientOption {
	boolean openGps;
	int scanSpan;

	public void setOpenGps(boolean openGps) {
		this.openGps = openGps;
	}

	public void setCoorType(String coorType) {
	}

	public void setScanSpan(int scanSpan) {
		this.scanSpan = scanSpan;
	}
}
