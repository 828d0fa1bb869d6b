// HTTP helpers for ad and tracker requests.
package com.cyreno.mwx2.internal.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {
    /**
     * Used for both the connect limit and the read limit, 10 s each. The read limit applies to
     * each blocking read, not to the whole body.
     */
    private static final int TIMEOUT_MS = 10000;

    /**
     * A GET connection with the given user agent; nothing is sent until a response value is read.
     */
    public static HttpURLConnection getHttpUrlConnection(String url, String userAgent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    public static String readBody(HttpURLConnection connection) throws IOException {
        // HttpURLConnection throws IOException here for error statuses of 400 and above, so an
        // error body never reaches the loop.
        InputStream in = connection.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
            // The whole body is buffered in memory and decoded as UTF-8, whatever charset the
            // response declares.
            return out.toString("UTF-8");
        } finally {
            // Only the stream is closed here; disconnect is not called on the connection.
            in.close();
        }
    }
}
