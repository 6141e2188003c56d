/*
 * Static helpers for an Android client of a web service. They hold a table of page and API
 * addresses, each concatenated onto one root address, plus file, network-state, toast, download
 * and bitmap utilities. All address fields are computed once, at class initialization, from
 * rooturl, which reads a system property and falls back to a default. The file-writing helpers
 * skip work when the target path already exists, and on failure they delete the partial output so
 * a later call starts over. closeStream is the shared quiet closer for the stream-based methods,
 * and getCroppedBitmap scales through getScaledBitmap before masking the result to a circle.
 */
package com.velvezo.function;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.Gravity;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class comFunction {
	
	//设置安卓访问的通用url
	public static String rooturl = System.getProperty("velvezo.rooturl", "http://203.0.113.10/");
	/**
	 * Every address below is built from rooturl once, when the class initializes, so reassigning
	 * rooturl later leaves these strings pointing at the old root.
	 */
	public static String publicurl = rooturl + "Public/";
	
	//用户
	public static String API_URL = rooturl + "app/api/";
	public static String API_URL2 = rooturl + "App/api/";
	public static String mlogoshow = rooturl + "Home/Member/mlogoshow.html";
	public static String backurl = rooturl + "Public/Wap/" + "/back";
	public static String backurl2 = comFunction.rooturl + "/Public/Wap/" + "/back";
	public static String addorderbyapp = rooturl + "app/api/addorderbyapp";
	//登录
	public static String loginurl = rooturl + "Home/Member/login.html";
	//注册
	public static String registerurl = rooturl + "Home/Member/register.html";
	//首页
	public static String indexurl  = rooturl + "Home/Index/index.html";
	//小区主页
	public static String communityurl = rooturl + "Home/Community/index.html";
	//信息
	public static String messageurl = rooturl + "Home/Member/message_list.html";
	public static String messagedesurl = rooturl + "Home/Member/message_des";//不用加.html
	//订单管理
	public static String orderdesurl = rooturl + "Home/Member/order_des";//不用加.html
	//我的
	public static String memberyurl = rooturl + "Home/Member/index.html";
	//周边
	public static String aroundurl = rooturl + "Home/Member/around.html";
	//商圈
	public static String aroundShopurl = rooturl + "Home/Shop/index/id/";
	//订单列表
	public static String orderlisturl = rooturl + "Home/Member/order_list.html";
	//优惠券列表
	public static String couponlisturl = rooturl + "Home/Member/coupon_list.html";
	//收货地址列表
	public static String shipaddressurl = rooturl + "Home/Member/ship_address.html";
	//收货地址编辑
	public static String shipaddressediturl = rooturl + "Home/Member/ship_address_edit.html";
	//收货地址添加
	public static String shipaddressaddurl = rooturl + "Home/Member/ship_address_add.html";
	//购物车
	public static String carturl = rooturl + "Home/Member/cart.html";
	//账户中心
	public static String accounturl = rooturl + "Home/Member/account.html";
	//修改头像
	public static String mlogoshowurl = rooturl + "Home/Member/mlogoshow.html";
	//修改用户名
	public static String change_usernameurl = rooturl + "Home/Member/change_username.html";
	//修改密码
	public static String change_passwordurl = rooturl + "Home/Member/change_password.html";
	//设置
	public static String settingurl = rooturl + "Home/Member/setting.html";
	//退出登录
	public static String loginouturl = rooturl + "Home/Member/loginout.html";
	
	//修改头像成功
	public static String uplogourl = rooturl + "app/api/uplogo";
	
	//购物流程
	public static String ship_address = rooturl +"Home/Service/ship_address.html";//购买商品的地址列表
	public static String regaddress = rooturl + "Home/Index/selectAddress.html?mid=";//注册地址
	
	//反馈
	public static String feedbackurl = rooturl + "Home/Community/feedback.html";//页面
	public static String upfeedbackurl = rooturl + "app/api/upfeedback";//添加页面
	//业主公告
	public static String vanotice = rooturl + "Home/Community/vanotice.html";//页面
	public static String vanotice_des = rooturl + "Home/Community/vanotice_des.html";//详情页面
	//报修
	public static String baoxiu = rooturl + "Home/Community/baoxiu.html";//主页
	public static String repairurl = rooturl + "Home/Community/repair.html";//报修页面
	public static String repairaddress = rooturl + "Home/Community/ship_address.html"; //地址页面
	public static String repairaddressedit = rooturl + "Home/Community/ship_address_edit.html";//地址页面编辑
	public static String repairaddressadd = rooturl + "Home/Community/ship_address_add.html";//地址页面添加
	
	//首页小区公告列表
	public static String selectCityGG = rooturl +"Home/Index/selectCityGG.html";
	//区域ID，传什么id
	public static String selectAreaGG = rooturl +"Home/Index/select_area_gg.html";
	//点击后传到小区公告
	public static String selectAreaSetGG = rooturl +"Home/Index/select_area_set_gg.html?vid=";
	/**
	 * Addresses that end in "=" or "/" are prefixes that take a value on the end, for example
	 * serviceurl followed by a type value gives the full query.
	 */
	public static String serviceurl = rooturl +"Home/Service/service_model/modelid/2.html?stype=";
	public static String serviceurl2 = rooturl +"Home/Service/service_model/modelid/2.html";
	public static String shopurl = rooturl +"Home/Service/service_model/modelid/1.html";
	public static String manyserviceurl = rooturl + "Home/Service/index.html";
	public static String service_modelurl = rooturl + "Home/Service/service_model/modelid/2.html?stype=";
	
	//忘记密码
	public static String forgetpassurl = rooturl +"Home/Member/forget_password.html";
	//重置密码
	public static String resetpassurl = rooturl +"Home/Member/reset_password.html?tmptoken";
	
	//扫描

	public static String scanurl = rooturl + "phone_model:scan";
	
	//order
	public static String ordercheckurl = rooturl +"Home/Order/order_check.html?spid=";
	public static String ordershipaddressurl = rooturl +"Home/Order/ship_address.html";
	public static String ordershipaddressaddurl = rooturl +"Home/Order/ship_address_add.html";
	public static String ordershipaddressediturl = rooturl +"Home/Order/ship_address_edit.html?addrid=";
	
	//周边
	public static String selectCityurl = rooturl +"Home/Index/selectCity.html";
	public static String indexserviceurl = rooturl +"Home/Index/service_model/modelid/2.html?stype=";
	public static String indexserviceurl2 = rooturl +"Home/Index/service_model/modelid/2.html";
	public static String indexfacilitatorurl = rooturl +"Home/Index/select_facilitator";
	public static String indexshipaddressurl = rooturl + "Home/Index/ship_address.html";
	public static String indexshipaddressaddurl = rooturl + "Home/Index/ship_address_add.html";
	public static String indexshipaddressediturl = rooturl + "Home/Index/ship_address_edit.html?addrid=";
	
	//周边服务
	public static String serviceshipaddressurl = rooturl + "Home/Service/ship_address.html";
	public static String serviceshipaddressaddurl = rooturl + "Home/Service/ship_address_add.html";
	public static String serviceshipaddressediturl = rooturl + "Home/Service/ship_address_edit.html?addrid=";
	public static String servicefacilitatourl = rooturl + "Home/Service/select_facilitator.html";
	public static String indexserviceurl3 = rooturl +"Home/Index/service_model/modelid/2.html?&fr_id=";
	public static String service_model_gtyp = rooturl + "Home/Service/service_model/modelid/1.html?f_gtypid=";
	
	
	//payment
	public static String paymenturl = rooturl + "Home/Order/order_payment";
	//补传id
	public static String paymenturl2 = rooturl + "Home/Order/order_payment.html?oid=";
	//增加支付宝支付id
	public static String alipayurl = rooturl + "Home/Order/to_pay/oid";
	//增加微信app支付id
	public static String wxpayurl = rooturl + "Home/Order/wx_pay/oid";
	//查看订单增加id
	public static String paybackurl = rooturl + "Home/Member/order_list.html?status=";

	
	//注册协议
	public static String regtosurl = rooturl +"Home/Index/regtos.html";
	
	//扫描货物二维码  后面贴详细编号
	public static String goodsscan = rooturl +"Home/Index/goods_scan/id/";
	//货物二维码
	public static String goodsifno = rooturl +"Home/Index/goods_info/id/";
	//货物二维码
	public static String goodsifno2 = rooturl +"Home/Index/goods_info.html?id=";
	//周边区域地址
	public static String homearea = rooturl + "Home/Index/select_area2.html";
	public static String homearea2 = rooturl + "Home/Index/select_area2/";
		
	//返回根url
	public static String getRootUrl(){
		// Returns the current rooturl, which can differ from the root baked into the derived
		// fields if rooturl was reassigned after class initialization.
		return rooturl;
	}
	
	//创建文件
	public static void mkFilePath(String _FilePath) {
		// mkdirs treats the whole path as a directory and creates any missing parents; its boolean
		// result is ignored, so a failed creation goes unreported.
		File ffile = new File(_FilePath);
		if(!ffile.exists()){
			ffile.mkdirs();
		}
	}
	
	//删除文件
	public static void delFile(String path) {
		// Does nothing for an absent path; the result of delete is ignored.
		File file = new File(path);
		if (file.exists()) {
			file.delete();
		}
	}
	
	//判断文件是否存在
	public static boolean isExist(String path) {
		return new File(path).exists();
	}
	
	 public static String getDateToString(){//获取当前时间到秒作为文件名
	        // The pattern yields 14 digits: four for the year, then two each for month, day,
	        // 24-hour hour, minute and second. Two calls within the same second return the same
	        // name.
	        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
	        Calendar c = Calendar.getInstance();
	        return sdf.format(c.getTime());
	 }
	 
	 //判断手机网络状态
		public static boolean isWiFi_3G(Context inContext)
		{
			// Returns true for any available active network: Wi-Fi, mobile, or any other type
			// whose state is CONNECTED. It returns false when there is no active network or it is
			// unavailable.
			boolean st = false;
			
			ConnectivityManager cm = (ConnectivityManager) inContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			// getActiveNetworkInfo returns null when no default network exists, so the null check
			// must come before any call on ni.
			if (ni != null && ni.isAvailable())
			{
				if (ni.getType() == ConnectivityManager.TYPE_WIFI)
				{
					st = true;
				}
				else if (ni.getType() == ConnectivityManager.TYPE_MOBILE)
				{
					st = true;
				}
				else if(ni.getState()==NetworkInfo.State.CONNECTED)
				{
					st = true;
				}
			}

			return st;
		}
		
		public static void toastMsg(String msg, Context context){
			// Shows a short toast centred on screen; the zero offsets keep it exactly at the
			// centre.
			Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
		
	//判断SDcard是否存在
	public static boolean hasSdcard() {
		String state = Environment.getExternalStorageState();
		// Only MEDIA_MOUNTED counts, so a card mounted read-only (MEDIA_MOUNTED_READ_ONLY) reports
		// false.
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			return true;
		} else {
			return false;
		}
	}
	
	//保存图片为JPEG
	public static void saveBitmap(Bitmap bitmap, String bitName) {
		BufferedOutputStream fos = null;
		try {
			fos = new BufferedOutputStream(new FileOutputStream(bitName));
			// bitName is the full target path. Quality 100 is the top of the 0–100 range, and JPEG
			// has no alpha channel, so transparency in the source bitmap is not kept.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
			fos.flush();
			fos.close();
		} catch (Exception e) {
			// 保存失败时关闭并删除不完整的图片，调用者不会把它当作已保存
			closeStream(fos);
			delFile(bitName);
		}
	}
	
	/**
	 * 下载文件
	 */
	public static void downloadFile(String down_url, String file_path)  {
		// 文件已存在时不下载
		File file = new File(file_path);
		// An existing file is never downloaded again, even if its content is stale or came from a
		// different URL.
		if (!file.exists()) {
			HttpURLConnection conn = null;
			DataInputStream dis = null;
			DataOutputStream dos = null;
			try {
				URL url = new URL(down_url);
				conn = (HttpURLConnection) url.openConnection();
				// Only the connect timeout is set here, at 10 seconds; reads from the stream use
				// whatever read timeout the connection has by default.
				conn.setConnectTimeout(10000);
				dis = new DataInputStream(conn.getInputStream());
				dos = new DataOutputStream(new FileOutputStream(file_path));
				int count = 0;
				byte[] buf = new byte[1024];
				// read returns -1 at end of stream, which ends the loop; each pass writes only the
				// count bytes actually filled in buf.
				while ((count = dis.read(buf)) > 0) {
					dos.write(buf, 0, count);
				}
				// These closes run on success, and the finally block closes the same streams
				// again; closing an already-closed stream has no effect.
				dos.close();
				dis.close();
			} catch (SocketTimeoutException e) {
				// 下载失败时删除不完整的文件，并把错误交给调用者
				file.delete();
				// Both catch blocks wrap the error in an unchecked RuntimeException, so callers
				// see failures without declaring IOException.
				throw new RuntimeException(e);
			} catch (Exception e) {
				file.delete();
				throw new RuntimeException(e);
			} finally {
				// 出错时也关闭文件和输入流
				closeStream(dos);
				closeStream(dis);
				if (conn != null) {
					conn.disconnect();
				}
			}
		}
	}
	
	//向SDcard中写入数据
	public static void moveFileToSd(String path, int resource,
			Context context) {
		// Copies a raw resource to path only once; if any file already exists there, the method
		// returns without comparing contents.
		File file = new File(path);
		if (file.exists()) {
			return;
		}
		
		InputStream is = null;
		FileOutputStream fos = null;
		try {
			is = context.getResources().openRawResource(resource);
			fos = new FileOutputStream(path);
			byte[] buffer = new byte[1024];
			int len;
			
			// read returns -1 at end of the resource, so the loop copies it in chunks of up to
			// 1024 bytes.
			while (-1 != (len = is.read(buffer))) {
				fos.write(buffer, 0, len);
			}
			
			fos.close();
			is.close();
		} catch (Exception e) {
			e.printStackTrace();
			// 写入失败时关闭流并删除不完整的文件，下次重新写入
			closeStream(fos);
			closeStream(is);
			file.delete();
		}
	}
	
	 /**
	  * Downloads url and decodes it as a bitmap, returning null when the request fails or the body
	  * cannot be decoded as an image, since every exception is swallowed.
	  */
	 public static Bitmap createBitmapByUrl(String url) {
			
			Bitmap bitmap = null;
			InputStream in = null;
			HttpClient httpclient = null;
			
			BitmapFactory.Options options = new BitmapFactory.Options();
			
			try {
				HttpGet httpRequest = new HttpGet(url);
				httpclient = new DefaultHttpClient();
				HttpResponse response = httpclient.execute(httpRequest);
				HttpEntity entity = response.getEntity();
				// BufferedHttpEntity holds the whole response body in memory, so the content
				// stream can be read after the entity is wrapped.
				BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
				in = bufHttpEntity.getContent();
				options.inPreferredConfig = Bitmap.Config.ARGB_8888;
				options.inPurgeable = true;
				options.inInputShareable = true; 
				options.inJustDecodeBounds = false;
			
				bitmap = BitmapFactory.decodeStream(in, null, options);

			} catch (SocketTimeoutException e) {
			} catch (Exception e) {
			} finally {
				closeStream(in); 
				if (httpclient != null) {
					// Each call creates its own client, so shutting down its connection manager
					// releases all connections it opened.
					httpclient.getConnectionManager().shutdown();
				}
			}
			
			return bitmap;
		}
		
	//关闭流
	private static void closeStream(Closeable stream) {
		// Accepts null, so callers can pass streams that were never opened; an IOException from
		// close is printed rather than thrown.
		if (stream != null) {
			try {
				stream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	// 将图片变成圆形显示
	public static Bitmap circleBitmap(Bitmap mBitmap) {
		// The output matches the input size, and everything outside the drawn circle stays
		// transparent. The centre and radius use integer division, so for a 100x60 image the
		// circle sits at (50, 30) with radius 50 and is cut off at the top and bottom edges.
		Bitmap circleBitmap = Bitmap.createBitmap(mBitmap.getWidth(),
				mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		BitmapShader shader = new BitmapShader(mBitmap, Shader.TileMode.CLAMP,
				Shader.TileMode.CLAMP);
		Paint paint = new Paint();
		paint.setShader(shader);
		Canvas c = new Canvas(circleBitmap);
		c.drawCircle(mBitmap.getWidth() / 2, mBitmap.getHeight() / 2,
				mBitmap.getWidth() / 2, paint);
		return circleBitmap;
	}
	
	/**
     * 圆形图片显示
     * @param bmp
     * @param radius
     * @return
     */
    public static Bitmap getCroppedBitmap(Bitmap bmp, int radius) {
      // radius is used as the target width for scaling, not as a radius. For a 200x100 source with
      // radius 80 the scale factor is 0.4, giving an 80x40 bitmap.
      Bitmap sbmp = getScaledBitmap(bmp, radius);
        Bitmap output = Bitmap.createBitmap(sbmp.getWidth(),
                sbmp.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
 
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, sbmp.getWidth(), sbmp.getHeight());
 
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // Clears the new bitmap to fully transparent, so only the circle drawn next is opaque.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(Color.parseColor("#BAB399"));
        // For the 80x40 example the circle is centred at (40.7, 20.7) with radius 40.1, using half
        // the scaled width for both the radius and the horizontal centre.
        canvas.drawCircle(sbmp.getWidth() / 2+0.7f, sbmp.getHeight() / 2+0.7f,
                sbmp.getWidth() / 2+0.1f, paint);
        // SRC_IN keeps source pixels only where the destination circle is opaque, so the circle
        // acts as a mask and its colour never appears in the result.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(sbmp, rect, rect, paint);
        return output;
    }
    
    /**
     * 按宽度等比缩放图片
     * @param bmp
     * @param wp
     * @return
     */
    public static Bitmap getScaledBitmap(Bitmap bmp, int wp)
    {
    	
        // Both axes are scaled by the same width-based factor, which keeps the aspect ratio. For
        // example, 400x300 with wp 100 gives a factor of 0.25 and a 100x75 result.
        int pWidth = bmp.getWidth();
        int pHeight = bmp.getHeight();
        // 设置想要的宽度
        int newWidth = wp;
        // 计算缩放比例
        float scaleWidth = ((float) newWidth) / pWidth;
        // 取得想要缩放的matrix参数
        Matrix matrix = new Matrix();
        // The same factor is applied to x and y, and createBitmap's filter flag set to true
        // smooths the resampled pixels.
        matrix.postScale(scaleWidth, scaleWidth);
        // 得到新的图片
        Bitmap newbm = Bitmap.createBitmap(bmp, 0, 0, pWidth,
                pHeight, matrix, true);
        return newbm;
    }
}
