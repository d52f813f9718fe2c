/*
 * Robolectric tests of the loan request and the fee history screen. The loan tests tap Fees_Act's
 * loan button, either typing a mobile number into the dialog or using one already stored in the
 * session. They check the browser intent, the application the server received, the ten-digit check
 * and the retry toast. The history test opens Collections from the fee_history item and checks its
 * list.
 */
package com.pridevio.Capstone_School;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.pridevio.Capstone_School.activities.Collections;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LoanAndHistoryTest {
    @Rule
    public final Harness harness = new Harness();

    /** Taps the loan button and answers the mobile number dialog. */
    private static Fees_Act applyWithMobile(String mobile) throws Exception {
        // The session's mobile is empty here, so the number is typed into the dialog answered
        // below.
        Harness.signIn("101", "");
        Fees_Act activity = Harness.launch();
        activity.loanButton.performClick();
        // This is the dialog the click just showed; Harness.find gives its first EditText, depth
        // first, to type the number into.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) Harness.find(dialog.getWindow().getDecorView(), v -> v instanceof EditText)).setText(mobile);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until the loan requests have reached the server and the browser intent has been
        // started.
        Harness.settle();
        return activity;
    }

    @Test
    public void aLoanIsAppliedForOnTheTotalBalance() throws Exception {
        Fees_Act activity = applyWithMobile("9876543210");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Harness sends https requests to the same server, so the loan page address starts with
        // its base URL.
        assertEquals(Harness.server.baseUrl() + "loan/apply/1", browser.getDataString());
        JSONObject application = Harness.server.loanApplications.get(0);
        // 4500 is student 101's total balance: the bus fee's 4500 plus the paid tuition's 0.
        assertEquals(4500, application.getJSONObject("fee_details").getInt("loan_amount"));
        // The first name is expected without the trailing dot of the stored student name.
        assertEquals("Asha K", application.getJSONObject("student_details").getString("student_first_name"));
    }

    @Test
    public void aLoanFromAndroidOlderThanOStillSendsTheClientCredentials() throws Exception {
        Harness.signIn("101", "9876543210");
        Fees_Act activity = Harness.launch();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to 25 (Android 7.1) only around the click, so the request takes the pre-O
        // path. The finally block restores it so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try {
            activity.loanButton.performClick();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        Harness.settle();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void aRefusedOrFailedLoanRequestClosesTheLoaderAndSaysSo() throws Exception {
        // A five-digit stored mobile makes the first request end in Please Retry. The second click
        // fails because the server is stopped.
        Harness.signIn("101", "98765");
        Fees_Act activity = Harness.launch();
        activity.loanButton.performClick();
        Harness.settle();
        // The progress dialog must be dismissed on both paths, or it would stay over the screen.
        assertFalse(activity.progressDialog.isShowing());
        assertEquals("Please Retry", ShadowToast.getTextOfLatestToast());
        // The reset means the next assertion can only see a toast from the second click.
        ShadowToast.reset();
        Harness.server.stop();
        activity.loanButton.performClick();
        Harness.settle();
        assertFalse(activity.progressDialog.isShowing());
        assertEquals("Please Retry", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aShortMobileNumberIsRefusedBeforeAnyCall() throws Exception {
        // Nine digits is one short of the required ten.
        applyWithMobile("987654321");
        assertEquals("Mobile Number Cannot be Lessthan 10", ShadowToast.getTextOfLatestToast());
        // Loan service requests start with v1/, so a zero count means the check stopped the
        // request before any call.
        assertEquals(0, Harness.server.requests.stream().filter(r -> r.startsWith("v1/")).count());
    }

    @Test
    public void theHistoryItemListsTheCollections() throws Exception {
        Harness.signIn("101", "");
        Fees_Act activity = Harness.launch();
        // fee_history is found among the window's views, and clicking it must start Collections.
        Harness.find(activity.getWindow().getDecorView(), v -> v.getId() == R.id.fee_history).performClick();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Collections.class.getName(), opened.getComponent().getClassName());
        // Robolectric only records the started intent, so the test builds the Collections activity
        // from it here.
        Collections history = Robolectric.buildActivity(Collections.class, opened).setup().get();
        Harness.settle();
        assertEquals("FEE HISTORY", history.getSupportActionBar().getTitle());
        ListView list = history.findViewById(R.id.collections_list);
        // Student 101 has four collections, and index 3 is the last one in the list's three-space
        // format.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals("Invoice 303   09-07-2021   1500", list.getAdapter().getItem(3));
    }
}
