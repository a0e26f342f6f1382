/*
 * Tests in-app billing through GooglePlayBillingManager against a fake IabHelper store, in which
 * setUp stocks only DIA1. Server answers (ping and verify) come through the main looper and show
 * up in the log, so idleUntilLogged polls ShadowLog for them. consumed picks the ConsumePurchase
 * calls out of the native call record to show which purchases were consumed.
 */
package com.obsavik.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.TextView;

import com.obsavik.billing_util.IabHelper;
import com.obsavik.billing_util.Purchase;
import com.obsavik.happymall.MainActivity;
import com.obsavik.host.ShadowNativeMain;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** In-app purchases through GooglePlayBillingManager, IAPChecker and the Parse server. */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    private static final String DIA1 = "com.obsavik.happymall.dia1";
    /**
     * Never stocked, so it has no price.
     */
    private static final String DIA2 = "com.obsavik.happymall.dia2";
    private MainActivity activity;

    @Before
    public void setUp() {
        ShadowNativeMain.reset();
        // Empties the fake store, so only the products and purchases set up by this test exist.
        IabHelper.clearStore();
        IabHelper.stockProduct(DIA1, "$0.99");
        GooglePlayBillingManager.Release(); // an earlier test's activity was never destroyed
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper (where Parse answers) until a log line holds text. */
    private static void idleUntilLogged(String text) throws InterruptedException {
        // Up to 400 rounds with 50 ms sleeps, about 20 seconds, because the server answers over
        // the network.
        for (int n = 0; n < 400; n++) {
            idle();
            for (ShadowLog.LogItem item : ShadowLog.getLogs())
                if (item.msg.contains(text)) {
                    // One more idle, so work posted right after the logged line has also run.
                    idle();
                    return;
                }
            Thread.sleep(50);
        }
        fail("never logged: " + text);
    }

    private static List<String> consumed() {
        List<String> r = new ArrayList<>();
        for (String c : ShadowNativeMain.calls())
            if (c.startsWith("ConsumePurchase"))
                r.add(c);
        return r;
    }

    @Test
    public void startQueriesNativeProductsWithNativeKey() {
        List<String> calls = ShadowNativeMain.calls();
        // Setup asks native for the public key and the item list (argument 1) before querying the
        // store.
        assertTrue(calls.contains("GetGooglePlayPublicKey()"));
        assertTrue(calls.contains("GetGooglePlayItemString(1)"));
        assertTrue(GooglePlayBillingManager.IsProductInformationQueried());
        assertEquals("$0.99", GooglePlayBillingManager.GetProductPrice(DIA1));
        assertNull(GooglePlayBillingManager.GetProductPrice(DIA2));
    }

    @Test
    public void purchasePingsServerThenEndsUnpaid() throws Exception {
        GooglePlayBillingManager.TryPurchase(DIA1);
        // The ping returns result 0 first, and then the flow ends without payment and consumes
        // nothing.
        idleUntilLogged("[hl_gp_iap_ping] result:0");
        idleUntilLogged("Purchase flow for " + DIA1 + " ended unpaid");
        assertTrue(consumed().isEmpty());
    }

    @Test
    public void ownedPurchasesAreConsumedWithoutCreditUnlessVerified() throws Exception {
        // Two owned purchases, one per product, with different second arguments.
        Purchase bought = IabHelper.ownPurchase(DIA1, 0);
        Purchase canceled = IabHelper.ownPurchase(DIA2, 1);
        GooglePlayBillingManager.Release();
        GooglePlayBillingManager.Initialize(activity);
        GooglePlayBillingManager.QueryPurchasedProducts(); // before setup has ended
        // The verify result still arrives, so the query made before setup ended is carried out,
        // not dropped.
        idleUntilLogged("[hl_gp_iap_verify] result:1");
        assertTrue(consumed().isEmpty());

        Purchase kept = IabHelper.ownPurchase(DIA2, 0);
        GooglePlayBillingManager.OnVerifyOrder(2, DIA2, kept);
        idle();
        // Only a purchase still owned can be credited: the two replayed ones were consumed.
        GooglePlayBillingManager.OnVerifyOrder(0, DIA1, bought);
        GooglePlayBillingManager.OnVerifyOrder(0, DIA2, canceled);
        // The single expected ConsumePurchase comes from this call, the only one for a purchase
        // still owned.
        GooglePlayBillingManager.OnVerifyOrder(0, DIA2, kept);
        idle();
        assertEquals("[ConsumePurchase(" + DIA2 + ")]", consumed().toString());
    }

    @Test
    public void receivedDiamondsDialog() {
        // Arguments are message, title and button text, in that order.
        GooglePlayBillingManager.DisplayReceivedDiamonds("You got 10", "Thanks", "OK");
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Thanks", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("You got 10", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        Button ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("OK", ok.getText().toString());
        // Pressing the positive button dismisses the dialog once the looper has run.
        ok.performClick();
        idle();
        assertFalse(dialog.isShowing());
    }
}
