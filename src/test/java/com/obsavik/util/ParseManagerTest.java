/*
 * Tests ParseManager against a local Parse server on port 1337, with map files stored through
 * TransferUtility under a temporary folder. rest talks to the REST API directly to make other
 * players, change rows and count matches, so the client's results can be checked on the server
 * side. login builds an activity and waits until the client signs in. until polls a condition
 * while idling the looper, and native callbacks are checked through ShadowNativeMain.
 */
package com.obsavik.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.provider.Settings;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.obsavik.happymall.MainActivity;
import com.obsavik.host.ShadowNativeMain;
import com.parse.ParseUser;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

/** ParseManager and AmazonManager against the game's server (stubs/parse-server/start.sh). */
@RunWith(RobolectricTestRunner.class)
public class ParseManagerTest {
    /**
     * The folder's root is passed through ROOT_PROPERTY and serves as the file bucket.
     */
    @Rule public TemporaryFolder bucket = new TemporaryFolder();

    /**
     * A check that may throw, so conditions can call rest.
     */
    interface Cond { boolean ok() throws Exception; }

    @Before
    public void setUp() throws Exception {
        ShadowNativeMain.reset();
        System.setProperty(TransferUtility.ROOT_PROPERTY, bucket.getRoot().getPath());
        // A fixed ANDROID_ID for the device.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
    }

    /**
     * Checks once before idling, then up to 1000 rounds with 20 ms sleeps, about 20 seconds.
     */
    private static void until(Cond c) throws Exception {
        boolean ok = c.ok();
        for (int i = 0; i < 1000 && !ok; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            ok = c.ok();
        }
        assertTrue(ok);
    }

    private static boolean has(String call) {
        return ShadowNativeMain.calls().stream().anyMatch(c -> c.startsWith(call));
    }

