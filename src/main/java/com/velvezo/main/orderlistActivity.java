/*
 * Hosts the order list web page in a WebView and sends in-page navigation to native screens. The
 * WebViewClient passes every link the page follows to checkUrl. A back URL closes the activity;
 * order-detail, payment and goods-info URLs open their own activities with the URL as to_url;
 * anything else loads in place. Returning from payment with a result other than cancelled reloads
 * the page so it shows the new order state.
 */
package com.velvezo.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velvezo.function.comFunction;

public class orderlistActivity extends Activity {
	private String to_url;
	private WebView mWebView ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses the shipaddress layout, which provides the web_context WebView.
		setContentView(R.layout.shipaddress);
		mWebView = (WebView) findViewById(R.id.web_context);  	
		initWeb(mWebView);
	    to_url =comFunction.orderlisturl;
	    mWebView.loadUrl(to_url);
	};
	private void initWeb(WebView mWebView ){
		       WebSettings ws = mWebView.getSettings();
		       ws.setBlockNetworkImage(false);
		       ws.setJavaScriptEnabled(true);
		       ws.setAllowFileAccess(true); 
		       ws.setBuiltInZoomControls(false);
		       ws.setSupportZoom(false);
    		   ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
    		   ws.setDefaultTextEncodingName("utf-8");
    		   ws.setAppCacheEnabled(false);
    		   // With LOAD_NO_CACHE every load goes to the network, so the list shows the server's
    		   // current data.
    		   ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
    		   // Before KITKAT, images are held back until onPageFinished turns automatic loading
    		   // on, so text renders first. KITKAT and later load images at once.
    		   if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT) { 
    			   ws.setLoadsImagesAutomatically(true);
               }else{
            	   ws.setLoadsImagesAutomatically(false);
               } 		 		           
	    	   if(Build.VERSION.SDK_INT >=Build.VERSION_CODES.HONEYCOMB){
					mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
				}
		       mWebView.setAnimationCacheEnabled(true);
		       mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		       mWebView.setWebViewClient(new WebViewClientDemo());
		       mWebView.setWebChromeClient(new WebViewChromeClientDemo());
	}
     private void checkUrl(WebView view, String url) { 
    	 Log.i("", "tag url==="+url);
    	 // Checks run in order: an exact match on either back URL comes first, then substring
    	 // matches. A URL containing both the detail and the payment fragment opens the detail
    	 // screen.
    	 if(url.equals(comFunction.backurl) | url.equals(comFunction.backurl2)){
    		 finish();
         }else if(url.indexOf(comFunction.orderdesurl)!=-1){
        	 startActivity(new Intent(orderlistActivity.this, orderdesActivity.class).putExtra("to_url",url));
         }else if(url.indexOf(comFunction.paymenturl)!=-1){
        	 // Request code 160 is the code onActivityResult watches to reload the list.
        	 startActivityForResult(new Intent(orderlistActivity.this, orderPaymentActivity.class).putExtra("to_url",url),160);
         }else if(url.indexOf(comFunction.goodsifno)!=-1){
        	 startActivity(new Intent(orderlistActivity.this, goodsinfoActivity.class).putExtra("to_url",url));
		 }else{
    		// Remembers the page now shown in this WebView.
    		to_url=url;
    		view.loadUrl(url);
    	 }
    }
     @Override
 	public void onActivityResult(int requestCode, int resultCode, Intent data) {  
         if(resultCode!=RESULT_CANCELED){
         	if(requestCode==160){
         		mWebView.reload();
         	}
         }
 		super.onActivityResult(requestCode, resultCode, data);  
 	}
	  private class WebViewChromeClientDemo extends WebChromeClient {
		    /**
		     * Progress and title are ignored, and JS alert, prompt and confirm fall back to the
		     * default WebChromeClient handling.
		     */
		    public void onProgressChanged(WebView view, int newProgress) {}
		    public void onReceivedTitle(WebView view, String title) {}
		    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			        return super.onJsAlert(view, url, message, result);
			}
		    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
			    return super.onJsPrompt(view, url, message, defaultValue, result);
			}
		    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
		        return super.onJsConfirm(view, url, message, result);
		    }
	  }
	 private class WebViewClientDemo extends WebViewClient {
	        @Override
	        public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        	checkUrl(view, url);
	            // Returning true stops the WebView from loading the URL itself; checkUrl decides
	            // and calls loadUrl only in its fallback case.
	            return true;
	        }	        
	        @Override
			 public void onPageFinished(WebView view, String url) {
			   // Works with the pre-KITKAT setting in initWeb: images start loading once the first
			   // page has finished.
			   if(!mWebView.getSettings().getLoadsImagesAutomatically()){			      
				  mWebView.getSettings().setLoadsImagesAutomatically(true);
			   }
				super.onPageFinished(view, url);
			 }
	 }
}
