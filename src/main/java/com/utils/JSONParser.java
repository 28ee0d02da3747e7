/*
 * Blocking HTTP call for use off the main thread. It url-encodes the name/value pairs into one
 * query string. For "POST" the query is written as a form body; for any other method it is
 * appended to the URL. The whole response is read and decoded as UTF-8. Any exception gives "",
 * including the IOException HttpURLConnection throws from getInputStream on an error status. The
 * connection is disconnected in finally either way.
 */
package com.utils;

import com.jalvobex.helper.Debug;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Blocking HTTP request for background threads: GET sends params in the query, POST as a form body.
 */
public class JSONParser {

    private static final String TAG = "JSONParser";

    /** The response body, or "" when the request fails. */
    public String makeHttpRequest(String url, String method, List<NameValuePair> params) {
        HttpURLConnection conn = null;
        try {
            StringBuilder query = new StringBuilder();
            for (NameValuePair p : params) {
                // Pairs are joined with '&', e.g. a=1 and b="x y" give "a=1&b=x+y".
                if (query.length() > 0) query.append('&');
                query.append(URLEncoder.encode(p.getName(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(p.getValue(), "UTF-8"));
            }
            boolean post = "POST".equals(method);
            // If the URL already has a query, '&' joins the two, e.g. "/list?x=1" becomes
            // "/list?x=1&a=1".
            if (!post && query.length() > 0) url += (url.contains("?") ? "&" : "?") + query;
            conn = (HttpURLConnection) new URL(url).openConnection();
            if (post) {
                conn.setRequestMethod("POST");
                // Must come before getOutputStream, which otherwise refuses to open a request
                // body.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(query.toString().getBytes("UTF-8"));
                out.close();
            }
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) != -1; ) buf.write(b, 0, n);
            in.close();
            // The body is decoded as UTF-8 whatever charset the server declares.
            return buf.toString("UTF-8");
        } catch (Exception e) {
            Debug.e(TAG, url + ": " + e.getMessage());
            return "";
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
