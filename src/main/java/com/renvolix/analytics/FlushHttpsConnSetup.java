/*
 * Helpers that apply the shared POST settings to an HTTPS connection for both flush workers,
 * returning the same connection so calls can be chained.
 */
package com.renvolix.analytics;

import androidx.work.Data;

import javax.net.ssl.HttpsURLConnection;

// Class Utility to setup POST connection while avoiding duplications on used settings
class FlushHttpsConnSetup {

    public static HttpsURLConnection DefaultPOST(HttpsURLConnection conn,
                                                 float timeout,
                                                 Data inputData,
                                                 long contentLength) throws Exception
    {
        // Seconds to milliseconds, e.g. 15.0 becomes 15000.
        conn.setConnectTimeout((int)(timeout * 1000));
        conn.setRequestMethod("POST");
        conn.setRequestProperty("User-Agent", inputData.getString(AnalyticsBridge.UserAgentKey));
        conn.setDoOutput(true);
        conn.setRequestProperty("Connection","Keep-Alive");

        // With a known positive length the body streams without being buffered in full; a zero
        // length keeps the default mode.
        if(contentLength > 0) {
            conn.setFixedLengthStreamingMode(contentLength);
        }

        return conn;
    }

    public static HttpsURLConnection SetEncoded(HttpsURLConnection conn, String val) throws Exception
    {
        conn.setRequestProperty("Content-Encoded", val);

        return conn;
    }

}
