package com.obsavik.billing_util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the billing helper IabHelper (com.obsavik.billing_util), the client of the store's
 * billing service. This store takes no payment: setup succeeds, a purchase flow ends unpaid, and
 * its products and owned purchases are only those that a test gives it through stockProduct and
 * ownPurchase. Listeners are called later on the main thread, as the real helper's are, and no
 * more once the helper is disposed.
 */
public class IabHelper {
    static final int RESPONSE_OK = 0;
    static final int RESPONSE_USER_CANCELED = 1;
    static final int RESPONSE_ITEM_NOT_OWNED = 8;

    private static final String TAG = "IabHelper";

    // The store: its products' prices by SKU, and the purchases the user owns.
    private static final Map<String, String> s_cPrices = new HashMap<>();
    private static final List<Purchase> s_cOwned = new ArrayList<>();

    private final Handler m_cHandler = new Handler(Looper.getMainLooper());
    private boolean m_bDisposed = false;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    /** For tests only: the store lists the product at the given price. */
    public static void stockProduct(String szSku, String szPrice) {
        synchronized (s_cOwned) {
            s_cPrices.put(szSku, szPrice);
        }
    }

    /** For tests only: the user owns a purchase of the product in the given state (0 purchased). */
    public static Purchase ownPurchase(String szSku, int nPurchaseState) {
        Purchase cPurchase = new Purchase(szSku, nPurchaseState);
        synchronized (s_cOwned) {
            s_cOwned.add(cPurchase);
        }
        return cPurchase;
    }

    /** For tests only: the store lists nothing and the user owns nothing. */
    public static void clearStore() {
        synchronized (s_cOwned) {
            s_cPrices.clear();
            s_cOwned.clear();
        }
    }

    /** The store signs nothing, so the key that would check its signatures is not kept. */
    public IabHelper(Context ctx, String base64PublicKey) {
    }

    private void post(final Runnable r) {
        m_cHandler.post(new Runnable() {
            public void run() {
                if (!m_bDisposed)
                    r.run();
            }
        });
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            public void run() {
                listener.onIabSetupFinished(new IabResult(RESPONSE_OK));
            }
        });
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    /** Finds the owned purchases and, with querySkuDetails, the listed ones of moreSkus. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    final QueryInventoryFinishedListener listener) {
        post(new Runnable() {
            public void run() {
                Inventory cInventory = new Inventory();
                synchronized (s_cOwned) {
                    for (Purchase cPurchase : s_cOwned)
                        cInventory.addPurchase(cPurchase);
                    if (querySkuDetails && null != moreSkus) {
                        for (String szSku : moreSkus) {
                            if (s_cPrices.containsKey(szSku))
                                cInventory.addSkuDetails(szSku, new SkuDetails(s_cPrices.get(szSku)));
                        }
                    }
                }
                listener.onQueryInventoryFinished(new IabResult(RESPONSE_OK), cInventory);
            }
        });
    }

    /** Nothing is paid: the flow ends as if the buyer left the store's screen. */
    public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
                                   final OnIabPurchaseFinishedListener listener, String extraData) {
        post(new Runnable() {
            public void run() {
                Log.i(TAG, "Purchase flow for " + sku + " ended unpaid");
                listener.onIabPurchaseFinished(new IabResult(RESPONSE_USER_CANCELED), null);
            }
        });
    }

    /** This store's flow opens no screen, so no activity result is its own. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Succeeds, and the purchase is owned no more, when the user owns it. */
    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        post(new Runnable() {
            public void run() {
                int nResponse = RESPONSE_ITEM_NOT_OWNED;
                synchronized (s_cOwned) {
                    for (Iterator<Purchase> it = s_cOwned.iterator(); it.hasNext(); ) {
                        if (it.next().getToken().equals(purchase.getToken())) {
                            it.remove();
                            nResponse = RESPONSE_OK;
                            break;
                        }
                    }
                }
                listener.onConsumeFinished(purchase, new IabResult(nResponse));
            }
        });
    }

    public void dispose() {
        m_bDisposed = true;
    }
}
