/*
 * Runs the app's main screen: a four-page ViewPager whose pages are home, community, messages and
 * the personal center, each switched by a bottom tab. Each page's views are looked up and wired
 * the first time the page is shown, and a null check on one of its fields stops this from running
 * twice. Every page after the first needs a non-empty "mtoken" preference; without it the pager
 * returns to page 0, or a login dialog opens. The home page fills its ad carousel, service tiles
 * and goods categories from a getHomeData request, and the personal page fills from getProfile.
 * Both run as AsyncTasks that report back through fields, so the matching setVP method must have
 * found its views before the task finishes. The activity also handles QR scans, an APK update
 * download, the new-notice badge and press-back-twice-to-exit.
 */
package com.velvezo.main;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebSettings.LayoutAlgorithm;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velvezo.function.comFunction;
import com.velvezo.net.httpUtil;
import com.velvezo.pref.SharePreferences;
import com.velvezo.wgt.PageIndicatorView;
import com.zbar.lib.CaptureActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is itself the click listener for the personal-center rows registered in setVPfour,
 * and onClick dispatches them by view id.
 */
public class mainActivity_del extends Activity implements OnClickListener{
	/**
	 * Time in milliseconds of the last back press that showed the exit toast. Starting at 0 means
	 * the first press always shows the toast.
	 */
	private long exitTime = 0;
	private SharePreferences isPreferences;
	private AsyncImageLoader iAsyncImageLoader;
	private ProfileTask iProfileTask;
	public static final String ACTION_DATA_NEW_NOTICE_COUNT = "ACTION_DATA_NEW_NOTICE_COUNT";
	private Dialog mDialog;
	/**
	 * stype is filled from the home data's stlist. Index 0, 1 and 2 feed the rl_two, rl_three and
	 * rl_four tiles, and it stays null until the first home data load succeeds.
	 */
	private String[] gtype,stype;

	private DownloadTask iDownloadTask;
	private HomeDataTask iHomeDataTask;
	/**
	 * Filled from the profile's m_stel on a successful ProfileTask. Until then it is null, and
	 * tapping tv_tel does nothing.
	 */
	private String sercie_tel;
	private ImageView iv_two,iv_three,iv_four;
	private TextView tv_two,tv_three,tv_four;
	private RelativeLayout rl_two,rl_three,rl_four;
	
	//服务项目部分
	
	//主页面用的控件
	private ViewPager vp_main;
	
	private TextView tv_lift;
	private TextView tv_community;
	private TextView tv_message;
	private TextView tv_personal;
	/**
	 * Badge showing the new-notice count. mBroadcastReceiver updates it.
	 */
	private TextView tv_new_cnt;
	
	//第一个底部页面
	private TextView tv_city;
	private WebView mliftWebView;
	private TextView tv_scan;
	private RelativeLayout rl_city_area,rl_ms_more;
	private ViewPager vp_map;
	private PageIndicatorView pv_map_list;
	private RelativeLayout rl_one;
	
	//第二个底部页面
	private WebView mcommunityWebView;
	
	//第三个底部页面
	private WebView mmessageWebView;
	
	//第四个底部页面
	private TextView tv_header;
	private TextView tv_member;
	private TextView tv_orderlist;
	private TextView tv_myscon;
	private TextView tv_couponlist;
	private TextView tv_cart;
	private TextView tv_around;
	private TextView tv_myaddress;
	private TextView tv_tel;
	private TextView tv_setting;
	
	private WebView mpersonalWebView;
	
	/**
	 * The four tab pages, indexed in tab order. onPageSelected passes them to the setVP methods.
	 */
	private List<View> listViews;
	/**
	 * Index of the last tab selected while logged in. onResume uses it to either fall back to tab
	 * 0 or refresh the profile.
	 */
	private int currIndex = 0;
	private ScheduledExecutorService scheduledExecutorService;
	private List<ImageView> imageViews;
	/**
	 * Current carousel page. ScrollTask advances it on the executor thread, the handler applies it
	 * on the main thread, and a manual swipe overwrites it, so auto-scroll continues from where
	 * the user left the carousel.
	 */
	private int currentItem  = 0;
	/**
	 * Click targets for the carousel. Each entry has the same index as its image in imageViews.
	 */
	private String[] adv_urls;
	private LinearLayout ll_gt;
	private TextView tv_pf_back,tv_pf_title;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		//缓存图片
		isPreferences = new SharePreferences(this);
		iAsyncImageLoader = new AsyncImageLoader(this);
		//初始控件
		tv_lift=(TextView)this.findViewById(R.id.tv_lift);
		tv_message=(TextView)this.findViewById(R.id.tv_message);
		tv_personal=(TextView)this.findViewById(R.id.tv_personal);
		tv_new_cnt=(TextView)this.findViewById(R.id.tv_new_cnt);
		//接收新通知数的广播，onDestroy中注销
		registerReceiver(mBroadcastReceiver, new IntentFilter("com.velvezo.main.mainActivity"));
		
