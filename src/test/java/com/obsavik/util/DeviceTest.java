/*
 * Tests UrlManager, SystemManager and MainActivity static helpers: opening links and other apps,
 * locale codes, device ids, clipboard, version and package values, and exiting. setUp builds a
 * fresh activity and clears the intents it started, so nextView returns only what the test itself
 * opens, as "action data" or null.
 */
package com.obsavik.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.obsavik.happymall.MainActivity;
import com.obsavik.host.ShadowNativeMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.Locale;

/** Links, device information, exit, version and integrity values. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private ActivityController<MainActivity> ctl;
    private ShadowActivity shadow;
    private ShadowPackageManager pm;

    @Before
    public void setUp() {
        ShadowNativeMain.reset();
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        shadow = shadowOf(ctl.get());
        pm = shadowOf(ctl.get().getPackageManager());
        shadowOf(Looper.getMainLooper()).idle();
        // Startup may start activities of its own; clearing them keeps each check to the test's
        // own intents.
        shadow.clearNextStartedActivities();
    }

    @After
    public void restoreLocale() {
        // One test changes the default locale; resetting it keeps later tests stable.
        Locale.setDefault(Locale.US);
    }

    private String nextView() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent i = shadow.getNextStartedActivity();
        return i == null ? null : i.getAction() + " " + i.getDataString();
    }

    private void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        // Installing the package is what turns CanLaunchApp to true.
        pm.installPackage(info);
    }

    @Test
    public void linksOpenTheRightScreens() {
        UrlManager.GotoURL("http://happymall.example/news");
        assertEquals(Intent.ACTION_VIEW + " http://happymall.example/news", nextView());
        UrlManager.GotoStore();
        assertEquals(Intent.ACTION_VIEW + " " + ShadowNativeMain.config.storeUrl, nextView());
        UrlManager.GotoFBPage();
        assertEquals(Intent.ACTION_VIEW + " http://m.facebook.com/100000000000001", nextView());
        assertFalse(UrlManager.CanLaunchApp("com.facebook.katana"));
        install("com.facebook.katana");
        assertTrue(UrlManager.CanLaunchApp("com.facebook.katana"));
        SystemManager.GotoFBPage();
        assertEquals(Intent.ACTION_VIEW + " fb://profile/100000000000001", nextView());

        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.other.game";
        launcher.activityInfo.name = "com.other.game.Main";
        // Registers a launcher activity for com.other.game, so LaunchApp resolves its component
        // from the URL's scheme and passes the full URL as the "url" extra.
        pm.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("com.other.game"), launcher);
        UrlManager.LaunchApp("com.other.game://gift?id=7");
        shadowOf(Looper.getMainLooper()).idle();
        Intent launch = shadow.getNextStartedActivity();
        assertEquals(new ComponentName("com.other.game", "com.other.game.Main"), launch.getComponent());
        assertEquals("com.other.game://gift?id=7", launch.getStringExtra("url"));
        // A string without a scheme starts nothing.
        UrlManager.LaunchApp("no-scheme");
        assertNull(nextView());
    }

    @Test
    public void localesIdsAndClipboard() {
        // Each row is language, country and expected code: Chinese splits by region into zh-Hant
        // or zh-Hans, and French falls back to en.
        String[][] cases = {{"ko", "KR", "ko"}, {"de", "DE", "de"}, {"zh", "TW", "zh-Hant"}, {"zh", "CN", "zh-Hans"}, {"fr", "FR", "en"}};
        for (String[] c : cases) {
            Locale.setDefault(new Locale(c[0], c[1]));
            assertEquals(c[2], UrlManager.GetLocale());
            assertEquals(c[2], SystemManager.GetLocale());
        }
        Settings.Secure.putString(ctl.get().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        // The UDID is the ANDROID_ID set just above.
        assertEquals("a1b2c3", UrlManager.GetUDID());
        SystemManager.SendToClipBoard("ID 12345");
        // The clipboard write is posted to the main thread, so the looper must run before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        ClipboardManager cb = (ClipboardManager) ctl.get().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ID 12345", cb.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void versionDeviceAndIntegrityValues() throws Exception {
        // Format is "Ver name (code)", here name 1.1 and code 11.
        assertEquals("Ver 1.1 (11)", SystemManager.GetAppVersionCode());
        assertEquals("1.1", MainActivity.GetAppVersionString());
        assertEquals("com.obsavik.happymall", MainActivity.GetS1());
        // Under the host the installed package has no signature, no classes.dex and no native
        // library in its code path: the check answers what it finds.
        assertNull(MainActivity.GetS2());
        assertEquals(0, MainActivity.GetS3());
        assertEquals(0, MainActivity.GetS4());
        assertEquals(Build.MODEL, SystemManager.GetDeviceModel());
        assertEquals(Build.VERSION.RELEASE, SystemManager.GetOSVersion());
        assertFalse(SystemManager.GetUserAgentString().isEmpty());
        // The advertising id comes from a background lookup, so this polls up to 100 times at 50
        // ms.
        for (int i = 0; i < 100 && SystemManager.GetAdvertisingID() == null; i++)
            Thread.sleep(50);
        assertNotNull(SystemManager.GetAdvertisingID());
    }

    @Test
    public void exitFinishesAndStopsDrawing() {
        // UrlManager's exit finishes the activity after idling and leaves the paused flag false.
        UrlManager.ExitApplication();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ctl.get().isFinishing());
        assertFalse(MainActivity.IsAppPaused());

        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        // SystemManager's exit sets the paused flag at once; the finish follows after idling.
        SystemManager.ExitApplication();
        assertTrue(MainActivity.IsAppPaused());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(second.get().isFinishing());
        second.pause().stop().destroy();
        // Once this activity is destroyed, the version string reads 1.0.0 instead of 1.1.
        assertEquals("1.0.0", MainActivity.GetAppVersionString());
    }
}
