package com.jirbo.adcolony;

/**
 * Stand-in for the AdColony 2.x SDK's AdColonyV4VCListener (com.jirbo.adcolony): told on the main
 * thread of the reward at the end of a rewarded video.
 */
public interface AdColonyV4VCListener {
    void onAdColonyV4VCReward(AdColonyV4VCReward cReward);
}
