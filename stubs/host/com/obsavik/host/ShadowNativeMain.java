/*
 * Records each shadowed native call as the string Name(arg, ...) with the calling thread's name,
 * in two parallel lists kept under one lock, so calls, threadOf and waitFor can read them while
 * other threads add to them; record wakes a waiting waitFor through notifyAll on that list. Byte
 * and int arrays are recorded by their length only. The getters answer from the volatile config,
 * which reset replaces with a fresh GameConfig after clearing both lists. reset then waits for
 * AsyncTasks already queued on the serial executor, and if a saved game opens it commits that game
 * with played time 0. An index out of range in GetSEPath or GetGooglePlayItemString throws from
 * the list.
 */
package com.obsavik.host;

import android.os.AsyncTask;

import com.google.android.gms.games.Games;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.obsavik.util.NativeMain;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the native game library libhappymall (the game engine), as a Robolectric shadow of
 * NativeMain's natives. Every call is recorded with its arguments, in order; the getters answer
 * from a small game configuration that a run or test sets.
 */
@Implements(NativeMain.class)
public class ShadowNativeMain {
    /** The game configuration that the getters answer from. */
    public static class GameConfig {
        public List<String> soundEffects = new ArrayList<>(Arrays.asList("sounds/se_tap.wav", "sounds/se_coin.wav"));
        public List<String> products = new ArrayList<>(Arrays.asList("com.obsavik.happymall.dia1", "com.obsavik.happymall.dia2"));
        public String storeUrl = "market://details?id=com.obsavik.happymall";
        public String publicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAplaceholder";
        public String lowBatteryWarning = "Battery low";
        public boolean debug = false;
        public boolean adsRemoved = false;
        public Set<String> clearedAchievements = new HashSet<>();
    }

    public static volatile GameConfig config = new GameConfig();
    private static final List<String> s_calls = new ArrayList<>();
    private static final List<String> s_threads = new ArrayList<>();

    /**
     * Forgets the recorded calls and restores the default configuration. Robolectric starts each
     * test on a new install, so the player's saved game on Play Games is emptied too (played time
     * 0), once an earlier test's saved-game task has run; else each new user would be taken back
     * to an earlier test's user, in the background.
     */
    public static void reset() {
        synchronized (s_calls) {
            s_calls.clear();
            s_threads.clear();
        }
        config = new GameConfig();
        try {
            awaitQueuedTasks();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        Snapshot saved = Games.Snapshots.open(null, "hms.id", true).await().getSnapshot();
        if (null != saved)
            Games.Snapshots.commitAndClose(null, saved, new SnapshotMetadataChange.Builder().setPlayedTimeMillis(0).build());
    }

    /** Waits up to 5 s until the AsyncTasks queued so far (the saved-game tasks) have run. */
    public static boolean awaitQueuedTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        return done.await(5, TimeUnit.SECONDS);
    }

    /** The calls so far, each as Name(arg, ...). */
    public static List<String> calls() {
        synchronized (s_calls) {
            return new ArrayList<>(s_calls);
        }
    }

    /** The name of the thread that made the first call that starts with prefix, or null. */
    public static String threadOf(String prefix) {
        synchronized (s_calls) {
            for (int i = 0; i < s_calls.size(); i++)
                if (s_calls.get(i).startsWith(prefix))
                    return s_threads.get(i);
        }
        return null;
    }

    /** Waits up to ms for a call that starts with prefix (GL-thread callbacks arrive later). */
    public static boolean waitFor(String prefix, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        synchronized (s_calls) {
            while (true) {
                for (String c : s_calls)
                    if (c.startsWith(prefix))
                        return true;
                long left = end - System.currentTimeMillis();
                if (left <= 0)
                    return false;
                s_calls.wait(left);
            }
        }
    }

    static void record(String name, Object... args) {
        StringBuilder sb = new StringBuilder(name).append('(');
        for (int i = 0; i < args.length; i++) {
            Object a = args[i];
            if (i > 0)
                sb.append(", ");
            if (a instanceof byte[])
                sb.append("bytes[").append(((byte[]) a).length).append(']');
            else if (a instanceof int[])
                sb.append("ints[").append(((int[]) a).length).append(']');
            else
                sb.append(a);
        }
        sb.append(')');
        synchronized (s_calls) {
            s_calls.add(sb.toString());
            s_threads.add(Thread.currentThread().getName());
            s_calls.notifyAll();
        }
    }

