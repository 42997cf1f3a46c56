/*
 * Checks connectivity by making a blocking HTTPS request to a public site and treating a 200 reply
 * as a working connection.
 */
package com.sydarix.app.data.utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class NetworkUtils {

    public NetworkUtils() {}

    public boolean isInternetWorking() {
        boolean response = false;
        HttpURLConnection urlc = null;
        try {
            URL url = new URL("https://google.com");
            urlc = (HttpURLConnection) url.openConnection();
            urlc.setConnectTimeout(10000);
            urlc.connect();
            // Other statuses return false, as do connect failures and the 10-second connect
            // timeout, which throw IOException.
            response = (urlc.getResponseCode() == 200);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (urlc != null) {
                urlc.disconnect();
            }
        }
        return response;
    }
}
