/*
 * Sends gateway requests and routes the replies back into ApiClient. post() asks RequestBuilder
 * for the parameters and URL, then either sends a form POST on a worker thread or stores the
 * request offline when ApiClient reports no connection. Replies come back through mainHandler, so
 * decryption, ResponseType mapping and ApiClient's handling all run on the main thread. Stored
 * offline requests are replayed one at a time: each accepted reply deletes its record and starts
 * the next post. setApiClient must be called before post or either getter, since every path
 * dereferences apiClient.
 */
package com.rennetix.lib;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts one request type to the gateway: the parameters from RequestBuilder, a form-encoded
 * POST off the main thread, the reply decrypted by KeyManager and mapped through ResponseType,
 * then ApiClient's handling on the main thread.
 */
public class AppContainer {

    /**
     * A request kind. Where it is also a transaction kind, its id is the top-level
     * {@link com.rennetix.lib.TransactionType}'s id; the others have 0.
     */
    public enum TransactionType {
        /**
         * Ids are not unique: CHECK_INVOICE and CASH both have 10, and every non-transaction kind
         * has 0. getId therefore cannot be used to map a number back to one constant.
         */
        HAND_SHAKE(0), SIGN_IN(0), SIGN_UP(0), RESET_PIN(0),
        SALE(1), VOID(2), SETTLEMENT(3), REFUND(4), TIP(7), PRE_AUTH(8), SALE_COMPLETE(9),
        CHECK_INVOICE(10), CASH(10), CHEQUE(11), PWCB(13), CBWP(14), BHARAT_QR(24),
        CASH_BACK(28), BALANCE_ENQUIRY(29), CASH_WITHDRAWAL(36),
        CAPTURE_SIGNATURE(0), UPDATE_TC(0), SIGANTURE_BLANK(0), TRANSACTION_RECEIPT(0), RECEIPT(0),
        SALE_COMPLETE_LIST(0), VOID_LIST(0), HISTORY(0), ADVANCE_HISTORY(0), BHARAT_QR_CHECK_STATUS(0),
        EMAIL(0), SMS(0), LOGON(0), TMK_DOWNLOAD(0), INITIALIZATION(0), PAY_BY_LINK(0),
        UPI_CHECK(0), UPI_COLLECT(0), UPI_TXN_STATUS(0), UPI_QR(0), LOCATION(0), SI(0),
        FETCH_OFFLINE_KEY(0), OFFLINE_SIGN_IN(0), OFFLINE_HISTORY(0), OFFLINE_POST(0),
        INITIALIZATION_FETCH_OFFLINE_KEY(0), INITIALIZATION_HAND_SHAKE(0),
        KEY_SYNC(0), KEY_SYNC_OFFLINE(0), KEY_SYN_SIGN_IN(0);

        private final int id;

