/*
 * Each instance carries one request: the setters are called before execute, which reads only the
 * first URL, and the body, decoded as UTF-8, comes back on the main thread in onPostExecute.
 * NativeAdsMgr is the only receiver, and only when a body was read.
 */
package com.obsavik.util;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sends a GET for an ad network URL off the main thread, with the device's user agent. On
 * completion the body goes to NativeAdsMgr.OnReceiveAdResponse for the network, unless
 * DoNothingOnDone was called (impressions). A failed request or a status outside 2xx hands
 * nothing on.
 */
public class AdRequestGetter extends AsyncTask<URL, Void, String> {
    /**
     * Null leaves the connection's default User-Agent in place.
     */
    private String m_szUserAgent = null;
    private int m_nAdNetworkID = 0;
    /**
     * Once set it stays set for this task, so the body is still read and then dropped.
     */
    private boolean m_bDoNothingOnDone = false;

    public void SetUserAgent(String szUserAgent) {
        m_szUserAgent = szUserAgent;
    }

    public void SetAdNetworkID(int nAdNetworkID) {
        m_nAdNetworkID = nAdNetworkID;
    }

    public void DoNothingOnDone() {
        m_bDoNothingOnDone = true;
    }

    @Override
    protected String doInBackground(URL... aURLs) {
        HttpURLConnection cConnection = null;
        try {
            cConnection = (HttpURLConnection) aURLs[0].openConnection();
            cConnection.setRequestMethod("GET");
            cConnection.setConnectTimeout(15000);
            cConnection.setReadTimeout(15000);
            if (m_szUserAgent != null)
                cConnection.setRequestProperty("User-Agent", m_szUserAgent);

            int nCode = cConnection.getResponseCode();
            // Only 200 to 299 pass: 204 goes on, while 199 or 304 return null.
            if (200 > nCode || 300 <= nCode) {
                HLLog.Log("AdRequestGetter status:" + nCode);
                return null;
            }

            InputStream cIn = cConnection.getInputStream();
            ByteArrayOutputStream cBody = new ByteArrayOutputStream();
            byte[] abyBuffer = new byte[4096];
            for (int nRead; (nRead = cIn.read(abyBuffer)) != -1; )
                cBody.write(abyBuffer, 0, nRead);
            cIn.close();
            // The bytes are all gathered before decoding, so a multi-byte character split across
            // two 4096-byte reads is still decoded whole.
            return cBody.toString("UTF-8");
        } catch (Exception e) {
            HLLog.Log("AdRequestGetter:" + e.getMessage());
            return null;
        } finally {
            // Runs on every exit, including the early status return and exceptions.
            if (cConnection != null)
                cConnection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(String szBody) {
        if (!m_bDoNothingOnDone && szBody != null)
            NativeAdsMgr.OnReceiveAdResponse(m_nAdNetworkID, szBody);
    }
}
