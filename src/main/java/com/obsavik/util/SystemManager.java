/*
 * Static helpers that native code calls for platform information and actions: app version, device
 * model, OS version, a reduced locale tag, the WebView user agent and the advertising id, plus
 * opening URLs or the store, copying text to the clipboard and closing the activity. Every
 * activity-bound call reaches the activity through MainActivity.GetStaticActivity. OnCreate must
 * run before GetAdvertisingID can return anything but null, and the id is filled in later on a
 * background thread.
 */
package com.obsavik.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.obsavik.happymall.MainActivity;

import java.util.Locale;

public class SystemManager
{
    /**
     * Written by the background thread started in OnCreate. It stays null until that lookup
     * succeeds, and once it is non-null OnCreate skips further lookups.
     */
    private static String m_szAdvertisingID;


    /**
     * Raises the shutdown flag first, so it is already set when the posted finish runs on the UI
     * thread. With no activity, nothing happens and the flag stays unset.
     */
    public static void ExitApplication()
    {
        MainActivity cActivity = MainActivity.GetStaticActivity();
        if (cActivity == null)
        {
            return;
        }

        // raise shutdown signal
        MainActivity.SetShutdown();

        // must call finish in ui-thread!
        cActivity.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                MainActivity cActivity = MainActivity.GetStaticActivity();
                if(cActivity == null)
                {
                    return;
                }
                cActivity.finish();
            }
        });
    }



    public static String GetAdvertisingID ()
    {
        return m_szAdvertisingID;
    }



    /**
     * Returns a string such as "Ver 1.2.3 (45)". From API 28 (P) onward the long version code is
     * read, because versionCode is deprecated there. Any exception, including one from a null
     * activity, yields an empty string.
     */
    public static String GetAppVersionCode()
    {
        try
        {
            String szPackage = MainActivity.GetStaticActivity().getPackageName();
            MainActivity cApp = MainActivity.GetStaticActivity();
            PackageManager cPackMgr = cApp.getPackageManager();
            PackageInfo cPackageInfo = cPackMgr.getPackageInfo(szPackage,0);

            String strResult;
            if(Build.VERSION_CODES.P <= Build.VERSION.SDK_INT)
                strResult = "Ver " + cPackageInfo.versionName + " (" +cPackageInfo.getLongVersionCode()+")";
            else
                strResult = "Ver " + cPackageInfo.versionName + " (" +cPackageInfo.versionCode+")";


            return strResult;
        }
        catch (Exception e)
        {
            HLLog.Error("[GetAppVersionCode] exception:" + e);
            return "";
        }
    }


    public static String GetDeviceModel ()
    {
        return Build.MODEL;
    }



    /**
     * Maps the default locale's language, by prefix, to one of nine tags and defaults to "en".
     * Chinese becomes "zh-Hant" for country HANT, HK or TW and "zh-Hans" otherwise. For example,
     * zh_TW gives "zh-Hant", zh_CN gives "zh-Hans" and fr_FR gives "en".
     */
    public static String GetLocale()
    {
        //default - English
        String pkLocale = "en";
        Locale l = Locale.getDefault();
        String language = l.getLanguage();

        if(language.startsWith("de")){
            pkLocale = "de";
        }
        else if(language.startsWith("ko"))
        {
            pkLocale = "ko";
        }
        else if(language.startsWith("ru"))
        {
            pkLocale = "ru";
        }
        else if(language.startsWith("es"))
        {
            pkLocale = "es";
        }
        else if(language.startsWith("pt")){
            pkLocale = "pt";
        }
        else if(language.startsWith("ja"))
        {
            pkLocale = "ja";
        }
        else if(language.startsWith("zh")){
            String country = l.getCountry();
            //default-Return "zh-Hans" for simplified characters
            pkLocale ="zh-Hans";

            if (country.equals("HANT"))
            {
                pkLocale = "zh-Hant";
            }
            else if (country.equals("HK"))
            {
                pkLocale = "zh-Hant";
            }
            else if (country.equals("TW"))
            {
                pkLocale = "zh-Hant";
            }
        }


        return pkLocale;
    }



    public static String GetOSVersion ()
    {
        return android.os.Build.VERSION.RELEASE;
    }



    /**
     * Creates a temporary WebView only to read its default user agent, then destroys it. A null
     * activity, or any Throwable, including one from creating the WebView, yields an empty string.
     */
    public static String GetUserAgentString ()
    {
        try
        {
            String szUserAgent = "";
            MainActivity cActivity = MainActivity.GetStaticActivity();
            if (cActivity == null)
            {
                return szUserAgent;
            }

            try
            {
                WebView cWebView = new WebView(cActivity);
                WebSettings cWebSettings = cWebView.getSettings();
                // Get the default user agent
                szUserAgent = cWebSettings.getUserAgentString();
                cWebView.destroy();
            }
            catch (Exception e)
            {
                HLLog.Log("GetUserAgentString => Error:" + e.getMessage());
            }

            return szUserAgent;
        }
        catch (Throwable e)
        {
            return "";
        }
    }


    /**
     * getPackageInfo throws when the app package is not installed, and the catch then opens the
     * web page through GotoURL instead. A null activity also lands in that catch, and GotoURL then
     * does nothing.
     */
    public static void GotoFBPage()
    {
        MainActivity cActivity = MainActivity.GetStaticActivity();

        try
        {
            // throws if the Facebook app is not installed
            cActivity.getPackageManager().getPackageInfo("com.facebook.katana", 0);

            final String FACEBOOK_PAGE_URL = "fb://profile/100000000000001";

            Uri uri = Uri.parse(FACEBOOK_PAGE_URL);
            Intent goToFacebook = new Intent(Intent.ACTION_VIEW, uri);
            cActivity.startActivity(goToFacebook);
        } catch (Exception e)
        {
            GotoURL("http://m.facebook.com/100000000000001");
        }
    }


    /**
     * Hands the store URI to GotoURL. If no installed app handles it, startActivity throws and the
     * error is only logged.
     */
    public static void GotoStore()
    {
        GotoURL("market://details?id=com.obsavik.happymall");
    }


    /**
     * Exceptions, including the case where no activity can handle the URI, are logged and
     * swallowed. A null activity makes this a no-op.
     */
    public static void GotoURL(String szUrl)
    {
        try
        {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(szUrl));

            MainActivity cActivity = MainActivity.GetStaticActivity();
            if (cActivity != null)
            {
                cActivity.startActivity(intent);
            }
        }
        catch (Exception e)
        {
            HLLog.Error("Error:" + e);
        }
    }


    /**
     * Starts the lookup on a new thread, because getAdvertisingIdInfo blocks and may not run on
     * the main thread. A call made while the first lookup is still running, or after it failed,
     * starts another lookup.
     */
    public static void OnCreate()
    {
        if (m_szAdvertisingID != null)
        {
            return;
        }

        try
        {
            Thread cThread = new Thread(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(MainActivity.GetStaticActivity());
                        m_szAdvertisingID = adInfo.getId();

                        HLLog.Log("AdvertisingID:" + m_szAdvertisingID);
                    }
                    catch (Exception e)
                    {
                        HLLog.Log("Error:" + e.getLocalizedMessage());
                    }
                }
            }
            );

            cThread.start();
        }
        catch (Exception e)
        {
            HLLog.Log("Error:" + e.getLocalizedMessage());
        }
    }



    /**
     * Send content to clip board
     *
     */
    public static void SendToClipBoard(final String jszFinalContent) {

        // Requires a live activity, both here and when the runnable runs. The label passed to
        // newPlainText is fixed; only the text is the caller's.
        MainActivity cActivity = MainActivity.GetStaticActivity();
        cActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainActivity cActivity = MainActivity.GetStaticActivity();

                ClipboardManager clipboard = (ClipboardManager) cActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Happy Mall ID", jszFinalContent);
                clipboard.setPrimaryClip(clip);
            }
        });
    }



}