        TransactionType(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * Created lazily by the synchronized getInstance, so every caller shares one container and its
     * current type, client and queue flag.
     */
    private static AppContainer instance;

    private ApiClient apiClient;

    private TransactionType currentPostType;

    /**
     * Shared between postOfflineQueue and handleOfflineResponse. It is true while a replay chain
     * is running, which keeps the final empty-queue pass from reporting a "no offline transaction"
     * failure after records were posted.
     */
    private boolean postingQueue;

    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread whichever
     * thread the network work finished on.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static synchronized AppContainer getInstance() {
        if (instance == null) {
            instance = new AppContainer();
        }
        return instance;
    }

    public ApiClient getApiClient() {
        return apiClient;
    }

    public void setApiClient(ApiClient apiClient) {
        this.apiClient = apiClient;
    }

    /**
     * The type whose reply is awaited; RequestBuilder may change it (UPDATE_TC without EMV data
     * goes as CAPTURE_SIGNATURE).
     */
    public void setTransactionType(TransactionType type) {
        currentPostType = type;
    }

    public TransactionType getCurrentPostType() {
        return currentPostType;
    }

    public String getSessionId() {
        return apiClient.getSessionID();
    }

    public String getUserId() {
        return apiClient.getuserID();
    }

    /**
     * Builds and posts the request for the type; the reply reaches ApiClient on the main thread.
     *
     * @return the URL posted to
     */
    public String post(TransactionType type) {
        setTransactionType(type);
        if (type == TransactionType.OFFLINE_POST) {
            postOfflineQueue();
            return "";
        }
        RequestBuilder builder = new RequestBuilder(this);
        // Building the parameters may change currentPostType, so the type is read back on the next
        // line. The URL, the task and the offline record all use that effective type rather than
        // the argument.
        HashMap<String, String> params = builder.buildParamsWithImage(type, !apiClient.isConnected());
        TransactionType postType = getCurrentPostType();
        String url = builder.buildUrl(postType);
        // When offline, the request is stored rather than sent, and the URL is still returned to
        // the caller.
        if (apiClient.isConnected()) {
            new PostTask(postType, url, params).start();
        } else {
            apiClient.storeOfflineRequest(postType, url, params);
        }
        return url;
    }

    /**
     * Posts the stored offline transactions one after the other, oldest first, each to its
     * stored URL; each reply goes to handleOfflineResponse, whose success posts the next.
     */
    private void postOfflineQueue() {
        JSONArray queue = apiClient.getOfflineRequests();
        // Trace with two stored records: the first call sets the flag and posts one record. Each
        // accepted reply posts the next. When the queue is finally empty the flag is already true,
        // so no MD54 result is sent, and the flag is cleared for the next run.
        if (queue == null || queue.length() == 0) {
            if (!postingQueue) {
                apiClient.sendResult("postOfflineTransaction", false, "MD54", "No offline transaction to post.", "", "", null);
            }
            postingQueue = false;
            return;
        }
        postingQueue = true;
        // The record taken is the last element of the array. That record is deleted only after the
        // gateway accepts it, so a failed post leaves it in place for a later run.
        JSONObject record = queue.optJSONObject(queue.length() - 1);
        String stored = record.optString("requestMessage");
        final String counter = record.optString("txnCounter");
        final String url = record.optString("url");
        Map<String, String> params = new HashMap<>();
        params.put("requestMessage", apiClient.encryptRequest(stored.substring(16, stored.length() - 1)));
        params.put("deviceId", apiClient.getDeviceId());
        params.put("userId", apiClient.encryptRequest(record.optString("userId")));
        // The unique reference is the fixed prefix joined to the stored transaction counter, so
        // each record posts with its own id.
        params.put("uniqueRefId", apiClient.encryptRequest("RENNETIX" + counter));
        final Map<String, String> form = params;
        new Thread(new Runnable() {
            @Override
            public void run() {
                String reply = null;
                try {
                    reply = postForm(url, form);
                } catch (IOException e) {
                    TraceLogger.logException(e);
                }
                // The reply is null on any IOException or non-2xx status, and
                // handleOfflineResponse treats that as FAILED.
                handleOfflineResponse(reply, counter);
            }
        }).start();
    }

    /**
     * Runs the blocking POST off the caller's thread and then hops to the main thread, so
     * ApiClient never handles a reply on the worker thread.
     */
    private class PostTask extends Thread {
        private final TransactionType type;
        private final String url;
        private final Map<String, String> params;

        PostTask(TransactionType type, String url, Map<String, String> params) {
            this.type = type;
            this.url = url;
            this.params = params;
        }

        @Override
        public void run() {
            String reply = null;
            try {
                reply = postForm(url, params);
            } catch (IOException e) {
                TraceLogger.logException(e);
            }
            final String text = reply;
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    handleReply(type, text);
                }
            });
        }
    }

    private void handleReply(TransactionType type, String reply) {
        JSONObject json = null;
        if (reply != null) {
            try {
                // All three handshake-style types share the handshake decryption, but only
                // HAND_SHAKE itself goes to handleHandShakeResponse below.
                if (type == TransactionType.HAND_SHAKE || type == TransactionType.INITIALIZATION_HAND_SHAKE
                        || type == TransactionType.KEY_SYNC) {
                    json = apiClient.decryptHandShakeResponse(reply);
                } else {
                    json = apiClient.decryptResponse(reply);
                }
            } catch (RuntimeException e) {
                TraceLogger.logException(e);
            }
        }
        if (json == null) {
            // ResponseType constants carry a JSON object as shared state, so FAILED is cleared
            // first and never hands on the body of an earlier reply.
            ResponseType.FAILED.setJsonObject(null);
            apiClient.handleResponse(ResponseType.FAILED);
            return;
        }
        ResponseType responseType = ResponseType.fromValue(json.optString("result"));
        responseType.setJsonObject(json);
        try {
            // A failed handshake goes to handleDecrypt like any other type, so ApiClient sees the
            // failure through its normal path.
            if ((type == TransactionType.HAND_SHAKE) && !responseType.isFailure()) {
                apiClient.handleHandShakeResponse(json, type, responseType);
            } else {
                apiClient.handleDecrypt(json, type, responseType);
            }
        } catch (JSONException e) {
            new ErrorReporter(e, " handle reply", apiClient);
        }
    }

    /**
     * The gateway's reply to a stored offline transaction: once accepted, the stored
     * transaction is marked posted.
     */
    public void handleOfflineResponse(final String result, final String txnCounter) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                JSONObject json = null;
                try {
                    json = result == null ? null : apiClient.decryptResponse(result);
                } catch (RuntimeException e) {
                    TraceLogger.logException(e);
                }
                ResponseType type = json == null ? ResponseType.FAILED : ResponseType.fromValue(json.optString("result"));
                // Both SUCCESS and DA count as accepted, so either one removes the stored record
                // and continues the chain.
                if (type == ResponseType.SUCCESS || type == ResponseType.DA) {
                    apiClient.keyManager.deleteTransaction(txnCounter);
                    apiClient.sendResult("postOfflineTransaction", true, "NA", "Offline transaction posted.",
                            apiClient.getJsonValue(json, "transactionId"), apiClient.getJsonValue(json, "amount"), json);
                    postingQueue = true;
                    postOfflineQueue();
                } else {
                    // Any other result stops the chain and leaves the record stored. The failure
                    // result carries the transaction counter so the caller can tell which record
                    // was rejected.
                    postingQueue = false;
                    apiClient.sendResult("postOfflineTransaction", false, "MD56", apiClient.getHashmap("MD56"), txnCounter, "", json);
                }
            }
        });
    }

    /**
     * A form-encoded POST; returns the body of a 2xx reply, null otherwise.
     */
    static String postForm(String address, Map<String, String> params) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) connection;
            // Only https URLs get the wrapped socket factory, which is built around the
            // connection's existing factory. Plain http connections are used unchanged.
            https.setSSLSocketFactory(new Tls12SocketFactory(https.getSSLSocketFactory()));
        }
        try {
            // The limits are 30 s to connect and 60 s per read. Exceeding either throws
            // IOException, which both callers log and then treat as a null reply.
            connection.setConnectTimeout(30000);
            connection.setReadTimeout(60000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            OutputStream out = connection.getOutputStream();
            out.write(encodeForm(params).getBytes(StandardCharsets.UTF_8));
            out.close();
            // Integer division checks the status class: 200 and 204 give 2 and are read, while 302
            // gives 3 and 500 gives 5, so both return null. The finally block still disconnects on
            // that early return.
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            in.close();
            // The body is collected as raw bytes and decoded once at the end, so a multi-byte
            // UTF-8 character split across two 4096-byte reads is still decoded correctly.
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    private static String encodeForm(Map<String, String> params) throws UnsupportedEncodingException {
        StringBuilder form = new StringBuilder();
        // HashMap iteration order is not fixed, so the order of the fields is not stable. Each key
        // and value is URL-encoded; for example, {a=1, b=x y} becomes a=1&b=x+y.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            // A null value is sent as an empty field (key=) rather than causing an exception.
            form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(entry.getValue() == null ? "" : entry.getValue(), "UTF-8"));
        }
        return form.toString();
    }
}
