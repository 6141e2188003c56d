/*
 * Runs at launch: it restarts the location and notice services, clears the saved login token,
 * prepares storage files and checks for an app update before handing over to mainActivity. setData
 * requires mounted external storage. getVsion then saves the installed version and, when a network
 * is available, starts VersionTask; without one it opens mainActivity directly. VersionTask posts
 * the version code, stores any version details returned, then either loads the auto-login page
 * with the saved mid and password or opens mainActivity. The WebView client reads the login result
 * from the address the page redirects to.
 */
package com.velvezo.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velvezo.function.comFunction;
import com.velvezo.net.httpUtil;
import com.velvezo.pref.SharePreferences;
import com.testin.agent.TestinAgent;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class welcomeActivity extends Activity {
	private SharePreferences isPreferences;
	private WebView mWebView;
	private String versionCode;
	/**
	 * True only until the first onResume, which runs right after onCreate. Any later resume, such
	 * as coming back from mainActivity, finishes this screen.
	 */
	private boolean isLauncher = true;

	/**
	 * @Description:程序开始时调用
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.welcome);

		isPreferences = new SharePreferences(this);
		TestinAgent.init(this, "YOUR_TESTIN_APP_KEY", "安卓市场");

		// 停止定位服务
		stopService(new Intent().setAction("com.velvezo.service.appLocationService"));
		// 启动定位服务
		startService(new Intent().setAction("com.velvezo.service.appLocationService"));
		// 停止接收通知服务
		stopService(new Intent().setAction("com.velvezo.service.appNoticeService"));
		// 启动接收通知服务
		startService(new Intent().setAction("com.velvezo.service.appNoticeService"));

		// 初始化
		mWebView = (WebView) findViewById(R.id.web_context);

		// Must run before setData, because VersionTask may load the login page into this WebView.
		initWeb();
		// 清空登录令牌
		isPreferences.updateSp("mtoken", "");
		// 重置未登录推送标志
		isPreferences.updateSp("nologinpush", 0);

		setData();
	}

	/**
	 * @Description: 设置WebView属性
	 * @return: void
	 */
	private void initWeb() {
		WebSettings ws = mWebView.getSettings();
		// webview加载图片方式
		ws.setBlockNetworkImage(false);
		// 是否启用javascript支持
		ws.setJavaScriptEnabled(true);
		// 是否启用访问文件支持
		ws.setAllowFileAccess(true);
		// 是否显示适应手机的控制按钮
		ws.setBuiltInZoomControls(false);
		// 是否支持缩放的类型
		ws.setSupportZoom(false);
		// 显示类型
		ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		// 默认文本编码
		ws.setDefaultTextEncodingName("utf-8");
		// 是否支持缓存
		ws.setAppCacheEnabled(false);
		// 设置缓存方式
		ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// 安卓4.4及以上直接自动加载图片
			ws.setLoadsImagesAutomatically(true);
		} else {
			ws.setLoadsImagesAutomatically(false);
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		   mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
		// 打开webview动画效果
		mWebView.setAnimationCacheEnabled(true);
		// 滚动条显示在内容区域内
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setWebViewClient(new WebViewClientDemo());
		mWebView.setWebChromeClient(new WebViewChromeClientDemo());
	}

	private class WebViewChromeClientDemo extends WebChromeClient {

		@Override
		public void onProgressChanged(WebView view, int newProgress) {

		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {// 当网页弹出对话框
			return super.onJsAlert(view, url, message, result);
		}

		@Override
		public boolean onJsPrompt(WebView view, String url, String message,
				String defaultValue, JsPromptResult result) {
			return super.onJsPrompt(view, url, message, defaultValue, result);
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				JsResult result) {
			return super.onJsConfirm(view, url, message, result);
		}

	}

	private class WebViewClientDemo extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// 只记录地址的查询参数之前的部分，避免令牌和密码写入日志
			int queryStart = url.indexOf('?');
			Log.i("", "tag sss=1="+(queryStart != -1 ? url.substring(0, queryStart) : url));

			// The success address carries four values in a fixed order. Example: prefix +
			// "12&mtoken=abc&mispush=1&mpw=xyz" becomes "12&=abc&=1&=xyz" once the prefix and the
			// three key names are removed. Splitting on "&=" then gives mid 12, mtoken abc,
			// mispush 1 and mpw xyz. Fewer than four values would make the array indexing throw.
			if (url.indexOf(comFunction.API_URL2+"index.html?mid=") != -1) {

				String[] idtokens = url.replace(
						comFunction.API_URL2+"index.html?mid=", "")
						.replace("mtoken", "").replace("mpw", "").replace("mispush", "").split("&=");
				isPreferences.updateSp("mid",
						idtokens[0]);
				isPreferences.updateSp("mtoken",
						idtokens[1]);
				isPreferences.updateSp("mispush", idtokens[2]);
				isPreferences.updateSp("mpw", idtokens[3]);

				startActivity(new Intent(welcomeActivity.this, mainActivity.class));
			} else if (url.equals(comFunction.API_URL2+"index.html?loginfail")) {
				comFunction.toastMsg("自动登录失败", welcomeActivity.this);
				startActivity(new Intent(welcomeActivity.this, mainActivity.class));
			} else {
				// Any other address is loaded in this WebView so the login redirect chain can
				// continue.
				view.loadUrl(url);
			}
			
			return true;

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// 自动登录页面打不开时同样进入主页面
			comFunction.toastMsg("自动登录失败", welcomeActivity.this);
			startActivity(new Intent(welcomeActivity.this, mainActivity.class));
		}
	}

	/**
	 * 再次回到此页面时关闭
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (!isLauncher) {
			finish();
		}
		isLauncher = false;
	}

	/**
	 * When the user comes back here from mainActivity, onResume finishes this screen. This method
	 * then stops both services and ends the process.
	 */
	@Override
	protected void onDestroy() {
		// 程序结束就关闭定位服务
		stopService(new Intent().setAction("com.velvezo.service.appLocationService"));
		// 停止接收通知服务
		stopService(new Intent().setAction("com.velvezo.service.appNoticeService"));
		System.exit(0);
		super.onDestroy();
	}

	/**
	 * 环境设置
	 */
	private void setData() {
		// 没有SD卡时提示并退出
		if (!Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// The dialog's only button ends the process. The return below skips folder creation
			// and the version check, so mainActivity is never reached from this path.
			new AlertDialog.Builder(this)
					.setMessage(getString(R.string.tip_no_sdcard))
					.setPositiveButton(getString(R.string.tip_btn_yes),
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									try {
										System.exit(0);
									} catch (Exception e) {
									}
								}

							}).create().show();
			return;
		}
		// 创建临时生成目录
		comFunction.mkFilePath(getString(R.string.app_tmp_path));
		comFunction.mkFilePath(getString(R.string.app_img_path));
		
		comFunction.moveFileToSd(getString(R.string.app_tmp_path)
				+ "index.htm", R.raw.index, this);

		// 检查是否有新版本
		getVsion();
	}

	/**
	 * @Description: 获得本地版本号 连接服务器检查下版本
	 * @return: void
	 */
	private void getVsion() {
		PackageManager manager = this.getPackageManager();
		PackageInfo info = null;
		try {
			info = manager.getPackageInfo(this.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
		}
		// The code is sent to the server as text, e.g. 12 becomes "12".
		versionCode = "" + info.versionCode;

		isPreferences.updateSp("app_vname", info.versionName);
		isPreferences.updateSp("app_vcode", info.versionCode);
		// 把本地版本保存 开始服务器检查是否需要更新
		if (!comFunction.isWiFi_3G(this)) {
			comFunction.toastMsg(
					getString(R.string.err_not_netlink),
					this);
			startActivity(new Intent(welcomeActivity.this,
					mainActivity.class));
		} else {
			new VersionTask().execute();
		}
	}

	/**
	 * @Description: 内部类 检查版本号
	 */
	private class VersionTask extends AsyncTask<String, Void, String> {
		/**
		 * Written in doInBackground and read in onPostExecute. AsyncTask runs these in order, so
		 * onPostExecute sees the values set on the worker thread.
		 */
		List<NameValuePair> paramsList;
		String errorString;
		JSONObject jobj = null;
		String vsn_name;
		String vsn_code;
		String vsn_apppath;

		@Override
		protected void onPreExecute() {
			errorString = null;

			paramsList = new ArrayList<NameValuePair>();

			paramsList.add(new BasicNameValuePair("version_code",
					versionCode));
		}

		@Override
		protected String doInBackground(String... urls) {
			String query_info = httpUtil.queryStringForPost(
					"checkVersion",
					paramsList);
			Log.i("", "tag sss=" + query_info);
			if (query_info == "601") {
				errorString = "601";
			} else {
				try {
					jobj = new JSONObject(query_info);
					// A state of 0 keeps the server's msg as the error. Otherwise the "data"
					// member is itself a JSON string, which is parsed again for the three version
					// fields. Literal "null" text is stripped from each, so a null field becomes
					// an empty string.
					if (jobj.getInt("state") == 0) {
						errorString = jobj.getString("msg");
					} else {

						jobj = new JSONObject(jobj.getString("data"));
						vsn_name = jobj.getString("vsn_name")
								.replace("null", "");
						vsn_code = jobj.getString("vsn_code")
								.replace("null", "");
						vsn_apppath = jobj.getString(
								"vsn_apppath").replace("null", "");
					}
				} catch (Exception e) {
				}
			}

			// The return value is unused; onPostExecute works only from the fields.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			try {
				// Version details are saved only when vsn_name is non-empty. Whatever the parse
				// left behind, the catch lets the login step below run in every case.
				if (errorString == null) {
					if (!vsn_name.equals("")) {
						Log.i("", "tag sss vsn=2" + vsn_name);
						isPreferences.updateSp("vsn_name", vsn_name);
						isPreferences.updateSp("vsn_code", vsn_code);
						isPreferences.updateSp("vsn_apppath", vsn_apppath);
					}
				} else {
					errorString = null;
				}
			} catch (Exception e) {

			}
			// 如果没有密码不自动登录
			if (!isPreferences.getSp().getString("mpw", "").equals("")) {
				Log.i("", "tag sss d="+comFunction.API_URL+"index?mid="+isPreferences.getSp().getString("mid",
					"")+"&password=***");
				mWebView.loadUrl(comFunction.API_URL+"index?mid="+isPreferences.getSp().getString("mid",
						"")+"&password="+isPreferences.getSp().getString("mpw",""));
			} else {
				startActivity(new Intent(welcomeActivity.this, mainActivity.class));
			}

		}
	}
}
