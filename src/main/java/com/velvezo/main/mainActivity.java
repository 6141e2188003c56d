/*
 * Hosts a bottom tab bar that swaps child activities into one container, offers a pending app
 * update, and downloads and then opens the new APK. Taps on the three tabs go to onClick, which
 * routes to onAddView; onAddView restyles the bar through initfootbar and embeds the started
 * child's window in ll_main. A receiver registered in onCreate and removed in onDestroy reads the
 * "nncnt" preference to show or hide the badge. The yes button in showNewApp starts one
 * DownloadTask, whose onPostExecute clears iDownloadTask and then opens the installer or shows the
 * error.
 */
package com.velvezo.main;

import android.app.ActivityGroup;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvezo.function.comFunction;
import com.velvezo.pref.SharePreferences;

import java.io.File;

/**
 * 功能说明：velvezo--底部容器
 */
public class mainActivity extends ActivityGroup implements View.OnClickListener {
    private LinearLayout ll_main;                                                           //主容器

    private TextView tv_lift,tv_message,tv_personal;                                        //底部切换菜单.
    private TextView tv_new_cnt;                                                            //@消息提醒数
    
    private Dialog mDialog;                                                                 //新版本
    
    /**
     * Non-null only while a download runs; showNewApp checks it before starting a task and
     * onPostExecute sets it back to null.
     */
    private DownloadTask   iDownloadTask;                                                   //app升级
    private SharePreferences isPreferences;                                                 //属性
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // Built before the tab click and receiver registration below, since both paths read
        // preferences through it.
        isPreferences = new SharePreferences(this);
        
        ll_main       = (LinearLayout)  findViewById(R.id.ll_main);
        tv_lift       = (TextView)      findViewById(R.id.tv_lift);                         //主页
        tv_message    = (TextView)      findViewById(R.id.tv_message);                      //消息
        tv_personal   = (TextView)      findViewById(R.id.tv_personal);                     //个人
        tv_new_cnt    = (TextView)      findViewById(R.id.tv_new_cnt);
        
        tv_lift.setOnClickListener(this);
        tv_message.setOnClickListener(this);
        tv_personal.setOnClickListener(this);
        
        //靠广播来接受不同类的消息
        IntentFilter myintentfilter = new IntentFilter();  
        // Senders must use this exact action to refresh the badge; the receiver ignores the
        // intent's contents and rereads the count from preferences.
        myintentfilter.addAction("com.velvezo.main.mainActivity");  
        registerReceiver(mBroadcastReceiver, myintentfilter);
        
