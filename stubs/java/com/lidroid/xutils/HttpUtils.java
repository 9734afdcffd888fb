/*
 * Stand-in for xUtils 2, which no reachable registry serves: only the members this app calls.
 * Real HTTP with HttpURLConnection on a background pool; callbacks are posted to the main thread.
 */
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs every request on one shared cached pool through transfer, which streams the body into a
 * buffer or file, then posts each callback to the main looper; post drops a callback whose handler
 * was cancelled by the time it runs, and a cancelled download deletes its partial file.
 */
public class HttpUtils {

	static final ExecutorService POOL = Executors.newCachedThreadPool();
	private static final int BUFFER_SIZE = 8192;

	public HttpHandler<String> send(final HttpRequest.HttpMethod method, final String url,
			final RequestCallBack<String> callBack) {
		final HttpHandler<String> handler = new HttpHandler<String>();
		POOL.execute(new Runnable() {

			@Override
			public void run() {
				try {
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					transfer(url, method, out, handler, null);
					onSuccess(handler, callBack, out.toString("UTF-8"));
				} catch (IOException e) {
					onFailure(handler, callBack, e);
				}
			}
		});
		return handler;
	}

	/**
	 * Saves url to target, creating its folder; autoResume and autoRename are not supported and
	 * the file is written anew.
	 */
	public HttpHandler<File> download(final String url, final String target, boolean autoResume,
			boolean autoRename, final RequestCallBack<File> callBack) {
		final HttpHandler<File> handler = new HttpHandler<File>();
		POOL.execute(new Runnable() {

			@Override
			public void run() {
				File file = new File(target);
				file.getParentFile().mkdirs();
				try (OutputStream out = new FileOutputStream(file)) {
					transfer(url, HttpRequest.HttpMethod.GET, out, handler, callBack);
				} catch (IOException e) {
					onFailure(handler, callBack, e);
					return;
				}
				if (handler.isCancelled())
					file.delete();
				else
					onSuccess(handler, callBack, file);
			}
		});
		return handler;
	}

	/**
	 * Copies the response body to out, reporting progress to a non-null callBack; an HTTP error
	 * status throws.
	 */
	static void transfer(String url, HttpRequest.HttpMethod method, OutputStream out,
			final HttpHandler<?> handler, final RequestCallBack<?> callBack) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod(method.name());
			if (conn.getResponseCode() >= 400)
				throw new IOException("HTTP " + conn.getResponseCode() + " " + url);
			final long total = conn.getContentLengthLong();
			InputStream in = conn.getInputStream();
			byte[] buffer = new byte[BUFFER_SIZE];
			long current = 0;
			int n;
			while (!handler.isCancelled() && (n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
				current += n;
				if (callBack != null)
					onLoading(handler, callBack, total, current);
			}
		} finally {
			conn.disconnect();
		}
	}

	private static void onLoading(final HttpHandler<?> handler, final RequestCallBack<?> callBack,
			final long total, final long current) {
		post(handler, new Runnable() {

			@Override
			public void run() {
				callBack.onLoading(total, current, false);
			}
		});
	}

	private static <T> void onSuccess(HttpHandler<T> handler, final RequestCallBack<T> callBack, final T result) {
		post(handler, new Runnable() {

			@Override
			public void run() {
				callBack.onSuccess(new ResponseInfo<T>(result));
			}
		});
	}

	private static void onFailure(HttpHandler<?> handler, final RequestCallBack<?> callBack, final IOException e) {
		post(handler, new Runnable() {

			@Override
			public void run() {
				callBack.onFailure(new HttpException(e.getMessage(), e), e.getMessage());
			}
		});
	}

	private static void post(final HttpHandler<?> handler, final Runnable runnable) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				if (!handler.isCancelled())
					runnable.run();
			}
		});
	}
}
