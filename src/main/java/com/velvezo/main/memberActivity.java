/*
 * Shows the member profile screen: a header with name and avatar, a coin count, and rows that open
 * other screens. Creating the activity, returning with request code 162, and resuming while logged
 * in with an empty header all call getProfile, which starts one ProfileTask that posts the stored
 * mid and mtoken to the getProfile endpoint. The task parses the reply on a background thread into
 * its own fields, then applies them to the views in onPostExecute and keeps the service phone
 * number for the dial row. Login state is read from the stored mtoken each time: an empty token
 * counts as logged out.
 */
package com.velvezo.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.velvezo.function.comFunction;
import com.velvezo.net.httpUtil;
import com.velvezo.pref.SharePreferences;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class memberActivity extends Activity implements View.OnClickListener {
	private TextView tv_pf_back, tv_pf_title, tv_header, tv_member, tv_orderlist, tv_couponlist, tv_myscon, tv_cart, tv_around, tv_myaddress, tv_setting, tv_tel;
	private Dialog mDialog;
	/**
	 * Non-null only while a profile request is running; getProfile checks it so at most one
	 * request runs at a time, and onPostExecute clears it.
	 */
	private ProfileTask iProfileTask;
	private SharePreferences isPreferences;
	private AsyncImageLoader iAsyncImageLoader;
	/**
	 * Service number from the last successful profile load; it stays null until then, so the dial
	 * row does nothing before the first load finishes.
	 */
	private String sercie_tel;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile);
		isPreferences=new SharePreferences(this);
		iAsyncImageLoader = new AsyncImageLoader(this);
		tv_pf_back=(TextView)findViewById(R.id.tv_back);
		tv_pf_title=(TextView)findViewById(R.id.tv_title);
		tv_pf_back.setVisibility(View.GONE);
		tv_pf_title.setText(getString(R.string.tv_pcenter));
		tv_header=(TextView)findViewById(R.id.tv_header);
		tv_member=(TextView)findViewById(R.id.tv_member);
		tv_orderlist=(TextView)findViewById(R.id.tv_orderlist);
		tv_myscon=(TextView)findViewById(R.id.tv_myscon);
		tv_couponlist=(TextView)findViewById(R.id.tv_couponlist);
		tv_cart=(TextView)findViewById(R.id.tv_cart);
		tv_around=(TextView)findViewById(R.id.tv_around);
		tv_myaddress=(TextView)findViewById(R.id.tv_myaddress);
		tv_tel=(TextView)findViewById(R.id.tv_tel);
		tv_setting=(TextView)findViewById(R.id.tv_setting);
		tv_member.setOnClickListener(this);
		tv_orderlist.setOnClickListener(this);
		tv_couponlist.setOnClickListener(this);
		tv_cart.setOnClickListener(this);
		tv_around.setOnClickListener(this);
		tv_myaddress.setOnClickListener(this);
		tv_tel.setOnClickListener(this);
		tv_setting.setOnClickListener(this);
		getProfile();
	};
	private void getProfile(){
		// With no connection only a toast is shown and no request is made; a later onResume or
		// activity result can retry.
		if(!comFunction.isWiFi_3G(memberActivity.this)){
			comFunction.toastMsg(getString(R.string.err_not_netlink),memberActivity.this);
		}else{
			if(iProfileTask==null){
				iProfileTask = new ProfileTask();
				iProfileTask.execute();
			}
		}
	};
	private class ProfileTask extends AsyncTask<String, Void, String>{
		JSONObject jobj=null;
		List<NameValuePair> paramsList;
		String errorString;
		/**
		 * Written on the background thread in doInBackground and read only in onPostExecute, which
		 * AsyncTask runs on the UI thread afterwards.
		 */
		String m_username,m_logo,m_coin = "",m_stel;
		@Override
        protected void onPreExecute() {
			errorString=null;
			paramsList=new ArrayList<NameValuePair>();
			// Both credentials default to empty strings when not stored, so a logged-out user
			// still sends the request.
			paramsList.add(new BasicNameValuePair("app_mid",isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken",isPreferences.getSp().getString("mtoken", "")));		
        };
        @Override
		protected String doInBackground(String... params) {
			String requery = httpUtil.queryStringForPost("getProfile", paramsList);
			Log.i("", "tag sss main="+requery);
			if(requery=="601"){
				errorString="601";
			}else{
				try {
					jobj=new JSONObject(requery);
					// A state of 0 means the call was rejected. Codes 101 and 102 both wipe the
					// stored mtoken, which logs the user out locally; 101 keeps the
					// session-timeout text and 102 swaps in the logged-in-elsewhere text. Any
					// other code shows the server's msg.
					if(jobj.getInt("state")==0){
						if(jobj.getInt("code")==101 | jobj.getInt("code")==102){
							isPreferences.updateSp("mtoken", "");
							errorString=getString(R.string.tv_login_outtime);
							if(jobj.getInt("code")==102){
								errorString=getString(R.string.tv_login_other);
							}
						}else{
							errorString=jobj.getString("msg");
						}				
					}else{
					// On success the payload is a JSON string under data, so it is parsed a second
					// time. Each field has every "null" substring removed, so a JSON null shows as
					// empty text.
					jobj=new JSONObject(jobj.getString("data"));
					m_username=jobj.getString("m_username").replace("null", "");
					m_logo=jobj.getString("m_logo").replace("null", "");
					m_coin=jobj.getString("m_coin").replace("null", "");
					m_stel=jobj.getString("m_stel").replace("null", "");
					}
				} catch (Exception e) {
					// A parse failure or a missing key becomes the toast text.
					errorString=e.toString();
				}
			}
			// The results travel through the task's fields, not the return value.
			return null;
		}
        @Override
		protected void onPostExecute(String result) {			
			// Cleared first so a new request can start even if updating the views below throws.
			iProfileTask = null;
			try {
				if(errorString == null){
					sercie_tel=m_stel;
					setLogo(m_logo);
					tv_header.setText(m_username);
					tv_myscon.setText(m_coin+getString(R.string.tv_myscon));
				}else{
					// An empty error text, for example a blank server msg, is dropped without a
					// toast.
					if(!errorString.equals("")){
						comFunction.toastMsg(errorString,memberActivity.this);
					}
					errorString=null;
				}
			} catch (Exception e) {
			}

		}
	}
	@Override
	public void onClick(View v) {
		// Every row except tel checks the stored mtoken first and sends a logged-out user to the
		// login screen.
		switch (v.getId()) {
		case R.id.tv_member:
			if(isPreferences.getSp().getString("mtoken", "").toString().equals("")){
				startActivity(new Intent(memberActivity.this, loginActivity.class));
  		    }else{
  		    	// Request code 162 makes onActivityResult reload the profile when the account
  		    	// screen returns, whatever its result code.
  		    	startActivityForResult(new Intent(this, accountActivity.class),162);
  		    }
			break;
		case R.id.tv_orderlist:
			if(isPreferences.getSp().getString("mtoken", "").toString().equals("")){
				startActivity(new Intent(memberActivity.this, loginActivity.class));
  		    }else{
  		    	startActivity(new Intent(this, orderlistActivity.class));
  		    }
			break;			
		case R.id.tv_couponlist:
			if(isPreferences.getSp().getString("mtoken", "").toString().equals("")){
				startActivity(new Intent(memberActivity.this, loginActivity.class));
  		    }else{
  		    	startActivity(new Intent(this, couponlistActivity.class));
  		    }
			break;
		case R.id.tv_cart:
			if(isPreferences.getSp().getString("mtoken", "").toString().equals("")){
				startActivity(new Intent(memberActivity.this, loginActivity.class));
  		    }else{
  		    	startActivity(new Intent(this, cartActivity.class));
  		    }
			break;	
		case R.id.tv_around:
			if(isPreferences.getSp().getString("mtoken", "").toString().equals("")){
				startActivity(new Intent(memberActivity.this, loginActivity.class));
  		    }else{
  		    	startActivity(new Intent(this, aroundActivity.class));
  		    }
			break;	
		case R.id.tv_myaddress:
			if(isPreferences.getSp().getString("mtoken", "").toString().equals("")){
				startActivity(new Intent(memberActivity.this, loginActivity.class));
  		    }else{
  		    	startActivity(new Intent(this, shipaddressActivity.class).putExtra("to_url", comFunction.shipaddressurl));
  		    }
			break;	
		case R.id.tv_tel:
			// Dialing only works after a profile load has set the number; ACTION_DIAL opens the
			// dialer with the number filled in and leaves the call to the user.
			if(sercie_tel!=null){
				startActivity(new Intent().setAction(Intent.ACTION_DIAL).setData(Uri.parse("tel:" + sercie_tel)));			
  		    }
			break;	
		case R.id.tv_setting:
			if(isPreferences.getSp().getString("mtoken", "").toString().equals("")){
				startActivity(new Intent(memberActivity.this, loginActivity.class));
  		    }else{
  		    	startActivity(new Intent(this, settingActivity.class));
  		    }
			break;	
		}		
	}
	
	private void setLogo(String logopath){
		float scale = getResources().getDisplayMetrics().density;
		// Avatar crop size in pixels, 150 dp scaled by screen density; at density 2.0 it is 300
		// px.
		final int rd =(int) (150*scale);
		// Handles bitmaps that arrive later and ignores null ones, so a failed load keeps the
		// current header drawable.
		AsyncImageLoader.ImageCallbackByUrl mImageCallback=new AsyncImageLoader.ImageCallbackByUrl() {						
			@Override
			public void imageLoaded(Bitmap imageBitmap, TextView tView) {			
				if(imageBitmap != null){
					tView.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(comFunction.getCroppedBitmap(imageBitmap,rd)), null, null);	
				}
			}
		};
		Log.i("", "tag sssososo="+comFunction.publicurl+logopath);
		// A non-null return is cropped and set right away; otherwise the callback above sets the
		// image when it arrives.
		Bitmap iBitmap= iAsyncImageLoader.loadBitmapByUrl(comFunction.publicurl+logopath,tv_header,mImageCallback);				
		if(iBitmap != null){
		tv_header.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(comFunction.getCroppedBitmap(iBitmap,rd)), null, null);	
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {  
		// Codes 161 and 162 both trigger a reload; 162 is the code used when opening the account
		// screen.
		if(requestCode==161){
			getProfile();
		}
		if(requestCode==162){
			getProfile();
		}
		super.onActivityResult(requestCode, resultCode, data);  
	}
	@Override
	protected void onResume() {
		// Logged out: the header is cleared and reset to the default avatar. Logged in with an
		// empty name: the profile is fetched again, which covers a login made on another screen.
		// onResume also runs right after onCreate, and the guard in getProfile stops a second
		// request then.
		if(isPreferences.getSp().getString("mtoken", "").toString().equals("")){
			tv_header.setText("");
			tv_header.setCompoundDrawablesWithIntrinsicBounds(null, this.getResources().getDrawable(R.drawable.icon_defalut_head), null, null);
		}else{
			if(tv_header.getText().equals("")){
				getProfile();
			}
			
		}
		super.onResume();
	}
}
