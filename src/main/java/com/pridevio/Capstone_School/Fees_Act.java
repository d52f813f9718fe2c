/*
 * Shows a student's fees for an academic year and lets the parent pay one fee through a payment
 * SDK activity or apply for a fee loan through an external loan API. onCreate reads the school,
 * student and parent email from the first row of the local SchoolParent table, then loads the year
 * spinner, whose selections call fetchFeeDetails to fill the ListView through FeeAdapter. A row's
 * pay action comes back through startPayment, which asks the school server to initiate a
 * transaction and launches PayActivity with the returned merchant id; onActivityResult then
 * forwards the gateway's key/value reply to confirmTransaction. Merchant ids awaiting confirmation
 * are kept in pendingTxns and mirrored to the "mer_txns" shared preference. The loan button chains
 * requestCustomer, createCustomer and submitApplication over one Volley queue, sending
 * totalBalance from the last fee load as the loan amount.
 */
package com.pridevio.Capstone_School;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.atom.mobilepaymentsdk.PayActivity;
import com.pridevio.Capstone_School.activities.Collections;
import com.pridevio.Capstone_School.activities.FeeReceiptActivity;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import adapter.FeeAdapter;
import callback.TransactionCallback;
import config.ApiEndpoints;
import model.FeeItem;
import task.ApiPostTask;
import task.PaymentRequestTask;
import util.NetworkChecker;
import util.ResponseCallback;

/**
 * Implements FeeAdapter.FeeItemListener so the adapter can hand a row's payment to startPayment.
 * The fields below carry state between asynchronous callbacks, so the order of loads and payments
 * decides which values each request sends.
 */
public class Fees_Act extends BaseActivity implements FeeAdapter.FeeItemListener{
    /**
     * Set in onCreate to the app's databases directory. It is static, so it is shared by every
     * instance.
     */
    private static String databaseDirPath="";
    private static String databaseName="SchoolParent";
    Spinner yearSpinner;
    LinearLayout loadingFrame;
    /**
     * gatewayEnabled holds "Yes" or "No" after a fee load and is copied into every FeeItem.
     * transactionId is the server's id from initiateTransaction and is sent back on confirmation.
     */
    String databasePath,parentEmail,transactionId,feeDtsId,gatewayEnabled;
    /**
     * Stays null until a fee response carries a gateway_details object. startPayment and
     * launchPayment read the login, product and hash keys from it.
     */
    JSONObject gatewayDetails;
    /**
     * Set to the chosen fee in startPayment. Because it is a double, an input of "1500" is sent
     * onward as "1500.0".
     */
    double amount;
    ProgressDialog progressDialog;
    /**
     * Sum of the balance column over the rows of the last successful load, e.g. balances 1500, 0
     * and 700 give 2200. It becomes the loan amount.
     */
    int totalBalance;
    ArrayList<FeeItem> feeItems;
    FeeAdapter feeAdapter;
    ListView feesList;
    SQLiteDatabase database;
    String studentId, schoolId,studentName;
    ArrayList<String> yearIds,yearLabels;
    SharedPreferences prefs;
    Button loanButton;
    /**
     * Merchant id from the latest successful initiateTransaction. confirmTransaction removes
     * exactly this id from pendingTxns.
     */
    String lastMerTxn;
    /**
     * Each list holds one entry per payment, because startPayment clears both before adding the
     * chosen row.
     */
    ArrayList<String> feeDtsIds,amounts;
    /**
     * Merchant ids that were started but not yet confirmed. They are persisted in List.toString()
     * form under "mer_txns".
     */
    List<String> pendingTxns;
    /**
     * Stays 0 until a first-load response (requestType "1") arrives, then becomes 1. The spinner
     * listener then sends requestType "2", so the year fallbacks in fetchFeeDetails run only for
     * the first load.
     */
    int feeRequestType;
    /**
     * Created lazily in requestCustomer and stopped in onDestroy.
     */
    RequestQueue requestQueue;

    /**
     * String fields start as "" so they are never null before onCreate. The database ids stay null
     * until onCreate reads them.
     */
    public Fees_Act() {
        gatewayEnabled="";
        studentName="";
        parentEmail="";
        transactionId="";
        feeDtsId="";
        gatewayDetails=null;
        amount=0.0;
        feeDtsIds=new ArrayList<>();
        amounts=new ArrayList<>();
        pendingTxns=new ArrayList<>();
        feeRequestType=0;
    }

