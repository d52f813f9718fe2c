/*
 * Receives a response body; PaymentRequestTask adapts it to ResponseCallback.
 */
package callback;

public interface TransactionCallback {
    void onResult(String response);
}