    private static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.obsavik.util", 0);
    }

    private static ActivityController<MainActivity> login() throws Exception {
        ActivityController<MainActivity> a = Robolectric.buildActivity(MainActivity.class).setup();
        until(ParseManager::IsLoggedIn);
        return a;
    }

    /** The server's master key (stubs/parse-server/index.js), taken from this machine only. */
    private static final String MASTER = "happymall-master";

    /**
     * Passing MASTER as session sends it as the master key header; any other non-null value is
     * sent as a session token, and null sends neither.
     */
    private static JSONObject rest(String method, String path, String body, String session) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:1337/parse/" + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("X-Parse-Application-Id", "happymall");
        c.setRequestProperty("X-Parse-Client-Key", "happymall-client");
        c.setRequestProperty("Content-Type", "application/json");
        if (MASTER.equals(session))
            c.setRequestProperty("X-Parse-Master-Key", MASTER);
        else if (session != null)
            c.setRequestProperty("X-Parse-Session-Token", session);
        c.setDoOutput(true);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        // Responses of 400 or more are read from the error stream, so the JSON error body with its
        // "code" is still returned.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    private static int count(String cls, String where) throws Exception {
        // A POST with _method GET, limit 0 and count 1 makes the server return only the number of
        // matching rows.
        return rest("POST", "classes/" + cls, "{\"_method\":\"GET\",\"limit\":0,\"count\":1,\"where\":" + where + "}", null).getInt("count");
    }

    private static List<String> tours() {
        return ShadowNativeMain.calls().stream().filter(c -> c.startsWith("SendTourRequestCallback(")).collect(Collectors.toList());
    }

    /** Another player, signed up as the game does, with the given profile fields. */
    private static int user(String fields) throws Exception {
        // autoSignUp returns a new numeric id n, and the account's username is hs_n.
        int n = rest("POST", "functions/autoSignUp", "{\"password\":\"pw\"}", null).getInt("result");
        JSONObject u = rest("POST", "login", "{\"username\":\"hs_" + n + "\",\"password\":\"pw\"}", null);
        // Writes the profile fields using that player's own session.
        rest("PUT", "users/" + u.getString("objectId"), fields, u.getString("sessionToken"));
        return n;
    }

    @Test
    public void signUpRefusedNameAndCloudCode() throws Exception {
        ActivityController<MainActivity> a = login();
        int n = ParseManager.GetUserID();
        // The stored username is hs_ followed by the id.
        assertEquals("hs_" + n, prefs().getString("UserID2", null));
        assertEquals(1, count("_User", "{\"username\":\"hs_" + n + "\",\"p_id\":" + n + "}"));
        String login = "{\"username\":\"hs_" + n + "\",\"password\":\"%s\"}";
        assertEquals(101, rest("POST", "login", String.format(login, "hs_" + n), null).getInt("code")); // the name is no password
        // The password is stored under "Password_" plus the username.
        assertTrue(rest("POST", "login", String.format(login, prefs().getString("Password_hs_" + n, null)), null).has("sessionToken"));
        ParseManager.CallCloudCode(1, "hl_gp_iap_verify", "{\"receipt\":\"r\",\"signature\":\"s\"}");
        ParseManager.CallCloudCode(2, "no_such_function", null);
        ParseManager.CallCloudCode(3, "hl_gp_iap_ping", "{bad");
        // Callbacks carry request id, success and result; both an unknown function and malformed
        // parameters fail with null.
        until(() -> has("OnFetchCloudCodeNative(1, true, 1)") && has("OnFetchCloudCodeNative(2, false, null)")
                && has("OnFetchCloudCodeNative(3, false, null)"));

        a.pause().stop().destroy();
        // A stored account that cannot log in is removed from the preferences, and the client
        // stays logged out.
        prefs().edit().putString("UserID2", "hs_0").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        until(() -> !prefs().contains("UserID2"));
        assertFalse(ParseManager.IsLoggedIn());
    }

    @Test
    public void profileFollowingAndSearch() throws Exception {
        login();
        int n = ParseManager.GetUserID();
        String ann = "Ann" + n, bob = "Bob" + n;
        // The fields go in this order: arguments 1 to 5 here land as coins 2, level 4 and avatar 5
        // on the server row.
        ParseManager.UpdateSelfParam(ann, 1, 2, 3, 4, 5, 0, 1, true);
        until(() -> count("_User", "{\"p_id\":" + n + ",\"pname\":\"" + ann + "\",\"coins\":2,\"level\":4,\"avatar\":5}") == 1);
        int b = user("{\"pname\":\"" + bob + "\",\"level\":7,\"avatar\":3}");
        // Bob follows n, so the false list (followers) has one entry and the true list (followed)
        // none.
        rest("POST", "classes/Follow", "{\"follower_id\":" + b + ",\"target_id\":" + n + "}", null);
        ParseManager.FetchList(true);
        ParseManager.FetchList(false);
        until(() -> ParseManager.IsListFetched(true) && ParseManager.IsListFetched(false));
        assertEquals(0, ParseManager.GetListNum(true));
        assertEquals(1, ParseManager.GetListNum(false));
        // b + bob starts string concatenation, so the expected value reads id, name, level and
        // avatar in a row.
        assertEquals(b + bob + 7 + 3, "" + ParseManager.GetListUserID(false, 0) + ParseManager.GetListUserName(false, 0)
                + ParseManager.GetListUserLevel(false, 0) + ParseManager.GetListUserAvatar(false, 0));

        ParseManager.PerformFollow(b);
        until(() -> ParseManager.IsFollowCompleted() && count("Follow", "{\"follower_id\":" + n + ",\"target_id\":" + b + "}") == 1);
        // The followed player appears in the local list at once; its name shows up after the
        // refetch.
        assertEquals(b, ParseManager.GetListUserID(true, 0));
        ParseManager.FetchList(true);
        until(() -> ParseManager.IsListFetched(true));
        assertEquals(bob, ParseManager.GetListUserName(true, 0));
        ParseManager.UnFollow(b);
        // UnFollow drops the entry locally before the server delete finishes.
        assertEquals(0, ParseManager.GetListNum(true));
        until(() -> ParseManager.IsUnFollowCompleted() && count("Follow", "{\"follower_id\":" + n + "}") == 0);

        ParseManager.SearchUser(b);
        ParseManager.SearchUsersByName(bob);
        // Search callback arguments are found, name, id, level and avatar.
        until(() -> has("OnSearchCallback(true, " + bob + ", " + b + ", 7, 3)") && ParseManager.IsSearchListFetched());
        assertEquals(1, ParseManager.GetSearchListNum());
        assertEquals(b + bob + 7 + 3, "" + ParseManager.GetSearchListUserID(0) + ParseManager.GetSearchListName(0)
                + ParseManager.GetSearchListLevel(0) + ParseManager.GetSearchListAvatar(0));

        ParseManager.PerformFollow(-1); // no such player
        ParseManager.SearchUser(-1);
        // With an unknown id the follow still completes, and the search reports false with an
        // empty name and zeros.
        until(() -> ParseManager.IsFollowCompleted() && has("OnSearchCallback(false, , -1, 0, 0)"));
    }

    @Test
    public void tourTipsAndRewards() throws Exception {
        ActivityController<MainActivity> a = login();
        int n = ParseManager.GetUserID(), b = user("{}");
        String self = ParseUser.getCurrentUser().getObjectId();
        ParseManager.SendTourRequest(b, "Ann", 3, 5, 99);
        until(() -> tours().size() == 1);
        // A second request to the same player updates the same row, so both callbacks carry the
        // same object id.
        ParseManager.SendTourRequest(b, "Ann", 4, 5, 99); // updates the same request
        until(() -> tours().size() == 2);
        assertEquals(tours().get(0), tours().get(1));
        // Keeps the text inside the parentheses, the request's object id.
        String id = tours().get(0).replaceAll(".*\\((.*)\\)", "$1");
        ParseManager.GetAvailableTipNum(b);
        until(() -> ParseManager.GetCurrentAvailableTipNum() == 1);
        ParseManager.TryTipUser(b, "Ann", 5, 10, 20);
        // Tipping uses up the one available tip at once.
        assertEquals(0, ParseManager.GetCurrentAvailableTipNum());
        until(() -> count("Tips", "{\"src_user\":" + n + ",\"tgt_user\":" + b + "}") == 1);
        ParseManager.GetAvailableTipNum(b); // one a day: stays at none
        // Checks on every round that the count stays at 0, instead of waiting for one value.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
            assertEquals(0, ParseManager.GetCurrentAvailableTipNum());
        }

        a.pause().stop().destroy();
        // Switches the stored account to b, so the next login signs in as b.
        prefs().edit().putString("UserID2", "hs_" + b).putString("Password_hs_" + b, "pw").commit();
        login();
        assertEquals(b, ParseManager.GetUserID());
        // Gives b, now the current user, read and write access to the reward row.
        String acl = "\"ACL\":{\"" + ParseUser.getCurrentUser().getObjectId() + "\":{\"read\":true,\"write\":true}}";
        ParseManager.FetchIncomingTourRequests(0);
        ParseManager.FetchIncomingTips();
        until(() -> ParseManager.IsIncomingTourRequestsFetched() && ParseManager.GetIncomingTipsNum() == 1);
        // One request, from Ann, at level 4 (the updated one) and avatar 5.
        assertEquals("1Ann45", "" + ParseManager.GetIncomingTourRequestNum() + ParseManager.GetIncomingTourUserName(0)
                + ParseManager.GetIncomingTourLevel(0) + ParseManager.GetIncomingTourAvatar(0));
        // The tip's name is "Ann", its user id n and its avatar 5.
        assertEquals("Ann" + n + 5, ParseManager.GetTipUserName(0) + ParseManager.GetIncomingTipUserID(0) + ParseManager.GetIncomingTipAvatar(0));
        ParseManager.ReplyTourRequest();
        ParseManager.ClearIncomingTips();
        until(() -> count("TourReq", "{\"objectId\":\"" + id + "\",\"status\":1}") == 1
                && count("Tips", "{\"tgt_user\":" + b + "}") == 0);
        ParseManager.GetTourResult(id);
        until(ParseManager::GetTourRequestResult);

        String dia = "{\"user_id\":" + b + ",\"type\":\"dia\",\"value\":50,\"remove_ad\":1}";
        // 119 is Parse's operation-forbidden code.
        assertEquals(119, rest("POST", "classes/rewards", dia, null).getInt("code")); // rewards come from the server only
        rest("POST", "classes/rewards", dia, MASTER);
        ParseManager.TryFetchRewards();
        // Fetching delivers type, value and the remove-ad flag to native and marks the row
        // retrieved 1.
        until(() -> has("OnReceiveRewardParam(dia, 50, 1") && count("rewards", "{\"user_id\":" + b + ",\"retrieved\":1}") == 1);
        rest("PUT", "users/" + self, "{\"password\":\"pw2\"}", MASTER); // the copy hands on a new password
        // A copy reward whose value is n moves this device onto account n, signing in with the
        // password it carries.
        rest("POST", "classes/rewards", "{\"user_id\":" + b + ",\"type\":\"copy\",\"value\":" + n + ",\"password\":\"pw2\"," + acl + "}", MASTER);
        ParseManager.TryFetchRewards();
        until(() -> ParseManager.GetUserID() == n && ParseManager.IsLoggedIn() && has("OnReceiveRewardParam(copy, " + n + ", 0"));
        assertEquals("hs_" + n, prefs().getString("UserID2", null));
        // The retrieved dia reward is not delivered again by the second fetch.
        assertEquals(1, ShadowNativeMain.calls().stream().filter(c -> c.startsWith("OnReceiveRewardParam(dia")).count());
    }

    /** Play Games' saved game takes the account, with its password, to another device. */
    @Test
    public void savedGameRestoresTheAccount() throws Exception {
        ActivityController<MainActivity> a = login();
        int n = ParseManager.GetUserID();
        // The sync writes n into the saved game.
        GameCenterTest.signInAgain(a.get()); // saves n
        a.pause().stop().destroy();
        prefs().edit().clear().commit(); // a new device signs up anew
        a = login();
        GameCenterTest.signInAgain(a.get());
        // The saved game's id replaces the fresh sign-up, and the client logs in as n.
        until(() -> ParseManager.GetUserID() == n && ParseManager.IsLoggedIn());
        GameCenterTest.drain();
    }

    @Test
    public void mapFilesUpAndDown() throws Exception {
        login();
        int n = ParseManager.GetUserID();
        ParseManager.UpdateFile(100, new byte[] {1, 2, 3, 4, 5}, "Ann", 1, 2, 3, 4, 5, 0, 1);
        until(() -> count("_User", "{\"p_id\":" + n + ",\"dtime\":100}") == 1);
        // The id is split into three 3-digit groups, so 12345678 maps to 012/345/678.dat.
        File map = new File(bucket.getRoot(), String.format("happymallstory/%03d/%03d/%03d.dat", n / 1000000, n / 1000 % 1000, n % 1000));
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, Files.readAllBytes(map.toPath()));
        ParseManager.UpdateFile(50, new byte[9], "Ann", 1, 2, 3, 4, 5, 0, 1); // older than the server's: kept back
        // With a local time of 200, newer than the server's 100, nothing is returned; with 100 the
        // 5 bytes come back.
        ParseManager.FetchSelfServerData(200); // the client's is newer
        until(() -> has("OnFetchSelfServerDataInternal(false, null)"));
        ParseManager.FetchSelfServerData(100);
        until(() -> has("OnFetchSelfServerDataInternal(true, bytes[5])"));

        File other = new File(bucket.getRoot(), "happymallstory/012/345/678.dat");
        other.getParentFile().mkdirs();
        Files.write(other.toPath(), new byte[3]);
        // Another player's file is read straight from the bucket, 3 bytes here.
        ParseManager.FetchFile(12345678);
        until(() -> has("OnFetchFile(true, bytes[3])"));
        ParseManager.FetchFile(12345679);
        map.delete();
        // Clears the recorded calls, so the earlier successful fetches cannot satisfy the final
        // wait.
        ShadowNativeMain.reset();
        ParseManager.FetchSelfServerData(100);
        until(() -> has("OnFetchFile(false, null)") && has("OnFetchSelfServerDataInternal(false, null)"));
    }
}
