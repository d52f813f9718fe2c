/*
 * Robolectric tests of paying a fee from Fees_Act, with student 101 signed in before each test.
 * clickPay taps Pay on row 1, the bus fee with 4500 due. Harness.pay then runs the gateway's
 * PayActivity with the intent Fees_Act started and feeds its result back. A paid answer must open
 * the receipt and clear mer_txns; an unpaid one must toast and relaunch the screen; offline must
 * start nothing.
 */
package com.pridevio.Capstone_School;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.atom.mobilepaymentsdk.PayActivity;
import com.pridevio.Capstone_School.activities.FeeReceiptActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    @Rule
    public final Harness harness = new Harness();

    @Before
    public void signIn() {
        Harness.signIn("101", "");
    }

    @Test
    public void aPaidFeeShowsTheReceiptAndThenShowsPaid() throws Exception {
        Fees_Act activity = Harness.launch();
        Harness.clickPay(activity, 1);
        // Before the gateway answers, a pending record beginning with the signed-in parent's email
        // is kept in mer_txns.
        assertTrue(activity.prefs.getString("mer_txns", "").startsWith("[asha.parent@example.com"));
        // This makes PayActivity answer with success for this test only; Harness.after sets paid
        // back to false.
        PayActivity.paid = true;
        Harness.pay(activity);

        Intent receipt = shadowOf(activity).getNextStartedActivity();
        assertEquals(FeeReceiptActivity.class.getName(), receipt.getComponent().getClassName());
        FeeReceiptActivity screen = Robolectric.buildActivity(FeeReceiptActivity.class, receipt).setup().get();
        assertEquals("FEE RECEIPT", screen.getSupportActionBar().getTitle());
        // The receipt shows the invoice_id extra that Fees_Act put in the intent.
        assertEquals("Invoice No: 1001", ((TextView) screen.findViewById(R.id.invoice_id)).getText().toString());
        assertTrue(activity.isFinishing());
        // An empty string, not a missing key, shows the pending record was cleared rather than
        // removed.
        assertEquals("", activity.prefs.getString("mer_txns", null));
        // A fresh launch reads the server again, so the bus fee's balance of 0 shows the payment
        // was confirmed there.
        assertEquals("Bus Fee/ Term 1 | Due: 10-07-2021 | Total: 6000 | Balance: 0 | Paid",
                Harness.rows(Harness.launch()).get(1));
    }

    @Test
    public void anUnpaidAnswerSaysSoAndReloadsTheScreen() throws Exception {
        Fees_Act activity = Harness.launch();
        Harness.clickPay(activity, 1);
        // paid is false here, so the gateway answers with f_code "F".
        Harness.pay(activity);

        assertEquals("Transaction failed / Cancelled by You", ShadowToast.getTextOfLatestToast());
        // The unpaid path restarts Fees_Act and finishes the current one.
        assertEquals(Fees_Act.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(FeesActTest.YEAR_8_FEES, Harness.rows(Harness.launch()));
    }

    @Test
    public void payingOfflineAsksForTheConnection() throws Exception {
        Fees_Act activity = Harness.launch();
        // Going offline after launch lets the rows render but makes the Pay tap fail its
        // connectivity check.
        Harness.offline();
        Harness.clickPay(activity, 1);
        assertEquals("Please check your internet connectivity !", ShadowToast.getTextOfLatestToast());
        // No gateway intent is started.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