    @Implementation public static void OnTouchBegin(int i, float x, float y) { record("OnTouchBegin", i, x, y); }
    @Implementation public static void OnTouchMove(int i, float x, float y) { record("OnTouchMove", i, x, y); }
    @Implementation public static void OnTouchEnd(int i, float x, float y) { record("OnTouchEnd", i, x, y); }
    @Implementation public static void OnTouchCancel() { record("OnTouchCancel"); }
    @Implementation public static void RenderGame() { record("RenderGame"); }
    @Implementation public static void SetScreenResolution(int w, int h) { record("SetScreenResolution", w, h); }
    @Implementation public static void Initialize() { record("Initialize"); }
    @Implementation public static void SetInternalStoragePath(String path) { record("SetInternalStoragePath", path); }
    @Implementation public static void OnPause() { record("OnPause"); }
    @Implementation public static void OnResume() { record("OnResume"); }
    @Implementation public static void OnUserInput(boolean ok, String text) { record("OnUserInput", ok, text); }
    @Implementation public static void OnFetchFile(boolean ok, byte[] file) { record("OnFetchFile", ok, file); }
    @Implementation public static void ConsumePurchase(String id) { record("ConsumePurchase", id); }
    @Implementation public static void ShowCloseUI() { record("ShowCloseUI"); }
    @Implementation public static void InitRenderMain() { record("InitRenderMain"); }
    @Implementation public static void SendTourRequestCallback(String id) { record("SendTourRequestCallback", id); }
    @Implementation public static void OnBackPressed() { record("OnBackPressed"); }
    @Implementation public static void Release() { record("Release"); }
    @Implementation public static void OnTextChangeCallback() { record("OnTextChangeCallback"); }

    @Implementation
    public static void OnSearchCallback(boolean ok, String name, int id, int level, int avatar) {
        record("OnSearchCallback", ok, name, id, level, avatar);
    }

    @Implementation
    public static void SimpleHttpPostCallback(boolean ok, String response, long node) {
        record("SimpleHttpPostCallback", ok, response, node);
    }

    @Implementation
    public static void OnReceiveRewardParam(String type, int dispNo, int amount, byte[] param) {
        record("OnReceiveRewardParam", type, dispNo, amount, param);
    }

    @Implementation
    protected static void OnReceiveAdColonyAdAvailbilityChangeNative(boolean available, String zone) {
        record("OnReceiveAdColonyAdAvailbilityChangeNative", available, zone);
    }

    @Implementation
    protected static void OnReceiveAdColonyRewardNative(boolean ok, String currency, int amount) {
        record("OnReceiveAdColonyRewardNative", ok, currency, amount);
    }

    @Implementation
    protected static void OnReceiveNativeAdNative(int network, int index, String title, String desc,
                                                  String impressionUrl, String clickUrl, String imageUrl) {
        record("OnReceiveNativeAdNative", network, index, title, desc, impressionUrl, clickUrl, imageUrl);
    }

    @Implementation
    public static void OnFetchSelfServerDataInternal(boolean ok, byte[] data) {
        record("OnFetchSelfServerDataInternal", ok, data);
    }

    @Implementation
    protected static void OnReceiveNativeAdTextureImageNative(int network, int index, int[] pixels, int w, int h) {
        record("OnReceiveNativeAdTextureImageNative", network, index, pixels, w, h);
    }

    @Implementation
    protected static void OnFetchCloudCodeNative(int index, boolean ok, String response) {
        record("OnFetchCloudCodeNative", index, ok, response);
    }

    @Implementation
    public static boolean IsDebug() {
        record("IsDebug");
        return config.debug;
    }

    @Implementation
    public static String GetGooglePlayPublicKey() {
        record("GetGooglePlayPublicKey");
        return config.publicKey;
    }

    @Implementation
    public static int GetGooglePlayItemNum() {
        record("GetGooglePlayItemNum");
        return config.products.size();
    }

    @Implementation
    public static String GetGooglePlayItemString(int n) {
        record("GetGooglePlayItemString", n);
        return config.products.get(n);
    }

    @Implementation
    public static String GetAppStoreURL() {
        record("GetAppStoreURL");
        return config.storeUrl;
    }

    @Implementation
    public static boolean IsAdsRemoved(int network) {
        record("IsAdsRemoved", network);
        return config.adsRemoved;
    }

    @Implementation
    public static int GetNumSE() {
        record("GetNumSE");
        return config.soundEffects.size();
    }

    @Implementation
    public static String GetSEPath(int n) {
        record("GetSEPath", n);
        return config.soundEffects.get(n);
    }

    @Implementation
    public static String GetLowBatteryWarning() {
        record("GetLowBatteryWarning");
        return config.lowBatteryWarning;
    }
}
