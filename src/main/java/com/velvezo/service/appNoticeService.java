/*
 * Polls the server for a new-notice count while a token is stored and push polling is on. A
 * single-thread scheduler runs CatchTask on a timer and hands getNotice to the main thread through
 * the handler. getNotice starts a NoticeTask only when there is network and none is running.
 * NoticeTask posts mid and mtoken to getNoticeCount, then either stores the count and broadcasts,
 * or clears the token and toasts a message. onPostExecute releases the slot for the next query.
 */
package com.velvezo.service;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.velvezo.function.comFunction;
import com.velvezo.main.R;
import com.velvezo.net.httpUtil;
import com.velvezo.pref.SharePreferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class appNoticeService extends Service {
	private SharePreferences isPreferences;
	private ScheduledExecutorService scheduledExecutorService;
	private NoticeTask iNoticeTask;
	// 定时任务在后台线程运行，查询交给主线程启动，iNoticeTask 只在主线程读写
	private Handler handler = new Handler();
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public void onCreate() {
		isPreferences = new SharePreferences(this);
 	   	scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
 	   	// First run one second after creation, then every five seconds at a fixed rate on one
 	   	// background thread.
 	   	scheduledExecutorService.scheduleAtFixedRate(new CatchTask(), 1, 5, TimeUnit.SECONDS);
	}
	
	public void onDestroy() {
 	   	scheduledExecutorService.shutdown();
 	   	// Shutdown stops further ticks, and clearing the handler drops getNotice posts still
 	   	// queued for the main thread.
 	   	handler.removeCallbacksAndMessages(null);
   		super.onDestroy();
	}
     
	public class CatchTask implements Runnable {
   		public void run() {
   			// An empty token means logged out. NoticeTask clears it on session expiry, which stops
   			// polling here.
   			if (isPreferences.getSp().getString("mtoken", "").equals(""))
   				return ;
   			
   			// Polling happens only when mispush is 1; a missing key reads as 0.
   			if (isPreferences.getSp().getString("mispush", "0").equals("1"))
   				handler.post(new Runnable() {
   					public void run() {
   						getNotice();
   					}
   				});
   		}
   	}		
   	
	public void getNotice() {
		if (comFunction.isWiFi_3G(this)) {
 			try {
				// A non-null iNoticeTask means a query is in flight, so ticks during it are
				// skipped and no more than one request runs at a time.
				if (iNoticeTask == null) {
					iNoticeTask = new NoticeTask();
					iNoticeTask.execute();
				}
			} catch (Exception e) {
			}
		}
	}
   	
  	private class NoticeTask extends AsyncTask<String, Void, String> {
    	String errorString;
    	List<NameValuePair> paramsList;
    	JSONObject jobj = null;
    	JSONObject ndata = null;
    	int nncnt;
    	
  		@Override
  		protected void onPreExecute() {
  			errorString = null;
  			nncnt = 0;
  			
  			paramsList = new ArrayList<NameValuePair>();
  			paramsList.add(new BasicNameValuePair("app_mid", isPreferences.getSp().getString("mid", "")));
  			paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString("mtoken", "")));
  		}

  		@Override
  		protected String doInBackground(String... params) {
  			String rst = httpUtil.queryStringForPost("getNoticeCount", paramsList);
  			Log.i("", "tag sss mdm="+rst);
  			// The reply is logged, and anything other than the 601 reply is parsed as JSON.
  			if (rst == "601")
				errorString = rst;
  			else {
				// A parse error is swallowed with errorString still null and nncnt 0, so the
				// success path stores a count of 0.
				try {
					jobj = new JSONObject(rst);
					// state 0 is a failure. Codes 101 and 102 clear the stored token, which stops
					// CatchTask from polling, and choose a message: 102 gives tv_login_other and
					// 101 gives tv_login_outtime. Any other failure shows the server's msg.
					if (jobj.getInt("state")==0) {
						if (jobj.getInt("code")==101|jobj.getInt("code")==102) {
							isPreferences.updateSp("mtoken", "");
							errorString = getString(R.string.tv_login_outtime);
							if (jobj.getInt("code")==102) errorString = getString(R.string.tv_login_other);
						}
						else errorString = jobj.getString("msg");
					}
					else {
			  			Log.i("", "tag sss mdm1="+jobj.getString("data"));
						// data holds JSON as a string inside the reply, so it is parsed a second
						// time to read new_ncount.
						ndata = new JSONObject(jobj.getString("data"));
						nncnt = ndata.getInt("new_ncount");
					}
				} catch (Exception e) {
				}
  			}
  			return null;
  		}

  		@Override
  		protected void onPostExecute(String result) {
  			// Cleared first, before anything that could throw, so the next tick can start a new
  			// query.
  			iNoticeTask = null;
  			try {
	 			if (errorString == null) {
	 				Log.i("", "tag sss mdm="+nncnt);
	 			    // Stores the new count under nncnt, then broadcasts the
	 			    // com.velvezo.main.mainActivity action.
	 			    isPreferences.updateSp("nncnt", nncnt);
	 			    sendBroadcast(new Intent("com.velvezo.main.mainActivity"));
	 			}
	 			else {
	 				// A failure shows the chosen message as a toast.
	 				comFunction.toastMsg(errorString, appNoticeService.this);
	 				errorString = null;
	 			}
  			} catch (Exception e) {
  			}
  		}
  	}	
}
