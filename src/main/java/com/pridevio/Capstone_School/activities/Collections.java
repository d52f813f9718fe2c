/*
 * Shows the fee payments collected for the signed-in student. On create it checks connectivity,
 * then reads school_id and student_id from the first row of the local SchoolParent table. It posts
 * them to get-collections.php through ApiPostTask. The callback turns the response's collections
 * array into lines in a simple list. An empty response gets a retry toast, and an empty array gets
 * a no-data toast.
 */
package com.pridevio.Capstone_School.activities;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.pridevio.Capstone_School.BaseActivity;
import com.pridevio.Capstone_School.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import task.ApiPostTask;
import util.NetworkChecker;

/** The student's fee history: each payment collected. */
public class Collections extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_collections);
        getSupportActionBar().setTitle("FEE HISTORY");
        ListView list = findViewById(R.id.collections_list);
        if (!new NetworkChecker(this).isOnline()) {
            Toast.makeText(this, "Your not connected to internet", Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            // Only the cursor's first row is read. Any failure while opening, querying or building
            // the JSON lands in the outer catch, and no request is sent.
            SQLiteDatabase database = SQLiteDatabase.openOrCreateDatabase(getDatabasePath("SchoolParent"), null);
            Cursor cursor = database.rawQuery("select school_id,student_id from SchoolParent", null);
            cursor.moveToFirst();
            JSONObject json = new JSONObject();
            json.put("school_id", cursor.getString(0));
            json.put("student_id", cursor.getString(1));
            cursor.close();
            database.close();
            new ApiPostTask(this, json, session.getBaseUrl() + "get-collections.php", response -> {
                // ApiPostTask delivers "" on any network or HTTP failure, so the list is left
                // without an adapter here.
                if (response.equals("")) {
                    Toast.makeText(this, "Please Retry", Toast.LENGTH_SHORT).show();
                    return;
                }
                try {
                    JSONArray collections = new JSONObject(response).getJSONArray("collections");
                    ArrayList<String> rows = new ArrayList<>();
                    for (int i = 0; i < collections.length(); i++) {
                        JSONObject collection = collections.getJSONObject(i);
                        // For example, invoice 303 dated 09-07-2021 for 1500 becomes "Invoice 303
                        // 09-07-2021   1500", with three spaces between fields.
                        rows.add("Invoice " + collection.getString("invoice_id") + "   " + collection.getString("date")
                                + "   " + collection.getString("amount"));
                    }
                    if (rows.isEmpty()) {
                        Toast.makeText(this, "No Data Found!", Toast.LENGTH_SHORT).show();
                    }
                    // This is set even when rows is empty, so the list shows nothing beside the
                    // no-data toast.
                    list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
                } catch (Exception e) {
                    // A malformed body or a missing field ends here with only a log entry and no
                    // toast.
                    Log.e("Collections", e.toString());
                }
            }).execute();
        } catch (Exception e) {
            Log.e("Collections", e.toString());
        }
    }
}
