package com.zenvabex.framework.http;

import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.zenvabex.framework.base.FFApplication;
import com.zenvabex.framework.base.FFContext;
import com.zenvabex.framework.utils.FFLogUtil;
import com.valrirex.valrirex.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Requests of one screen. The connection runs on a background thread; the dialog and the callbacks
 * run on the main thread, and the callbacks are dropped once the screen is destroyed.
 * <p>
 * Every answer is the envelope {"status":int,"msg":String,"data":...}: status 0 is success and is
 * parsed into the bean class; any other status goes to onFail, and the framework then shows msg
 * unless onFail returns true or the request is quiet.
 */
public class FFNetWork {

	private static final String TAG = "FFNetWork";
	/** Status of a successful answer. */
	private static final int STATUS_OK = 0;
	/** Form key of an uploaded file when the request gives no FFGetFileKeyCallBack. */
	private static final String DEFAULT_FILE_KEY = "image";
	private static final String NET_ERROR = "网络错误";

	private static final ExecutorService executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread thread = new Thread(r, TAG);
			thread.setDaemon(true);
			return thread;
		}
	});
	private static final Handler mUiHandler = new Handler(Looper.getMainLooper());

	/** Null for requests that belong to no screen: no dialog, and the callbacks always run. */
	private final FFContext mContext;
	private boolean mDestroyed = false;

	public FFNetWork(FFContext context) {
		mContext = context;
	}

	public <T> void post(String url, String dialogText, FFExtraParams params, FFNetWorkCallBack<T> callBack, Class<T> clazz, Object... ObjParams) {
		request("POST", url, dialogText, params, callBack, clazz, null, ObjParams);
	}

	public <T> void get(String url, String dialogText, FFExtraParams params, FFNetWorkCallBack<T> callBack, Class<T> clazz, Object... ObjParams) {
		request("GET", url, dialogText, params, callBack, clazz, null, ObjParams);
	}

	/**
	 * A multipart POST: the kv pairs become text parts, and file i goes under
	 * ((FFGetFileKeyCallBack) params.getObj()).getKey(i), or "image" without one.
	 */
	public <T> void upload(String url, String dialogText, FFExtraParams params, FFNetWorkCallBack<T> callBack, Class<T> clazz, File[] files, Object... ObjParams) {
		request("POST", url, dialogText, params, callBack, clazz, files == null ? new File[0] : files, ObjParams);
	}

	/**
	 * Callbacks of requests still running are dropped from now on.
	 */
	public void onDestory() {
		mDestroyed = true;
	}

	/**
	 * With the system property ff.server set (e.g. http://127.0.0.1:8080), the scheme and host of
	 * url are replaced by it and the path is kept.
	 */
	public static String resolve(String url) {
		String server = System.getProperty("ff.server");
		if (server == null || server.length() == 0 || url == null) {
			return url;
		}
		int start = url.indexOf("://");
		if (start < 0) {
			return url;
		}
		int path = url.indexOf('/', start + 3);
		while (server.endsWith("/")) {
			server = server.substring(0, server.length() - 1);
		}
		return server + (path < 0 ? "" : url.substring(path));
	}

	private <T> void request(final String method, final String url, String dialogText, FFExtraParams params, final FFNetWorkCallBack<T> callBack,
			final Class<T> clazz, final File[] files, final Object... kv) {
		final FFExtraParams extra = params == null ? new FFExtraParams() : params;
		// null shows no dialog, "" the default text, anything else that text.
		final int dialogId;
		if (mContext != null && dialogText != null && !extra.isQuiet() && !mContext.getDestroyed()) {
			String text = dialogText.length() == 0 ? mContext.context().getString(R.string.dialog_loading) : dialogText;
			dialogId = mContext.showProgressDialog(text, extra.isProgressDialogcancelAble());
		} else {
			dialogId = 0;
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				String body = null;
				try {
					body = files == null ? send(method, url, kv) : sendMultipart(url, files, extra.getObj(), kv);
				} catch (IOException e) {
					FFLogUtil.e(TAG, url + " " + e);
				}
				final String response = body;
				mUiHandler.post(new Runnable() {
					@Override
					public void run() {
						onResponse(dialogId, extra, callBack, clazz, response);
					}
				});
			}
		});
	}

	private <T> void onResponse(int dialogId, FFExtraParams extra, FFNetWorkCallBack<T> callBack, Class<T> clazz, String body) {
		if (mContext != null) {
			if (mDestroyed || mContext.getDestroyed()) {
				return;
			}
			if (dialogId != 0) {
				mContext.dismissProgressDialog(dialogId);
			}
		}
		extra.setReponseString(body);
		String msg = NET_ERROR;
		if (body != null) {
			JSONObject envelope = null;
			try {
				envelope = JSON.parseObject(body);
			} catch (RuntimeException e) {
				FFLogUtil.e(TAG, e);
			}
			if (envelope != null && envelope.containsKey("status")) {
				if (envelope.getIntValue("status") == STATUS_OK) {
					callBack.onSuccess(JSON.parseObject(body, clazz), extra);
					return;
				}
				msg = envelope.getString("msg");
			}
		}
		if (!callBack.onFail(extra) && !extra.isQuiet()) {
			showToast(msg);
		}
	}

	private void showToast(String msg) {
		if (mContext != null) {
			mContext.showToast(msg, null);
		} else {
			FFApplication.showToast(msg, null);
		}
	}

	private static String send(String method, String url, Object... kv) throws IOException {
		String form = encodeForm(kv);
		if ("GET".equals(method) && form.length() > 0) {
			url = url + (url.indexOf('?') < 0 ? "?" : "&") + form;
		}
		HttpURLConnection conn = open(url);
		conn.setRequestMethod(method);
		if ("POST".equals(method)) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = conn.getOutputStream();
			out.write(form.getBytes("UTF-8"));
			out.close();
		}
		return read(conn);
	}

	private static String sendMultipart(String url, File[] files, Object keys, Object... kv) throws IOException {
		String boundary = "----FFNetWork" + System.nanoTime();
		HttpURLConnection conn = open(url);
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = conn.getOutputStream();
		for (int i = 0; kv != null && i + 1 < kv.length; i += 2) {
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + kv[i] + "\"\r\n\r\n").getBytes("UTF-8"));
			out.write(value(kv[i + 1]).getBytes("UTF-8"));
			out.write("\r\n".getBytes("UTF-8"));
		}
		for (int i = 0; i < files.length; i++) {
			String key = keys instanceof FFGetFileKeyCallBack ? ((FFGetFileKeyCallBack) keys).getKey(i) : DEFAULT_FILE_KEY;
			String type = URLConnection.guessContentTypeFromName(files[i].getName());
			out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key + "\"; filename=\"" + files[i].getName()
					+ "\"\r\nContent-Type: " + (type == null ? "application/octet-stream" : type) + "\r\n\r\n").getBytes("UTF-8"));
			InputStream in = new FileInputStream(files[i]);
			try {
				copy(in, out);
			} finally {
				in.close();
			}
			out.write("\r\n".getBytes("UTF-8"));
		}
		out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
		out.close();
		return read(conn);
	}

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(resolve(url)).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		conn.setUseCaches(false);
		return conn;
	}

	/**
	 * The body of the answer, also for an HTTP error status when the server sent one.
	 */
	private static String read(HttpURLConnection conn) throws IOException {
		try {
			InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
			if (in == null) {
				throw new IOException("HTTP " + conn.getResponseCode());
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try {
				copy(in, out);
			} finally {
				in.close();
			}
			return out.toString("UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	private static String encodeForm(Object... kv) throws IOException {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; kv != null && i + 1 < kv.length; i += 2) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(URLEncoder.encode(String.valueOf(kv[i]), "UTF-8")).append('=').append(URLEncoder.encode(value(kv[i + 1]), "UTF-8"));
		}
		return sb.toString();
	}

	private static String value(Object value) {
		return value == null ? "" : String.valueOf(value);
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}
}
