/*
 * Gives each screen a SessionManager and a context reference, both set in onCreate. Subclasses
 * must call super.onCreate before they use either one.
 */
package com.pridevio.Capstone_School;

import android.content.Context;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class BaseActivity extends AppCompatActivity {
    protected SessionManager session;
    protected Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        session = new SessionManager(this);
    }
}
