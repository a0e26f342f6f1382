package com.obsavik.billing_util;

import org.json.JSONObject;

import java.util.UUID;

/**
 * Stand-in for the billing helper's Purchase (com.obsavik.billing_util): one purchase that the
 * store holds for the user, with the purchase data (the receipt) as the store gives it in JSON.
 * This store holds no signing key, so the signature is empty.
 */
public class Purchase {
    private final String m_szSku;
    private final int m_nPurchaseState;
    private final String m_szToken = UUID.randomUUID().toString();
    private final String m_szOriginalJson;

    Purchase(String szSku, int nPurchaseState) {
        m_szSku = szSku;
        m_nPurchaseState = nPurchaseState;
        m_szOriginalJson = "{\"productId\":" + JSONObject.quote(szSku) + ",\"purchaseState\":" + nPurchaseState
                + ",\"purchaseToken\":\"" + m_szToken + "\"}";
    }

    String getToken() {
        return m_szToken;
    }

    public String getSku() {
        return m_szSku;
    }

    /** 0 purchased, 1 canceled, 2 refunded. */
    public int getPurchaseState() {
        return m_nPurchaseState;
    }

    public String getOriginalJson() {
        return m_szOriginalJson;
    }

    public String getSignature() {
        return "";
    }
}