        // Simulated tap so the home tab is loaded and highlighted at start; it must come after the
        // listeners are set or nothing would happen.
        tv_lift.performClick();
        //新版本
        if(!isPreferences.getSp().getString("vsn_code", "").toString().equals("")){             //新版本提示
        	isPreferences.updateSp("vsn_code", "");
        	showNewApp();
        }
    }
  //新版本提示
  	private void showNewApp() {
  		View mView =LayoutInflater.from(this).inflate(R.layout.version_dialog, null);
  		
  		TextView tv_v_d_title   = (TextView) mView.findViewById(R.id.tv_v_d_title);
  		TextView tv_v_d_content = (TextView) mView.findViewById(R.id.tv_v_d_content);
  		// Plain string replace fills the "%1$s" token: the title takes "app_vname" and the content
  		// takes "vsn_name".
  		tv_v_d_title  .setText(getString(R.string.tv_version_updata2).replace("%1$s", isPreferences.getSp().getString("app_vname", "").toString()));
  		tv_v_d_content.setText(getString(R.string.tv_version_updata_question).replace("%1$s", isPreferences.getSp().getString("vsn_name", "").toString()));
  		
  		TextView tv_cancel   = (TextView) mView.findViewById(R.id.tv_cancel);      //退出
  		TextView tv_yes      = (TextView) mView.findViewById(R.id.tv_yes);         //确定
  		// This local dialog shadows the field, so the two listeners below dismiss this instance.
  		final Dialog mDialog = new Dialog(this, R.style.iDialog);
  	    mDialog.setContentView(mView);
  	    mDialog.show();
  	    tv_cancel.setOnClickListener(new View.OnClickListener() {
  			@Override
  			public void onClick(View v) {
  				mDialog.dismiss();
  			}
  		});
  	    tv_yes.setOnClickListener(new View.OnClickListener() {
  			@Override
  			public void onClick(View v) {
  				mDialog.dismiss();
  				//执行升级
  				if(iDownloadTask ==null) {
  					iDownloadTask =new DownloadTask();
  					iDownloadTask.execute();
  				}
  			}
  		});
  	}
    
    @Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.tv_lift:      this.onAddView(v.getId(), homeActivity.class) ;                             break;
        // An empty "mtoken" means not logged in; the login screen opens and the current tab and
        // container stay unchanged.
        case R.id.tv_message:   if(isPreferences.getSp().getString("mtoken", "").toString().equals("")){    //未登录跳转至-登录
                                    this.startActivity(new Intent(this,loginActivity.class));
                                }else{
                                    this.onAddView(v.getId(), messageActivity.class) ;
                                }                                                                           break;
        case R.id.tv_personal:  
        	this.onAddView(v.getId(), memberActivity.class) ;
        	break;
        }
    }
    
    @Override
	protected void onDestroy() {
    	// Unregisters the receiver that onCreate registered.
    	unregisterReceiver(mBroadcastReceiver);
		super.onDestroy();
	}
    /**
     * 功能说明--tab容器切展示
     */
    private void onAddView(int id,Class<?> cls) {
        initfootbar(id);
        // Clearing first keeps only the newly selected child's view in the container.
        ll_main.removeAllViews();                                                    //移除所有view
        // The view id, as decimal text, is the child's key in the local activity manager, so each
        // tab has its own key.
        Window w=this.getLocalActivityManager().startActivity(id+"",
                                                new Intent(this,cls));
        View view = w.getDecorView();
             // Fill-parent sizing makes the embedded child take the whole container.
             view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
        ll_main.addView(view);
    }
    
    /**
     * 功能说明--tab按钮状态切换
     */
    private void initfootbar(int id){
        // All three tabs are reset to black text and normal icons before the switch highlights
        // one; an unmatched id leaves all three in the normal state.
        tv_lift.setTextColor(getResources().getColor(R.color.black));
        tv_message.setTextColor(getResources().getColor(R.color.black));
        tv_personal.setTextColor(getResources().getColor(R.color.black));
        
        tv_lift.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_life_normal),null, null);
        tv_message.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_message_normal),null, null);
        tv_personal.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_personal_normal),null, null);
        
        switch (id){
        case R.id.tv_lift:      tv_lift.setTextColor(getResources().getColor(R.color.cr_green));
        						tv_lift.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_life),null, null);
                                break;
        case R.id.tv_message:   tv_message.setTextColor(getResources().getColor(R.color.cr_green));
        						tv_message.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_message),null, null);
                                break;
        case R.id.tv_personal:  tv_personal.setTextColor(getResources().getColor(R.color.cr_green));
        						tv_personal.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_personal),null, null);
                                break;
        }
    }
    
    //接收广播，更新消息提醒数
    private BroadcastReceiver								mBroadcastReceiver		=		new BroadcastReceiver(){
    @Override
   		public void onReceive(Context context, Intent intent) 
            {
                // A count of 0 hides the badge; otherwise the number is shown as text, e.g. 3
                // shows "3".
                if(isPreferences.getSp().getInt("nncnt", 0)==0){
                    tv_new_cnt.setVisibility(View.GONE);
                }else{
                    tv_new_cnt.setText(isPreferences.getSp().getInt("nncnt", 0)+"");
                    tv_new_cnt.setVisibility(View.VISIBLE);
                }
            }
          };
          //异步任务下载文件
      	private class DownloadTask extends AsyncTask<String, Void, String> {
      		/**
      		 * Back can dismiss this dialog, but nothing here cancels the task, so the download
      		 * keeps running.
      		 */
      		final  ProgressDialog pd =new ProgressDialog(mainActivity.this);
      		String errorString,apk_path,versionNo;
      		@Override
              protected void onPreExecute(){
                  pd.setIndeterminate(true);
                  pd.setMessage(mainActivity.this.getString(R.string.tv_vsion_updataing));   //正在下载
                  pd.setCancelable(true);
      			pd.show();
                  // Reset so onPostExecute judges only this run's outcome.
                  errorString=null;
                  // The server path has "../../" removed and is prefixed with rooturl, e.g.
                  // "../../up/a.apk" becomes rooturl+"up/a.apk"; dots in the version name become
                  // underscores, so "1.2.3" gives "1_2_3".
                  apk_path=comFunction.rooturl+isPreferences.getSp().getString("vsn_apppath", "").toString().replace("../../", "");
                  versionNo = isPreferences.getSp().getString("vsn_name", "").toString().replace(".", "_");
              }
      		@Override
      		protected String doInBackground(String... params) {
      				try {
      					// The target file is velvezo_<versionNo>.apk in the temp path, e.g.
      					// velvezo_1_2_3.apk.
      					comFunction.downloadFile(apk_path, getString(R.string.app_tmp_path)+"velvezo_"+versionNo+".apk");
      				} catch (Exception e) {
      				    // The message is stored rather than thrown so onPostExecute, on the UI
      				    // thread, can show it as a toast.
      				    errorString=e.getMessage();
      				}
      			return null;
      		}
      		
      		@Override
      		protected void onPostExecute(String result) {
      		       // Cleared first so a later yes tap can start a new task even if the steps below
      		       // throw.
      		       iDownloadTask=null;
      		       try {
                       // The user may already have dismissed the dialog with back.
                       if(pd.isShowing()){
                           pd.dismiss();
                       }
                       if(errorString==null){                                                   //执行app安装
                           Intent intent = new Intent(Intent.ACTION_VIEW);
                           // The file path is rebuilt from the same temp path and versionNo as in
                           // doInBackground, so the installer opens the file just written.
                           intent.setDataAndType(Uri.fromFile(new File(getString(R.string.app_tmp_path)+"velvezo_"+versionNo+".apk")),"application/vnd.android.package-archive");
                           startActivity(intent);
                       }else{
                           comFunction.toastMsg(errorString,mainActivity.this);
                       }
      		       } catch (Exception e) {
      		           // Covers failures here such as no activity handling the install intent,
      		           // where startActivity throws ActivityNotFoundException.
      		           comFunction.toastMsg(e.toString(),mainActivity.this);
      		       }
      		}
      	}
}
