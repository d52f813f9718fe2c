package com.pridevio.Capstone_School;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.atom.mobilepaymentsdk.PayActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import stub.SchoolServer;

/**
 * Shared by the start and the tests: the stand-in server, a signed-in parent, and Fees_Act run as the app runs it.
 * As a test rule, it runs a fresh server for each test.
 */
final class Harness extends ExternalResource {
    /**
     * Static so the helpers can reach it. before() replaces it with a fresh server for each test.
     */
    static SchoolServer server;

    @Override
    protected void before() throws Exception {
        startServer();
    }

    @Override
    protected void after() {
        server.stop();
        // Reset here so a test that sets paid cannot make a later test's payment succeed.
        PayActivity.paid = false;
    }

    /** Starts the stand-in server and points the loan service's https addresses at it. */
    static void startServer() throws Exception {
        server = new SchoolServer();
        // The handler reads this property on every connection. The single handler allowed per JVM
        // therefore always follows the server of the current test.
        System.setProperty("stub.url", server.baseUrl());
        try {
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL(System.getProperty("stub.url") + url.getFile().substring(1)).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // once per JVM: the handler reads the address of the server now running
        }
    }

    /** Signs in as the login does: the SchoolParent row and the session values. */
    static void signIn(String studentId, String mobile) {
        Application app = RuntimeEnvironment.getApplication();
        SQLiteDatabase database = app.openOrCreateDatabase("SchoolParent", Context.MODE_PRIVATE, null);
        // The column order must match the insert below. Collections reads school_id and student_id
        // from this table.
        database.execSQL("create table SchoolParent (uemail text, student_name text, mute text, ulogin text,"
                + " school_id text, student_id text, class_id text)");
        database.execSQL("insert into SchoolParent values (?, ?, ?, ?, ?, ?, ?)",
                new Object[]{"asha.parent@example.com", "Asha K.", "0", "1", "1", studentId, "5"});
        database.close();
        // commit writes synchronously, so the session values are in place before launch reads
        // them.
        app.getSharedPreferences("Session", Context.MODE_PRIVATE).edit()
                .putString("base_url", server.baseUrl()).putString("mobile", mobile).commit();
    }

    static void offline() {
        Application app = RuntimeEnvironment.getApplication();
        // A null active network makes NetworkChecker.isOnline return false.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /** Launches the manifest's launcher activity and lets its network calls finish. */
    static Fees_Act launch() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Fees_Act activity = Robolectric.buildActivity(Fees_Act.class, launcher).setup().get();
        settle();
        return activity;
    }

    /** Answers come back on real threads; the main looper's clock is moved past the loader's delay until all is quiet. */
    static void settle() throws InterruptedException {
        // loader_delay must be a whole number of milliseconds, or parseLong throws.
        Duration delay = Duration.ofMillis(Long.parseLong(RuntimeEnvironment.getApplication().getString(R.string.loader_delay)));
        int quiet = 0;
        int seen = -1;
        // Done after five rounds in a row where no new request came in and the main looper was
        // idle. After 20 s it gives up without failing, leaving the test's asserts to catch it.
        for (long end = System.currentTimeMillis() + 20000; quiet < 5 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(delay);
            Thread.sleep(60);
            int requests = server.requests.size();
            // seen starts at -1, so the first round never counts as quiet.
            quiet = requests == seen && shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            seen = requests;
        }
    }

    static void clickPay(Fees_Act activity, int row) throws InterruptedException {
        // A fresh row is built with a null convertView. Clicking its Pay button runs the same
        // listener the shown row has.
        activity.feesList.getAdapter().getView(row, null, activity.feesList).findViewById(R.id.fee_pay).performClick();
        settle();
    }

    /** Runs the gateway's page with the intent that Fees_Act started and hands its result back, as Android would. */
    static void pay(Fees_Act activity) throws InterruptedException {
        // Null, and so a NullPointerException below, unless the Pay click started an activity for
        // result.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        Activity page = Robolectric.buildActivity(PayActivity.class, started.intent).setup().get();
        // The stub's result code and intent are handed to Fees_Act's result handling.
        shadowOf(activity).receiveResult(started.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        settle();
    }

    /** Each fee row's shown texts, joined by " | "; a row whose Pay button shows ends in "Pay". */
    static List<String> rows(Fees_Act activity) {
        List<String> rows = new ArrayList<>();
        ListAdapter fees = activity.feesList.getAdapter();
        // A list without an adapter gives no rows.
        for (int i = 0; fees != null && i < fees.getCount(); i++) {
            List<String> texts = new ArrayList<>();
            find(fees.getView(i, null, activity.feesList), v -> {
                // Only each view's own visibility is checked. A Button is a TextView, so a shown
                // Pay button adds "Pay".
                if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
                    texts.add(((TextView) v).getText().toString());
                }
                // Returning false makes find walk every view in the row.
                return false;
            });
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    /** The first view under root, depth first, that matches. */
    static View find(View root, Predicate<View> matches) {
        // The root is tested before its children, depth first.
        if (matches.test(root)) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), matches);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * A plain-text summary of the screen, printed by Start.
     */
    static String describe(Fees_Act activity) {
        StringBuilder screen = new StringBuilder("Title: " + activity.getSupportActionBar().getTitle()
                + "\nYear: " + activity.yearSpinner.getSelectedItem() + "\n");
        for (String row : rows(activity)) {
            screen.append("Fee: ").append(row).append('\n');
        }
        return screen.append("Loan button: ").append(activity.loanButton.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                .append("\nToast: ").append(ShadowToast.getTextOfLatestToast()).toString();
    }

    static void screenshot(Activity activity, String file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // The decor view must already be laid out; a zero width or height makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
