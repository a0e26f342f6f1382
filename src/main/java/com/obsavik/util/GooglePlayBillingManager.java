/*
 * Handles Play in-app billing through a static IabHelper, tied to the MainActivity passed to
 * Initialize. Initialize starts the helper's setup asynchronously, then loads the product details
 * listed by NativeMain into s_cInventory for price lookups. A purchased-products query made before
 * setup finishes is held in a flag and run once the details arrive. A purchase first goes to
 * IAPChecker.PingServer. OnPingServerResult then launches the purchase flow, OnPurchaseProduct
 * sends the result to IAPChecker.Verify, and OnVerifyOrder decides whether to consume the purchase
 * and credit the product through NativeMain.
 */
package com.obsavik.util;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.obsavik.billing_util.IabHelper;
import com.obsavik.billing_util.IabResult;
import com.obsavik.billing_util.Inventory;
import com.obsavik.billing_util.Purchase;
import com.obsavik.billing_util.SkuDetails;
import com.obsavik.happymall.MainActivity;
import com.obsavik.happymall.R;

import java.util.ArrayList;
import java.util.List;

public class GooglePlayBillingManager {
    private static MainActivity s_cMaster = null;
    private static IabHelper s_cHelper = null;
    private static Inventory s_cInventory = null;
    /**
     * Set when purchased products are requested before the helper exists. QueryItemsAvailable
     * clears it and runs the deferred query.
     */
    private static boolean s_cQueryPurchasedProducts = false;

    public static void Initialize(MainActivity cMaster) {

        s_cMaster = cMaster;
        s_cHelper = null;
        s_cQueryPurchasedProducts = false;

        RequeryProductInformation();
    }

    /**
     * Without a helper, the query is deferred instead of dropped. It runs after setup and the
     * product-details query succeed.
     */
    public static void QueryPurchasedProducts(){
        if (null != s_cMaster) {

            if (null == s_cHelper) {
                s_cQueryPurchasedProducts = true;
            } else {
                QueryPurchasedProductsInternal();
            }
        }
    }

