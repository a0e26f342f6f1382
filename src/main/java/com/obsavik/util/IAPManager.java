/*
 * Bridges in-app billing between native code and an IabHelper. queryProductInformation sets up the
 * helper on first use, queries SKU details, caches the Inventory, reports id/price JSON, and then
 * replays purchases that are owned but not yet consumed. tryPurchase pings the server through
 * IAPChecker and launches the purchase flow with request code 4114; its result only arrives if the
 * host activity forwards onActivityResult. New and replayed purchases both pass through
 * OnPurchaseProduct for verification and consumption. Results reach native code as an integer code
 * plus product id on the OpenGL thread. The helper, the inventory and the restore flag are static
 * state shared by all calls, and Release clears the helper and the inventory.
 */
package com.obsavik.util;

import android.app.Activity;
import android.content.Intent;

import com.obsavik.util.billing_util.IabHelper;
import com.obsavik.util.billing_util.IabResult;
import com.obsavik.util.billing_util.Inventory;
import com.obsavik.util.billing_util.Purchase;
import com.obsavik.util.billing_util.SkuDetails;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAPManager
{
    /**
     * Set only after startSetup succeeds, and only setupIabHelp assigns it, so tryPurchase works
     * only after queryProductInformation has run once. While it is null, tryPurchase reports 2003
     * at once.
     */
    private static IabHelper s_cHelper;
    /**
     * Holds the last successful SKU-details query. While it is non-null, queryProductInformation
     * answers from it without querying again, whatever ids are passed.
     */
    private static Inventory s_cInventory;
    /**
     * Keeps inventory queries from queryIncompletePurchase from overlapping: it is set just before
     * the query starts and cleared in the query's listener.
     */
    private static boolean s_RestoringPurchasedProducts;


    /**
     * Routes one purchase. An empty order id is treated as a test purchase and skips server
     * verification; otherwise IAPChecker.Verify must report 0 before the purchase is consumed.
     * Failures report 2005 (no activity or helper) or 2009 (verification failed), each with a null
     * product id.
     */
    private static void OnPurchaseProduct(final Purchase cPur)
    {
        HLLog.Log("[OnPurchaseProduct]");
        Activity cActivity = NativeMain.GetMainActivity();
        if(cActivity == null || s_cHelper == null)
        {
            performTryPurchaseCallback(2005, null);
            return;
        }

        if (cPur.getOrderId().isEmpty())
        {
            HLLog.Log("empty test purchases");

            // test purchase
            int purchaseResultCode = 200;
            // Debug builds consume test purchases through the normal path, so native code receives
            // 200 and the SKU. Release builds consume them with no listener, so native code gets
            // no callback for a successful consume.
            if (NativeMain.IsDebug())
            {
                OnPurchaseProductConsume(cPur, purchaseResultCode);
            }
            else
            {
                HLLog.Error("test purchase is consumed without rewards");
                NativeMain.GetMainActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            s_cHelper.consumeAsync(cPur, null);
                        }
                        catch (IabHelper.IabAsyncInProgressException e)
                        {
                            HLLog.Error("Error consuming test purchase because another async operation in progress.");
                            // When another async operation blocks this consume, the purchase goes
                            // through the normal consume path, which calls consumeAsync again on
                            // the UI thread. The 2007 is only logged there.
                            OnPurchaseProductConsume(cPur, 2007);
                        }
                    }
                });
            }
            return;
        }

        HLLog.Log("Verifying order: " + cPur.getOrderId());
        IAPChecker.Verify(cPur, new IAPChecker.VerifyOrderCallbackInterface()
        {
            @Override
            public void OnVerifyOrderCallback (int nResultCode, final Purchase p) {
                if (nResultCode != 0) {
                    HLLog.Error("error in verify order: " + nResultCode);
                    performTryPurchaseCallback(2009, null);
                } else {
                    OnPurchaseProductConsume(cPur, 200);
                }
            }
        });
    }


    /**
     * Consumes the purchase on the UI thread, which makes it buyable again. Native code then
     * receives 200 with the SKU on success, 2005 if the consume fails, or 2011 if consumeAsync
     * throws. kResultCode only appears in the log, and the success callback always carries 200.
     */
    private static void OnPurchaseProductConsume(final Purchase cPurchase, final int kResultCode)
    {
        final String productID = cPurchase.getSku();

        NativeMain.GetMainActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    HLLog.Log("[OnPurchaseProductConsume] consuming " + productID);
                    s_cHelper.consumeAsync(cPurchase, new IabHelper.OnConsumeFinishedListener()
                    {
                        @Override
                        public void onConsumeFinished(Purchase purchase, IabResult result)
                        {
                            if (result.isSuccess())
                            {
                                HLLog.Log("Order " + productID + " consumed! nErrorCode: " + kResultCode);
                                performTryPurchaseCallback(200, productID);
                            }
                            else
                            {
                                HLLog.Error("purchase consume failure!:" + result);
                                performTryPurchaseCallback(2005, null);
                            }
                        }
                    });
                }
                catch (Exception e)
                {
                    HLLog.Error("consumeAsync error:" + e.getMessage());
                    e.printStackTrace();
                    performTryPurchaseCallback(2011, null);
                }
            }
        });
    }






    /**
     * disposeWhenFinished lets a pending async helper operation complete before teardown. Clearing
     * the inventory forces the next queryProductInformation to set up the helper and query again.
     */
    public static void Release()
    {
        if(s_cHelper != null)
        {
            s_cHelper.disposeWhenFinished();
            s_cHelper = null;
        }
        s_cInventory = null;
    }


    /**
     * Implemented in native code. The returned key is passed to the IabHelper constructor in
     * setupIabHelp.
     */
    public native static String getPublicLicenseKey();


    /**
     * Builds an array such as [{"id":"a","price":"$0.99"}] from every SkuDetails in the cached
     * inventory, in the inventory's order. It requires s_cInventory to be non-null and returns
     * null only when a JSON put throws.
     */
    private static JSONArray getSkuDetailsAsJson()
    {
        try
        {
            JSONArray cArr = new JSONArray();

            List<SkuDetails> cProductDetailList = s_cInventory.getAllSkuDetails();
            for(int i=0; i< cProductDetailList.size(); i++)
            {
                JSONObject mItemObj = new JSONObject();

                SkuDetails cProductDetail = cProductDetailList.get(i);

                mItemObj.put("id", cProductDetail.getSku());
                mItemObj.put("price", cProductDetail.getPrice());
                cArr.put(mItemObj);
            }

            return cArr;
        } catch (JSONException e)
        {
            return null;
        }
    }


    /**
     * Must be called from the host activity's onActivityResult. Only request code 4114, the code
     * tryPurchase launches with, is handed to the helper; true means the helper consumed the
     * result.
     */
    public static boolean onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Pass on the activity result to the helper for handling
        if(s_cHelper != null && requestCode == 4114)
        {
            return s_cHelper.handleActivityResult(requestCode, resultCode, data);
        }
        return false;
    }


    /**
     * Posts to the OpenGL thread so that native code receives the result on its own thread,
     * whichever thread the billing listener ran on.
     */
    public static void performQueryProductInformationCallback(final int nErrorCode, final String strResult)
    {
        NativeMain.runOnOpenglThread(new Runnable()
        {
            @Override
            public void run()
            {
                queryProductInformationCallbackNative(nErrorCode, strResult);
            }
        });
    }


    public native static void queryProductInformationCallbackNative(int nErrorCode, String strResult);


    /**
     * Makes the same thread hop for purchase results. strProductID is non-null only on the success
     * path, where the code is 200.
     */
    public static void performTryPurchaseCallback(final int nErrorCode, final String strProductID)
    {
        NativeMain.runOnOpenglThread(new Runnable()
        {
            @Override
            public void run()
            {
                tryPurchaseCallbackNative(nErrorCode, strProductID);
            }
        });
    }


    /**
     * Replays purchases the store still reports as owned through OnPurchaseProduct, so they are
     * verified and consumed. It returns silently while a previous query is running or when billing
     * is not set up.
     */
    private static void queryIncompletePurchase()
    {
        // make sure we're done processing the previous query
        if(s_RestoringPurchasedProducts){
            HLLog.Log("Still querying purchased products (previous request in progress)!");
            return;
        }
        if(s_cHelper == null || NativeMain.GetMainActivity() == null)
        {
            HLLog.Error("QueryPurchasedProducts Error!");
            return;
        }

        try
        {
            if(s_cHelper == null)
            {
                return;
            }
            s_RestoringPurchasedProducts = true;
            // Uses the form without SKUs, which returns owned purchases. Each purchase is handed
            // to OnPurchaseProduct in turn, so each can produce its own purchase callback to
            // native code.
            s_cHelper.queryInventoryAsync(new IabHelper.QueryInventoryFinishedListener()
            {
                public void onQueryInventoryFinished(IabResult result, Inventory inventory)
                {
                    // Cleared before the failure check, so a failed query does not leave the guard
                    // set and block later restores.
                    s_RestoringPurchasedProducts = false;

                    if(result.isFailure()) {
                        HLLog.Error("Error querying purchased products");
                        return;
                    }

                    List<Purchase> cCachedProducts = inventory.getAllPurchases();
                    int nNum = cCachedProducts.size();

                    HLLog.Log("Query Purchase Num:" + nNum);

                    for(int i=0; i < nNum; i++)
                    {
                        Purchase cPurchase = cCachedProducts.get(i);
                        OnPurchaseProduct(cPurchase);
                    }

                    s_RestoringPurchasedProducts = false;
                }
            });
        }
        catch (Exception e)
        {
            HLLog.Error("QueryPurchasedProducts error:" + e.getMessage());
        }
    }


    /**
     * Checks run in this order. Null or empty input answers 200 with "[]". A cached inventory is
     * reused. A missing helper triggers setup before the query, and a failed or throwing setup
     * reports 300.
     */
    public static void queryProductInformation(final String[] strProductIds)
    {
        HLLog.Log("query product information");

        // nothing to query
        if(strProductIds == null || strProductIds.length == 0)
        {
            performQueryProductInformationCallback(200, "[]");
            return;
        }

        // reuse the cached inventory
        if(s_cInventory != null) {
            JSONArray jsonArr = getSkuDetailsAsJson();
            if (jsonArr != null) {
                performQueryProductInformationCallback(200, jsonArr.toString());
            } else {
                HLLog.Error("no products despite already queried");
                // 311 means the cached inventory exists but building its JSON threw.
                performQueryProductInformationCallback(311, null);
            }
            return;
        }

        if(s_cHelper == null)
        {
            try
            {
                setupIabHelp(new IabHelper.OnIabSetupFinishedListener()
                {
                    @Override
                    public void onIabSetupFinished(IabResult result)
                    {
                        if (result.isSuccess() == false)
                        {
                            HLLog.Error("queryProductInformation:" + result.toString());
                            performQueryProductInformationCallback(300, null);
                        }
                        else
                        {
                            queryProductInformationInteral(strProductIds);
                        }
                    }
                });
            }
            catch(Exception e)
            {
                HLLog.Error(e.toString());
                performQueryProductInformationCallback(300, null);
            }
        }
        else
        {
            queryProductInformationInteral(strProductIds);
        }
    }


    /**
     * Queries details for the requested ids on the UI thread. On success it caches the inventory,
     * reports the JSON, and then schedules queryIncompletePurchase. On failure it clears the cache
     * and reports 2001, or reports 2007 if another async helper call is already running.
     */
    private static void queryProductInformationInteral(final String[] strProductIds)
    {
        if(s_cHelper == null || NativeMain.GetMainActivity() == null)
        {
            HLLog.Error("no helper!?");
            performQueryProductInformationCallback(300, null);
            return;
        }

        // Arrays.asList gives a fixed-size view backed by the caller's array.
        final List cProductList = Arrays.asList(strProductIds);


        NativeMain.GetMainActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    s_cHelper.queryInventoryAsync(true, cProductList, new IabHelper.QueryInventoryFinishedListener()
                    {
                        public void onQueryInventoryFinished(IabResult result, Inventory inventory)
                        {
                            if (result.isFailure())
                            {
                                HLLog.Error("Error querying for products 2:" + result.getMessage());
                                s_cInventory = null;
                                performQueryProductInformationCallback(2001, null);
                            }
                            else
                            {
                                s_cInventory = inventory;

                                Activity cActivity = NativeMain.GetMainActivity();
                                // If the activity is gone, the inventory stays cached, but no
                                // callback is sent and no restore runs.
                                if(cActivity == null)
                                {
                                    return;
                                }

                                JSONArray jsonArr = getSkuDetailsAsJson();
                                if(jsonArr != null)
                                {
                                    performQueryProductInformationCallback(200, jsonArr.toString());
                                }
                                else
                                {
                                    HLLog.Error("failed to get products from sku");
                                    performQueryProductInformationCallback(311, null);
                                }

                                // query incomplete purchases
                                cActivity.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        queryIncompletePurchase();
                                    }
                                });
                            }
                        }
                    });
                }
                catch (IabHelper.IabAsyncInProgressException e)
                {
                    HLLog.Error("Error query product information internal because another async operation in progress.");
                    performQueryProductInformationCallback(2007, null);
                }
            }
        });
    }


    /**
     * Reports success at once when a helper already exists. Otherwise it creates a helper and
     * stores it in s_cHelper only after startSetup succeeds, so a failed setup leaves billing
     * unset and the next query retries. cCallback runs once, with the setup result.
     */
    private static void setupIabHelp(final IabHelper.OnIabSetupFinishedListener cCallback)
    {
        if(s_cHelper != null){
            // Builds a synthetic result so that callers follow the same path as after a fresh
            // setup.
            cCallback.onIabSetupFinished(new IabResult(0, "OK"));
            return;
        }
        final IabHelper cHelperF = new IabHelper(NativeMain.GetMainActivity(), getPublicLicenseKey());
        cHelperF.startSetup(new IabHelper.OnIabSetupFinishedListener()
        {
            public void onIabSetupFinished(IabResult result)
            {
                if (!result.isSuccess())
                {
                    HLLog.Error("Problem setting up In-app Billing: " + result);
                    s_cHelper = null; // set back to null
                }
                else
                {
                    s_cHelper = cHelperF;
                }

                cCallback.onIabSetupFinished(result);
            }
        });
    }


    public native static void tryPurchaseCallbackNative(int nErrorCode, String strProductID);


    /**
     * Requires a ready helper, otherwise it reports 2003. A failed server ping reports 21007. The
     * helper and activity are checked again after the ping and once more on the UI thread, because
     * Release or activity teardown can happen in between. A completed flow is passed to
     * OnPurchaseProduct for verification and consumption.
     */
    public static void tryPurchase(final String strProductId)
    {
        if(s_cHelper == null)
        {
            performTryPurchaseCallback(2003, null);
            return;
        }

        IAPChecker.PingServer(new IAPChecker.PingCallbackInterface()
        {
            @Override
            public
            void OnPingCallback(boolean bPingOk)
            {
                if (bPingOk == false)
                {
                    performTryPurchaseCallback(21007, null);
                    return;
                }

                if(s_cHelper == null || NativeMain.GetMainActivity() == null)
                {
                    HLLog.Log("Try purchase failed because iabHelper or master is null!");
                    performTryPurchaseCallback(2005, null);
                    return;
                }

                NativeMain.GetMainActivity().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            if(s_cHelper == null)
                            {
                                performTryPurchaseCallback(2005, null);
                                return;
                            }

                            HLLog.Log("buying: \"" + strProductId + "\"");
                            // The request code must match the one checked in onActivityResult;
                            // otherwise the flow's result never reaches this listener.
                            s_cHelper.launchPurchaseFlow(NativeMain.GetMainActivity(), strProductId, 4114,
                            new IabHelper.OnIabPurchaseFinishedListener()
                            {
                                @Override
                                public void onIabPurchaseFinished(IabResult result, Purchase info)
                                {
                                    Activity cActivity = NativeMain.GetMainActivity();
                                    if(cActivity == null)
                                    {
                                        performTryPurchaseCallback(2005, null);
                                        return;
                                    }

                                    if (result.isFailure())
                                    {
                                        HLLog.Error("Error purchasing: " + result);
                                        performTryPurchaseCallback(2005, null);
                                        return;
                                    }

                                    HLLog.Log("PurchaseFlow complete:" + info.getSku());

                                    Purchase cPur = info;

                                    OnPurchaseProduct(cPur);
                                }
                            });
                        }
                        catch (Exception e)
                        {
                            HLLog.Error("Try Purchase Failed:" + e.getMessage());
                            performTryPurchaseCallback(2005, null);
                        }
                    }
                }
                );
            }

        });
    }
}
