/*
 * Shows one web page in a WebView, opened from the "to_url" extra, and handles each link the page
 * follows in native code instead of letting the WebView navigate by itself. The cur_url field
 * tracks the page on screen, and every branch reads it. It decides which image flow runs, where
 * the image is uploaded, and where Back leads. An image is picked in a dialog, comes back through
 * onActivityResult and is cropped by the system on most pages. It is then saved to disk and
 * uploaded, and the upload result is passed to mhandler, which shows a toast or updates the page.
 * Link URLs can also store or clear login fields in preferences, open the dialer, or close the
 * activity.
 */
package com.velvezo.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.velvezo.function.comFunction;
import com.velvezo.net.UploadUtil;
import com.velvezo.pref.SharePreferences;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("JavascriptInterface")
public class mainTwoActivity extends Activity implements View.OnClickListener,
		UploadUtil.OnUploadProcessListener {

	/**
	 * 使用照相机拍照获取图片
	 */
	private static final int CAMERA_REQUEST_CODE = 1;
	/**
	 * 使用相册中的图片
	 */
	private static final int IMAGE_REQUEST_CODE = 0;
	/**
	 * 裁剪后的图片
	 */
	private static final int RESULT_REQUEST_CODE = 2;
	/**
	 * Set by logoShow before any picker starts, then read again when the picked image is saved and
	 * when mhandler passes it to the page's reloadmap, so it must not change between picking and
	 * the end of the upload.
	 */
	private String IMAGE_FILE_NAME = "";
	/**
	 * Name of the camera output file under the app tmp path; it changes only when the camera is
	 * chosen and is deleted once the image is saved.
	 */
	private String TMP_IMAGE_FILE_NAME = "";

	private WebView mWebView;
	private SharePreferences isPreferences;
	/**
	 * Start URL; shouldOverrideUrlLoading loads links to it directly and skips the checkUrl rules.
	 */
	private String from_url;
	/**
	 * Read only in goBack, while the shipping-address page is showing.
	 */
	private String from_act;
	/**
	 * Written by onPageFinished and by every branch that loads a URL itself, so comparisons use
	 * the latest known page even before loading ends.
	 */
	private String cur_url;
	private ProgressDialog iPDialog;
	/**
	 * The handler is built on the activity's thread, so the upload result is handled there. A what
	 * of 1 means the body is JSON with a "state" field, and a state of 1 means success.
	 */
	private Handler mhandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			try {
				if (msg.what == 1) {
					JSONObject jobj = new JSONObject(msg.obj.toString());
					if (jobj.getInt("state") == 1) {
						// On the feedback page the page redraws itself with the new file name, so
						// no toast is shown.
						if (cur_url.indexOf(comFunction.feedbackurl) != -1) {
							mWebView.loadUrl("javascript:reloadmap('"
									+ IMAGE_FILE_NAME + "')");
						} else {
							comFunction
									.toastMsg(
											getString(R.string.tv_map_upload_success),
											mainTwoActivity.this);
							// Reloads the account page so it fetches the new logo.
							if (cur_url.equals(comFunction.accounturl)) {
								mWebView.reload();
							}
						}
					} else {

						// Shows the failure text sent back by the server.
						comFunction.toastMsg(jobj.getString("msg"),
								mainTwoActivity.this);
					}
				} else {
					// Any response code other than 1 counts as a failure.
					comFunction.toastMsg(
							getString(R.string.tv_map_upload_failure),
							mainTwoActivity.this);
				}
			} catch (JSONException e) {
				comFunction.toastMsg(
						getString(R.string.tv_map_upload_failure),
						mainTwoActivity.this);
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_two);

		isPreferences = new SharePreferences(mainTwoActivity.this);
		// Built once and reused for every upload; it can be cancelled, which only hides it.
		iPDialog = new ProgressDialog(mainTwoActivity.this);
		// 循环滚动
		iPDialog.setIndeterminate(true);
		iPDialog.setMessage(getString(R.string.tv_map_uploading));
		iPDialog.setCancelable(true);
		mWebView = (WebView) findViewById(R.id.web_context);
		// Clients and settings are applied before the first loadUrl so that first load already
		// goes through them.
		initWeb();

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// The "to_url" extra is required; the start page comes from it.
		from_url = bundle.getString("to_url");

		try {
			// Optional extra; Bundle.getString gives null when it is absent.
			from_act = bundle.getString("from_act");
		} catch (Exception e) {

		}
		// Seeds cur_url so checks done before the first onPageFinished compare against the start
		// page.
		cur_url = from_url;

		mWebView.loadUrl(from_url);

	}

	private void initWeb() {
		WebSettings ws = mWebView.getSettings();
		ws.setBlockNetworkImage(false);

		ws.setJavaScriptEnabled(true);
		ws.setAllowFileAccess(true);
		ws.setBuiltInZoomControls(false);
		ws.setSupportZoom(false);// 设置是否支持放大缩小
		ws.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
		// 设置编码格式
		ws.setDefaultTextEncodingName("utf-8");

		// 不使用缓存
		ws.setAppCacheEnabled(false);
		ws.setCacheMode(WebSettings.LOAD_NO_CACHE);

		// Before KitKat, images are held back until onPageFinished turns loading back on, so text
		// renders first.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			ws.setLoadsImagesAutomatically(true);
		} else {
			ws.setLoadsImagesAutomatically(false);
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
		}

		mWebView.setAnimationCacheEnabled(true);
		mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		// Routes link clicks to checkUrl and keeps cur_url in step with the loaded page.
		mWebView.setWebViewClient(new WebViewClientDemo());
		mWebView.setWebChromeClient(new WebViewChromeClientDemo());

	}

	// 选择图片来源
	private void logoShow() {
		// The prefix tells feedback images from logo images, e.g. mid "42" gives "ms_42_" followed
		// by a yyyyMMddHHmmss.jpg name.
		if (cur_url.indexOf(comFunction.feedbackurl) != -1) {
			IMAGE_FILE_NAME = "ms_"
					+ isPreferences.getSp().getString("mid", "") + "_"
					+ getTempName();
		} else {
			IMAGE_FILE_NAME = "mlogo_"
					+ isPreferences.getSp().getString("mid", "") + "_"
					+ getTempName();
		}
		new AlertDialog.Builder(mainTwoActivity.this)
				.setItems(
						new String[] {
								getString(R.string.tv_map_from_local),
								getString(R.string.tv_photograph) },
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// which follows the order of the items above: 0 is the gallery, 1
								// is the camera.
								switch (which) {
								case 0:
									// 调用系统的相册
									Intent intentFromGallery = new Intent();
									intentFromGallery.setType("image/*"); // 设置文件类型

									intentFromGallery
											.setAction(Intent.ACTION_GET_CONTENT);
									startActivityForResult(intentFromGallery,
											IMAGE_REQUEST_CODE);
									break;
								case 1:
									// 调用相机拍照
									Intent intentFromCapture = new Intent(
											MediaStore.ACTION_IMAGE_CAPTURE);
									// A fresh name for each capture, so an earlier temp file is
									// not overwritten.
									TMP_IMAGE_FILE_NAME = getTempName(); 
									// The camera is told to write to the tmp path only when
									// storage is present; onActivityResult checks this again
									// before reading the file.
									if (comFunction.hasSdcard())
										intentFromCapture.putExtra(
												MediaStore.EXTRA_OUTPUT,
												Uri.fromFile(new File(
														getString(R.string.app_tmp_path),
														TMP_IMAGE_FILE_NAME)));
									startActivityForResult(intentFromCapture,
											CAMERA_REQUEST_CODE);

									break;
								}
							}
						})
				.setNegativeButton(getString(R.string.tip_btn_cancel),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {

								dialog.dismiss();
							}
						}).show();
	}

	// 调用系统图片裁剪
	public void startPhotoZoom(Uri uri) {
		// The crop activity returns the bitmap inside the result intent ("return-data"), which
		// onActivityResult passes to getImageToView under RESULT_REQUEST_CODE.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// 设置裁剪
		intent.putExtra("crop", "true");
		// aspectX aspectY 是宽高的比例
		intent.putExtra("aspectX", 1);
		// An equal ratio gives a square crop.
		intent.putExtra("aspectY", 1);
		// outputX outputY 是裁剪图片宽高
		intent.putExtra("outputX", 100);
		intent.putExtra("outputY", 100);
		intent.putExtra("return-data", true);
		startActivityForResult(intent, RESULT_REQUEST_CODE);
	}

	// 保存裁剪后的图片并上传
	private void getImageToView(Intent data) {
		// The cropped bitmap arrives in the "data" extra; without extras nothing is saved or
		// uploaded.
		Bundle extras = data.getExtras();
		String mapSavePath = getString(R.string.app_img_path) + IMAGE_FILE_NAME;
		if (extras != null) {
			Bitmap photo = extras.getParcelable("data");

			comFunction.saveBitmap(photo, mapSavePath);
			// The camera temp file is no longer needed once the crop is saved.
			comFunction.delFile(getString(R.string.app_tmp_path)
					+ TMP_IMAGE_FILE_NAME);

			toUploadFile(mapSavePath);

		}
	}

	// 保存选取的图片并上传
	private void startPhoto(Uri uri) {
		// Used on the feedback page, where the full image is uploaded without cropping.
		String mapSavePath = getString(R.string.app_img_path) + IMAGE_FILE_NAME;
		Bitmap photo = null;
		// An empty URI does nothing, not even the upload.
		if (!uri.toString().equals("")) {
			if (uri.getPath().contains("file:///")) {
				photo = BitmapFactory.decodeFile(uri.getPath());
			} else {
				ContentResolver resolver = getContentResolver();
				try {
					photo = MediaStore.Images.Media.getBitmap(resolver, uri);
				} catch (IOException e) {

				}
			}
			comFunction.saveBitmap(photo, mapSavePath);
			comFunction.delFile(getString(R.string.app_tmp_path)
					+ TMP_IMAGE_FILE_NAME);
			toUploadFile(mapSavePath);
			// The upload reads the saved file, so the bitmap can be freed once the upload has
			// started.
			if (photo != null) {
				photo.recycle();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// 结果码不等于取消时候
		if (resultCode != RESULT_CANCELED) {

			// Gallery and camera results go straight to upload on the feedback page and through
			// the crop step elsewhere; crop results are saved and uploaded.
			switch (requestCode) {
			case IMAGE_REQUEST_CODE:
				if (cur_url.indexOf(comFunction.feedbackurl) != -1) {
					startPhoto(data.getData());
				} else {
					startPhotoZoom(data.getData());
				}
				break;
			case CAMERA_REQUEST_CODE:
				// The camera wrote to the tmp file only if storage was present when it was
				// launched.
				if (comFunction.hasSdcard()) {
					if (cur_url.indexOf(comFunction.feedbackurl) != -1) {
						startPhoto(Uri.fromFile(new File(
								getString(R.string.app_tmp_path),
								TMP_IMAGE_FILE_NAME)));
					} else {
						startPhotoZoom(Uri.fromFile(new File(
								getString(R.string.app_tmp_path),
								TMP_IMAGE_FILE_NAME)));
					}

				} else {
					comFunction.toastMsg(
							getString(R.string.err_nosdcard_for_save),
							mainTwoActivity.this);

				}

				break;
			case RESULT_REQUEST_CODE:
				// Deletes the camera source file before the cropped bitmap is saved under
				// IMAGE_FILE_NAME.
				if (data != null) {
					// 拿到剪切数据
					File file = new File(getString(R.string.app_tmp_path),
							TMP_IMAGE_FILE_NAME);
					if (file.exists()) {
						file.delete();
					}
					getImageToView(data);
				}
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 将图片上传至服务器
	 */
	private void toUploadFile(String mapSavePath) {
		// One dialog covers the whole upload; onUploadDone dismisses it.
		if (!iPDialog.isShowing())
			iPDialog.show();

		// UploadUtil is shared through getInstance, so the listener is set to this activity on
		// every call.
		UploadUtil uploadUtil = UploadUtil.getInstance();
		uploadUtil.setOnUploadProcessListener(this); // 设置监听器监听上传状态

		Map<String, String> params = new HashMap<String, String>();
		// The mid and mtoken form fields come from the values stored by loginInfoSave.
		params.put("file_param", "mlogo");
		params.put("app_mid", isPreferences.getSp().getString("mid", ""));
		params.put("mtoken", isPreferences.getSp().getString("mtoken", ""));
		// The same page test as in logoShow and onActivityResult picks the endpoint, so the file
		// prefix and the URL stay matched.
		if (cur_url.indexOf(comFunction.feedbackurl) != -1) {
			uploadUtil.uploadFile(mapSavePath, "mlogo",
					comFunction.upfeedbackurl, params);

		} else {
			uploadUtil.uploadFile(mapSavePath, "mlogo", comFunction.uplogourl,
					params);
		}
	}

	@Override
	public void onClick(View v) {

	}

	@Override
	public void initUpload(int fileSize) {

	}

	@Override
	public void onUploadProcess(int uploadSize) {

	}

	/**
	 * Dismisses the progress dialog and passes the response code and body to mhandler, which does
	 * the UI work in handleMessage.
	 */
	@Override
	public void onUploadDone(int responseCode, String message) {
		try {
			Message msg = new Message();
			iPDialog.dismiss();
			msg.what = responseCode;
			msg.obj = message;
			mhandler.sendMessage(msg);
		} catch (Exception e) {

			Log.i("", "tag sss dd=" + e.getMessage());
		}

	}

	/**
	 * 使用当前系统时间作为上传图片的名称
	 * 
	 */
	public String getTempName() {
		// Colons are removed after formatting, giving yyyyMMddHHmmss.jpg, so names are unique only
		// to the second.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHH:mm:ss");
		Date curDate = new Date(System.currentTimeMillis()); // 获取当前时间
		String str = formatter.format(curDate);

		return str.replace(":", "") + ".jpg";
	}

	// 保存用户信息
	private void loginInfoSave(String content) {
		// Removes the field labels, then splits on "&=": "42&mtoken=abc&mispush=1&mpw=xyz" becomes
		// "42&=abc&=1&=xyz", which gives mid, mtoken, mispush and mpw in that order. Fewer than
		// four parts throws.
		String idtokens[] = content.replace("mtoken", "").replace("mpw", "")
				.replace("mispush", "").split("&=");
		isPreferences.updateSp("mid", idtokens[0]);
		isPreferences.updateSp("mtoken", idtokens[1]);
		isPreferences.updateSp("mispush", idtokens[2]);
		isPreferences.updateSp("mpw", idtokens[3]);
	}

	/**
	 * Runs for every link except from_url. The first match wins among the picker URL, the
	 * payment-return page and the terms page; the remaining rules are checked in the order
	 * written.
	 */
	public void checkUrl(WebView view, String url) {
		if (url.equals(comFunction.mlogoshow)) {
			// 弹出选择框选择图片
			logoShow();
		} else {
			Log.i("", "tag sssurl=" + cur_url + "===" + url);
			// The status is the URL with the payment-return prefix removed; a status other than
			// fail or success leaves the page as it is.
			if (cur_url.indexOf(comFunction.paybackurl) != -1) {
				String status = url.replace(comFunction.paybackurl, "");
				if (status.equals("fail")) {
					comFunction.toastMsg("支付失败!", mainTwoActivity.this);
					cur_url = comFunction.orderlisturl;
					view.loadUrl(comFunction.orderlisturl);
				} else if (status.equals("success")) {
					cur_url = comFunction.orderlisturl;
					view.loadUrl(comFunction.orderlisturl);
				}
			} else {
				if (url.equals(comFunction.regtosurl)) {
					Intent intent = new Intent(mainTwoActivity.this,
							regtosActivity.class);
					startActivity(intent);
				} else {

					Log.i("", "tag sssurl=" + cur_url + "===" + url);
					// The nologinpush flag is stored as an int and later passed to the page's
					// showLogin.
					if (cur_url.indexOf(comFunction.selectAreaSetGG) != -1) {
						isPreferences.updateSp("nologinpush", 1);
						if (url.equals(comFunction.indexurl)) {
							finish();
						}
					}
					// An index URL with ?mid= carries login data; it is stored and the activity
					// closes.
					if (url.indexOf(comFunction.indexurl + "?mid=") != -1) {

						loginInfoSave(url.replace(comFunction.indexurl
								+ "?mid=", ""));
						finish();

					} else {

						// Login data is stored here, but the checks below still run for the same
						// URL.
						if (url.indexOf(comFunction.regaddress) != -1) {
							Log.i("", "tag sss=regaddress");
							loginInfoSave(url.replace(comFunction.regaddress, ""));
						}

						if (url.equals(comFunction.indexurl)) {
							finish();
						}

						Log.i("", "tag sssurl=" + cur_url + "===" + url);
						// Opening the login page clears all four stored login fields.
						if (url.equals(comFunction.loginurl)) {
							Log.i("",
									"tag sssurlssssssssssssssssssssssss1=");
							isPreferences.updateSp("mid", "");
							isPreferences.updateSp("mtoken", "");
							isPreferences.updateSp("mispush", "");
							isPreferences.updateSp("mpw", "");
						}
						// These links act like the Back key.
						if (url.equals(comFunction.backurl)
								| url.equals(comFunction.backurl2)) {
							goBack(view, url);
						} else {
							// Text after "tel:" goes to the dialer.
							if (url.indexOf("tel:") != -1) {
								doTel(url.replace("tel:", ""));
							} else {
								// Service pages need a stored mpw; without one, the page's
								// showLogin is called with the stored flag, which defaults to 0.
								if (url.indexOf(comFunction.serviceurl) != -1) {
									if (isPreferences.getSp()
											.getString("mpw", "").toString()
											.equals("")) {
										view.loadUrl("javascript:showLogin("
												+ isPreferences.getSp().getInt(
														"nologinpush", 0) + ")");
									} else {
										cur_url = url;
										view.loadUrl(url);
									}
								} else {
									// cur_url is set before the load so the next check sees the
									// new page.
									cur_url = url;
									view.loadUrl(url);
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Chooses the Back target from cur_url. finish() only schedules closing and returns, so the
	 * checks after it still run and may load another URL.
	 */
	private void goBack(WebView view, String url) {
		Log.i("", "tag sssurl=" + cur_url + "===" + url);
		if (cur_url.equals(comFunction.loginurl)) {
			finish();
		}

		// Coming from "manager" or "main" closes the activity; otherwise it goes to the service
		// page.
		if (cur_url.equals(comFunction.ship_address)) {
			if (from_act.equals("manager")) {
				finish();
			}
			if (from_act.equals("main")) {
				finish();
			}
			cur_url = comFunction.serviceurl2;
			view.loadUrl(comFunction.serviceurl2);
		} else {
			if (cur_url.equals(comFunction.shopurl)) {
				finish();
			}
			if (cur_url.indexOf(comFunction.shopurl) != -1) {
				finish();
			}

			if (cur_url.equals(comFunction.selectCityGG)) {
				finish();
			}
			if (cur_url.equals(comFunction.selectCityurl)) {
				finish();
			}
			if (cur_url.indexOf(comFunction.messagedesurl) != -1) {
				finish();
			}
			if (cur_url.indexOf(comFunction.orderdesurl) != -1) {
				finish();
			}
			if (cur_url.equals(comFunction.aroundurl)) {
				finish();
			}
			if (cur_url.equals(comFunction.orderlisturl)) {
				finish();
			}
			if (cur_url.equals(comFunction.couponlisturl)) {
				finish();
			}
			if (cur_url.equals(comFunction.shipaddressurl)) {
				finish();
			}
			if (cur_url.equals(comFunction.accounturl)) {
				finish();
			}
			if (cur_url.equals(comFunction.carturl)) {
				finish();
			}
			if (cur_url.indexOf(comFunction.vanotice) != -1) {
				finish();
			}
			if (cur_url.indexOf(comFunction.baoxiu) != -1) {
				// Plain text replacement on the current URL: a URL with "baoxiu" steps to its
				// "vanotice" form, and one with "repair" steps to "baoxiu", so going back walks
				// repair, then baoxiu, then vanotice.
				cur_url = cur_url.replace("baoxiu", "vanotice");
				view.loadUrl(cur_url);
			} else {
				if (cur_url.indexOf(comFunction.repairurl) != -1) {
					cur_url = cur_url.replace("repair", "baoxiu");
					view.loadUrl(cur_url);
				} else {
					if (cur_url.equals(comFunction.repairurl)) {
						cur_url = cur_url.replace("repair", "baoxiu");
						view.loadUrl(cur_url);
					} else {
						if (cur_url.equals(comFunction.repairaddress)) {
							cur_url = comFunction.repairurl;
							view.loadUrl(cur_url);
						} else {
							if (cur_url.indexOf(comFunction.goodsscan) != -1) {
								finish();
							}
							if (cur_url.equals(comFunction.homearea)) {
								finish();
							}
							if (cur_url.equals(comFunction.manyserviceurl)) {
								finish();
							}

							// Back from the forgotten-password page returns to login.
							if (cur_url.equals(comFunction.forgetpassurl)) {
								cur_url = comFunction.loginurl;
								view.loadUrl(comFunction.loginurl);
							} else {
								// Back from order checkout goes to the shop; back from the
								// checkout address page goes to checkout.
								if (cur_url
										.indexOf(comFunction.ordercheckurl) != -1) {
									cur_url = comFunction.shopurl;
									view.loadUrl(comFunction.shopurl);
								} else {
									if (cur_url
											.equals(comFunction.ordershipaddressurl)) {
										cur_url = comFunction.ordercheckurl;
										view.loadUrl(comFunction.ordercheckurl);
									} else {
										if (cur_url
												.indexOf(comFunction.indexserviceurl) != -1) {
											finish();
										}
										if (cur_url
												.equals(comFunction.indexfacilitatorurl)) {
											cur_url = comFunction.indexserviceurl2;
											view.loadUrl(comFunction.indexserviceurl2);
										} else {
											if (cur_url
													.equals(comFunction.indexshipaddressurl)) {
												cur_url = comFunction.indexserviceurl2;
												view.loadUrl(comFunction.indexserviceurl2);
											} else {
												if (cur_url
														.equals(comFunction.indexserviceurl2)) {
													finish();
												}
												if (cur_url
														.indexOf(comFunction.serviceurl) != -1) {
													cur_url = comFunction.manyserviceurl;
													view.loadUrl(comFunction.manyserviceurl);
												} else {
													if (cur_url
															.equals(comFunction.servicefacilitatourl)) {
														cur_url = comFunction.serviceurl2;
														view.loadUrl(comFunction.serviceurl2);
													} else {
														if (cur_url
																.indexOf(comFunction.paymenturl) != -1) {
															cur_url = comFunction.orderlisturl;
															view.loadUrl(comFunction.orderlisturl);
														} else {
															// Inside the site, WebView history is used;
															// onPageFinished later replaces cur_url with the URL
															// actually loaded.
															if (cur_url
																	.indexOf(comFunction.rooturl) != -1) {
																view.goBack();
																cur_url = view
																		.getUrl();
															} else {
																// Outside the site, Back closes the activity.
																finish();
															}
														}
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	// 打电话
	private void doTel(String tel) {
		Intent intent = new Intent();
		// ACTION_DIAL only opens the dialer with the number filled in; the user places the call.
		intent.setAction(Intent.ACTION_DIAL);
		intent.setData(Uri.parse("tel:" + tel));
		startActivity(intent);
	}

	/**
	 * 重写返回键
	 * */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed and passed to goBack, so the WebView's own history is used only
		// through goBack's site branch.
		if ((event.getKeyCode() == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			goBack(mWebView, "");
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * 事件监听
	 * */
	private class WebViewClientDemo extends WebViewClient {

		/**
		 * Always returns true, so the WebView never navigates on its own; every link is either
		 * loaded here or handled by checkUrl.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (from_url.equals(url)) {
				cur_url = url;
				view.loadUrl(url);
			} else {

				checkUrl(view, url);
			}
			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.i("", "tag sssurl=" + cur_url + "===" + url); 
			// Takes the URL actually loaded, including redirects and history steps, as the current
			// page.
			cur_url = url;
			// 获取是否自动加载图片
			if (!mWebView.getSettings().getLoadsImagesAutomatically()) {
				// 把图片加载放在最后来加载渲染
				mWebView.getSettings().setLoadsImagesAutomatically(true);
			}

			super.onPageFinished(view, url);
		}
	}

	/**
	 * 弹出层
	 * */
	private class WebViewChromeClientDemo extends WebChromeClient {

		/**
		 * Progress and title updates are ignored, and the JS dialog overrides defer to
		 * WebChromeClient, whose default returns false so the WebView shows its own dialogs.
		 */
		@Override
		public void onProgressChanged(WebView view, int newProgress) {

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
}
