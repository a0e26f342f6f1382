package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for Google Mobile Ads' InterstitialAd (com.google.android.gms.ads). Every request
 * fills: the listener hears onAdLoaded on the main thread. show() shows a loaded ad once; the
 * number of ads shown in this process is kept for tests (getShownCount).
 */
public class InterstitialAd {
    private static int s_nShown = 0;

    private String m_szAdUnitID = null;
    private AdListener m_cListener = null;
    private boolean m_bLoaded = false;

    public InterstitialAd(Context cContext) {
    }

    public void setAdUnitId(String szAdUnitID) {
        m_szAdUnitID = szAdUnitID;
    }

    public void setAdListener(AdListener cListener) {
        m_cListener = cListener;
    }

    public void loadAd(AdRequest cRequest) {
        if (m_szAdUnitID == null)
            throw new IllegalStateException("The ad unit ID must be set before loadAd is called.");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                m_bLoaded = true;
                if (m_cListener != null)
                    m_cListener.onAdLoaded();
            }
        });
    }

    /** Shows the loaded ad; an ad not loaded, or already shown, is not shown. */
    public void show() {
        if (!m_bLoaded)
            return;
        m_bLoaded = false;
        synchronized (InterstitialAd.class) {
            ++s_nShown;
        }
    }

    /** For tests: how many interstitials have been shown in this process. */
    public static synchronized int getShownCount() {
        return s_nShown;
    }
}
