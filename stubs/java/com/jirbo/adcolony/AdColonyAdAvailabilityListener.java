package com.jirbo.adcolony;

/**
 * Stand-in for the AdColony 2.x SDK's AdColonyAdAvailabilityListener (com.jirbo.adcolony): told
 * on the main thread when a zone's ad becomes available or not.
 */
public interface AdColonyAdAvailabilityListener {
    void onAdColonyAdAvailabilityChange(boolean bAvailable, String szZoneID);
}
