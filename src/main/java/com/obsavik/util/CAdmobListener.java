/*
 * Shows its interstitial as soon as it loads, unless SkipAd was called before then or no
 * MainActivity exists.
 */
package com.obsavik.util;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.obsavik.happymall.MainActivity;

class CAdmobListener extends AdListener {
	private InterstitialAd m_cInterstitial = null;

	private boolean m_bSkip = false;
	
	public void SkipAd()
	{
		m_bSkip = true;
	}
	
	public void SetInterstitial(InterstitialAd cAd)
	{
		m_cInterstitial = cAd;
	}
	
	@Override 
	public void onAdLoaded() 
	{
		HLLog.Log("Admob Loaded");
		MainActivity cMain = MainActivity.GetStaticActivity();

		if (null != cMain && false == m_bSkip)
		{
			try
			{
				// If SetInterstitial was never called, this throws and the catch below swallows
				// it.
				m_cInterstitial.show();
			}
			catch (Exception ex)
			{
				// failures to show are ignored
			}
		}
	}
	
	@Override
	public void onAdFailedToLoad(int errorCode) {
		HLLog.Log("Failed to load admob:"+errorCode);
	 }
}
