/*
 * Sends HTTP requests through one Volley queue created in OnCreate; before that, FetchURL does
 * nothing and doSimpleHttpPost reports failure at once. FetchURL sends a GET whose result is only
 * logged. doSimpleHttpPost posts a JSON body with an optional x-api-key header and reports to
 * native code through NativeMain.SimpleHttpPostCallback: success with the response text, or
 * failure with null, tagged with the caller's node id.
 */
package com.obsavik.util;

import android.app.Activity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

/** Handle HTTP requests for the game. */
public class HttpManager {

    private static RequestQueue m_cRequestQueue = null;

    public static void FetchURL(String strUrl) {
        if(m_cRequestQueue == null)
            return;

        // Only spaces are escaped, so "a b" becomes "a%20b"; other characters pass through
        // unchanged.
        strUrl = strUrl.replace(" ", "%20");

        StringRequest  stringRequest = new StringRequest (Request.Method.GET, strUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        HLLog.Log("onResponse:" + response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // No network response on timeouts or connection errors
                if(error.networkResponse == null) {
                    HLLog.Log("onErrorResponse:" + error);
                    return;
                }
                HLLog.Log("onErrorResponse code:" +
                        error.networkResponse.statusCode);
            }
        });

        m_cRequestQueue.add(stringRequest);
    }

    public static void OnCreate(Activity cActivity) {
        // Uses the application context so the queue does not hold on to the activity.
        m_cRequestQueue = Volley.newRequestQueue(cActivity.getApplicationContext());
    }

    public static void doSimpleHttpPost(String strUrl, final String strParams, final long ulNodeID, final String strApiKey) {
        HLLog.Log("[doSimpleHttpPost] url:" + strUrl + " params:" + strParams);
        if(m_cRequestQueue == null) {
            // Reporting failure here means the caller still gets a callback when the queue is
            // missing.
            NativeMain.SimpleHttpPostCallback(false, null, ulNodeID);
            return;
        }

        StringRequest stringRequest = new StringRequest(Request.Method.POST, strUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        HLLog.Log("[doSimpleHttpPost] response:" + response);
                        NativeMain.SimpleHttpPostCallback(true, response, ulNodeID);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if(error != null) {
                    HLLog.Error(error.getLocalizedMessage());
                }
                NativeMain.SimpleHttpPostCallback(false, null, ulNodeID);
            }
        }) {
            @Override
            public byte[] getBody() {
                // A null body sends the POST without any content.
                if(strParams == null)
                    return null;

                // getBytes uses the platform's default charset.
                return strParams.getBytes();
            }
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError
            {
                Map<String,String> mapParams = new HashMap<String,String>();
                // Declares the body as JSON; the server is expected to read strParams as JSON
                // text.
                mapParams.put("Content-Type", "application/json");
                if(strApiKey != null) {
                    mapParams.put("x-api-key", strApiKey);
                }
                return mapParams;
            }
        };
        // Volley delivers the listener callbacks on the main thread.
        m_cRequestQueue.add(stringRequest);
    }
}