		InitViewPager();
	}
	
	private void InitViewPager() {
	}

	/**
	 * Serves the four tab pages from mListViews. Positions are reduced modulo 4, so position 5
	 * would map to page 1.
	 */
	public class MyPagerAdapter extends PagerAdapter {
		public List<View> mListViews;

		public MyPagerAdapter(List<View> mListViews) {
			this.mListViews = mListViews;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(mListViews.get(position));
		}

		@Override
		public void finishUpdate(View container) {
		}

		@Override
		public int getCount() {
			return mListViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			// Adds the page at child index 0 before the lookup below, because setVPone searches
			// the container for the home page's views.
			if(position<4){
				((ViewPager) container).addView(mListViews.get(position % 4), 0);
			}
			// When page 0 is instantiated and this condition holds, the home tab is highlighted
			// and the home page is wired. setVPone's own rl_city_area check keeps a second call
			// from rebuilding it.
			if(position==0&&mliftWebView==null){
				tv_lift.setTextColor(getResources().getColor(R.color.cr_blue));
				tv_community.setTextColor(getResources().getColor(R.color.black));
				tv_message.setTextColor(getResources().getColor(R.color.black));
				tv_personal.setTextColor(getResources().getColor(R.color.black));
				tv_lift.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_life), null, null);
				tv_community.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_community_normal), null, null);
				tv_message.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_message_normal), null, null);
				tv_personal.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_personal_normal), null, null);
				setVPone(container);
			}
			return mListViews.get(position % 4);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity comparison holds because instantiateItem returns the page view itself as
			// its key.
			return view == (object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			// No pager state is kept across recreation, so each tab rebuilds from its setVP
			// method.
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}
	}

	public class MyOnPageChangeListener implements OnPageChangeListener {

		/**
		 * Logged in: clears the highlight from all four tabs, highlights the selected one and
		 * wires its page. Logged out: any page other than 0 is sent back to 0. That second
		 * selection takes the logged-out branch with position 0 and stops there, so it does not
		 * loop.
		 */
		@Override
		public void onPageSelected(int position) {
			Log.i("", "tag sss==ssss===11");
			// An empty or missing "mtoken" means the user is not logged in. onPageSelected,
			// MyOnClickListener and onResume all use the same test.
			if(!isPreferences.getSp().getString("mtoken", "").equals("")){//session中有key的值
				currIndex = position;	
				tv_lift.setTextColor(getResources().getColor(R.color.black));
				tv_community.setTextColor(getResources().getColor(R.color.black));
				tv_message.setTextColor(getResources().getColor(R.color.black));
				tv_personal.setTextColor(getResources().getColor(R.color.black));
				tv_lift.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_life_normal), null, null);
				tv_community.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_community_normal), null, null);
				tv_message.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_message_normal), null, null);
				tv_personal.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_personal_normal), null, null);
				switch(currIndex){
				case 0:
					tv_lift.setTextColor(getResources().getColor(R.color.cr_blue));
					tv_lift.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_life), null, null);
					setVPone(listViews.get(0)); 
					break;
				case 1:
					tv_community.setTextColor(getResources().getColor(R.color.cr_blue));
					tv_community.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_community), null, null);
					setVPtwo(listViews.get(1)); 
					break;
				case 2:
					tv_message.setTextColor(getResources().getColor(R.color.cr_blue));
					tv_message.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_message), null, null);
					setVPthree(listViews.get(2)); 
					break;
				case 3:
					tv_personal.setTextColor(getResources().getColor(R.color.cr_blue));
					tv_personal.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_personal), null, null);
					setVPfour(listViews.get(3)); 
					break;
				}
			}
			else{//session中没有key
				if(position!=0){//并且是不是第一个
					vp_main.setCurrentItem(0);
				}
			}

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		}

		@Override
		public void onPageScrollStateChanged(int state) {
		}
	}

	/**
	 * Tab button listener bound to a fixed page index. It opens the login dialog instead of
	 * switching pages when no token is stored.
	 */
	public class MyOnClickListener implements OnClickListener {
		private int index = 0;
		public MyOnClickListener(int i) {
			Log.i("", "tag clid1="+i);
			index = i;
		}

		@Override
		public void onClick(View v) {
			if(isPreferences.getSp().getString("mtoken", "").toString().equals("")){
				loginDialog();
			}
			else{
				Log.i("", "tag clid="+index);
				vp_main.setCurrentItem(index);	
			}
		}
	}
	/**
	 * Wires the home page once, guarded by rl_city_area. The carousel list, adapter and
	 * auto-scroll executor are created here before getHomeData, because HomeDataTask.onPostExecute
	 * adds to imageViews and to ll_gt.
	 */
	private void setVPone(View v){
		if(rl_city_area==null){

			tv_city=(TextView)v.findViewById(R.id.tv_city);
			tv_scan = (TextView)v.findViewById(R.id.tv_scan);
			rl_city_area = (RelativeLayout)v.findViewById(R.id.rl_city_area);

			tv_city.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {							
					
					startActivity(new Intent(mainActivity_del.this,comWebViewActivity.class).putExtra("to_url", comFunction.selectCityurl));	
				}
			});
			
			tv_scan.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {							
					// Request code 100 is matched in onActivityResult to handle the scanned code.
					startActivityForResult(new Intent(mainActivity_del.this,CaptureActivity.class), 100);
				}
			});
			
			rl_city_area.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					startActivity(new Intent(mainActivity_del.this,comWebViewActivity.class).putExtra("to_url", comFunction.homearea));	
				}
			});
			
			//主页地图
			vp_map = (ViewPager)v.findViewById(R.id.vp_map);
			
			imageViews = new ArrayList<ImageView>();// 滑动地图的图片集合
		
			// Looked up from the activity's whole layout rather than from v, unlike the other home
			// views.
			pv_map_list=(PageIndicatorView)findViewById(R.id.pv_map_list);

			// The adapter reads imageViews for its count, so the list must exist before this line.
			// It is empty until home data arrives.
			vp_map.setAdapter(new VpMapAdapter());// 设置填充ViewPager页面的适配器
			// 设置一个监听器，当ViewPager中的页面改变时调用
			vp_map.setOnPageChangeListener(new OnPageChangeListener() {
				@Override
				public void onPageSelected(int position) {
					currentItem = position;
					pv_map_list.setCurrentPage(position);
				}

				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
					
				};
				
				@Override
				public void onPageScrollStateChanged(int state) {
				}
			});
			
			
			// 实例化一个ScheduledExecutorService并启动一个ScrollTask，然后开始执行。
			// 首次延迟1秒，之后每3秒执行一次ScrollTask。
			scheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
			// The executor thread cannot touch views, so ScrollTask only updates currentItem and
			// posts to the handler. The executor is created inside this one-time block and shut
			// down in onDestroy.
			scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 3, TimeUnit.SECONDS);
			
			
			rl_one = (RelativeLayout)v.findViewById(R.id.rl_one);
			rl_one.setOnClickListener(new OnClickListener(){//商城
				@Override
				public void onClick(View v) {
					startActivity(new Intent(mainActivity_del.this,shopActivity.class).putExtra("to_url", comFunction.shopurl));
				}
			});
			
			rl_two = (RelativeLayout)v.findViewById(R.id.rl_two);
			rl_two.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					// Does nothing until home data has supplied at least one service id and the
					// first id is non-empty. rl_three and rl_four check lengths 2 and 3 the same
					// way.
					if(stype!=null&&stype.length>0&&!stype[0].equals("")){
						Intent serviceIntent = new Intent(mainActivity_del.this, serviceActivity.class);
						serviceIntent.putExtra("to_url", comFunction.indexserviceurl+stype[0]);		
						startActivity(serviceIntent);
					}						
				}
			});
			rl_three = (RelativeLayout)v.findViewById(R.id.rl_three);
			rl_three.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if(stype!=null&&stype.length>1&&!stype[1].equals("")){
						Intent serviceIntent = new Intent(mainActivity_del.this, serviceActivity.class);
						serviceIntent.putExtra("to_url", comFunction.indexserviceurl+stype[1]);		
						startActivity(serviceIntent);
					}					
				}
			});
			rl_four = (RelativeLayout)v.findViewById(R.id.rl_four);
			rl_four.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					if(stype!=null&&stype.length>2&&!stype[2].equals("")){
						Intent serviceIntent = new Intent(mainActivity_del.this, serviceActivity.class);
						serviceIntent.putExtra("to_url", comFunction.indexserviceurl+stype[2]);		
						startActivity(serviceIntent);
					}	
				}
			});
			iv_two =(ImageView)v.findViewById(R.id.iv_two);
			iv_three =(ImageView)v.findViewById(R.id.iv_three);
			iv_four =(ImageView)v.findViewById(R.id.iv_four);
			tv_two =(TextView)v.findViewById(R.id.tv_two);
			tv_three =(TextView)v.findViewById(R.id.tv_three);
			tv_four =(TextView)v.findViewById(R.id.tv_four);
			
			rl_ms_more = (RelativeLayout)v.findViewById(R.id.rl_ms_more);
			rl_ms_more.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					startActivity(new Intent(mainActivity_del.this,servicelistActivity.class));							
				}
			});
			ll_gt = (LinearLayout)v.findViewById(R.id.ll_gt);//商品分类		
			// Called last because the task's result fills tiles, carousel and category views found
			// above.
			getHomeData();
		}
	}
	
	/**
	 * Community tab, built once and guarded by the WebView field. It hides the back button, sets
	 * the title and loads the community index under the root URL.
	 */
	private void setVPtwo(View v){
		if(mcommunityWebView==null){
			TextView tv_back;
			tv_back=(TextView)v.findViewById(R.id.tv_back);
			tv_back.setVisibility(View.GONE);
			TextView tv_title = (TextView)v.findViewById(R.id.tv_title);
			tv_title.setText(getString(R.string.tv_community));
			mcommunityWebView = (WebView) v.findViewById(R.id.web_context);
			initWeb(mcommunityWebView);
			mcommunityWebView.loadUrl(comFunction.getRootUrl()+"Home/Community/index.html");
		}
	}
	
	/**
	 * Messages tab, built the same way as setVPtwo but loading the member message list.
	 */
	private void setVPthree(View v){
		if(mmessageWebView==null){
			TextView tv_back;
			tv_back=(TextView)v.findViewById(R.id.tv_back);
			tv_back.setVisibility(View.GONE);
			TextView tv_title = (TextView)v.findViewById(R.id.tv_title);
			tv_title.setText(getString(R.string.tv_message));
			mmessageWebView = (WebView) v.findViewById(R.id.web_context);
			initWeb(mmessageWebView);
			mmessageWebView.loadUrl(comFunction.getRootUrl()+"Home/Member/message_list.html");
		}
	}
	
	/**
	 * Personal tab, guarded by tv_header. Each row routes to this activity's onClick, and
	 * getProfile fills the header, coin count and service phone.
	 */
	private void setVPfour(View v){
		if(tv_header==null){
			
			tv_pf_back=(TextView)v.findViewById(R.id.tv_back);
			tv_pf_title=(TextView)v.findViewById(R.id.tv_title);
			tv_pf_back.setVisibility(View.GONE);
			tv_pf_title.setText(getString(R.string.tv_pcenter));
			
			tv_header = (TextView)v.findViewById(R.id.tv_header);
			tv_member = (TextView)v.findViewById(R.id.tv_member);
			tv_orderlist = (TextView)v.findViewById(R.id.tv_orderlist);
			tv_myscon = (TextView)v.findViewById(R.id.tv_myscon);
			tv_couponlist = (TextView)v.findViewById(R.id.tv_couponlist);
			tv_cart = (TextView)v.findViewById(R.id.tv_cart);
			tv_around = (TextView)v.findViewById(R.id.tv_around);
			tv_myaddress = (TextView)v.findViewById(R.id.tv_myaddress);
			tv_tel = (TextView)v.findViewById(R.id.tv_tel);	
			tv_setting = (TextView)v.findViewById(R.id.tv_setting);	

			tv_member.setOnClickListener(this);
			tv_orderlist.setOnClickListener(this);
			tv_couponlist.setOnClickListener(this);
			tv_cart.setOnClickListener(this);
			tv_around.setOnClickListener(this);
			tv_myaddress.setOnClickListener(this);
			tv_tel.setOnClickListener(this);
			tv_setting.setOnClickListener(this);			
			getProfile();
		}
	}
	/**
	 * The login dialog is built on the first call and kept in mDialog. Later calls reuse it and
	 * show it only when it is not already showing.
	 */
	private void loginDialog(){
		
		if(mDialog==null){
			LayoutInflater lif = LayoutInflater.from(mainActivity_del.this);
			View mView = lif.inflate(R.layout.login_dialog, null);
			TextView tv_cancel = (TextView) mView.findViewById(R.id.tv_cancel);
			TextView tv_yes = (TextView) mView.findViewById(R.id.tv_yes);
			
			mDialog = new Dialog(mainActivity_del.this, R.style.iDialog2);
			mDialog.setContentView(mView);
			
			tv_cancel.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
					startActivity(new Intent(mainActivity_del.this,comWebViewActivity.class).putExtra("to_url", comFunction.selectCityGG));	
				}			
			});
			
			tv_yes.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					mDialog.dismiss();
					startActivity(new Intent(mainActivity_del.this,loginActivity.class));
				}			
			});
		}
		if(!mDialog.isShowing()){
			mDialog.show();
		}
	}
	
	/**
	 * Routes a tapped link by substring checks in a fixed order, and the first match wins. A URL
	 * containing both vanotice and rooturl opens vanoticeActivity. Both final branches treat
	 * "tel:" the same way, dialing that number and otherwise opening mainTwoActivity.
	 */
	public void checkUrl(WebView view, String url){
		
		if (url.indexOf(comFunction.vanotice)!=-1) {
			startActivity(new Intent(mainActivity_del.this, vanoticeActivity.class).putExtra("to_url", url));
				}
		else if(url.indexOf(comFunction.messagedesurl)!=-1){ 
			startActivity(new Intent(mainActivity_del.this, messagedesActivity.class).putExtra("to_url", url));
		}
		else if(url.indexOf(comFunction.orderdesurl)!=-1){ 
			startActivity(new Intent(mainActivity_del.this, orderdesActivity.class).putExtra("to_url", url));
		}
		else if(url.indexOf(comFunction.rooturl)!=-1){ 
			if(url.indexOf("tel:")!=-1){
				// Every "tel:" is removed before doTel adds one back, so "tel:12345" dials
				// "12345".
				doTel(url.replace("tel:", ""));
			}
			else{
				openUrlStartActivity(url);
			}
		}else{
			if(url.indexOf("tel:")!=-1){//其它号码拨打模式
				doTel(url.replace("tel:", ""));
			}
			else{
				openUrlStartActivity(url);
			}
		}
	}
	
	private void doTel(String tel){

		// ACTION_DIAL only opens the dialer with the number filled in; the user still has to place
		// the call.
		startActivity(new Intent().setAction(Intent.ACTION_DIAL).setData(Uri.parse("tel:"+tel)));
	}
	
	private class WebViewClientDemo extends WebViewClient {

		/**
		 * Always returns true, so the WebView never navigates on its own. The root URL reloads in
		 * place, and every other URL goes to checkUrl, which opens another activity.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			
			
			if(url.equals(comFunction.getRootUrl())){	
				
				view.loadUrl(url);
				//如url相同，重新加载
			}
			else{
				checkUrl(view,url);//检查URL指向不同的地方
			}
			   
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			// Before KitKat, initWeb turns automatic image loading off. It is turned on here once
			// the page finishes, so text appears before images.
			if (!view.getSettings().getLoadsImagesAutomatically()) {
				view.getSettings().setLoadsImagesAutomatically(true);
				// onPageFinished函数最后会一定会被调用
			}
			super.onPageFinished(view, url);
		}
		
		   @Override        
		    public void onReceivedError(WebView view, int errorCode, 
		      String description, String failingUrl) {  
		        
			   view.loadUrl("file:///mnt"+getString(R.string.app_tmp_path)+"index.htm");
			  
		        super.onReceivedError(view, errorCode, description, failingUrl);  
		    }  

	}

	private class WebViewChromeClientDemo extends WebChromeClient {
		@Override
		public void onProgressChanged(WebView view, int progress) {
			// WebView progress runs 0 to 100, while Activity.setProgress expects 0 to 10000, so 50
			// becomes 5000.
			mainActivity_del.this.setProgress(progress * 100);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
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
	
	
	@SuppressWarnings("deprecation")
	private void initWeb(WebView mWebView) {
		WebSettings ws = mWebView.getSettings();

		ws.setBlockNetworkImage(false);
	
		ws.setJavaScriptEnabled(true);
		ws.setAllowFileAccess(true);
		ws.setBuiltInZoomControls(false);
		ws.setSupportZoom(false);
		ws.setLayoutAlgorithm(LayoutAlgorithm.NORMAL);
		ws.setDefaultTextEncodingName("utf-8");
		ws.setAppCacheEnabled(false);
		ws.setCacheMode(WebSettings.LOAD_NO_CACHE);// 不使用缓存
		// KitKat and later load images immediately. Older versions defer images until
		// onPageFinished turns them back on.
		if(android.os.Build.VERSION.SDK_INT>=android.os.Build.VERSION_CODES.KITKAT){ 
			ws.setLoadsImagesAutomatically(true); 
		} else{ 
			ws.setLoadsImagesAutomatically(false); 
		} 
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			// Uses software rendering on Honeycomb and later.
			mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		mWebView.setAnimationCacheEnabled(true);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setWebViewClient(new WebViewClientDemo());
		mWebView.setWebChromeClient(new WebViewChromeClientDemo());

	}
	
	/**
	 * Opens a URL in mainTwoActivity and tags it with from_act "main".
	 */
	private void openUrlStartActivity(String url){
    	startActivity(new Intent(mainActivity_del.this, mainTwoActivity.class).putExtra("to_url", url).putExtra("from_act", "main"));
    }

	/**
	 * Builds a fresh update dialog on each call, held in a local that hides the login dialog
	 * field. The "%1$s" placeholders are replaced as plain text with the stored app_vname and
	 * vsn_name.
	 */
	private void showNewApp(){
		LayoutInflater lif = LayoutInflater.from(mainActivity_del.this);
		View mView = lif.inflate(R.layout.version_dialog, null);
		TextView tv_v_d_title = (TextView) mView.findViewById(R.id.tv_v_d_title);
		TextView tv_v_d_content = (TextView) mView.findViewById(R.id.tv_v_d_content);	
		
		tv_v_d_title.setText(getString(R.string.tv_version_updata2).replace("%1$s", isPreferences.getSp().getString("app_vname", "").toString()));
		tv_v_d_content.setText(getString(R.string.tv_version_updata_question).replace("%1$s", isPreferences.getSp().getString("vsn_name", "").toString()));

		TextView tv_cancel = (TextView) mView.findViewById(R.id.tv_cancel);
		TextView tv_yes = (TextView) mView.findViewById(R.id.tv_yes);
		
		final Dialog mDialog = new Dialog(mainActivity_del.this, R.style.iDialog);
		mDialog.setContentView(mView);
		mDialog.show();
		
		tv_cancel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
			}			
		});
		
		tv_yes.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				mDialog.dismiss();
				// While a download task exists, another tap starts nothing. onPostExecute clears
				// the field.
				if (iDownloadTask == null) {
		        	iDownloadTask = new DownloadTask();
		    		iDownloadTask.execute();
		        }				
			}
		});	
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.tv_member://会员信息
				startActivity(new Intent(mainActivity_del.this,accountActivity.class));
			break;	
		case R.id.tv_orderlist://我的订单
			startActivity(new Intent(mainActivity_del.this,orderlistActivity.class));
		break;
		case R.id.tv_couponlist://优惠券
			startActivity(new Intent(mainActivity_del.this,couponlistActivity.class));
		break;
		case R.id.tv_cart://购物车
			startActivity(new Intent(mainActivity_del.this,cartActivity.class));
		break;
		case R.id.tv_around://周边
			startActivity(new Intent(mainActivity_del.this,aroundActivity.class));
		break;
		case R.id.tv_myaddress://我的地址
			startActivity(new Intent(mainActivity_del.this,shipaddressActivity.class).putExtra("to_url", comFunction.shipaddressurl));
		break;
		case R.id.tv_tel://服务热线
			// Stays inert until a profile load has supplied the service phone.
			if(sercie_tel!=null){
				startActivity(new Intent().setAction(Intent.ACTION_DIAL).setData(Uri.parse("tel:"+sercie_tel)));			
			}
		break;
		case R.id.tv_setting://设置
			startActivity(new Intent(mainActivity_del.this,settingActivity.class));
		break;
	}
}

	/**
	 * Starts at most one ProfileTask at a time; iProfileTask is cleared in onPostExecute. When
	 * comFunction.isWiFi_3G returns false, only a toast is shown.
	 */
	private void getProfile() {
		if (!comFunction.isWiFi_3G(this)){				
			comFunction.toastMsg(getString(R.string.err_not_netlink), this);//当前无连接可用！
		} else {
			if (iProfileTask == null) {
				iProfileTask = new ProfileTask();
				iProfileTask.execute();
			}
		}
	}

	/**
	 * Posts getProfile with the stored member id and token. It parses the fields in the background
	 * and applies them to the personal page on the main thread.
	 */
	private class ProfileTask extends AsyncTask<String, Void, String> {
		String errorString;
		List<NameValuePair> paramsList;
		JSONObject jobj = null;
		String m_username,m_logo,m_coin,m_stel;
		@Override
		protected void onPreExecute() {

			errorString = null;

			paramsList = new ArrayList<NameValuePair>();
			paramsList.add(new BasicNameValuePair("app_mid", isPreferences.getSp().getString("mid", "")));
			paramsList.add(new BasicNameValuePair("mtoken", isPreferences.getSp().getString("mtoken", "")));
	
		}

		protected String doInBackground(String... args) {
			String res = httpUtil.queryStringForPost("getProfile", paramsList);
			Log.i("","tag sss main="+res);
			if (res == "601") {
				errorString = "601";
			} else {
				try {
					// The reply has state, msg and data. State 0 means failure with msg as the
					// error, and data is itself a JSON string that is parsed again.
					jobj = new JSONObject(res);
					if (jobj.getInt("state") == 0) {
						errorString = jobj.getString("msg");
					}else{
						jobj = new JSONObject(jobj.getString("data"));
						
						// Every occurrence of the text "null" is removed, so a JSON null read as a
						// string becomes empty.
						m_username=jobj.getString("m_username").replace("null", "");
						m_logo=jobj.getString("m_logo").replace("null", "");
						m_coin=jobj.getString("m_coin").replace("null", "");
						m_stel=jobj.getString("m_stel").replace("null", "");
					}
				} catch (Exception e) {
					errorString = e.toString();
				}
			}
			// The return value is unused; results travel through the task's fields to
			// onPostExecute.
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Cleared first so that a later getProfile, such as one from onResume, can start a new
			// task.
			iProfileTask = null;
			try {
				if (errorString == null) {
					
					sercie_tel = m_stel;
					
					setLogo(m_logo);
					tv_header.setText(m_username);
					// Shows the coin value followed by the localized suffix string.
					tv_myscon.setText(m_coin+getString(R.string.tv_myscon));
					
				} else {
					comFunction.toastMsg(errorString, mainActivity_del.this);
					errorString = null;
				}
			} catch (Exception e) {
			}
		}
	}
	
	@Override
	protected void onResume() {
		
		if(currIndex!=0){//不是第一个
			if(isPreferences.getSp().getString("mtoken", "").equals("")){//退出
				currIndex=0;
				vp_main.setCurrentItem(0);	
				
				tv_lift.setTextColor(getResources().getColor(R.color.cr_blue));
				tv_community.setTextColor(getResources().getColor(R.color.black));
				tv_message.setTextColor(getResources().getColor(R.color.black));
				tv_personal.setTextColor(getResources().getColor(R.color.black));
				tv_lift.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_life), null, null);
				tv_community.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_community_normal), null, null);
				tv_message.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_message_normal), null, null);
				tv_personal.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_personal_normal), null, null);
				
			}
			else if(currIndex==3){//会员中心
				getProfile();
			}	
			
		}	
		super.onResume();
	}


	@Override
	protected void onDestroy() {
	 // Balances the registerReceiver call in onCreate.
	 unregisterReceiver(mBroadcastReceiver);
	 //停止轮播定时任务
	 if (scheduledExecutorService != null) {
		 scheduledExecutorService.shutdown();
	 }
	 super.onDestroy();
	}

	/**
	 * 接收广播修改最新通知条数
	 */
	private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// A count of 0, or no stored value, hides the badge. Otherwise the number is shown,
			// for example 3 shows "3".
			if(isPreferences.getSp().getInt("nncnt", 0)==0){
				tv_new_cnt.setVisibility(View.GONE);	
			}
			else{
				tv_new_cnt.setText(isPreferences.getSp().getInt("nncnt", 0)+"");	
				tv_new_cnt.setVisibility(View.VISIBLE);	
			}
		}
	};

	/**
	 * Handles the scan launched with request code 100. A digits-only result opens goodsscan + code
	 * + ".html", so "123" opens goodsscan + "123.html". Anything else shows a toast.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode != RESULT_CANCELED) {
			switch (requestCode) {
			case 100:
				if(isNumeric(data.getExtras().getString("scn_data"))){
				startActivity(new Intent(mainActivity_del.this,mainTwoActivity.class).putExtra("to_url", comFunction.goodsscan+data.getExtras().getString("scn_data")+".html"));
				}
				else{
					comFunction.toastMsg("扫描到的信息不是商品地址！", mainActivity_del.this);
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	 @Override
	    public boolean onKeyDown(int keyCode, KeyEvent event) {
	        if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
	            // A press more than 2000 ms after the last toast shows the toast again. A press
	            // within 2000 ms launches welcomeActivity with CLEAR_TOP. For example, presses at
	            // 5000 ms and 6500 ms differ by 1500 ms, so the second one launches.
	            if ((System.currentTimeMillis() - exitTime) > 2000) {
	            	Toast.makeText(getApplicationContext(), getString(R.string.app_exit), Toast.LENGTH_SHORT).show();
	            	exitTime = System.currentTimeMillis();
		        } else {	 
		        	startActivity(new Intent(mainActivity_del.this, welcomeActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
		        }
	            return true;
	        }
	        return super.onKeyDown(keyCode, event);
	    }
	 
	
	/**
	 * Uses a whole-string match, so only digits pass: "123" is true, "12a" and "-1" are false. An
	 * empty string is also true because * allows zero digits.
	 */
	public static boolean isNumeric(String str){ 
		Pattern pattern = Pattern.compile("[0-9]*"); 
		
		Matcher isNum = pattern.matcher(str);	//正则表达式判断是否能转换为数字
		 return isNum.matches(); 
		} 
	
	/**
	 * Same pattern as getProfile, with one HomeDataTask at a time guarded by iHomeDataTask.
	 */
	private void getHomeData(){
		if (!comFunction.isWiFi_3G(this)){				
			comFunction.toastMsg(getString(R.string.err_not_netlink), this);//当前无连接可用！
		} else {
			if (iHomeDataTask == null) {
				iHomeDataTask = new HomeDataTask();
				iHomeDataTask.execute();
			}
		}
	}
	
	/**
	 * doInBackground only fetches and checks the reply, then passes the raw text on or null on
	 * error. onPostExecute parses it again on the main thread because it creates and updates
	 * views.
	 */
	private class HomeDataTask extends AsyncTask<String, Void, String> {
		String errorString;
		List<NameValuePair> paramsList;
		JSONObject jobj = null;
		JSONArray advlist=null,stlist=null,gtlist=null;
		@Override
		protected void onPreExecute() {
			errorString = null;
			paramsList = new ArrayList<NameValuePair>();
		}

		protected String doInBackground(String... args) {
			
			String res = httpUtil.queryStringForPost("getHomeData", paramsList);
			Log.i("","tag sss main="+res);
			if (res == "601") {
				errorString = "601";
				res = null;
			} else {
				try {
					jobj = new JSONObject(res);
					if (jobj.getInt("state") == 0) {
						errorString = jobj.getString("msg");
						res = null;
					}
				} catch (Exception e) {
					errorString = e.toString();
					res = null;
				}
			}
			return res;
		}

		@Override
		protected void onPostExecute(String result) {
			iHomeDataTask = null;
			try {
				if (errorString == null) {			
					  // The outer object carries data as a JSON string, so it is parsed twice to
					  // reach advlist, stlist and gtlist.
					  jobj = new JSONObject(result);
					  jobj = new JSONObject(jobj.getString("data"));
					  
					  advlist = jobj.getJSONArray("advlist");
					  int len = advlist.length();
					  // Sized to the ad count so each image's listener can look up its own URL by
					  // index.
					  adv_urls = new String[len];
					  ImageView imageView;
					  for(int i=0;i<len;i++){
						  adv_urls[i] = advlist.getJSONObject(i).getString("advs_url").toString().replace("null", "");
						  imageView = new ImageView(mainActivity_del.this);
							
						  // "../" segments are stripped from the path before it is joined to
						  // rooturl, so "../upload/a.jpg" becomes rooturl + "upload/a.jpg".
						  initImgView(imageView,comFunction.rooturl+advlist.getJSONObject(i).getString("advs_map").toString().replace("null", "").replace("../", ""));
							
						  // Copied into a final local so each click listener keeps its own ad
						  // index.
						  final int index = i;
						  imageView.setOnClickListener(new OnClickListener() {
								@Override
								public void onClick(View v) {
									// Ad URLs containing goodsifno open goodsinfoActivity, and
									// every other ad URL opens otherActivity.
									if(adv_urls[index].indexOf(comFunction.goodsifno)!=-1){
										startActivity(new Intent(mainActivity_del.this,goodsinfoActivity.class).putExtra("to_url", adv_urls[index]));
									}
									else{
										startActivity(new Intent(mainActivity_del.this,otherActivity.class).putExtra("to_url", adv_urls[index]));
									}
								}							
							});
						  imageViews.add(imageView);
					  }
					  // The adapter must be notified after adding views so its count matches
					  // imageViews. Once the size is above zero, ScrollTask starts advancing the
					  // carousel.
					  vp_map.getAdapter().notifyDataSetChanged();
					  pv_map_list.setTotalPage(len);
					  pv_map_list.setCurrentPage(0);
					  
					  stlist = jobj.getJSONArray("stlist");
					  len = stlist.length();
					  stype = new String[len];
					  for(int i=0;i<len;i++){	
						  stype[i] = stlist.getJSONObject(i).getString("stype_id").toString().replace("null", "");
						  // All ids go into stype, but only the first three entries are shown on
						  // the iv_two to iv_four tiles.
						  if(i==0){
							  initImgView(iv_two,comFunction.rooturl+stlist.getJSONObject(i).getString("stype_logo").toString().replace("null", "").replace("../", ""));
							  tv_two.setText(stlist.getJSONObject(i).getString("stype_name").toString().replace("null", ""));
						  }
						  if(i==1){
							  initImgView(iv_three,comFunction.rooturl+stlist.getJSONObject(i).getString("stype_logo").toString().replace("null", "").replace("../", ""));
							  tv_three.setText(stlist.getJSONObject(i).getString("stype_name").toString().replace("null", ""));
						  }
						  if(i==2){
							  initImgView(iv_four,comFunction.rooturl+stlist.getJSONObject(i).getString("stype_logo").toString().replace("null", "").replace("../",""));
							  tv_four.setText(stlist.getJSONObject(i).getString("stype_name").toString().replace("null", ""));
						  }
						  
					  }
					  
					  gtlist = jobj.getJSONArray("gtlist");
					  len = gtlist.length();
					  LayoutInflater mInflater = getLayoutInflater();
					  for(int i=0;i<len;i++){	
						  // Kept final so each category row's listener opens shopActivity with its
						  // own gtype id appended to service_model_gtyp.
						  final String gtypeid= gtlist.getJSONObject(i).getString("gtype_id").toString().replace("null", "");
						  View view = mInflater.inflate(R.layout.gtlist_item, null);
					 	  TextView tv_gtype = (TextView) view.findViewById(R.id.tv_gtype);
					 	  tv_gtype.setText(gtlist.getJSONObject(i).getString("gtype_name").toString().replace("null", ""));
					 	  ImageView iv_gtype = (ImageView) view.findViewById(R.id.iv_gtype);
					 	  initImgView2(iv_gtype,comFunction.rooturl+gtlist.getJSONObject(i).getString("gtype_map").toString().replace("null", "").replace("../", ""));
					 	  
					 	  view.setOnClickListener(new OnClickListener(){
								@Override
								public void onClick(View v) {
									startActivity(new Intent(mainActivity_del.this, shopActivity.class).putExtra("to_url", comFunction.service_model_gtyp+gtypeid));
								}						 		
					 	  });
					 	  
					 	  // Each category row is appended to ll_gt in list order.
					 	  ll_gt.addView(view);	
					  }
				} else {
					comFunction.toastMsg(errorString, mainActivity_del.this);
					errorString = null;
				}
			} catch (Exception e) {
				Log.i("","tag mpurl"+e.getMessage());
				comFunction.toastMsg(e.toString(), mainActivity_del.this);
			}
		}
	}
	
    /**
     * Downloads the update APK into the app's temporary path while an indeterminate progress
     * dialog is shown. Then it opens the system installer, or shows the error in a toast.
     */
    private class DownloadTask extends AsyncTask<String, Void, String> {
        String errorString;
        String versionNo,apk_path;
        
        /**
         * Created when the task is constructed, which happens on the main thread in showNewApp.
         */
        final ProgressDialog pd = new ProgressDialog(mainActivity_del.this);
        
        @Override
        protected void onPreExecute() {
            // 显示一个进度条
        	pd.setIndeterminate(true);
            pd.setMessage(getString(R.string.tv_vsion_updataing));
            pd.setCancelable(true);
            pd.show();
            
            errorString = null;
            // "../../" is stripped from the stored path before rooturl is prefixed. Dots in the
            // version become underscores, so "1.2.3" leads to the file velvezo_1_2_3.apk.
            apk_path = comFunction.rooturl+isPreferences.getSp().getString("vsn_apppath", "").toString().replace("../../", "");
            versionNo = isPreferences.getSp().getString("vsn_name", "").toString().replace(".", "_");
        }

        protected String doInBackground(String... args) {
            try {
            	// The target path must match the File built in onPostExecute, since the installer
            	// opens that exact file.
            	comFunction.downloadFile(apk_path, getString(R.string.app_tmp_path)+"velvezo_"+versionNo+".apk");
            } catch (Exception e) {
            	errorString = e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
        	// Cleared so a later update tap can start a new download.
        	iDownloadTask = null;
            // 如果下载没有出错,安装下载的文件,否则显示错误
            try{
            if(pd.isShowing())
                pd.dismiss();
            if (errorString == null) {
                // ACTION_VIEW with the package-archive MIME type hands the file to the system
                // package installer.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(
                        Uri.fromFile(
                        		new File(getString(R.string.app_tmp_path)+"velvezo_"+versionNo+".apk")),
                        "application/vnd.android.package-archive");
                startActivity(intent);
            } else {
            	comFunction.toastMsg(errorString, mainActivity_del.this);
            }
            }catch(Exception e){
            	comFunction.toastMsg(e.toString(), mainActivity_del.this);
            }
        }
    }

	/**
	 * If the loader returns a bitmap right away, it is set at once. Otherwise the callback sets it
	 * later on the ImageView passed back, and a null bitmap leaves the view unchanged.
	 */
	private void initImgView(ImageView iv_view, String mapurl){  
		Log.i("","tag mpurl"+mapurl);
		AsyncImageLoader.ImageCallbackByUrl2 mImageCallback = new AsyncImageLoader.ImageCallbackByUrl2() {
        	@Override
        	public void imageLoaded(Bitmap imageBitmap, ImageView imageView) {
        		if (imageBitmap != null) {
        			imageView.setImageBitmap(imageBitmap);
        		}
        	}
        };
       
    
	    Bitmap iBitmap = iAsyncImageLoader.loadBitmapByUrl2(mapurl,iv_view,mImageCallback);
		if (iBitmap != null) {
			iv_view.setImageBitmap(iBitmap);
		}
	} 
	
	/**
	 * Same as initImgView, but every bitmap is passed through comFunction.getScaledBitmap with the
	 * screen width in pixels. The width is captured as final for the callback.
	 */
	private void initImgView2(ImageView iv_view, String mapurl){  
		final int wp = getResources().getDisplayMetrics().widthPixels;
		Log.i("","tag mpurl"+mapurl);
		AsyncImageLoader.ImageCallbackByUrl2 mImageCallback = new AsyncImageLoader.ImageCallbackByUrl2() {
        	@Override
        	public void imageLoaded(Bitmap imageBitmap, ImageView imageView) {
        		if (imageBitmap != null) {
        			imageView.setImageBitmap(comFunction.getScaledBitmap(imageBitmap,wp));
        		}
        	}
        };
       
    
	    Bitmap iBitmap = iAsyncImageLoader.loadBitmapByUrl2(mapurl,iv_view,mImageCallback);
		if (iBitmap != null) {
			iv_view.setImageBitmap(comFunction.getScaledBitmap(iBitmap,wp));
		}
	} 
	
	/**
	 * Loads publicurl + logopath into tv_header as a top drawable, cropped via
	 * comFunction.getCroppedBitmap with 600. The immediate path and the callback path apply the
	 * same crop.
	 */
	private void setLogo(String logopath){
		AsyncImageLoader.ImageCallbackByUrl mImageCallback = new AsyncImageLoader.ImageCallbackByUrl() {
        	@Override
        	public void imageLoaded(Bitmap imageBitmap, TextView tView) {
        		if (imageBitmap != null) {
        			tView.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(comFunction.getCroppedBitmap(imageBitmap, 600)), null, null);
        		}
        	}
        };

        Log.i("","tag sssososo="+comFunction.publicurl+logopath);
	    Bitmap iBitmap = iAsyncImageLoader.loadBitmapByUrl(comFunction.publicurl+logopath,tv_header,mImageCallback);
		if (iBitmap != null) {
			tv_header.setCompoundDrawablesWithIntrinsicBounds(null, new BitmapDrawable(comFunction.getCroppedBitmap(iBitmap, 600)), null, null);
		}
	}
	
	/**
	 * 轮播图片切换任务
	 */
	private class ScrollTask implements Runnable {

		public void run() {
			synchronized (vp_map) {
				//图片尚未加载时跳过，避免除零使定时任务终止
				if (imageViews.size() == 0) return;
				// Wraps around, so with 3 images currentItem goes 0, 1, 2, 0.
				currentItem = (currentItem + 1) % imageViews.size();
				// The handler was created on the main thread, so handleMessage runs there and can
				// safely move the ViewPager.
				handler.obtainMessage().sendToTarget(); // 通过Handler切换图片
			}
		}

	}
	
	/**
	 * Applies currentItem to the carousel on the main thread for each message sent by ScrollTask.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			vp_map.setCurrentItem(currentItem);
		}

	};

	/**
	 * 填充ViewPager页面的适配器
	 * 
	 */
	private class VpMapAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			return imageViews.size();
		}

		@Override
		public Object instantiateItem(View container, int position) {
			((ViewPager) container).addView(imageViews.get(position));
			return imageViews.get(position);
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		@Override
		public void startUpdate(View container) {
		}

		@Override
		public void finishUpdate(View container) {
		}

	}
}
