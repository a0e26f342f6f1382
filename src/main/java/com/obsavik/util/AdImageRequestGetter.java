package com.obsavik.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads and decodes an ad's image off the main thread, then hands it to
 * NativeAdsMgr.OnReceiveAdImage for the ad's network and index. A failed download, a status
 * outside 2xx or an undecodable image hands nothing on.
 */
public class AdImageRequestGetter extends AsyncTask<URL, Void, Bitmap> {
    private int m_nAdNetworkID = 0;
    private int m_nAdIndex = 0;

    public void SetAdNetwork(int nAdNetworkID, int nAdIndex) {
        m_nAdNetworkID = nAdNetworkID;
        m_nAdIndex = nAdIndex;
    }

    @Override
    protected Bitmap doInBackground(URL... aURLs) {
        HttpURLConnection cConnection = null;
        try {
            cConnection = (HttpURLConnection) aURLs[0].openConnection();
            cConnection.setConnectTimeout(15000);
            cConnection.setReadTimeout(15000);

            int nCode = cConnection.getResponseCode();
            if (200 > nCode || 300 <= nCode) {
                HLLog.Log("AdImageRequestGetter status:" + nCode);
                return null;
            }

            InputStream cIn = cConnection.getInputStream();
            Bitmap cImage = BitmapFactory.decodeStream(cIn);
            cIn.close();
            return cImage;
        } catch (Exception e) {
            HLLog.Log("AdImageRequestGetter:" + e.getMessage());
            return null;
        } finally {
            if (cConnection != null)
                cConnection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(Bitmap cImage) {
        // NativeAdsMgr ignores a null image.
        NativeAdsMgr.OnReceiveAdImage(cImage, m_nAdNetworkID, m_nAdIndex);
    }
}
