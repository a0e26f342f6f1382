package com.google.android.gms.analytics;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics). It takes its tracking
 * id from the ga_trackingId string of its configuration XML resource, and keeps every hit it is
 * sent, stamped with that id and the advertising id collection setting (getHits, for tests).
 */
public class Tracker {
    private final String m_szTrackingID;
    private boolean m_bAdvertisingIdCollection = false;
    private final List<Map<String, String>> m_acHits = new ArrayList<>();

    Tracker(Context cContext, int nConfigResID) {
        String szTrackingID = null;
        XmlResourceParser cParser = cContext.getResources().getXml(nConfigResID);
        try {
            for (int nEvent = cParser.getEventType(); nEvent != XmlPullParser.END_DOCUMENT; nEvent = cParser.next()) {
                if (nEvent == XmlPullParser.START_TAG && "string".equals(cParser.getName())
                        && "ga_trackingId".equals(cParser.getAttributeValue(null, "name")))
                    szTrackingID = cParser.nextText();
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("unreadable tracker configuration", e);
        } finally {
            cParser.close();
        }
        if (szTrackingID == null)
            throw new IllegalArgumentException("tracker configuration has no ga_trackingId");
        m_szTrackingID = szTrackingID;
    }

    public synchronized void enableAdvertisingIdCollection(boolean bEnabled) {
        m_bAdvertisingIdCollection = bEnabled;
    }

    public synchronized void send(Map<String, String> cParams) {
        Map<String, String> cHit = new HashMap<>(cParams);
        cHit.put("trackingId", m_szTrackingID);
        cHit.put("advertisingIdCollection", Boolean.toString(m_bAdvertisingIdCollection));
        m_acHits.add(cHit);
    }

    /** For tests: the hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<>(m_acHits);
    }
}
