/*
 * Static helpers that act through the activity returned by MainActivity.GetStaticActivity: opening
 * URLs, launching other installed apps, reporting a language code and a device identifier, copying
 * text to the clipboard and finishing the activity. Methods that check the activity for null
 * return without doing anything when it is missing. LaunchApp, SendToClipBoard and ExitApplication
 * post their work with runOnUiThread, so it runs later on the UI thread rather than inside the
 * call.
 */
package com.obsavik.util;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.ClipboardManager;

import com.obsavik.happymall.MainActivity;

import java.util.Locale;

public class UrlManager {
	/**
	 * Builds an ACTION_VIEW intent from the string; if no activity is available, the request is
	 * dropped without error.
	 */
	public static void GotoURL(String szUrl) {

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(szUrl));

		MainActivity cMain = MainActivity.GetStaticActivity();
		if(cMain != null)
			cMain.startActivity(intent);
	}

	/**
	 * Opens whatever URL NativeMain.GetAppStoreURL returns, through GotoURL.
	 */
	public static void GotoStore() {
		UrlManager.GotoURL(NativeMain.GetAppStoreURL());
	}


	public static void GotoFBPage()
	{
		MainActivity cMain = MainActivity.GetStaticActivity();
		try
		{
			// getPackageInfo throws when the com.facebook.katana package is not installed; that
			// exception, or any other in this block, falls through to opening the mobile web page
			// instead.
			PackageManager pm = cMain.getPackageManager();
			pm.getPackageInfo(
					"com.facebook.katana", 0);
			Intent intent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("fb://profile/100000000000001"));
			cMain.startActivity(intent);
		} catch (Exception e)
		{
			UrlManager.GotoURL("http://m.facebook.com/100000000000001");
		}
	}

	// launch the app whose package name is given as the url scheme
	public static void LaunchApp(final String strUrl) {
		HLLog.Log("LaunchApp:" + strUrl);

		if(strUrl == null) return ;

		Uri url = Uri.parse(strUrl);

		final String strScheme = url.getScheme();
		if(strScheme == null) {
			HLLog.Log("scheme is null");
			return;
		}

		final MainActivity cMain = MainActivity.GetStaticActivity();
		if (cMain == null) return;

		cMain.runOnUiThread(new Runnable() {
			public void run() {
				PackageManager manager = cMain.getPackageManager();
				// getLaunchIntentForPackage returns null when the package is absent or has no
				// launcher activity; that case is only logged.
				Intent i = manager.getLaunchIntentForPackage(strScheme);
				if (i == null) {
					HLLog.Log("Unable to get intent by package name");
				}
				else {
					i.addCategory(Intent.CATEGORY_LAUNCHER);

					// The whole original string is passed as the "url" extra so the launched app
					// can read it.
					i.putExtra("url", strUrl);
					cMain.startActivity(i);
					HLLog.Log("Intent executed:" + strScheme);
				}
			}
		});
	}

	/**
	 * Expects a package name, not a URL; a NameNotFoundException from getPackageInfo means the
	 * package is not installed and yields false.
	 */
	public static boolean CanLaunchApp(String url) {
        MainActivity cMain = MainActivity.GetStaticActivity();
		PackageManager pm = cMain.getPackageManager();
		boolean app_installed;
		try {
			pm.getPackageInfo(url, PackageManager.GET_ACTIVITIES);
			app_installed = true;
		} catch (PackageManager.NameNotFoundException e) {
			app_installed = false;
		}
		return app_installed;
	}

	public static String GetLocale() {

		// we will convert locale string here

    	Locale locale = Locale.getDefault();

    	String code = locale.getLanguage();

    	// Any language not matched below is reported as "en".
    	String szReturn = "en";

    	if (code.startsWith("de")) {
    		szReturn = "de";
    	}
    	else if (code.startsWith("ko")) {
    		szReturn = "ko";
    	}
    	else if (code.startsWith("ru")) {
    		szReturn = "ru";
    	}
    	else if (code.startsWith("es")) {
    		szReturn = "es";
    	}
    	else if (code.startsWith("pt")) {
    		szReturn = "pt";
    	}
    	else if (code.startsWith("ja")) {
    		szReturn = "ja";
    	}
    	else if (code.equals("in")) {
    		szReturn = "id";
    	}
    	else if (code.equals("th")) {
    		szReturn = "th";
    	}
    	else if (code.startsWith("zh")) {
    		// For Chinese the country decides the script: TW, HK or HANT give "zh-Hant", while CN
    		// or any other country gives "zh-Hans".
    		code = locale.getCountry();
    		if (code.equals("HANT")) {
    			szReturn = "zh-Hant";
    		}
    		else if (code.equals("HK")) {
    			szReturn = "zh-Hant";
    		}
    		else if (code.equals("TW")) {
    			szReturn = "zh-Hant";
    		}
    		else {
    			szReturn = "zh-Hans";
    		}
    	}

    	return szReturn;
	}

	/**
	 * Tries the telephony device id first; when it is null, or the call throws,
	 * Settings.Secure.ANDROID_ID is read instead.
	 */
	public static String GetUDID() {

		MainActivity cMain = MainActivity.GetStaticActivity();

		if(cMain == null) return null;

		String androidId = null;
		try {
			TelephonyManager telephonyManager = (TelephonyManager) cMain.getSystemService(Context.TELEPHONY_SERVICE);
			androidId = telephonyManager.getDeviceId();
			if (androidId == null) {
				androidId = android.provider.Settings.Secure.getString(cMain.getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
			}
		} catch (Exception e) {
			androidId = android.provider.Settings.Secure.getString(cMain.getApplicationContext().getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		}

		return androidId;
	}

	@SuppressLint("NewApi")
	public static void SendToClipBoard(String szContent){

	    final String jszFinalContent = szContent;

	    MainActivity.GetStaticActivity().runOnUiThread(		new Runnable() { public void run() {

	        	// The activity is fetched again when the runnable executes, not when it was
	        	// posted.
	        	MainActivity cMain = MainActivity.GetStaticActivity();

	        	// Before Honeycomb only android.text.ClipboardManager with setText is available;
	        	// later versions store a plain-text ClipData labelled "Happy Mall ID".
	        	if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
	        		ClipboardManager clipboard = (ClipboardManager)cMain.getSystemService(Context.CLIPBOARD_SERVICE);
	        		clipboard.setText(jszFinalContent);
	        	}
	        	else {
	        		// new clipboard API
	        		android.content.ClipboardManager clipboard = (android.content.ClipboardManager)cMain.getSystemService(Context.CLIPBOARD_SERVICE);
		            ClipData clip = ClipData.newPlainText("Happy Mall ID", jszFinalContent);
		            clipboard.setPrimaryClip(clip);

	        	}
	    }});
	}

	public static void ExitApplication() {

		final MainActivity cMain = MainActivity.GetStaticActivity();

		if(cMain == null) {
			HLLog.Log("unable to exit app!");
			return;
		}

		cMain.runOnUiThread(new Runnable() { public void run() {

			// Rechecked because the activity may have gone away between posting and running;
			// finish closes only this activity.
			MainActivity cMain1 = MainActivity.GetStaticActivity();
			if(cMain1 == null) {
				HLLog.Log("unable to exit app!");
				return;
			}

			cMain1.finish();
		}});
	}
}
