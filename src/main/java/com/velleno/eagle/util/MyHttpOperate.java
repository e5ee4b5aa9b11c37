/*
 * Sends one JSON POST over HttpURLConnection and reduces the outcome to a string that callers
 * branch on. Because it blocks on network I/O, callers run it off the main thread, as LoginTask
 * does.
 */
package com.velleno.eagle.util;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class MyHttpOperate {
    private static final String TAG = MyHttpOperate.class.getSimpleName();
    /** What requestPost returns when the server answers with an HTTP error status. */
    public static final String HTTP_ERROR = "-7777";

    /** POSTs the JSON and returns the response body; null when the exchange fails. */
    public static String requestPost(String url, String json) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            // A connect or read taking over 10 s throws, so the caller receives null.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(json.getBytes("UTF-8"));
            out.close();
            // Reading the status completes the request. For a status of 400 or above the error
            // body is never read.
            if (connection.getResponseCode() >= 400) {
                return HTTP_ERROR;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies 4096-byte chunks until read returns -1 at end of stream.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // The body is decoded as UTF-8 whatever charset the response declares.
            return body.toString("UTF-8");
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
            return null;
        } finally {
            // The finally block runs on every path, including the early HTTP_ERROR return.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
