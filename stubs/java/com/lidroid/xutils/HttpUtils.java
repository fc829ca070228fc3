// Stand-in for xUtils 2 HttpUtils: HttpURLConnection on a worker thread, callbacks posted to the main looper.
package com.lidroid.xutils;

import android.os.Handler;
import android.os.Looper;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class HttpUtils {
	// Counts a request as active from execute() on, before its thread starts, so a test sees it in flight.
	static final AtomicInteger PENDING = new AtomicInteger();
	static final ThreadPoolExecutor POOL = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, TimeUnit.SECONDS, new SynchronousQueue<>(), r -> {
		Thread t = new Thread(r);
		t.setDaemon(true);
		return t;
	}) {
		@Override
		public void execute(Runnable r) {
			PENDING.incrementAndGet();
			super.execute(r);
		}

		@Override
		protected void afterExecute(Runnable r, Throwable t) {
			PENDING.decrementAndGet();
		}

		@Override
		public int getActiveCount() {
			return PENDING.get();
		}
	};

	private int timeout = 15000;

	public HttpUtils configTimeout(int timeout) {
		this.timeout = timeout;
		return this;
	}

	// No response cache is kept.
	public HttpUtils configDefaultHttpCacheExpiry(long expiry) {
		return this;
	}

	public <T> void send(HttpRequest.HttpMethod method, String url, RequestCallBack<T> callBack) {
		send(method, url, new RequestParams(), callBack);
	}

	public <T> void send(HttpRequest.HttpMethod method, String url, RequestParams params, RequestCallBack<T> callBack) {
		run(method, url, params, null, callBack);
	}

	// autoResume and autoRename are not supported: the file is written anew.
	public void download(String url, String target, boolean autoResume, boolean autoRename, RequestCallBack<File> callBack) {
		run(HttpRequest.HttpMethod.GET, url, new RequestParams(), new File(target), callBack);
	}

	@SuppressWarnings("unchecked")
	private <T> void run(HttpRequest.HttpMethod method, String url, RequestParams params, File target, RequestCallBack<T> cb) {
		Handler main = new Handler(Looper.getMainLooper());
		main.post(cb::onStart);
		POOL.execute(() -> {
			HttpException error;
			try {
				HttpURLConnection c = (HttpURLConnection) new URL(params.url(url)).openConnection();
				c.setConnectTimeout(timeout);
				c.setReadTimeout(15000);
				c.setRequestMethod(method.name());
				params.write(c, method == HttpRequest.HttpMethod.POST);
				int status = c.getResponseCode();
				if (status < 300) {
					OutputStream out = target == null ? new ByteArrayOutputStream() : new FileOutputStream(target);
					try (InputStream in = c.getInputStream(); OutputStream o = out) {
						byte[] buf = new byte[8192];
						// This loop never calls onLoading, which the library calls with progress
						// while a response or a download is read.
						for (int n; (n = in.read(buf)) > 0;)
							o.write(buf, 0, n);
					}
					ResponseInfo<T> info = new ResponseInfo<>((T) (target == null ? ((ByteArrayOutputStream) out).toString("UTF-8") : target));
					main.post(() -> cb.onSuccess(info));
					return;
				}
				error = new HttpException(status + " " + c.getResponseMessage(), null);
			} catch (Exception e) {
				error = new HttpException(e.toString(), e);
			}
			HttpException e = error;
			main.post(() -> cb.onFailure(e, e.getMessage()));
		});
	}
}
