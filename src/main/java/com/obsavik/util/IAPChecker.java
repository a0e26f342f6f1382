package com.obsavik.util;

import com.obsavik.billing_util.Purchase;
import com.parse.FunctionCallback;
import com.parse.ParseCloud;
import com.parse.ParseException;

import java.util.HashMap;

/**
 * Purchase checks on the game's server, through the Parse cloud functions hl_gp_iap_ping and
 * hl_gp_iap_verify. Parse calls back on the main thread; the answers go to
 * GooglePlayBillingManager.
 */
public class IAPChecker {
    /** Verify result when the server gives no code: the purchase is kept for a later try. */
    private static final int VERIFY_RETRY_LATER = 2;

    /** The server is reachable when hl_gp_iap_ping answers 0. */
    public static void PingServer(final String szProductID) {
        try {
            ParseCloud.callFunctionInBackground("hl_gp_iap_ping", new HashMap<String, Object>(), new FunctionCallback<Object>() {
                @Override
                public void done(Object result, ParseException error) {
                    HLLog.Log("[hl_gp_iap_ping] result:" + (null != error ? error.getMessage() : result));
                    boolean bReachable = null == error && result instanceof Number && 0 == ((Number) result).intValue();
                    GooglePlayBillingManager.OnPingServerResult(bReachable, szProductID);
                }
            });
        } catch (Exception e) {
            HLLog.Error("[hl_gp_iap_ping] " + e);
            GooglePlayBillingManager.OnPingServerResult(false, szProductID);
        }
    }

    /**
     * Sends the purchase's receipt and signature. The server's code is passed on (0 valid); when
     * no code comes back (server unreachable or failing) the result is VERIFY_RETRY_LATER.
     */
    public static void Verify(final Purchase info) {
        try {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("receipt", info.getOriginalJson());
            params.put("signature", info.getSignature());
            ParseCloud.callFunctionInBackground("hl_gp_iap_verify", params, new FunctionCallback<Object>() {
                @Override
                public void done(Object result, ParseException error) {
                    HLLog.Log("[hl_gp_iap_verify] result:" + (null != error ? error.getMessage() : result));
                    int nResult = (null == error && result instanceof Number) ? ((Number) result).intValue() : VERIFY_RETRY_LATER;
                    GooglePlayBillingManager.OnVerifyOrder(nResult, info.getSku(), info);
                }
            });
        } catch (Exception e) {
            HLLog.Error("[hl_gp_iap_verify] " + e);
            GooglePlayBillingManager.OnVerifyOrder(VERIFY_RETRY_LATER, info.getSku(), info);
        }
    }
}
