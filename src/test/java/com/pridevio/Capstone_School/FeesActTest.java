/*
 * Robolectric tests of the fee screen Fees_Act, run against the server that Harness starts fresh
 * for each test. Each test signs a student in, launches the app's launcher activity and waits for
 * its requests to finish. It then checks the title, the year spinner, the fee rows as Harness.rows
 * renders them, the loan button and the toasts. Student 101 has fees in two years; student 102 has
 * none.
 */
package com.pridevio.Capstone_School;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.appcompat.app.ActionBar;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FeesActTest {
    /**
     * These are student 101's rows for the last year. The paid tuition row has no Pay button,
     * while the bus fee with 4500 due ends in "Pay".
     */
    static final List<String> YEAR_8_FEES = Arrays.asList(
            "Tuition Fee/ Term 1 | Due: 10-06-2021 | Total: 15000 | Balance: 0 | Paid",
            "Bus Fee/ Term 1 | Due: 10-07-2021 | Total: 6000 | Balance: 4500 | Due | Pay");

    @Rule
    public final Harness harness = new Harness();

    @Test
    public void opensOnTheLastYearWithItsFees() throws Exception {
        Harness.signIn("101", "");
        Fees_Act activity = Harness.launch();
        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals("VIEW FEE", actionBar.getTitle());
        // The home-as-up flag gives the back arrow that theBackArrowLeavesTheScreen taps.
        assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        assertEquals(Arrays.asList("2020-2021", "2021-2022"), activity.yearLabels);
        assertEquals("2021-2022", activity.yearSpinner.getSelectedItem());
        assertEquals(YEAR_8_FEES, Harness.rows(activity));
        assertEquals(View.VISIBLE, activity.loanButton.getVisibility());
        // The loading frame must be hidden once the fees have loaded.
        assertEquals(View.GONE, activity.loadingFrame.getVisibility());
    }

    @Test
    public void saysSoWhenTheServerDoesNotAnswerOrWhenOffline() throws Exception {
        Harness.signIn("101", "");
        // With the server stopped, the POST fails and gives "", which must show Please Retry.
        Harness.server.stop();
        Harness.launch();
        assertEquals("Please Retry", ShadowToast.getTextOfLatestToast());

        Harness.offline();
        Fees_Act activity = Harness.launch();
        assertEquals("Your not connected to internet", ShadowToast.getTextOfLatestToast());
        // When offline, the loan button stays hidden as well as the toast appearing.
        assertEquals(View.GONE, activity.loanButton.getVisibility());
    }

    @Test
    public void pickingAnotherYearListsItsFees() throws Exception {
        Harness.signIn("101", "");
        Fees_Act activity = Harness.launch();
        // Index 0 is 2020-2021, and selecting it must send a fresh fee request, which settle waits
        // for.
        activity.yearSpinner.setSelection(0);
        Harness.settle();
        assertEquals(Arrays.asList(
                "Tuition Fee/ Term 1 | Due: 10-06-2020 | Total: 12000 | Balance: 0 | Paid",
                "Tuition Fee/ Term 2 | Due: 10-11-2020 | Total: 12000 | Balance: 0 | Paid"), Harness.rows(activity));
    }

    @Test
    public void aFirstLoadOfAFullyPaidYearMovesToTheLastYear() throws Exception {
        Harness.signIn("101", "");
        Fees_Act activity = Harness.launch();
        activity.yearSpinner.setSelection(0);
        JSONObject json = new JSONObject().put("school_id", "1").put("student_id", "101").put("academic_year", "7");
        // fetchFeeDetails is called directly for academic year "7" while index 0 is selected. Per
        // the test's name this load is a fully paid year, and the screen must then return to the
        // last year and its rows.
        activity.fetchFeeDetails(json, Harness.server.baseUrl() + "get-fee-details.php", "7", "1");
        Harness.settle();
        assertEquals("2021-2022", activity.yearSpinner.getSelectedItem());
        assertEquals(YEAR_8_FEES, Harness.rows(activity));
    }

    @Test
    public void aStudentWithNoFeesGetsNoDataFoundAndNoLoanButton() throws Exception {
        // Student 102 has no fee rows on the test server.
        Harness.signIn("102", "");
        Fees_Act activity = Harness.launch();
        assertEquals("No Data Found!", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, activity.loanButton.getVisibility());
        assertEquals(0, Harness.rows(activity).size());
        // the empty first load asks for 2021-2022 again
        assertTrue(Harness.server.requests.stream().filter(r -> r.startsWith("get-fee-details.php")).count() >= 2);
    }

    @Test
    public void theBackArrowLeavesTheScreen() throws Exception {
        Harness.signIn("101", "");
        Fees_Act activity = Harness.launch();
        // Clicking android.R.id.home stands for tapping the action bar's up arrow.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
