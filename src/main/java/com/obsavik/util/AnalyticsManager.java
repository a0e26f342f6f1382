/*
 * Wraps Google Analytics. onCreate builds the tracker from the XML config, onStart and onStop
 * report the activity lifecycle, and logEvent sends event hits. Every exception is logged and
 * swallowed. If tracker setup fails, the tracker stays null and logEvent does nothing.
 */
package com.obsavik.util;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.obsavik.happymall.R;

public class AnalyticsManager {

	private static Tracker m_cSimpleTracker = null;

    public static void onCreate(Activity cActivity){
    	try{
	        GoogleAnalytics analytics = GoogleAnalytics.getInstance(cActivity);
	        m_cSimpleTracker = analytics.newTracker(R.xml.analytics);
	        m_cSimpleTracker.enableAdvertisingIdCollection(true);
    	}catch(Exception e){
    		HLLog.Log("onCreate:"+e.getLocalizedMessage());
    		// Clearing the tracker makes logEvent return at once.
    		m_cSimpleTracker = null;
    	}
    }
    
    public static void onStart(Activity cActivity){
    	try{
    		GoogleAnalytics.getInstance(cActivity).reportActivityStart(cActivity);
    	}catch(Exception e){
    		HLLog.Log("onStart:"+e.getLocalizedMessage());
    	}
    }
    
    public static void onStop(Activity cActivity){
    	try{
    		GoogleAnalytics.getInstance(cActivity).reportActivityStop(cActivity);
    	}catch(Exception e){
    		HLLog.Log("onStop:"+e.getLocalizedMessage());
    	}
    }
    
    public static void logEvent(String szEventID, String szParamKey, String szParamData){
    	if(m_cSimpleTracker == null) return;
    	 // Without a key, both action and label become the literal "null", and szParamData is
    	 // ignored even if it is set.
    	 String szKey = "null";
    	 String szData = "null";
    	 
         if(szParamKey != null){
        	 szKey = szParamKey;
        	 szData = szParamData;
         }
         
         try{
        	 m_cSimpleTracker.send(new HitBuilders.EventBuilder()
	    		.setCategory(szEventID)
                .setAction(szKey)
	    		.setLabel(szData)
	    		.setValue(0)
	    		.build());
         }catch(Exception e){
     		HLLog.Log("logEvent:"+e.getLocalizedMessage());
         }
    }	
}
