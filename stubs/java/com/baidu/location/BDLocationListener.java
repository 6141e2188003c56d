/*
 * Stand-in for the Baidu location SDK (a device and map service that is not to be had here):
 * only what the app calls, handing on to Android's LocationManager.
 */
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
