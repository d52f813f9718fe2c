/*
 * Shows a screen titled FEE RECEIPT with the invoice number from the invoice_id extra of the
 * starting intent. A missing extra shows as "Invoice No: null".
 */
package com.pridevio.Capstone_School.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.pridevio.Capstone_School.BaseActivity;
import com.pridevio.Capstone_School.R;

public class FeeReceiptActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fee_receipt);
        getSupportActionBar().setTitle("FEE RECEIPT");
        ((TextView) findViewById(R.id.invoice_id)).setText("Invoice No: " + getIntent().getStringExtra("invoice_id"));
    }
}
