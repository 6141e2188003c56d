/*
 * Shows a shipping-address web page in a WebView and decides where the back key and page links
 * lead. onCreate loads the address passed in the "to_url" extra, and every later link goes through
 * checkUrl, which either treats it as a return link or loads it and records it in to_url. goBack
 * uses to_url as the current page: from an edit or add page it returns to the matching address
 * list, and from a list page or any other page it closes the activity. So to_url is the shared
 * state that both the link handler and the back key depend on.
 */
package com.velvezo.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velvezo.function.comFunction;

public class shipaddressActivity extends Activity {
	private WebView mWebView;
	/**
	 * Address of the page this class last loaded. goBack matches it against the comFunction
	 * address constants, so every load made in this class sets it first.
	 */
	private String to_url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.shipaddress);

		mWebView = (WebView) findViewById(R.id.web_context);

		initWeb(mWebView);

		Intent titleintent = getIntent();
		// getExtras() returns null when the Intent has no extras, so the caller must always supply
		// "to_url".
		to_url = titleintent.getExtras().getString("to_url");
		mWebView.loadUrl(to_url);
	}

	private void initWeb(WebView mWebView) {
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
			// 安卓4.4及以上直接自动加载图片，否则在页面加载完成后再加载
			ws.setLoadsImagesAutomatically(true);
		} else {
			ws.setLoadsImagesAutomatically(false);
		}
		// setLayerType exists only from API 11, hence the version check before switching to
		// software rendering.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		   mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
		// 打开webview动画效果
		mWebView.setAnimationCacheEnabled(true);
		// 滚动条显示在内容区域内
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setWebViewClient(new WebViewClientDemo());
		mWebView.setWebChromeClient(new WebViewChromeClientDemo());
	}

	/**
	 * 
	 * 返回键按键动作事件
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the back key, so the default action (closing the activity at
		// once) never runs and goBack alone decides the result.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			goBack(mWebView, "");
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 
	 * WebViewChromeClientDemo 主要辅助WebView处理Javascript的对话框、网站图标、网站标题以及网页加载进度等
	 */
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

		/**
		 * Returning true stops the WebView from loading on its own. checkUrl then either loads the
		 * address itself or runs the back logic, so to_url stays in step with every in-page link.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			checkUrl(view, url);
			return true;

		}

		/**
		 * The setting is false only before 4.4. After the first page it is switched on and stays
		 * on for later pages.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			// 网页加载完成之后显示图片
			if (!mWebView.getSettings().getLoadsImagesAutomatically()) {
				mWebView.getSettings().setLoadsImagesAutomatically(true);
			}
			super.onPageFinished(view, url);
		}
	}

	/**
	 * @Description: 判断是否是返回地址，是则执行返回操作，否则加载该地址
	 * @param view
	 * @param url
	 * @return: void
	 */
	private void checkUrl(WebView view, String url) {
		// A link equal to either return address acts like the back key. The current to_url, not
		// the link itself, decides where it goes.
		if (url.equals(comFunction.backurl)
				| url.equals(comFunction.backurl2)) {
			goBack(view, url);
		} else {
			to_url = url;
			view.loadUrl(url);
		}
	}

	/**
	 * @Description: 返回操作
	 * @param view
	 * @param url
	 * @return: void
	 */
	private void goBack(WebView view, String url) {
		// Five groups are checked in a fixed order, each with an edit page, an add page and a list
		// page. Edit and add pages match by substring, list pages by exact equality. Example: if
		// to_url contains shipaddressaddurl, shipaddressurl is loaded and the activity stays open.
		// On the next back press to_url equals shipaddressurl, and the activity closes.
		if(to_url.indexOf(comFunction.shipaddressediturl)!=-1){
			to_url=comFunction.shipaddressurl;
			mWebView.loadUrl(to_url);
		}else if(to_url.indexOf(comFunction.shipaddressaddurl)!=-1){
			to_url=comFunction.shipaddressurl;
			mWebView.loadUrl(to_url);
		}else{
			if(to_url.equals(comFunction.shipaddressurl)){
				finish();
			}
			if(to_url.indexOf(comFunction.indexshipaddressediturl)!=-1){
				to_url=comFunction.indexshipaddressurl;
				mWebView.loadUrl(to_url);
			}else if(to_url.indexOf(comFunction.indexshipaddressaddurl)!=-1){
				to_url=comFunction.indexshipaddressurl;
				mWebView.loadUrl(to_url);
			}else{
				if(to_url.equals(comFunction.indexshipaddressurl)){
					finish();
				}
				if(to_url.indexOf(comFunction.serviceshipaddressediturl)!=-1){
					to_url=comFunction.serviceshipaddressurl;
					mWebView.loadUrl(to_url);
				}else if(to_url.indexOf(comFunction.serviceshipaddressaddurl)!=-1){
					to_url=comFunction.serviceshipaddressurl;
					mWebView.loadUrl(to_url);
				}else{
					if(to_url.equals(comFunction.serviceshipaddressurl)){
						finish();
					}
					if(to_url.indexOf(comFunction.repairaddressedit)!=-1){
						to_url=comFunction.repairaddress;
						mWebView.loadUrl(to_url);
					}else if(to_url.indexOf(comFunction.repairaddressadd)!=-1){
						to_url=comFunction.repairaddress;
						mWebView.loadUrl(to_url);
					}else{
						if(to_url.equals(comFunction.repairaddress)){
							finish();
						}
						if(to_url.indexOf(comFunction.ordershipaddressediturl)!=-1){
							to_url=comFunction.ordershipaddressurl;
							mWebView.loadUrl(to_url);
						}else if(to_url.indexOf(comFunction.ordershipaddressaddurl)!=-1){
							to_url=comFunction.ordershipaddressurl;
							mWebView.loadUrl(to_url);
						}else if(to_url.equals(comFunction.ordershipaddressurl)){
							finish();
						}else{
							// 其它页面返回时关闭
							finish();
						}
					}
				}
			}
		}
	}
}
