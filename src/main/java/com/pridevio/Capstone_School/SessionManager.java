package com.pridevio.Capstone_School;

import android.content.Context;
import android.content.SharedPreferences;

/** The login session, kept in SharedPreferences when the parent signs in. */
public class SessionManager {
    private final SharedPreferences prefs;

    public SessionManager(Context context) {
        // This is the same "Session" file the sign-in writes, private to this app.
        prefs = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
    }

    public String getBaseUrl() {
        return getValue("base_url");
    }

    public String getValue(String key) {
        // A missing key gives "", never null.
        return prefs.getString(key, "");
    }
}
