// Stand-in for xUtils 2 RequestParams: headers, query string, and a form body (multipart once a File is added).
package com.lidroid.xutils.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Only string and File parameters are kept here; the library's RequestParams also accepts stream
 * parameters and a whole body entity.
 */
public class RequestParams {
	private final List<Object[]> headers = new ArrayList<>(), query = new ArrayList<>(), body = new ArrayList<>();
	private boolean multipart;

	public void addHeader(String name, String value) {
		headers.add(new Object[] { name, value });
	}

	public void addQueryStringParameter(String name, String value) {
		query.add(new Object[] { name, value });
	}

	public void addBodyParameter(String name, String value) {
		body.add(new Object[] { name, value });
	}

	public void addBodyParameter(String name, File file) {
		body.add(new Object[] { name, file });
		multipart = true;
	}

	// Used by HttpUtils: the url with the query string appended.
	public String url(String url) throws IOException {
		return query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + encode(query);
	}

	// Used by HttpUtils: sets the headers and writes the body.
	public void write(HttpURLConnection c, boolean withBody) throws IOException {
		for (Object[] h : headers)
			c.setRequestProperty((String) h[0], (String) h[1]);
		if (!withBody)
			return;
		c.setDoOutput(true);
		String b = "xu" + System.nanoTime();
		c.setRequestProperty("Content-Type", multipart ? "multipart/form-data; boundary=" + b
				: "application/x-www-form-urlencoded; charset=UTF-8");
		try (OutputStream out = c.getOutputStream()) {
			if (!multipart) {
				out.write(encode(body).getBytes("UTF-8"));
				return;
			}
			for (Object[] p : body) {
				boolean file = p[1] instanceof File;
				out.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"" + p[0] + "\""
						+ (file ? "; filename=\"" + ((File) p[1]).getName() + "\"\r\nContent-Type: application/octet-stream"
								: "\r\nContent-Type: text/plain; charset=UTF-8")
						+ "\r\n\r\n").getBytes("UTF-8"));
				if (file) {
					try (InputStream in = new FileInputStream((File) p[1])) {
						byte[] buf = new byte[8192];
						for (int n; (n = in.read(buf)) > 0;)
							out.write(buf, 0, n);
					}
				} else {
					out.write(((String) p[1]).getBytes("UTF-8"));
				}
				out.write("\r\n".getBytes());
			}
			out.write(("--" + b + "--\r\n").getBytes());
		}
	}

	// A null value is sent as the bare name, as the library does.
	private static String encode(List<Object[]> params) throws IOException {
		StringBuilder s = new StringBuilder();
		for (Object[] p : params) {
			if (s.length() > 0)
				s.append('&');
			s.append(URLEncoder.encode((String) p[0], "UTF-8"));
			if (p[1] != null)
				s.append('=').append(URLEncoder.encode((String) p[1], "UTF-8"));
		}
		return s.toString();
	}
}
