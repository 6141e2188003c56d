/*
 * Shows the home screen and fills it from one server reply. onCreate wires the views and click
 * handlers, starts a banner auto-scroll and calls getHomeData, which runs HomeDataTask once. The
 * task posts "getHomeData" in the background, then on the UI thread parses the reply into banner
 * images, three service tiles and a list of goods types. Auto-scroll runs on a scheduler thread:
 * ScrollTask advances currentItem under a lock on vp_map and posts to handler, which moves the
 * pager on the UI thread. The scan button opens CaptureActivity, and onActivityResult turns an
 * all-digit scan into a goods page URL.
 */
package com.velvezo.main;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvezo.function.comFunction;
import com.velvezo.net.httpUtil;
import com.velvezo.pref.SharePreferences;
import com.velvezo.wgt.PageIndicatorView;
import com.zbar.lib.CaptureActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Several fields here (adv_urls, stype, imageViews) stay empty or null until
 * HomeDataTask.onPostExecute fills them, so the click handlers check for that.
 */
public class homeActivity extends Activity implements OnClickListener {
	private Dialog mDialog;
	private TextView tv_city,tv_scan, tv_two,tv_three,tv_four;
	private RelativeLayout rl_city_area;
	private ViewPager vp_map;
	private List<ImageView> imageViews;
	private RelativeLayout rl_one, rl_two, rl_three, rl_four , rl_ms_more;
	private ImageView iv_two, iv_three, iv_four;
	/**
	 * Banner target links, index-aligned with the ImageViews added to imageViews in the same loop.
	 */
	private String[] adv_urls;
	/**
	 * Service type ids from stlist; tiles two, three and four read indexes 0, 1 and 2.
	 */
	private String[] stype;
	private LinearLayout ll_gt;
	private PageIndicatorView pv_map_list;
	private SharePreferences isPreferences;
	/**
	 * Non-null while a request is running, which stops getHomeData from starting a second one;
	 * onPostExecute resets it.
	 */
	private HomeDataTask iHomeDataTask;
	private AsyncImageLoader iAsyncImageLoader;

