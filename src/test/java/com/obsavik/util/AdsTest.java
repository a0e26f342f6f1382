/*
 * Robolectric tests that drive MainActivity, ChartboostManager and NativeAdsMgr, while
 * ShadowNativeMain records the calls made into native code and InterstitialAd keeps a static count
 * of ads shown. Interstitial pacing rests on the "atime" value in the "com.obsavik.util"
 * preferences, and rewind backdates it so the next check finds the wait over. The native-ads test
 * serves JSON ad lists and a PNG from a local HttpServer and logs each request path with its
 * User-Agent. It also holds the AdvertisingIdClient class lock to keep the id lookup pending, then
 * checks which requests reached the server.
 */
package com.obsavik.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Build;
import android.os.Looper;

import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.obsavik.happymall.MainActivity;
import com.obsavik.host.ShadowNativeMain;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.imageio.ImageIO;

/** Interstitials, AdColony rewarded video, native ads. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Activity built by the current test; rewind reads its preferences, so it must be set first.
     */
    private MainActivity a;

    @Before
    public void setUp() {
        // Clears the recorded native calls and config so state from earlier tests does not leak
        // in.
        ShadowNativeMain.reset();
    }

    private static void idle() {
        // Runs the tasks queued on the main looper, so work that the code posts (showing an ad,
        // native callbacks) happens before the test checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main thread until native hears a call starting with prefix. */
    private static boolean await(String prefix) throws InterruptedException {
        // Up to 200 rounds, each idling the looper and then waiting on the native call recorder
        // with an argument of 25, which gives background work time to post its results.
        for (int i = 0; i < 200; i++) {
            idle();
            if (ShadowNativeMain.waitFor(prefix, 25))
                return true;
        }
        return false;
    }

    /** Puts the last interstitial just over 5 minutes back. */
    private void rewind() {
        // 300001 is five minutes in milliseconds (300000) plus one, so the gap is just past the
        // minimum; commit writes synchronously, so the next check sees it.
        a.getSharedPreferences("com.obsavik.util", 0).edit().putLong("atime", System.currentTimeMillis() - 300001).commit();
    }

    private static int shown() {
        idle();
        // Idles first so a show posted to the looper is counted.
        return InterstitialAd.getShownCount();
    }

    @Test
    public void interstitialAtMostEveryFiveMinutes() {
        // The count is static and can carry over from earlier tests, so every check is made
        // against this baseline.
        int n = shown();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        a = c.get();
        assertEquals(n, shown()); // the first start's sign-in prompt skips the ad
        rewind();
        // After a rewind, restarting shows one ad; the second restart comes inside the five
        // minutes and adds none.
        c.pause().stop().restart().resume();
        assertEquals(n + 1, shown());
        c.pause().stop().restart().resume();
        assertEquals(n + 1, shown());

        rewind();
        ChartboostManager.ShowInterstitial();
        // Skipping right after the request, before any idle, leaves the count unchanged.
        ChartboostManager.SkipDisplayInterstitial();
        assertEquals(n + 1, shown());
        // The count is read only after idling, so the check after the ads-removed call covers
        // these three show requests together: none of them is counted.
        ChartboostManager.ShowInterstitial();
        rewind();
        ChartboostManager.ResetNextShowTime();
        ChartboostManager.ShowInterstitial();
        // Removing ads in the native config blocks the interstitial even though the time has been
        // rewound.
        ShadowNativeMain.config.adsRemoved = true;
        rewind();
        ChartboostManager.ShowInterstitial();
        assertEquals(n + 1, shown());
        ShadowNativeMain.config.adsRemoved = false;
        // Once ads are back, this call shows one with no further rewind.
        ChartboostManager.ShowInterstitial();
        assertEquals(n + 2, shown());
    }

    @Test
    public void adColonyZoneAndReward() throws Exception {
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits until native hears that the zone became available before the video is played.
        assertTrue(await("OnReceiveAdColonyAdAvailbilityChangeNative(true, YOUR_ADCOLONY_ZONE_ID)"));
        int n = shown();
        // The rewind makes the interstitial due by time alone, so the final check shows that the
        // rewarded video holds it back.
        rewind();
        MainActivity.PlayAdColonyVideo();
        assertTrue(await("OnReceiveAdColonyRewardNative(true, coins, 10)"));
        ChartboostManager.ShowInterstitial();
        assertEquals(n, shown());
    }

    @Test
    public void nativeAdsFromTheNetwork() throws Exception {
        // A 3x2 image, so the texture callback later must report width 3, height 2 and 6 pixel
        // ints.
        BufferedImage img = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(img, "png", png);
        String ad = "{'title':'T%d','description':'D','impression_url':'I','click_url':'C','image_url':'G'}";
        // Two ads titled T0 and T1; single quotes are turned into double quotes to make valid
        // JSON.
        String ads = ("[" + String.format(ad, 0) + "," + String.format(ad, 1) + "]").replace('\'', '"');
        // The same list with a third entry that has only a title.
        String bad = ads.replace("]", ",{\"title\":\"x\"}]");
        // Synchronized because the handler runs on the server's threads while the test reads the
        // list.
        List<String> got = Collections.synchronizedList(new ArrayList<>());
        // Port 0 makes the OS pick a free port, read back for base.
        HttpServer s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", x -> {
            String p = x.getRequestURI().getPath();
            got.add(x.getRequestURI() + " " + x.getRequestHeaders().getFirst("User-Agent"));
            // /img answers the PNG, /bad the list with the incomplete entry, and every other path
            // the two-ad list.
            byte[] b = p.equals("/img") ? png.toByteArray() : (p.equals("/bad") ? bad : ads).getBytes();
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        String base = "http://127.0.0.1:" + s.getAddress().getPort();
        try {
            // With no cached id, the next fetch has to look it up again.
            NativeAdsMgr.m_szAdvertisingID = null;
            synchronized (AdvertisingIdClient.class) { // keeps the id lookup pending
                a = Robolectric.buildActivity(MainActivity.class).setup().get();
                // Both fetches are queued while the lookup is pending; the request list checked
                // below holds only v=2, so the later fetch takes the place of the earlier one.
                NativeAdsMgr.TryFetchAds(NativeMain.APPLIFT, base + "/ads?v=1");
                NativeAdsMgr.TryFetchAds(NativeMain.APPLIFT, base + "/ads?v=2");
            }
            assertTrue(await("OnReceiveNativeAdNative(0, 1, T1"));
            // The query gains URL-encoded device_model, os_version and android_advertiser_id, and
            // the request carries m_szUserAgent as its User-Agent.
            assertEquals(List.of("/ads?v=2&device_model=" + URLEncoder.encode(Build.MODEL, "utf-8")
                    + "&os_version=" + URLEncoder.encode(Build.VERSION.RELEASE, "utf-8")
                    + "&android_advertiser_id=" + NativeAdsMgr.GetAdvertisingID() + " " + NativeAdsMgr.m_szUserAgent), got);
            // The second argument is the ad's position in the list, followed by title,
            // description, impression, click and image URLs.
            assertTrue(ShadowNativeMain.calls().contains("OnReceiveNativeAdNative(0, 0, T0, D, I, C, G)"));

            NativeAdsMgr.SendImpressionUrl(0, 1, base + "/imp");
            NativeAdsMgr.TryFetchAds(NativeMain.APPLIFT, base + "/bad?v=3");
            NativeAdsMgr.DownloadAdImage(0, 1, base + "/img");
            // ints[6] is the 3x2 image's six pixels, followed by width and height.
            assertTrue(await("OnReceiveNativeAdTextureImageNative(0, 1, ints[6], 3, 2)"));
            // The impression ping is the second request the server saw, after the v=2 list.
            assertTrue(got.get(1).startsWith("/imp "));
            // The list with an incomplete entry adds no native-ad calls, so the count stays at the
            // two from the first list.
            assertEquals(2, ShadowNativeMain.calls().stream().filter(c -> c.startsWith("OnReceiveNativeAdNative")).count());

            NativeAdsMgr.JumpToClickUrl(0, 1, base + "/click");
            Intent i;
            // Other activities may have been started before, so started intents are popped until
            // one carries the click URL.
            do i = shadowOf(a).getNextStartedActivity();
            while (i != null && !(base + "/click").equals(i.getDataString()));
            assertNotNull(i);

            NativeAdsMgr.m_szAdvertisingID = null;
            AdvertisingIdClient.s_bAvailable = false; // the lookup fails: requests go out without the id
            // Initialize runs the lookup again, and this time it fails.
            NativeAdsMgr.Initialize(a);
            NativeAdsMgr.TryFetchAds(NativeMain.APPLIFT, base + "/ads?v=4");
            // Polls up to 200 times with 25 ms sleeps because the fetch runs off the main thread.
            for (int n = 0; n < 200 && got.stream().noneMatch(r -> r.startsWith("/ads?v=4&")); n++) {
                idle();
                Thread.sleep(25);
            }
            assertTrue(got.stream().anyMatch(r -> r.startsWith("/ads?v=4&") && r.contains("&android_id=")));
        } finally {
            // Restores the lookup for later tests; stop(0) closes the server without waiting.
            AdvertisingIdClient.s_bAvailable = true;
            s.stop(0);
        }
    }
}
