/*
 * Runs a Baidu location client inside a started service and sends the user's position to the
 * server when it changes. onCreate registers the listener and starts fixes with GPS on, bd09ll
 * coordinates and a span of 1000; onDestroy unregisters and stops. A fix that differs from the
 * stored one updates dLatitude and dLongitude and launches a SetLocationTask, which posts them
 * with the stored mid and mtoken to setlocation.
 */
package com.velvezo.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.baidu.location.BDLocation;
import com.baidu.location.BDLocationListener;
import com.baidu.location.LocationClient;
import com.baidu.location.LocationClientOption;
import com.velvezo.net.httpUtil;
import com.velvezo.pref.SharePreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class appLocationService extends Service {
	/**
	 * The last coordinates sent. Both start at 0.0, so the first fix away from 0,0 is sent.
	 */
	private double dLatitude;
	private double dLongitude;
	private SharePreferences isPreferences;
	LocationClient mLocClient;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can be started but not bound.
		return null;
	}
	
	public void onCreate() {
		isPreferences = new SharePreferences(this);
		mLocClient = new LocationClient(getApplicationContext());
        mLocClient.registerLocationListener(myListener);
        LocationClientOption option = new LocationClientOption();
        option.setOpenGps(true);// 打开gps
        option.setCoorType("bd09ll"); // 设置坐标类型
        option.setScanSpan(1000);
        mLocClient.setLocOption(option);
        mLocClient.start();
	}

	public void onDestroy() {
		// 服务结束时停止定位
		mLocClient.unRegisterLocationListener(myListener);
		mLocClient.stop();
		super.onDestroy();
	}

    /**
     * Initialised with the instance, before onCreate runs, so the listener registered there is
     * never null.
     */
    public MyLocationListenner myListener = new MyLocationListenner();
  	public class MyLocationListenner implements BDLocationListener {

  		@Override
  		public void onReceiveLocation(BDLocation location) {
  			// Nothing is sent when there is no fix or the stored mid is empty.
  			if (location == null || isPreferences.getSp().getString("mid", "").equals(""))
                return ;
  			
  			// A change in either coordinate triggers a send: 30.1,120.2 followed by 30.1,120.3
  			// sends, while a repeat of 30.1,120.3 does not.
  			if (dLatitude!=location.getLatitude() | dLongitude!=location.getLongitude()) {
  				dLatitude = location.getLatitude();
        		dLongitude = location.getLongitude();
  				// A new task each time, because an AsyncTask instance can run only once; sends are
  				// not merged, so fast changes can start several.
  				new SetLocationTask().execute();
  			}
  		}
  		public void onReceivePoi(BDLocation poiLocation) {}
  	}
  	
    //----------设置用户位置异步处理
  	private class SetLocationTask extends AsyncTask<String, Void, String> {
    	String errorString;
    	List<NameValuePair> paramsList;
    	JSONObject jobj = null;
    	
  		@Override
  		protected void onPreExecute() {
  			errorString = null;
  			
  			// onPreExecute runs inside execute(), before the background step, so the values sent
  			// are the fields as they are at that call.
  			paramsList = new ArrayList<NameValuePair>();
  			paramsList.add(new BasicNameValuePair("dLatitude", dLatitude+""));
  			paramsList.add(new BasicNameValuePair("dLongitude", dLongitude+""));
  			paramsList.add(new BasicNameValuePair("app_mid", isPreferences.getSp().getString("mid", "")));
  			paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString("mtoken", "")));
  		}

  		@Override
  		protected String doInBackground(String... params) {
  			// The reply is logged and parsed; a reply that is not JSON is ignored.
  			String rst = httpUtil.queryStringForPost("setlocation", paramsList);
  			Log.i("", "tag sss="+rst);
  			if (rst == "601")
				errorString = rst;
  			else {
				try {
					jobj = new JSONObject(rst);
				} catch (Exception e) {
				}
  			}
  			return null;
  		}

  		@Override
  		protected void onPostExecute(String result) {
  			try {
	 			if (errorString == null) {
	 			}
	 			else {
	 				errorString = null;
	 			}
  			} catch (Exception e) {
  			}
  		}
  	}
}