	private int currentItem = 0; // 当前图片的索引号
	private ScheduledExecutorService scheduledExecutorService;
	/**
	 * Created with the activity on the main thread, so handleMessage runs on the UI thread;
	 * ScrollTask sends it empty messages because the pager must not be changed from the scheduler
	 * thread.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			vp_map.setCurrentItem(currentItem);
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home);
		isPreferences=new SharePreferences(this);
		iAsyncImageLoader=new AsyncImageLoader(this);	
		tv_city=(TextView)findViewById(R.id.tv_city);
		tv_scan=(TextView)findViewById(R.id.tv_scan);
		rl_city_area=(RelativeLayout)findViewById(R.id.rl_city_area);
		tv_city.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(homeActivity.this,comWebViewActivity.class).putExtra("to_url", comFunction.selectCityurl));
			}
		});
		
		tv_scan.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent scan=new Intent(homeActivity.this,CaptureActivity.class);
				// Request code 100 is the one onActivityResult checks for.
				startActivityForResult(scan, 100);
			}
		});
		rl_city_area.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(homeActivity.this,comWebViewActivity.class).putExtra("to_url", comFunction.homearea));
			}
		});
		vp_map = (ViewPager) findViewById(R.id.vp_map);
		imageViews = new ArrayList<ImageView>();

		pv_map_list = (PageIndicatorView) findViewById(R.id.pv_map_list);
		vp_map.setAdapter(new VpMapAdapter());
		vp_map.setOnPageChangeListener(new OnPageChangeListener() {
			@Override
			public void onPageScrollStateChanged(int state) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}

			@Override
			public void onPageSelected(int position) {
				// ScrollTask reads and moves the index on its own thread under the same lock
				synchronized (vp_map) {
					currentItem = position;
				}
				pv_map_list.setCurrentPage(position);
			}
		});
		scheduledExecutorService = Executors
				.newSingleThreadScheduledExecutor();
		// First tick after one second, then every three seconds on the executor thread; onDestroy
		// shuts the executor down.
		scheduledExecutorService.scheduleAtFixedRate(new ScrollTask(), 1, 3,
				TimeUnit.SECONDS);

		// 绑定事件
		rl_one = (RelativeLayout) findViewById(R.id.rl_one);
		rl_one.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(homeActivity.this,shopActivity.class).putExtra("to_url", comFunction.shopurl));
			}
		});
		rl_two = (RelativeLayout) findViewById(R.id.rl_two);
		rl_two.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A missing or empty "mtoken" preference sends the user to login instead of the
				// service page.
				if(isPreferences.getSp().getString("mtoken", "").toString().equals("")){
					startActivity(new Intent(homeActivity.this, loginActivity.class));
				}else{
					// The bounds and empty checks matter because stlist may have fewer than three
					// entries; with a two-entry stype, for example, a logged-in click on rl_four
					// does nothing.
					if(stype!=null&&stype.length>0&&!stype[0].equals(""))
						startActivity(new Intent(homeActivity.this,serviceActivity.class).putExtra("to_url", comFunction.indexserviceurl+stype[0]));
				}
			}
		});
		rl_three = (RelativeLayout) findViewById(R.id.rl_three);
		rl_three.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isPreferences.getSp().getString("mtoken", "").toString().equals("")){
					startActivity(new Intent(homeActivity.this, loginActivity.class));
				}else{
					if(stype!=null&&stype.length>1&&!stype[1].equals(""))
					startActivity(new Intent(homeActivity.this,serviceActivity.class).putExtra("to_url", comFunction.indexserviceurl+stype[1]));
				}
			}
		});
		rl_four = (RelativeLayout) findViewById(R.id.rl_four);
		rl_four.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(isPreferences.getSp().getString("mtoken", "").toString().equals("")){
					startActivity(new Intent(homeActivity.this, loginActivity.class));
				}else{
					if(stype!=null&&stype.length>2&&!stype[2].equals(""))
					startActivity(new Intent(homeActivity.this,serviceActivity.class).putExtra("to_url", comFunction.indexserviceurl+stype[2]));
				}
			}
		});

		iv_two = (ImageView) findViewById(R.id.iv_two);
		iv_three = (ImageView) findViewById(R.id.iv_three);
		iv_four = (ImageView) findViewById(R.id.iv_four);
		
		tv_two = (TextView) findViewById(R.id.tv_two);
		tv_three = (TextView) findViewById(R.id.tv_three);
		tv_four = (TextView) findViewById(R.id.tv_four);
		
		rl_ms_more = (RelativeLayout) findViewById(R.id.rl_ms_more);
		rl_ms_more.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				startActivity(new Intent(homeActivity.this,servicelistActivity.class));
			}
		});
		ll_gt=(LinearLayout)findViewById(R.id.ll_gt);
		// Started last, after every view field is found, because onPostExecute writes into those
		// views.
		getHomeData();
	}
	
	private void getHomeData() {
		// With no network only a toast is shown and no task starts; nothing here retries later.
		if (!comFunction.isWiFi_3G(this)) {
			comFunction.toastMsg(getString(R.string.err_not_netlink),this);
			return;
		} else {
			if (iHomeDataTask == null) {
				iHomeDataTask = new HomeDataTask();
				iHomeDataTask.execute();
			}
		}
	}
	/**
	 * The loader may hand back a bitmap at once, which is set directly; otherwise the callback
	 * sets it when loading finishes. Both paths skip a null bitmap.
	 */
	private void initImgView(final ImageView iv_view, String mapurl) {
		
		Log.i("", "tag mpurl" + mapurl);
		AsyncImageLoader.ImageCallbackByUrl2 mImageCallback = new  AsyncImageLoader.ImageCallbackByUrl2() {
			@Override
			public void imageLoaded(Bitmap imageBitmap, ImageView imageView) {
				if(imageBitmap!=null)
					imageView.setImageBitmap(imageBitmap);
			}
		};
		Bitmap iBitmap=iAsyncImageLoader.loadBitmapByUrl2(mapurl,iv_view,mImageCallback);
		if(iBitmap!=null)
			iv_view.setImageBitmap(iBitmap);
	}
	private void initImgView2(final ImageView iv_view, String mapurl) {
		// Screen width is captured once as final so the callback can scale each loaded bitmap to
		// it, as the direct path does too.
		final int wp = this.getResources().getDisplayMetrics().widthPixels;
		Log.i("", "tag mpurl" + mapurl);
		AsyncImageLoader.ImageCallbackByUrl2 mImageCallback = new  AsyncImageLoader.ImageCallbackByUrl2() {
			@Override
			public void imageLoaded(Bitmap imageBitmap, ImageView imageView) {
				if(imageBitmap!=null)
					imageView.setImageBitmap(comFunction.getScaledBitmap(imageBitmap, wp));
			}
		};
		Bitmap iBitmap=iAsyncImageLoader.loadBitmapByUrl2(mapurl,iv_view,mImageCallback);
		if(iBitmap!=null)
			iv_view.setImageBitmap(comFunction.getScaledBitmap(iBitmap, wp));
	}
	private class VpMapAdapter extends PagerAdapter {

