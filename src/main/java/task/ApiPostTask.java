/*
 * Sends one JSON POST to a service URL on AsyncTask's background thread, then hands the body to a
 * ResponseCallback on the main thread. doInBackground writes the JSON as UTF-8, reads the whole
 * response and joins its lines. onPostExecute then calls the callback. Callers can tell failure
 * from success only by the empty string.
 */
package task;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

import util.ResponseCallback;

/** POSTs the JSON off the main thread; the callback gets the response body, or "" when the call fails. */
public class ApiPostTask extends AsyncTask<Void, Void, String> {
    private final JSONObject json;
    private final String serviceUrl;
    private final ResponseCallback callback;

    public ApiPostTask(Context context, JSONObject json, String serviceUrl, ResponseCallback callback) {
        this.json = json;
        this.serviceUrl = serviceUrl;
        this.callback = callback;
    }

    @Override
    protected String doInBackground(Void... voids) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(serviceUrl).openConnection();
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // setDoOutput lets getOutputStream be used, so the JSON goes out as the request body.
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            // getInputStream throws for HTTP error statuses such as 404 or 500, so those also end
            // in the catch and yield "".
            try (BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                // Line endings become "\n" and no trailing break is kept, which JSON parsing does
                // not mind.
                return in.lines().collect(Collectors.joining("\n"));
            }
        } catch (Exception e) {
            Log.e("ApiPostTask", serviceUrl + ": " + e);
            return "";
        }
    }

    @Override
    protected void onPostExecute(String response) {
        callback.onResponse(response);
    }
}