    /**
     * Posts the school, student and year to serviceUrl and shows the loading frame. After the
     * loader_delay delay, it rebuilds feeItems and a fresh FeeAdapter from the "feeDetails" array.
     * requestType "1" marks the first automatic load, which may redirect to year "8"; "2" marks
     * every later load, which only displays rows.
     */
    final void fetchFeeDetails(JSONObject json, String serviceUrl, String academicYear, String requestType){
        // The frame is hidden only inside the delayed runnable, so a null or empty response leaves
        // it showing next to the retry toast.
        loadingFrame.setVisibility(View.VISIBLE);
        new ApiPostTask(Fees_Act.this, json, serviceUrl, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                if(response!=null && !response.equals("")){
                    // The parsing runs after the loader_delay string resource, read as
                    // milliseconds, so that resource must hold a plain integer.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadingFrame.setVisibility(View.GONE);
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                // Any status other than "success" hides the loader and changes
                                // nothing else.
                                String status = jsonObject.getString("status");
                                if (status.equals("success")) {
                                    // Cleared on each successful reply, before any payment is
                                    // chosen from the new list.
                                    amount=0;
                                    JSONArray jsonArray = jsonObject.getJSONArray("feeDetails");
                                    // Nothing for the selected year on the first load: fall back to year "8"
                                    if(jsonArray.isNull(0) && requestType.equals("1")){
                                        // isNull(0) is also true for an empty array. An empty
                                        // first load therefore starts the year-8 request and also
                                        // falls through to the "No Data Found!" branch below.
                                        // Setting feeRequestType to 1 makes later spinner
                                        // callbacks use requestType "2".
                                        feeRequestType=1;
                                        if (new NetworkChecker(Fees_Act.this).isOnline()) {
                                            try {
                                                JSONObject json = new JSONObject();
                                                json.put("school_id", schoolId);
                                                json.put("student_id", studentId);
                                                // Index 1 of the spinner is "2021-2022", which maps
                                                // to id "8" in loadAcademicYears.
                                                yearSpinner.setSelection(1);
                                                json.put("academic_year", "8");
                                                // requestType "2" keeps the nested call from
                                                // triggering this fallback again.
                                                fetchFeeDetails(json,session.getBaseUrl()+"get-fee-details.php", "8", "2");
                                            } catch (Exception e) {
                                                Log.e("Exception", e.toString());
                                            }
                                        } else {
                                            Toast.makeText(Fees_Act.this, "Your not connected to internet", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    // get returns Boolean.FALSE when the server sends false, which
                                    // equals(false) matches. Any other value is read as an object,
                                    // and a value that is not an object throws into the catch
                                    // below.
                                    if (jsonObject.get("gateway_details").equals(false)) {
                                        gatewayEnabled = "No";
                                    } else {
                                        gatewayEnabled = "Yes";
                                        gatewayDetails = jsonObject.getJSONObject("gateway_details");
                                    }
                                    // All three lists and the total are reset on every successful
                                    // response, so rows from an earlier year never mix into the
                                    // new one.
                                    feeItems.clear();
                                    feeDtsIds.clear();
                                    amounts.clear();
                                    totalBalance=0;
                                    // For an empty array the adapter is not replaced. For years
                                    // other than "7" and "8" the method returns without any
                                    // message.
                                    if(jsonArray.length()==0){
                                        loanButton.setVisibility(View.GONE);
                                        if(academicYear.equals("8")){
                                            Toast.makeText(Fees_Act.this, "No Data Found!", Toast.LENGTH_SHORT).show();
                                        }
                                        else if(academicYear.equals("7")){
                                            Toast.makeText(Fees_Act.this, "No Data Found!", Toast.LENGTH_SHORT).show();
                                        }
                                        else{
                                            return;
                                        }
                                    }
                                    else {
                                        loanButton.setVisibility(View.VISIBLE);
                                        // Builds one FeeItem per row. For example, fee_head
                                        // "Tuition" and term_name "Term 1" give the title
                                        // "Tuition/ Term 1".
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject feeObject = jsonArray.getJSONObject(i);
                                            FeeItem feeItem = new FeeItem();
                                            feeItem.setFeeDtsId(feeObject.getString("fee_dts_id"));
                                            feeItem.setTitle(feeObject.getString("fee_head") + "/ " + feeObject.getString("term_name"));
                                            feeItem.setTermDate(feeObject.getString("term_date"));
                                            feeItem.setGatewayEnabled(gatewayEnabled);
                                            feeItem.setTotalFee(feeObject.getString("total_fee"));
                                            // A non-numeric balance throws into the catch below
                                            // before the adapter is set, so the list view keeps
                                            // its previous adapter.
                                            totalBalance+=feeObject.getInt("balance");
                                            // Status "1" marks a fully paid row and "2" a row with
                                            // money still due.
                                            if (feeObject.getInt("balance") == 0) {
                                                feeItem.setStatus("1");
                                            } else {
                                                feeItem.setStatus("2");
                                            }
                                            feeItem.setBalance(feeObject.getString("balance"));
                                            feeItems.add(feeItem);
                                        }
                                        // On the first load the loan button follows the total: it
                                        // is shown when anything is owed and hidden when
                                        // everything is paid.
                                        if(requestType.equals("1")){
                                            feeRequestType=1;
                                            if(totalBalance>0){
                                                loanButton.setVisibility(View.VISIBLE);
                                            }
                                            else{
                                                loanButton.setVisibility(View.GONE);
                                                // A fully paid year "7" on the first load moves the
                                                // spinner to year "8" and loads that year with
                                                // requestType "2".
                                                if(academicYear.equals("7")){
                                                    try{
                                                        JSONObject json=new JSONObject();
                                                        json.put("school_id",schoolId);
                                                        json.put("student_id",studentId);
                                                        String year="8";
                                                        json.put("academic_year",year);
                                                        yearSpinner.setSelection(1);
                                                        fetchFeeDetails(json,session.getBaseUrl()+"get-fee-details.php",year,"2");
                                                    }catch (Exception e){
                                                        Log.e("Exception", e.toString());
                                                    }
                                                }
                                            }
                                        }
                                        // A new adapter over the shared feeItems list is set on
                                        // each load, with the academic year passed to the adapter.
                                        feeAdapter = new FeeAdapter(Fees_Act.this, feeItems, academicYear);
                                        // Registers this activity so row payment actions arrive in
                                        // startPayment.
                                        feeAdapter.setFeeItemListener(Fees_Act.this);
                                        feesList.setAdapter(feeAdapter);
                                    }
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    },Long.parseLong(getString(R.string.loader_delay)));
                }
                else{
                    Toast.makeText(Fees_Act.this, "Please Retry", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }


    /**
     * Reads the student context from SQLite before any request, because schoolId and studentId go
     * into every server call. It then wires the loan button and starts the academic-year load.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fees_);
        yearSpinner=findViewById(R.id.academic_year);
        loadingFrame=findViewById(R.id.shimmerFrame);
        loanButton=findViewById(R.id.BtnLoan);
        Button paynow=findViewById(R.id.paynow);
        yearIds=new ArrayList<>();
        yearLabels=new ArrayList<>();
        prefs=getSharedPreferences("Users", Context.MODE_PRIVATE);
        // Restores pending ids from the List.toString() form written later. For example, "[a1,
        // b2]" becomes a1 and b2 once the brackets are cut and the rest is split on ", ".
        String storedTxns=prefs.getString("mer_txns","");
        // The length check skips both "" and "[]", since neither holds an id.
        if(storedTxns.length()>2){
            pendingTxns.addAll(Arrays.asList(storedTxns.substring(1,storedTxns.length()-1).split(", ")));
        }
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(this, R.color.ab_bg)));
        actionBar.setTitle("VIEW FEE");
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setIcon(new ColorDrawable(Color.TRANSPARENT));
        actionBar.setHomeButtonEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back);
        actionBar.setDisplayHomeAsUpEnabled(true);
        try {
            // Both branches give the app's private "databases" directory. The first uses
            // ApplicationInfo.dataDir on API 17 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                databaseDirPath = this.getApplicationInfo().dataDir + "/databases/";
            } else {
                databaseDirPath = this.getFilesDir().getParentFile().getPath() + "/databases/";
            }
            databasePath = databaseDirPath + databaseName;
            // Only the first row of the SchoolParent table is read. If the table is empty or
            // missing, the exception is caught and printed, and the ids stay null.
            database = SQLiteDatabase.openOrCreateDatabase(databasePath, null);
            String query = "select uemail,student_name,mute,ulogin,school_id,student_id,class_id from SchoolParent";
            Cursor cursor = database.rawQuery(query, null);
            cursor.moveToFirst();
            parentEmail = cursor.getString(cursor.getColumnIndex("uemail"));
            studentName = cursor.getString(cursor.getColumnIndex("student_name"));
            // these columns are read but not used here
            cursor.getString(cursor.getColumnIndex("mute"));
            cursor.getString(cursor.getColumnIndex("ulogin"));
            cursor.getString(cursor.getColumnIndex("class_id"));
            studentId = cursor.getString(cursor.getColumnIndex("student_id"));
            schoolId = cursor.getString(cursor.getColumnIndex("school_id"));
            // The cursor and database are closed here. The rest of the activity uses only the
            // copied fields.
            cursor.close();
            database.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        loanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A stored mobile of "" or "0" counts as missing, so the parent is asked for a
                // number first.
                if(session.getValue("mobile").equals("") || session.getValue("mobile").equals("0")){
                    AlertDialog.Builder alertDialog=new AlertDialog.Builder(Fees_Act.this);
                    EditText input=new EditText(getApplicationContext());
                    input.setInputType(InputType.TYPE_CLASS_PHONE);
                    // Input is capped at 10 characters. Together with the length check below, only
                    // exactly 10 characters go through.
                    input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(10) });
                    alertDialog.setTitle("Please Enter Mobile Number");
                    alertDialog.setView(input);
                    alertDialog.setPositiveButton("Yes, Proceed", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // A short number only shows a toast. The dialog closes and no request
                            // is sent.
                            if(input.getText().toString().length()<10){
                                Toast.makeText(context, "Mobile Number Cannot be Lessthan 10", Toast.LENGTH_SHORT).show();
                            }
                            else{
                                // The typed number is passed only to requestCustomer, so the
                                // prompt appears again on the next tap.
                                requestCustomer(input.getText().toString());
                            }
                        }
                    });
                    alertDialog.setNegativeButton("I will do Later", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
                else {
                    requestCustomer(session.getValue("mobile"));
                }
            }
        });
        // Created before the year load starts, because fetchFeeDetails clears and fills it.
        feeItems=new ArrayList<>();
        // schoolId must already be read above, since it is the only field sent for the year list.
        if(new NetworkChecker(this).isOnline()){
            try{
                JSONObject json=new JSONObject();
                json.put("school_id",schoolId);
                loadAcademicYears(json,session.getBaseUrl()+"get-academic-years.php");
            } catch (Exception e) {
                Log.e("Exception", e.toString());
            }
        }
        else {
            Toast.makeText(this, "Your not connected to internet", Toast.LENGTH_SHORT).show();
        }
        feesList = findViewById(R.id.fees_list);

    }


    /**
     * Starts the payment SDK's PayActivity with request code 1, which onActivityResult matches.
     * amount and dateTime are the strings built in startPayment. The parentEmail parameter shadows
     * the field and holds the address the server returned.
     */
    private void launchPayment(String amount, String dateTime, String merTxn, String residencePhone, String parentEmail){
        try{
            Intent mpostIntent = new Intent(Fees_Act.this, PayActivity.class);
            // merchantId and loginid both take the gateway's "login" value.
            mpostIntent.putExtra("merchantId", gatewayDetails.getString("login"));
            mpostIntent.putExtra("txnscamt", "0");
            mpostIntent.putExtra("loginid", gatewayDetails.getString("login"));
            mpostIntent.putExtra("password", gatewayDetails.getString("password"));
            mpostIntent.putExtra("prodid", gatewayDetails.getString("product_id"));
            mpostIntent.putExtra("txncurr", "INR");
            mpostIntent.putExtra("clientcode", "007");
            mpostIntent.putExtra("custacc", gatewayDetails.getString("account_number"));
            mpostIntent.putExtra("amt", amount);
            mpostIntent.putExtra("txnid", merTxn);
            mpostIntent.putExtra("date", dateTime);
            mpostIntent.putExtra("customerEmailID", parentEmail);
            // Return URL handed to the SDK as "ru".
            mpostIntent.putExtra("ru", "https://payment.atomtech.in/mobilesdk/param");
            mpostIntent.putExtra("customerMobileNo", residencePhone);
            // udf9 carries the stored login email, not the email returned by the server
            mpostIntent.putExtra("optionalUdf9", this.parentEmail);
            mpostIntent.putExtra("optionalUdf10", studentName);
            mpostIntent.putExtra("discriminator", "All");
            // The request and response hash keys from gateway_details are passed as the SDK's two
            // signature extras.
            mpostIntent.putExtra("signature_request", gatewayDetails.getString("request_hash_key"));
            mpostIntent.putExtra("signature_response", gatewayDetails.getString("response_hash_key"));
            // A missing key in gatewayDetails throws JSONException before this call, so no payment
            // screen opens and the error is only printed.
            startActivityForResult(mpostIntent, 1);
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }


    /**
     * Last step of the loan flow. It posts the application with the same API key and Basic token
     * used for the customer. On success it opens the returned redirect_url with ACTION_VIEW, so
     * the user continues in a browser or another app.
     */
    private void submitApplication(JSONObject json, String loanApiKey, String token) {
        Log.e("ApplicationReq", json.toString());
        Request<JSONObject> request = new JsonObjectRequest("https://erp-api.grayquest.com/v1/applications/create", json, new Response.Listener<JSONObject>(){
            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    boolean success=jsonObject.getBoolean("success");
                    if(success){
                        String redirectUrl=null;
                        try {
                            redirectUrl=jsonObject.getJSONObject("data").getString("redirect_url");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(redirectUrl));
                        startActivity(intent);
                    }
                    else{
                        Toast.makeText(Fees_Act.this, "Please Retry", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(Fees_Act.this, "Please Retry", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // Volley leaves networkResponse null when there was no HTTP reply, such as on a
                // lost connection, so the body is logged only when one exists.
                if (volleyError.networkResponse != null) {
                    Log.e("ApplicationErrorLog", volleyError.networkResponse.data.toString());
                }
                Toast.makeText(Fees_Act.this, "Please Retry", Toast.LENGTH_SHORT).show();
            }
        }) {
            // Both loan calls send the API key from resources and the Basic credential, and the
            // headers are built for each request.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("GQ-API-Key", loanApiKey);
                headers.put("Authorization", token);
                return headers;
            }
        };

        // Caching is off, so each tap sends a fresh request.
        request.setShouldCache(false);
        requestQueue.add(request);
    }
    /**
     * Entry point of the loan flow. It shows a progress dialog and builds a Basic credential from
     * the client id and secret string resources joined by ":". It then passes the mobile number on
     * to createCustomer.
     */
    private void requestCustomer(String mobile){
        progressDialog=new ProgressDialog(Fees_Act.this);
        progressDialog.setMessage("Loading...");
        progressDialog.show();
        // One queue is kept for the activity's lifetime and reused by later taps.
        if(requestQueue==null){
            requestQueue=Volley.newRequestQueue(this);
        }
        String loanApiKey=Fees_Act.this.getString(R.string.Loan_api_key);
        String userpass = Fees_Act.this.getString(R.string.Client_id_GQ)+":"+Fees_Act.this.getString(R.string.Secret_id_GQ);
        String encodedAuth;
        byte[] bytes = userpass.getBytes(StandardCharsets.UTF_8);
        // Both encoders give standard Base64 without line breaks. NO_WRAP matters on older
        // devices, because a trailing newline would break the Authorization header.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            encodedAuth = Base64.getEncoder().encodeToString(bytes);
        } else {
            encodedAuth = android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP);
        }
        JSONObject json=new JSONObject();
        try {
            json.put("customer_mobile",mobile);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The progress dialog stays up until createCustomer's callback dismisses it.
        createCustomer(json, loanApiKey, encodedAuth);
    }

    /**
     * Registers the mobile number with the loan API. It then builds the application from the
     * returned customer_id and hands it to submitApplication. The progress dialog is dismissed on
     * every outcome here.
     */
    private void createCustomer(JSONObject json, String loanApiKey, String encodedAuth) {
        Log.e("Sendind",json.toString());
        // "Basic " followed by the encoded "id:secret" pair is the HTTP Basic authorization
        // scheme.
        String token="Basic "+encodedAuth;
        Request<JSONObject> request = new JsonObjectRequest("https://erp-api.grayquest.com/v1/customer/create-customer", json, new Response.Listener<JSONObject>(){

            @Override
            public void onResponse(JSONObject jsonObject) {
                try {
                    boolean success=jsonObject.getBoolean("success");
                    if(success){
                        progressDialog.dismiss();
                        int customerId=jsonObject.getJSONObject("data").getInt("customer_id");
                        JSONObject studentDetails = new JSONObject();
                        try {
                            // student_id is filled with the parent email read from SQLite, not
                            // with studentId.
                            studentDetails.put("student_id",parentEmail);
                            // Dots, hyphens and underscores are removed, so "A.B-C_D" becomes
                            // "ABCD".
                            studentDetails.put("student_first_name",studentName.replace(".","").replace("-","").replace("_",""));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        JSONObject feeDetails = new JSONObject();
                        try {
                            // totalBalance comes from the most recent fee load, so the loan amount
                            // follows whichever year was loaded last.
                            feeDetails.put("loan_amount",totalBalance);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        JSONObject applicationData = new JSONObject();
                        try {
                            applicationData.put("customer_id",customerId);
                            applicationData.put("student_details",studentDetails);
                            applicationData.put("fee_details",feeDetails);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // The same key and token are reused for the second call.
                        submitApplication(applicationData, loanApiKey, token);
                    }
                    else{
                        progressDialog.dismiss();
                        Toast.makeText(Fees_Act.this, "Please Retry", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    progressDialog.dismiss();
                    Toast.makeText(Fees_Act.this, "Please Retry", Toast.LENGTH_SHORT).show();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressDialog.dismiss();
                Toast.makeText(Fees_Act.this, "Please Retry", Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            public Map<String, String> getHeaders() {
                // Adding the headers
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("GQ-API-Key", loanApiKey);
                headers.put("Authorization", token);
                return headers;
            }
        };

        request.setShouldCache(false);
        requestQueue.add(request);
    }

    /**
     * Fetches the school's academic years and, on success, fills the spinner and installs the
     * listener that drives every fee load. The spinner always gets the same two entries, but the
     * response must still have status "success" and an "academicYears" array.
     */
    private  void loadAcademicYears(JSONObject json, String serviceUrl) {
        new ApiPostTask(Fees_Act.this, json, serviceUrl, new ResponseCallback() {
            @Override
            public void onResponse(String response) {
                Log.e("fee_details",response);
                if(response!=null && !response.equals("")){
                    try{
                        JSONObject jsonObject=new JSONObject(response);
                        String status=jsonObject.getString("status");
                        if(status.equals("success")){
                            JSONArray jsonArray=jsonObject.getJSONArray("academicYears");
                            yearIds.clear();
                            yearLabels.clear();
                            // The year list is fixed here; the server's list is not used
                            yearLabels.add("2020-2021");
                            yearIds.add("7");
                            yearLabels.add("2021-2022");
                            yearIds.add("8");
                            // Each entry must be a JSON object. Otherwise getJSONObject throws
                            // into the catch and the spinner is never set up.
                            for(int i=0;i<jsonArray.length();i++){
                                jsonArray.getJSONObject(i);
                            }
                            // yearLabels and yearIds are parallel lists. Position 0 is "2020-2021"
                            // with id "7", and position 1 is "2021-2022" with id "8".
                            yearSpinner.setAdapter(new ArrayAdapter(Fees_Act.this, android.R.layout.simple_dropdown_item_1line, yearLabels));
                            // Index 1 is selected before the listener is attached. Once laid out,
                            // the spinner reports this selection to the listener, which starts the
                            // first fee load for year "8".
                            yearSpinner.setSelection(1);
                            yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                                    // Position i indexes yearIds. Both branches send the same
                                    // request and differ only in requestType: "1" before any
                                    // first-load response and "2" afterwards.
                                    if(feeRequestType==0) {
                                        if (new NetworkChecker(Fees_Act.this).isOnline()) {
                                            try {
                                                JSONObject json = new JSONObject();
                                                json.put("school_id", schoolId);
                                                json.put("student_id", studentId);
                                                json.put("academic_year", yearIds.get(i));
                                                fetchFeeDetails(json, session.getBaseUrl()+"get-fee-details.php", yearIds.get(i), "1");
                                            } catch (Exception e) {
                                                Log.e("Exception", e.toString());
                                            }
                                        } else {
                                            Toast.makeText(Fees_Act.this, "Your not connected to internet", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                    else{
                                        if (new NetworkChecker(Fees_Act.this).isOnline()) {
                                            try {
                                                JSONObject json = new JSONObject();
                                                json.put("school_id", schoolId);
                                                json.put("student_id", studentId);
                                                json.put("academic_year", yearIds.get(i));
                                                fetchFeeDetails(json, session.getBaseUrl()+"get-fee-details.php", yearIds.get(i), "2");
                                            } catch (Exception e) {
                                                Log.e("Exception", e.toString());
                                            }
                                        } else {
                                            Toast.makeText(Fees_Act.this, "Your not connected to internet", Toast.LENGTH_SHORT).show();
                                        }

                                    }
                                }
                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });
                        }
                        else{
                            // The server's status text is shown as it is.
                            Toast.makeText(Fees_Act.this, status, Toast.LENGTH_SHORT).show();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                else{
                    Toast.makeText(Fees_Act.this, "Please Retry", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }

    /**
     * Asks the school server to open a transaction. On status 1 it launches PayActivity with the
     * server's mer_txn and records that id as pending. Other statuses are dropped without a
     * message.
     */
    public void initiateTransaction(JSONObject json, String serviceUrl, String amount, String dateTime){
        new PaymentRequestTask(Fees_Act.this, json, serviceUrl, new TransactionCallback() {
            @Override
            public void onResult(String response) {
                Log.e("Transaction_Response", response);
                if(!response.equals("")){
                    try{
                        JSONObject jsonObject=new JSONObject(response);
                        int status=jsonObject.getInt("status");
                        if(status==1){
                            transactionId=jsonObject.getString("transaction_id");
                            String merTxn=jsonObject.getString("mer_txn");
                            String residencePhone=jsonObject.getString("residence_phone");
                            String parentEmail=jsonObject.getString("parent_email");
                            // startActivityForResult returns at once, so the id is recorded before
                            // any result can arrive.
                            launchPayment(amount, dateTime, merTxn, residencePhone,parentEmail);
                            lastMerTxn=merTxn;
                            pendingTxns.add(merTxn);
                            // The whole list is re-saved in List.toString() form, which onCreate
                            // parses back.
                            prefs.edit().putString("mer_txns",pendingTxns.toString()).apply();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                else{
                    Toast.makeText(Fees_Act.this, "Please try again", Toast.LENGTH_SHORT).show();
                }
            }
        }).execute();
    }

    /**
     * Sends the gateway reply to the server. Status 1 clears the pending id and opens
     * FeeReceiptActivity with invoice_id. Any other status also clears the id, then reopens this
     * screen from its original intent.
     */
    public void confirmTransaction(JSONObject json, String serviceUrl){
        new PaymentRequestTask(Fees_Act.this, json, serviceUrl, new TransactionCallback() {
            @Override
            public void onResult(String response) {
                Log.e("SucessResponse", response);
                try{
                    JSONObject jsonObject=new JSONObject(response);
                    int status=jsonObject.getInt("status");
                    if(status==1){
                        // Removes only lastMerTxn, so earlier pending entries stay in the list.
                        pendingTxns.remove(lastMerTxn);
                        // An emptied list is stored as "" rather than "[]". onCreate treats both
                        // as holding no ids.
                        if(pendingTxns.size()==0){
                            prefs.edit().putString("mer_txns","").apply();
                        }
                        else{
                            prefs.edit().putString("mer_txns",pendingTxns.toString()).apply();
                        }
                        String invoice=jsonObject.getString("invoice_id");
                        // finish is called before startActivity, but the receipt still opens,
                        // because finish only schedules the close.
                        Fees_Act.this.finish();
                        startActivity(new Intent(getApplicationContext(), FeeReceiptActivity.class).putExtra("invoice_id", invoice));
                    }
                    else{
                        pendingTxns.remove(lastMerTxn);
                        if(pendingTxns.size()==0){
                            prefs.edit().putString("mer_txns","").apply();
                        }
                        else{
                            prefs.edit().putString("mer_txns",pendingTxns.toString()).apply();
                        }
                        // Restarting from getIntent with FLAG_ACTIVITY_NO_ANIMATION reloads the
                        // fee list without a transition.
                        Fees_Act.this.startActivity(Fees_Act.this.getIntent().addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
                        Fees_Act.this.finish();
                        // Writes List.toString() even when the list is empty, so "[]" can replace
                        // the "" written above. onCreate's length check reads both as empty.
                        prefs.edit().putString("mer_txns",pendingTxns.toString()).apply();
                        Toast.makeText(Fees_Act.this, "Transaction failed / Cancelled by You", Toast.LENGTH_SHORT).show();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).execute();
    }

    /**
     * Called by FeeAdapter for a single row. One fee is paid at a time, since both lists are
     * cleared and given one entry each.
     */
    @Override
    public void startPayment(int id,String amount,String balance,String status,String dueDate,String feeDtsId) {
        feeDtsIds.clear();
        amounts.clear();
        this.feeDtsId=feeDtsId;
        feeDtsIds.add(feeDtsId);
        amounts.add(amount);
        // amount must be a whole-number string. Integer.parseInt runs outside the try, so a value
        // like "1500.50" throws out of this method.
        this.amount=Integer.parseInt(amount);
        if (new NetworkChecker(Fees_Act.this).isOnline()) {
            try {
                Date date = new Date();
                // Two formats of the same instant. The compact one builds the request's mer_txn;
                // the slashed one is sent as date and passed to PayActivity.
                SimpleDateFormat timeFormat = new SimpleDateFormat("yyyyMMddHHmmss");
                String dateTime = timeFormat.format(date);


                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                String dateTime_= dateFormat.format(date);
                JSONObject json = new JSONObject();
                json.put("date", dateTime_);
                json.put("surcharge", "NO");
                json.put("CardNumber", "");
                // gatewayDetails must already be loaded. If it is null, this throws into the catch
                // and no request is sent.
                json.put("prod", gatewayDetails.getString("product_id"));
                json.put("clientcode", "001");
                json.put("mmp_txn", "");
                json.put("signature", "");
                json.put("udf5", "");
                // Sends the double form, e.g. "1500.0", while PayActivity later receives the
                // original string.
                json.put("amt", this.amount+"");
                json.put("udf6", "");
                json.put("udf3", "");
                json.put("merchant_id", gatewayDetails.getString("login"));
                json.put("udf4", "");
                json.put("udf1", "");
                json.put("udf2", "");
                json.put("auth_code", "");
                json.put("discriminator", "All");
                // The request-side id is the parent email followed by the 14-digit yyyyMMddHHmmss
                // time. The mer_txn the server returns is the one stored and sent to the gateway.
                json.put("mer_txn",parentEmail+dateTime);
                json.put("bank_txn", "");
                json.put("udf9", "");
                json.put("ipg_txn_id", "");
                json.put("bank_name", "");
                json.put("desc", "");
                json.put("f_code", "");
                json.put("school_id", schoolId);
                json.put("student_id", studentId);
                // List.toString() with brackets and spaces stripped gives a comma list, so ["12"]
                // gives "12" and ["12", "13"] would give "12,13".
                json.put("fee_dts_id", feeDtsIds.toString().replace("[","").replace("]","").replace(" ",""));
                json.put("amounts", amounts.toString().replace("[","").replace("]","").replace(" ",""));
                initiateTransaction(json,session.getBaseUrl()+ApiEndpoints.INITIATE_TRANSACTION,amount,dateTime_);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else {
            Toast.makeText(Fees_Act.this, "Please check your internet connectivity !", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Handles PayActivity's reply for request code 1. The gateway's key and value arrays are
     * merged into one JSON object along with the stored school, student, transaction and fee ids,
     * then sent to confirmTransaction. A result with no data or without both arrays is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode==1 && data!=null) {

            String[] responseKeys =data.getStringArrayExtra("responseKeyArray");
            String[] responseValues =data.getStringArrayExtra("responseValueArray");
            if(responseKeys!=null && responseValues!=null){

                JSONObject json=new JSONObject();
                String fCode="";
                // The arrays are parallel, so responseValues must be at least as long as
                // responseKeys. A repeated key keeps its last value, and fCode is used only in the
                // log line.
                for(int i=0;i<responseKeys.length;i++){
                    if(responseKeys[i].equals("f_code")){
                        fCode=responseValues[i];
                    }
                    try {
                        json.put(responseKeys[i],responseValues[i]);
                        Log.e("dtaaar",responseKeys[i]+" resValue : "+ responseValues[i]+fCode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                try {
                    // These are put after the gateway fields, so they replace any same-named keys
                    // from the reply.
                    json.put("school_id",schoolId);
                    json.put("student_id", studentId);
                    // transactionId and the two lists come from the last startPayment and
                    // initiateTransaction on this instance.
                    json.put("transaction_id", transactionId);
                    json.put("fee_dts_id", feeDtsIds.toString().replace("[","").replace("]","").replace(" ",""));
                    json.put("amounts", amounts.toString().replace("[","").replace("]","").replace(" ",""));
                    confirmTransaction(json,session.getBaseUrl()+ApiEndpoints.CONFIRM_TRANSACTION);
                } catch (Exception e) {
                    e.printStackTrace();
                }



            }

        }

    }


    /**
     * The fee_history item uses a LinearLayout action view, which needs its own click listener.
     * The listener opens Collections.
     */
    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        getMenuInflater().inflate(R.menu.fee_history, menu);
        LinearLayout historyAction = (LinearLayout) menu.findItem(R.id.fee_history).getActionView();

        historyAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fees_Act.this.startActivity(new Intent(Fees_Act.this, Collections.class));
            }
        });
        return true;
    }

    /**
     * Stops the loan queue only if requestCustomer created it.
     */
    @Override
    protected void onDestroy() {
        if(requestQueue!=null){
            requestQueue.stop();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow acts like back, and every item still falls through to the
        // superclass.
        if(item.getItemId()== android.R.id.home){
            onBackPressed();

        }
        return super.onOptionsItemSelected(item);
    }

}
