/*
 * Builds and sends native ad requests, then routes their results back to the native game layer.
 * Initialize reads the WebView user agent and starts a background lookup of the advertising id.
 * While that lookup runs, m_cContext stays non-null and TryFetchAds only queues URLs; once the
 * lookup ends, the queue is replayed. A dispatched request is finished on the UI thread by
 * appending device parameters and handing the URL to AdRequestGetter. Responses go to
 * AppLiftNativeMgr by network id, and downloaded images are flattened into pixel arrays for
 * NativeMain.
 */
package com.obsavik.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.provider.Settings;
import android.webkit.WebView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.obsavik.happymall.MainActivity;
import com.obsavik.util.ads.AppLiftNativeMgr;

import java.net.URL;
import java.net.URLEncoder;

public class NativeAdsMgr {
    /**
     * Also serves as the "lookup pending" flag: it is non-null from Initialize until the
     * background lookup ends, and during that time TryFetchAds queues requests instead of sending
     * them.
     */
    static Context m_cContext = null;
    /**
     * Stays null when the lookup fails. Requests then carry the Android id instead, and a later
     * Initialize call runs the lookup again.
     */
    static String m_szAdvertisingID = null;

    /**
     * Parallel arrays that form a queue of at most four pending requests, one slot per network id;
     * m_uUrltoFireNum counts the filled slots.
     */
    static String[] m_aszUrltoFire = new String[4];
    static int[] m_anNetworkID = new int[4];
    static int m_uUrltoFireNum = 0;

    static String m_szUserAgent = null;

