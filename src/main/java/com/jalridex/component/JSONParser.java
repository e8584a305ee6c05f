/*
 * Builds a UTF-8 form-encoded string from the name-value pairs, sends it as a POST body or appends
 * it to the URL for anything else, reads the whole reply into memory and parses it as one JSON
 * object; every failure along the way is logged and turns into null.
 */
package com.jalridex.component;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

/**
 * Sends the parameters as a query (GET) or a form body (POST), both UTF-8, and returns the JSON
 * object answered, or null when the request fails.
 */
public class JSONParser {

	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
		try {
			String query = "";
			for (NameValuePair p : params) {
				// Pairs are joined in list order with "&" between them, and both sides are
				// encoded, so name "a" = "1" and "b" = "x y" give "a=1&b=x+y"; an empty list
				// leaves the query empty.
				query += (query.length() > 0 ? "&" : "") + URLEncoder.encode(p.getName(), "UTF-8") + "="
						+ URLEncoder.encode(p.getValue(), "UTF-8");
			}
			HttpURLConnection conn;
			// The comparison is exact and case-sensitive, so "post" or "GET" both take the query
			// path; with no params that URL ends in a bare "?".
			if (method.equals("POST")) {
				conn = (HttpURLConnection) new URL(url).openConnection();
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream os = conn.getOutputStream();
				os.write(query.getBytes("UTF-8"));
				os.close();
			} else {
				conn = (HttpURLConnection) new URL(url + "?" + query).openConnection();
			}
			InputStream is = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int length;
			// read gives -1 at end of stream, which ends the loop; each chunk of up to 1024 bytes
			// is copied before the next read reuses the buffer.
			while ((length = is.read(buffer)) > 0) {
				body.write(buffer, 0, length);
			}
			is.close();
			return new JSONObject(body.toString("UTF-8"));
		} catch (Exception e) {
			Log.e("JSONParser", url + ": " + e);
			return null;
		}
	}
}