		@Override
		public int getCount() {
			// Zero until HomeDataTask adds banners, so the pager starts empty.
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
		public void finishUpdate(View container) {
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
	}

	/**
	 * 执行轮播图切换任务
	 * 
	 */
	private class ScrollTask implements Runnable {

		public void run() {
			synchronized (vp_map) {
				// 图片尚未加载时跳过，避免除零使定时任务终止
				if (imageViews.size() > 0) {
					// With three images and currentItem at 2, (2 + 1) % 3 gives 0, so the banner
					// wraps to the first image.
					currentItem = (currentItem + 1) % imageViews.size();
					handler.obtainMessage().sendToTarget(); // 通过Handler切换图片
				}
			}
		}

	}

	@Override
	public void onClick(View v) {

	}

	@Override
	protected void onDestroy() {
		// 页面关闭时停止轮播定时任务
		scheduledExecutorService.shutdown();
		super.onDestroy();
	}
	/**
	 * matches() needs the whole string to be digits: "12345" is true, "12a" is false, and the
	 * empty string is also true because of the *.
	 */
	public static boolean isNumeric(String str){ 
		Pattern pattern = Pattern.compile("[0-9]*"); 
		return pattern.matcher(str).matches();    
	} 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a non-cancelled result from the scan request with code 100 is handled.
		if(resultCode!=RESULT_CANCELED&&requestCode==100){
			// The scanned digits become part of the goods URL, e.g. "123" gives goodsscan +
			// "123.html".
			if(isNumeric(data.getExtras().getString("scn_data")))
				startActivity(new Intent(homeActivity.this,comWebViewActivity.class).putExtra("to_url", comFunction.goodsscan+data.getExtras().getString("scn_data")+".html"));
			else
				comFunction.toastMsg("扫描到的信息不是商品地址！", this);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	private class HomeDataTask extends AsyncTask<String, Void, String> {
		/**
		 * Request parameters; onPreExecute creates the list empty and nothing adds to it.
		 */
		List<NameValuePair> paramsList;
		String errorString;
		/**
		 * The reply is parsed here in the background; onPostExecute parses the result string
		 * again.
		 */
		JSONObject jobj = null;
		JSONArray advlist = null;
		JSONArray stlist = null;
		JSONArray gtlist =null;
		@Override
		protected void onPreExecute() {
			errorString = null;
			paramsList = new ArrayList<NameValuePair>();
			
		}
		@Override
		protected String doInBackground(String... params) {
			String requery = httpUtil.queryStringForPost("getHomeData", paramsList);
			
			Log.i("","tag sss main="+requery);

			// A "601" result is turned into errorString "601", which onPostExecute shows as a
			// toast.
			if (requery == "601") {
				errorString = "601";
				requery = null;
			} else {
				try {
					jobj = new JSONObject(requery);
					// A state of 0 means the server refused; its msg becomes the toast text.
					if (jobj.getInt("state") == 0) {
						errorString = jobj.getString("msg");
						requery = null;
					}
				} catch (Exception e) {
					errorString = e.toString();
					requery = null;
				}
			}
			return requery;
		}
		@Override
		protected void onPostExecute(String result) {
			// Cleared first so getHomeData can start a new task even if the parsing below throws.
			iHomeDataTask = null;
			try {
				// errorString stays null only for a reply that parsed with a state other than 0.
				if (errorString == null) {
					jobj = new JSONObject(result);
					// The "data" field holds JSON as a string, so it is parsed a second time to
					// reach the lists.
					jobj = new JSONObject(jobj.getString("data"));
					advlist = jobj.getJSONArray("advlist");
					int len = advlist.length();
					adv_urls = new String[len];
					for (int i = 0; i < len; i++) {
						// replace("null", "") removes every occurrence of that text, so a JSON
						// null read as "null" ends up as an empty string.
						adv_urls[i] = advlist.getJSONObject(i)
								.getString("advs_url").toString()
								.replace("null", "");
						ImageView imageView = new ImageView(homeActivity.this);
						// Every "../" is removed before the root URL is prepended, e.g.
						// "../img/a.jpg" becomes rooturl + "img/a.jpg".
						initImgView(imageView, comFunction.rooturl
								+ advlist.getJSONObject(i)
										.getString("advs_map").toString()
										.replace("null", "").replace("../", ""));
						// A final copy of i lets the click handler keep this banner's index.
						final int index = i;
						imageView.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								// The click opens the banner this view was built for, even when
								// ScrollTask has already moved currentItem on.
								if(adv_urls[index].indexOf(comFunction.goodsifno)!=-1)
									startActivity(new Intent(homeActivity.this,goodsinfoActivity.class).putExtra("to_url", adv_urls[index]));
								else
									startActivity(new Intent(homeActivity.this,otherActivity.class).putExtra("to_url", adv_urls[index]));
									
							}
						});
						// The views are added to the list the adapter reads; the pager is told of
						// them once all are in.
						synchronized (vp_map) {
							imageViews.add(imageView);
						}
					}
					// Notified once after the loop, when all banners are in the list the adapter
					// counts.
					vp_map.getAdapter().notifyDataSetChanged();

					// The indicator gets one page per banner, matching getCount.
					pv_map_list.setTotalPage(len);
					pv_map_list.setCurrentPage(0);

					stlist = jobj.getJSONArray("stlist");
					len = stlist.length();
					stype = new String[len];
					for (int i = 0; i < len; i++) {
						stype[i] = stlist.getJSONObject(i).getString("stype_id").toString().replace("null", "");
						// Only the first three entries fill tiles; any further entries only
						// contribute ids to stype.
						if(i==0){
							initImgView(iv_two, comFunction.rooturl
									+ stlist.getJSONObject(i)
											.getString("stype_logo").toString()
											.replace("null", "").replace("../", ""));
							tv_two.setText(stlist.getJSONObject(i)
									.getString("stype_name").toString().replace("null", ""));
						}
						if(i==1){
							initImgView(iv_three, comFunction.rooturl
									+ stlist.getJSONObject(i)
											.getString("stype_logo").toString()
											.replace("null", "").replace("../", ""));
							tv_three.setText(stlist.getJSONObject(i)
									.getString("stype_name").toString().replace("null", ""));
						}
						if(i==2){
							initImgView(iv_four, comFunction.rooturl
									+ stlist.getJSONObject(i)
											.getString("stype_logo").toString()
											.replace("null", "").replace("../", ""));
							tv_four.setText(stlist.getJSONObject(i)
									.getString("stype_name").toString().replace("null", ""));
						}
					}
					// Each goods type becomes an inflated row appended to ll_gt, and its click
					// opens shopActivity with the type id added to the URL.
					gtlist = jobj.getJSONArray("gtlist");
					len = gtlist.length();
					LayoutInflater mInflater = homeActivity.this.getLayoutInflater();
					for (int i = 0; i < len; i++) {
						final String gtypeid=gtlist.getJSONObject(i)
								.getString("gtype_id").toString().replace("null", "");
						// Inflated without a parent; the row is attached by ll_gt.addView at the
						// end of the loop.
						View v = mInflater.inflate(R.layout.gtlist_item, null);
						TextView tv_gtype=(TextView) v.findViewById(R.id.tv_gtype);
						tv_gtype.setText(gtlist.getJSONObject(i)
								.getString("gtype_name").toString().replace("null", ""));
						ImageView iv_gtype = (ImageView) v.findViewById(R.id.iv_gtype);
						initImgView2(iv_gtype, comFunction.rooturl
								+ gtlist.getJSONObject(i).getString("gtype_map")
										.toString().replace("null", "")
										.replace("../", ""));
						
						v.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								startActivity(new Intent(homeActivity.this,shopActivity.class).putExtra("to_url", comFunction.service_model_gtyp+gtypeid));
								
								
							}
						});
						ll_gt.addView(v);
						
					}
					// Success returns here so the error toast below runs only for a failed
					// request.
					return;
				}
				// Reached when errorString was set in doInBackground, for a "601" reply, a state
				// of 0 or a parse failure.
				comFunction.toastMsg(errorString, homeActivity.this);
				errorString = null;
			} catch (Exception e) {
				
				// Missing keys or malformed JSON in the reply land here and are shown to the user
				// as the exception text.
				Log.i("", "tag mpurl" + e.getMessage());
				comFunction.toastMsg(e.toString(), homeActivity.this);
			}

		}

	}
}