    public static void QueryPurchasedProductsInternal(){
        if (null != s_cHelper && null != s_cMaster) {
            try	{
                s_cMaster.runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            if (null != s_cHelper) {
                                s_cHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener() {

                                    @Override
                                    public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                                        // Every owned purchase is passed to OnPurchaseProduct, so
                                        // unconsumed purchases left from earlier sessions are
                                        // verified or consumed again.
                                        if (!result.isFailure() && null != s_cMaster) {
                                            final List<Purchase> cPurchases = inv.getAllPurchases();
                                            int nPurchaseNum = cPurchases.size();

                                            for (int nIndex = 0; nPurchaseNum > nIndex; ++nIndex) {
                                                Purchase cPurchase = cPurchases.get(nIndex);

                                                OnPurchaseProduct(cPurchase);
                                            }
                                        }
                                    }
                                });
                            }
                        } catch (Exception e) {}
                    }});
            } catch (Exception e) {}
        }
    }

    public static void RequeryProductInformation() {
        // Does nothing once details are cached. If setup failed earlier, the helper is still null,
        // so calling again retries setup from the start.
        if (null == s_cInventory) {
            if (null == s_cHelper) {
                try {
                    final IabHelper cHelperF = new IabHelper(s_cMaster, NativeMain.GetGooglePlayPublicKey());

                    cHelperF.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                        public void onIabSetupFinished(IabResult result) {
                            if (null != s_cMaster) {
                                if (!result.isSuccess())
                                    s_cHelper = null;
                                else {
                                    // The helper becomes visible to other methods only after setup
                                    // succeeds, so a half-configured helper is never used.
                                    s_cHelper = cHelperF;

                                    QueryItemsAvailable();
                                }
                            }
                        }
                    });
                } catch (Exception e) {}
            } else {
                QueryItemsAvailable();
            }
        }
    }

    private static void QueryItemsAvailable() {
        if (null != s_cHelper) {
            try {
                int nProductNum = NativeMain.GetGooglePlayItemNum();
                // With zero products no query runs, so s_cInventory stays null and any deferred
                // purchased-products query never runs.
                if (0 != nProductNum) {
                    List<String> cProductList = new ArrayList<String>();

                    for (int nIndex = 0; nProductNum > nIndex; ++nIndex) {
                        cProductList.add(NativeMain.GetGooglePlayItemString(nIndex));
                    }
                    // The true argument asks for details of the listed product IDs, which
                    // GetProductPrice reads later.
                    s_cHelper.queryInventoryAsync(true, cProductList, new IabHelper.QueryInventoryFinishedListener() {
                        public void onQueryInventoryFinished(IabResult result, Inventory inv) {
                            if (null != s_cMaster) {
                                if (result.isFailure()){
                                    s_cInventory = null;
                                }
                                else{
                                    s_cInventory = inv;

                                    if (s_cQueryPurchasedProducts)
                                    {
                                        s_cQueryPurchasedProducts = false;
                                        QueryPurchasedProductsInternal();
                                    }
                                }
                            }
                        }
                    });
                }
            }
            catch (Exception e){}
        }
    }

    /**
     * Clearing s_cMaster makes any callbacks still pending return early, because each one checks
     * it first.
     */
    public static void Release(){
        s_cMaster = null;
        if (null != s_cHelper) {
            s_cHelper.dispose();
            s_cHelper = null;
        }

        s_cInventory = null;
    }

    public static boolean IsProductInformationQueried(){
        return null != s_cInventory;
    }

    /**
     * Returns null when details have not loaded or the ID is not in the inventory.
     */
    public static String GetProductPrice(String szProductID) {
        String szResult = null;
        if (null != s_cInventory){

            SkuDetails cSKU = s_cInventory.getSkuDetails(szProductID);
            if (null != cSKU)
                szResult = cSKU.getPrice();
        }
        return szResult;
    }

    private static void OnPurchaseProduct(Purchase info) {
        if (null != s_cMaster && null != s_cHelper) {
            int nPurchaseState = info.getPurchaseState();
            // Purchase state 0 goes to server verification. Any other state is consumed with a
            // null product ID, so nothing is credited.
            if (0 != nPurchaseState){
                ConsumeAsyncPurchase(info, null);
            }
            else{

                IAPChecker.Verify(info);
            }
        }
    }

    private static void ConsumeAsyncPurchase(final Purchase info, final String szProductID) {
        if (null != s_cHelper && null != s_cMaster) {
            s_cMaster.runOnUiThread(new Runnable() {
                public void run() {
                    if (null != s_cHelper && null != s_cMaster) {
                        s_cHelper.consumeAsync(info, new IabHelper.OnConsumeFinishedListener() {
                            public void onConsumeFinished(Purchase purchase, IabResult result) {
                                // Credits the product only when the consume succeeds and a product
                                // ID was given.
                                if (result.isSuccess() && szProductID != null) {
                                    NativeMain.ConsumePurchase(szProductID);
                                }
                            }
                        });
                    }
                }
            });
        }
    } 

    /**
     * Result 2 leaves the purchase unconsumed. Result 0 consumes it and credits szProductID. Any
     * other value consumes it without credit. For example, nResult 1 consumes it and passes null,
     * so NativeMain.ConsumePurchase is not called.
     */
    public static void OnVerifyOrder(int nResult, String szProductID, Purchase info){
        if (null != s_cHelper && null != s_cMaster) {
            if (2 != nResult) {
                ConsumeAsyncPurchase(info, 0 != nResult ? null : szProductID);
            }
        }
    }


    public static void TryPurchase(String szProductID) {
        IAPChecker.PingServer(szProductID);
    }

    public static void OnPingServerResult(boolean bPingSuccess, final String szProductID){
        if (null == s_cHelper || null == s_cMaster) {
            HLLog.Log("Error!");
        } else if (bPingSuccess) {
            s_cMaster.runOnUiThread(new Runnable() {
                public void run() {
                    try {
                        if (null != s_cHelper) {
                            // 10001 is the request code that handleActivityResult matches. The
                            // UDID is passed as the purchase payload.
                            s_cHelper.launchPurchaseFlow(s_cMaster, szProductID, 10001, new IabHelper.OnIabPurchaseFinishedListener() {
                                public void onIabPurchaseFinished(IabResult result, Purchase info) {
                                    if (null != s_cMaster && !result.isFailure()) {
                                        OnPurchaseProduct(info);
                                    }
                                }
                            }, UrlManager.GetUDID());
                        }
                    } catch (Exception e) {}
                }});
        }
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (null != s_cHelper) {
            // The helper must see the purchase activity's result, or the purchase listener never
            // fires.
            s_cHelper.handleActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows a one-button dialog on the UI thread with the given texts. The button only dismisses
     * it.
     */
    public static void DisplayReceivedDiamonds(String szMsg,String szTitle, String szOK) {
        if (null != s_cMaster) {
            final String szMsgF = szMsg;
            final String szTitleF = szTitle;
            final String szOKF = szOK;

            s_cMaster.runOnUiThread(new Runnable() {
                public void run() {
                    if (null != s_cMaster) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(s_cMaster, R.style.AppCompatAlertDialogStyle);
                        alertDialogBuilder.setTitle(szTitleF);
                        alertDialogBuilder.setMessage(szMsgF);
                        alertDialogBuilder.setPositiveButton(szOKF, new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }
                        );

                        AlertDialog alertDialog = alertDialogBuilder.create();
                        alertDialog.show();
                    }
                }
            });
        }
    }
}
