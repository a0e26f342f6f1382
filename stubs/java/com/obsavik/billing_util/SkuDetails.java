package com.obsavik.billing_util;

/**
 * Stand-in for the billing helper's SkuDetails (com.obsavik.billing_util): the store's listing
 * of one product, here its price as the store shows it.
 */
public class SkuDetails {
    private final String m_szPrice;

    SkuDetails(String szPrice) {
        m_szPrice = szPrice;
    }

    public String getPrice() {
        return m_szPrice;
    }
}
