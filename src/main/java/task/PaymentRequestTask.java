/*
 * Reuses ApiPostTask's POST unchanged, adapting a TransactionCallback so its onResult gets the
 * body, or "" on failure.
 */
package task;

import android.content.Context;

import org.json.JSONObject;

import callback.TransactionCallback;

public class PaymentRequestTask extends ApiPostTask {
    public PaymentRequestTask(Context context, JSONObject json, String serviceUrl, TransactionCallback callback) {
        super(context, json, serviceUrl, callback::onResult);
    }
}
