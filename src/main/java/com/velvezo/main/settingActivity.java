/*
 * Shows the settings screen with a push-notification toggle and an app-update row. The toggle
 * picks a new mispush value and runs SetPushTask, which posts it with the stored mid and mtoken to
 * the setpush endpoint. The saved preference and the on/off icon change only after the server
 * accepts. The update row works only when a version name is stored under vsn_name: it opens a
 * confirmation dialog, and confirming runs DownloadTask. That task saves the APK under the app's
 * temp path and passes it to the package installer with an ACTION_VIEW intent.
 */
package com.velvezo.main;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvezo.function.comFunction;
import com.velvezo.net.httpUtil;
import com.velvezo.pref.SharePreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class settingActivity extends Activity  implements View.OnClickListener {
	private TextView tv_back, tv_title, tv_updata;
	private ImageView iv_select,iv_new;
	private RelativeLayout rl_back, rl_push, rl_updata;
	/**
	 * Value sent in the next push request; onCreate reloads it from preferences with "0" as the
	 * default.
	 */
	private String mispush="1";
	private SharePreferences isPreferences;
	private DownloadTask iDownloadTask;
	private SetPushTask iSetPushTask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting);
		isPreferences=new SharePreferences(this);
		tv_back=(TextView)findViewById(R.id.tv_back);
		tv_title=(TextView)findViewById(R.id.tv_title);
		tv_title.setText(getString(R.string.tv_setting));
		tv_updata=(TextView)findViewById(R.id.tv_updata);
		iv_select=(ImageView)findViewById(R.id.iv_select);
		iv_new=(ImageView)findViewById(R.id.iv_new);
		// A stored "1" means on; anything else, including the missing-key default "0", shows off.
		if(isPreferences.getSp().getString("mispush", "0").equals("1")){
			iv_select.setImageResource(R.drawable.icon_on);
		}else{
			iv_select. setImageResource(R.drawable.icon_off);
		}
		mispush=isPreferences.getSp().getString("mispush", "0");
		rl_push=(RelativeLayout)findViewById(R.id.rl_push);
		rl_updata=(RelativeLayout)findViewById(R.id.rl_updata);
		tv_back.setOnClickListener(this);
		rl_push.setOnClickListener(this);
		rl_updata.setOnClickListener(this);
		// A non-empty vsn_name means a newer version is known; it shows the new badge and adds the
		// name to the label.
		if(!isPreferences.getSp().getString("vsn_name", "").toString().equals("")){
			iv_new.setVisibility(View.VISIBLE);
			tv_updata.setText(this.getString(R.string.tv_version_new)+isPreferences.getSp().getString("vsn_name", "").toString());
		}else{
			iv_new.setVisibility(View.GONE);
			tv_updata.setText(getString(R.string.tv_version_no));
		}

	};
	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.tv_back:
			this.finish();
			break;
		case R.id.rl_push:
			// The new value comes from the saved preference, not from mispush. Repeated taps
			// before the server answers all ask for the same value, and the guard in setPush
			// ignores them anyway.
			if(isPreferences.getSp().getString("mispush", "0").equals("0")){
				mispush="1";
			}else{
				mispush="0";
			}
			this.setPush();
			break;
		case R.id.rl_updata:
			if(!isPreferences.getSp().getString("vsn_name", "").toString().equals("")){
				this.showNewApp();
			}
			break;
		}
	}
	private void showNewApp(){
		View mView=LayoutInflater.from(settingActivity.this).inflate(R.layout.version_dialog, null);
		TextView tv_v_d_title=(TextView)mView.findViewById(R.id.tv_v_d_title);
		TextView tv_v_d_content=(TextView)mView.findViewById(R.id.tv_v_d_content);
		// The %1$s placeholder is filled by plain string replacement: app_vname goes into the
		// title and vsn_name into the question.
		tv_v_d_title.setText(getString(R.string.tv_version_updata2).replace("%1$s", isPreferences.getSp().getString("app_vname", "").toString()));
		tv_v_d_content.setText(getString(R.string.tv_version_updata_question).replace("%1$s", isPreferences.getSp().getString("vsn_name", "").toString()));
		final TextView tv_cancel=(TextView)mView.findViewById(R.id.tv_cancel);
    	final TextView tv_yes=(TextView)mView.findViewById(R.id.tv_yes);
    	final Dialog mDialog=new Dialog(settingActivity.this,R.style.iDialog);
	    mDialog.setContentView(mView);
	    mDialog.show();
	    tv_cancel.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mDialog.dismiss();			
			}});   
	    tv_yes.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				// Only one download runs at a time; onPostExecute clears the field so another can
				// start.
				if(iDownloadTask==null){
					iDownloadTask=new DownloadTask();
					iDownloadTask.execute();
				}		
			}});
	};
	private class DownloadTask extends AsyncTask<String, Void, String>{
		final ProgressDialog pd = new ProgressDialog(settingActivity.this);
		String errorString,versionNo;
		String apk_path;
		@Override
        protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_vsion_updataing));
			pd.setCancelable(true);
			pd.show();
			errorString = null;
			// The stored path is relative, so every "../../" is removed before rooturl is added;
			// "../../apk/app.apk" becomes rooturl followed by "apk/app.apk".
			apk_path=comFunction.rooturl+isPreferences.getSp().getString("vsn_apppath", "").toString().replace("../../", "");	    
			// Dots become underscores in the file name, so version 1.2.3 is saved as
			// velvezo_1_2_3.apk under the temp path.
			versionNo=isPreferences.getSp().getString("vsn_name", "").toString().replace(".", "_");	 	
		};
        @Override
		protected String doInBackground(String... params) {
        	try {
        		comFunction.downloadFile(apk_path,getString(R.string.app_tmp_path)+"velvezo_"+versionNo+".apk");	  			
			} catch (Exception e) {
				// The exception message becomes the toast text in onPostExecute; a null message
				// would count as success there.
				errorString = e.getMessage();
			}	
			return null;
		}
        @Override
		protected void onPostExecute(String result) {			
			 iDownloadTask = null;
			 try {
				 if (pd.isShowing()) {
				        pd.dismiss();
				 }
				if(errorString == null){
					Intent intent = new Intent(); 
					intent.setAction(android.content.Intent.ACTION_VIEW); 
					// This rebuilds the same path used in doInBackground from versionNo, so the
					// two expressions must stay identical.
					intent.setDataAndType(Uri.fromFile(new File(getString(R.string.app_tmp_path)+"velvezo_"+versionNo+".apk")), "application/vnd.android.package-archive"); 
					startActivity(intent);
				}else{
					comFunction.toastMsg(errorString,settingActivity.this);
				}		
			} catch (Exception e) {
				comFunction.toastMsg(e.toString(),settingActivity.this);
			}
		}
	}
	 
	public void setPush(){
		if(!comFunction.isWiFi_3G(settingActivity.this)){
			comFunction.toastMsg(getString(R.string.err_not_netlink),settingActivity.this);
		}else{
			// Only one push request runs at a time; onPostExecute clears the field.
			if(iSetPushTask==null){
				iSetPushTask=new SetPushTask();
				iSetPushTask.execute();
			}
		}
	};	
	private class SetPushTask extends AsyncTask<String, Void, String>{
		JSONObject jobj=null;
		JSONArray jArray=null;
		List<NameValuePair> paramsList;
		final ProgressDialog pd = new ProgressDialog(settingActivity.this);
		String errorString; 
		@Override
        protected void onPreExecute() {
			pd.setIndeterminate(true);
			pd.setMessage(getString(R.string.tv_data_uping));
			pd.setCancelable(true);
			pd.show();
			errorString=null;
			paramsList=new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid",isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken",isPreferences.getSp().getString("mtoken", "")));			
			// Sends the requested value, not the saved one; the preference changes only after
			// success.
			paramsList.add(new BasicNameValuePair("mispush", mispush));
        }
        @Override
		protected String doInBackground(String... params) {
			String requery = httpUtil.queryStringForPost("setpush", paramsList);
			Log.i("", "tag sss123="+requery);
			if(requery=="601"){
				errorString="601";
			}else{
				try {
					jobj=new JSONObject(requery);
					// A state of 0 is a rejection; its msg becomes the toast and the preference
					// stays as it was.
					if(jobj.getInt("state")==0){
						errorString=jobj.getString("msg");
					}
				} catch (Exception e) {
					// A reply that is not valid JSON, or has no state key, ends up here and is
					// shown as a toast.
					errorString=e.toString();
				}
			}
			return null;
		}
        @Override
		protected void onPostExecute(String result) {			
			iSetPushTask = null;
			try {
				 if (pd.isShowing()) {
				        pd.dismiss();
				 }
				if(errorString == null){
					Log.i("", "ddd");
					// Only a confirmed value is saved, and the icon is redrawn from the saved
					// preference rather than from mispush.
					isPreferences.updateSp("mispush", mispush);
					if(isPreferences.getSp().getString("mispush", "0").equals("1")){
						iv_select.setImageResource(R.drawable.icon_on);
					}else{
						iv_select. setImageResource(R.drawable.icon_off);
					}
				}else{
				  comFunction.toastMsg(errorString,settingActivity.this);
				   errorString=null;
				}		
			} catch (Exception e) {
			}

		}
	}
}
