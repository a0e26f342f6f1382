package com.jirbo.adcolony;

/**
 * Stand-in for the AdColony 2.x SDK's AdColonyV4VCAd (com.jirbo.adcolony): a rewarded video in
 * the first configured zone. show() plays it when the zone has an ad and an activity is resumed;
 * the video ends in the zone's reward, given to the V4VC listeners on the main thread.
 */
public class AdColonyV4VCAd {
    private final String m_szZoneID;

    public AdColonyV4VCAd() {
        m_szZoneID = AdColony.FirstZone();
    }

    public void show() {
        AdColony.PlayVideo(m_szZoneID);
    }
}
