/*
 * Posts one file, plus optional text fields, as a multipart/form-data request on a new thread, and
 * reports progress and the outcome to a listener. A shared instance holds the listener. uploadFile
 * captures the listener in effect at the call, so setting another listener later does not redirect
 * a running upload. The listener receives initUpload with the file size, then onUploadProcess
 * after each chunk, then onUploadDone with a code and a message.
 */
package com.velvezo.net;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * 功能说明：以multipart/form-data方式在后台线程上传文件，结果交给监听器
 */
public class UploadUtil {
	/** 上传成功，message为服务器的应答 */
	private static final int UPLOAD_SUCCESS_CODE = 1;
	/** 文件不存在 */
	private static final int UPLOAD_FILE_NOT_EXISTS_CODE = 2;
	/** 服务器出错或网络失败 */
	private static final int UPLOAD_SERVER_ERROR_CODE = 3;
	private static final String LINE_END = "\r\n";
	private static UploadUtil uploadUtil;
	private OnUploadProcessListener onUploadProcessListener;

	public static synchronized UploadUtil getInstance() {
		if (uploadUtil == null) {
			uploadUtil = new UploadUtil();
		}
		return uploadUtil;
	}

	public void setOnUploadProcessListener(OnUploadProcessListener l) {
		onUploadProcessListener = l;
	}

	public void uploadFile(String filePath, final String fileKey, final String requestURL,
			final Map<String, String> params) {
		final File file = new File(filePath);
		final OnUploadProcessListener listener = onUploadProcessListener;
		// A missing file is reported at once on the caller's thread and no request is made. The
		// listener is called without a null check, so one must be set first.
		if (!file.exists()) {
			listener.onUploadDone(UPLOAD_FILE_NOT_EXISTS_CODE, "文件不存在");
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				toUploadFile(file, fileKey, requestURL, params, listener);
			}
		}).start();
	}

	private void toUploadFile(File file, String fileKey, String requestURL,
			Map<String, String> params, OnUploadProcessListener listener) {
		// A random UUID serves as the boundary. Each part opens with "--", the boundary and CRLF,
		// and the body closes with "--", the boundary and "--".
		String boundary = UUID.randomUUID().toString();
		String prefix = "--" + boundary + LINE_END;
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(requestURL).openConnection();
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
			if (params != null) {
				for (Map.Entry<String, String> param : params.entrySet()) {
					dos.write((prefix + "Content-Disposition: form-data; name=\"" + param.getKey()
							+ "\"" + LINE_END + LINE_END + param.getValue() + LINE_END).getBytes("UTF-8"));
				}
			}
			// The file part always declares image/jpeg, whatever the file holds.
			dos.write((prefix + "Content-Disposition: form-data; name=\"" + fileKey
					+ "\"; filename=\"" + file.getName() + "\"" + LINE_END
					+ "Content-Type: image/jpeg" + LINE_END + LINE_END).getBytes("UTF-8"));
			// Progress counts file bytes only, not the multipart headers. Example: a 2500-byte
			// file reports 1024, 2048 and then 2500.
			listener.initUpload((int) file.length());
			InputStream is = new FileInputStream(file);
			byte[] buffer = new byte[1024];
			int len, curLen = 0;
			while ((len = is.read(buffer)) != -1) {
				dos.write(buffer, 0, len);
				curLen += len;
				listener.onUploadProcess(curLen);
			}
			is.close();
			dos.write((LINE_END + "--" + boundary + "--" + LINE_END).getBytes("UTF-8"));
			dos.flush();
			// Only status 200 counts as success, with the response body read as UTF-8 as the
			// message. Any other status, and any exception, is reported with the server error
			// code.
			int res = conn.getResponseCode();
			if (res == 200) {
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				while ((len = in.read(buffer)) != -1) {
					body.write(buffer, 0, len);
				}
				in.close();
				listener.onUploadDone(UPLOAD_SUCCESS_CODE, body.toString("UTF-8"));
			} else {
				listener.onUploadDone(UPLOAD_SERVER_ERROR_CODE, "上传失败：code=" + res);
			}
		} catch (Exception e) {
			listener.onUploadDone(UPLOAD_SERVER_ERROR_CODE, "上传失败：" + e.getMessage());
		}
	}

	public static interface OnUploadProcessListener {
		/** 开始上传，文件大小 */
		void initUpload(int fileSize);

		/** 已上传的大小 */
		void onUploadProcess(int uploadSize);

		/** 上传结束 */
		void onUploadDone(int responseCode, String message);
	}
}
