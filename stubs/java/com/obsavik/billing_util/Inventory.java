package com.obsavik.billing_util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the billing helper's Inventory (com.obsavik.billing_util): what one inventory
 * query found, the owned purchases and the details of the products asked for.
 */
public class Inventory {
    private final Map<String, SkuDetails> m_cSkuDetails = new HashMap<>();
    private final List<Purchase> m_cPurchases = new ArrayList<>();

    void addSkuDetails(String szSku, SkuDetails cDetails) {
        m_cSkuDetails.put(szSku, cDetails);
    }

    void addPurchase(Purchase cPurchase) {
        m_cPurchases.add(cPurchase);
    }

    public SkuDetails getSkuDetails(String szSku) {
        return m_cSkuDetails.get(szSku);
    }

    public List<Purchase> getAllPurchases() {
        return new ArrayList<>(m_cPurchases);
    }
}