    public static void Initialize(Context cContext) {
        if (m_szAdvertisingID == null) {
            m_cContext = cContext;

            try {
                // get user agent
                WebView cTmpWebView = new WebView(cContext);
                // Read once here and attached to every ad and impression request sent later.
                m_szUserAgent = cTmpWebView.getSettings().getUserAgentString();
                cTmpWebView.destroy();

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Runs on its own thread because the Play services lookup blocks until
                            // it has an answer.
                            AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(m_cContext);
                            m_szAdvertisingID = adInfo.getId();
                        } catch (Exception e) {
                            HLLog.Log("Error:" + e.getLocalizedMessage());
                        }
                        // Also after a failed lookup, when the requests go out with the Android id.
                        synchronized (NativeAdsMgr.class) {
                            // Holding the class lock, which is the same monitor TryFetchAds
                            // synchronizes on, means no request can be queued between clearing the
                            // flag and draining the queue. The replayed calls re-enter the lock
                            // and, with m_cContext now null, take the sending branch.
                            m_cContext = null;

                            // fire the requests queued while the advertising id was unknown
                            for (int nIndex = 0; m_uUrltoFireNum > nIndex; ++nIndex)
                                TryFetchAds(m_anNetworkID[nIndex], m_aszUrltoFire[nIndex]);
                            m_uUrltoFireNum = 0;
                        }
                    }
                }).start();
            } catch (Exception e) {
                HLLog.Log("Error:" + e.getLocalizedMessage());
            }
        }
    }

    static String GetAdvertisingID() {
        return m_szAdvertisingID;
    }

    /**
     * Copies the bitmap into an ARGB int array, row by row with a stride equal to the width, so a
     * 320x50 image gives 16000 ints. A null image is dropped and no callback is made.
     */
    public static void OnReceiveAdImage(Bitmap image, int nNetworkID, int nIndex) {
        if (image != null) {
            int nWidth = image.getWidth();
            int nHeight = image.getHeight();

            int[] pixels = new int[nWidth * nHeight];
            image.getPixels(pixels,0,nWidth,0,0, nWidth,nHeight);

            NativeMain.OnReceiveNativeAdTextureImage(nNetworkID,nIndex, pixels,nWidth,nHeight);
        }
    }

    public static void OnReceiveAdResponse(int nNetworkID, String szResponse) {
        // Only APPLIFT has a handler; responses for any other network id are ignored.
        switch (nNetworkID) {
            case NativeMain.APPLIFT:
                AppLiftNativeMgr.OnReceiveAdResponse(szResponse);
                break;
        }
    }

    /**
     * Synchronized on the class so queueing cannot race the drain in the lookup thread started by
     * Initialize.
     */
    public static synchronized void TryFetchAds(final int nNetworkID, String szURL) {
        if (m_cContext != null) {
            // A second request for a network that is already queued overwrites that slot's URL, so
            // only the latest URL is sent.
            for (int nIndex = 0; m_uUrltoFireNum > nIndex;++nIndex) {
                if (m_anNetworkID[nIndex] == nNetworkID) {
                    m_aszUrltoFire[nIndex] = szURL;
                    return;
                }
            }

            // When four networks are already queued, a request for a fifth, different network is
            // dropped.
            if (4 > m_uUrltoFireNum) {
                m_anNetworkID[m_uUrltoFireNum] = nNetworkID;
                m_aszUrltoFire[m_uUrltoFireNum] = szURL;
                ++m_uUrltoFireNum;
            }
        }
        else {
            // With no activity available, the request is dropped without a log.
            final MainActivity cMain = MainActivity.GetStaticActivity();
            if (cMain != null) {
                final String furl = szURL;

                try {
                    cMain.runOnUiThread(new Runnable() {
                        public void run() {
                            try {
                                // Parameters are appended with '&', so the incoming URL must
                                // already contain a query string.
                                String szURL = furl;

                                // add params
                                switch (nNetworkID) {
                                    // For APPLIFT the URL gets the device model and the OS
                                    // release, both URL-encoded, plus the advertising id if known
                                    // or the Android id otherwise. Other networks are sent
                                    // unchanged.
                                    case NativeMain.APPLIFT:
                                        {
                                            // device_model
                                            szURL += "&device_model=" + URLEncoder.encode(Build.MODEL, "utf-8");

                                            // os_version
                                            szURL += "&os_version=" + URLEncoder.encode(Build.VERSION.RELEASE, "utf-8");

                                            // add advertising id
                                            if (m_szAdvertisingID != null)
                                                szURL += "&android_advertiser_id=" + m_szAdvertisingID;
                                            else
                                                szURL += "&android_id=" + GetUDID();
                                        }
                                }

                                URL cURL = new URL(szURL);

                                AdRequestGetter cRequest = new AdRequestGetter();
                                cRequest.SetUserAgent(m_szUserAgent);
                                cRequest.SetAdNetworkID(nNetworkID);
                                cRequest.execute(cURL);
                            } catch (Exception e) {
                                HLLog.Log("Exception:" + e.getMessage());
                            }
                        }
                    });
                } catch (Exception e) {
                    HLLog.Log("Exception:" + e.getMessage());
                }
            }
        }
    }

    public static void SendImpressionUrl(int nAdNetworkID, int nAdNetworkIndex, String szURL) {
        try {
            if (szURL != null) {
                URL cURL = new URL(szURL);

                AdRequestGetter cRequest = new AdRequestGetter();
                cRequest.SetUserAgent(m_szUserAgent);
                // Sent with the same user agent as ad requests but without a network id. The
                // network and index arguments are not used.
                cRequest.DoNothingOnDone();
                cRequest.execute(cURL);
            }
        } catch (Exception e) {
            HLLog.Log("Exception:" + e.getMessage());
        }
    }

    /**
     * The network arguments are unused; a null URL is ignored.
     */
    public static void JumpToClickUrl(int nAdNetworkID, int nAdNetworkIndex, String szURL) {
        if (szURL != null) {
            UrlManager.GotoURL(szURL);
        }
    }

    public static void DownloadAdImage(int nAdNetworkID, int nAdNetworkIndex, String szURL) {
        // download interactive ad image
        try {
            // A null or malformed URL throws here and is only logged.
            URL cURL = new URL(szURL);

            AdImageRequestGetter cRequest = new AdImageRequestGetter();
            cRequest.SetAdNetwork(nAdNetworkID, nAdNetworkIndex);
            cRequest.execute(cURL);
        } catch (Exception e) {
            HLLog.Log("Exception:" + e.getMessage());
        }
    }

    public static String GetUDID() {
        MainActivity cMain = MainActivity.GetStaticActivity();
        if (null == cMain) {
            // Returns the literal string "null" when no activity exists, and that text then
            // appears as the android_id value.
            return "null";
        } else {
            return Settings.Secure.getString(cMain.getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
        }
    }

    public static String GetAndroidVersion() {
        return Build.VERSION.RELEASE;
    }
}
