package network;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

/** POSTs a JSON body and parses the JSON answer; callers add the headers. */
public class ApplicationRequest extends JsonObjectRequest {
    public ApplicationRequest(String url, JSONObject json, Response.Listener<JSONObject> listener,
                              Response.ErrorListener errorListener) {
        super(Method.POST, url, json, listener, errorListener);
    }
}
