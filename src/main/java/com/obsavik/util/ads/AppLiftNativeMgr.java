package com.obsavik.util.ads;

import com.obsavik.util.HLLog;
import com.obsavik.util.NativeMain;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads AppLift's ad response and gives each ad to native, its index being its place in the list.
 * The response is a JSON array of ads, each an object of five strings:
 * <pre>
 * [{"title": "...", "description": "...", "impression_url": "...", "click_url": "...",
 *   "image_url": "..."}, ...]
 * </pre>
 * A response of any other shape (not a JSON array, an entry that is not an object, a field
 * missing or not a string) gives native nothing, not even the ads before the faulty entry.
 */
public class AppLiftNativeMgr {
    private static final String[] FIELDS = {"title", "description", "impression_url", "click_url", "image_url"};

    public static void OnReceiveAdResponse(String szResponse) {
        String[][] aaszAds;
        try {
            JSONArray cAds = new JSONArray(szResponse);
            aaszAds = new String[cAds.length()][FIELDS.length];
            for (int nIndex = 0; cAds.length() > nIndex; ++nIndex) {
                JSONObject cAd = cAds.getJSONObject(nIndex);
                for (int nField = 0; FIELDS.length > nField; ++nField) {
                    Object cValue = cAd.get(FIELDS[nField]);
                    if (!(cValue instanceof String))
                        throw new JSONException(FIELDS[nField] + " is not a string");
                    aaszAds[nIndex][nField] = (String) cValue;
                }
            }
        } catch (Exception e) {
            HLLog.Log("AppLift response not read:" + e.getMessage());
            return;
        }

        for (int nIndex = 0; aaszAds.length > nIndex; ++nIndex) {
            String[] aszAd = aaszAds[nIndex];
            NativeMain.OnReceiveNativeAd(NativeMain.APPLIFT, nIndex, aszAd[0], aszAd[1], aszAd[2], aszAd[3], aszAd[4]);
        }
    }
}
