/*
 * Stand-in for the payment gateway SDK's PayActivity, which can't be had here. It shows no payment
 * page: it answers at once with RESULT_OK and the response fields built from the extras it was given.
 * The payment is refused (f_code "F") unless a test's own call sets paid; nothing else sets it.
 */
package com.atom.mobilepaymentsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PayActivity extends Activity {
    /** Set by tests only. */
    public static boolean paid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        String[] keys = {"mer_txn", "amt", "date", "prod", "clientcode", "discriminator", "udf9", "f_code",
                "merchant_id", "mmp_txn", "bank_txn", "surcharge", "CardNumber", "signature", "auth_code",
                "ipg_txn_id", "bank_name", "desc", "udf1", "udf2", "udf3", "udf4", "udf5", "udf6"};
        String[] values = new String[keys.length];
        java.util.Arrays.fill(values, "");
        String[] given = {"txnid", "amt", "date", "prodid", "clientcode", "discriminator", "optionalUdf9"};
        for (int i = 0; i < given.length; i++) {
            values[i] = request.getStringExtra(given[i]);
        }
        values[7] = paid ? "Ok" : "F";
        values[8] = request.getStringExtra("merchantId");
        values[9] = String.valueOf(System.currentTimeMillis());
        setResult(RESULT_OK, new Intent().putExtra("status", paid ? "success" : "failed")
                .putExtra("responseKeyArray", keys).putExtra("responseValueArray", values));
        finish();
    }
}
