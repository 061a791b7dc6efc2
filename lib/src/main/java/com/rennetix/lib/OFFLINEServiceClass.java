/*
 * Runs as a background service that sends stored offline requests once the ApiClient from
 * AppContainer reports a connection, auto-posting on and manual posting off. A worker thread waits
 * two seconds and checks those flags. It then calls getRequest to turn the pending JSON entries
 * into one map of encrypted form fields, and starts an OfflinePostTaskService with it. That task
 * POSTs the fields to the entry's url and passes the response body, with the entry's txnCounter,
 * to AppContainer.handleOfflineResponse. getRequest writes postUrl and txnCounter into outer
 * fields, so onStartCommand must call it before reading them.
 */
package com.rennetix.lib;

import android.app.IntentService;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OFFLINEServiceClass extends IntentService {
    private static final String TAG = "OFFLINEServiceClass";
    private boolean isRunning = false;
    private boolean serviceStarted = false;
    /**
     * Set in onCreate. It supplies the connection and posting-mode flags, the pending requests,
     * the stored device id and encryption, so onCreate must run before the worker thread in
     * onStartCommand uses it.
     */
    ApiClient offlineStore;


    private HashMap<String,String>  requestMap;


    /**
     * Assigned by getRequest for each JSON entry it parses. postUrl and txnCounter are read back
     * by onStartCommand, so they hold the values of the last entry that got that far.
     */
    private  String requestId;
    private String deviceId;
    private String requestStatus;
    private String requestMessage;
    private String postUrl;
    private String response;
    private String url;
   private String txnCounter;
   private  String userId;
    private String unusedText;

    DatabaseFacade transactionManager;

    KeyManager paymentHelper;
    private StringBuilder responseBuffer;


    InternetConnectionReceiver connectivityReceiver;





    private AppContainer appController;
    private InternalDataStore gateway;
    private ExternalDataStore sessionStore;
    JSONArray pendingArray;

    public OFFLINEServiceClass() {
        super("Offline Service");

    }

    @Override
    public void onCreate() {
        Log.i(TAG, ">>OFFLINEService onCreate");
        isRunning = true;
        responseBuffer = new StringBuilder();
        requestMap = new HashMap<String, String>();
        appController = AppContainer.getInstance();
        offlineStore = appController.getApiClient();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        TraceLogger.info("Start Command");
        Log.i(TAG, ">>Service onStartCommand");

        // The two-second sleep and the checks run on a new thread so they do not block the thread
        // that calls onStartCommand.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Gives this worker thread its own Looper before the AsyncTask is created on it.
                // Each start makes a fresh thread, so prepare is called once per thread.
                Looper.prepare();
                try {
                    Thread.sleep(2000);
                    if (offlineStore.isConnected()) {




                      // Posting happens only when connected, auto-post is on and manual posting is
                      // off; each other branch asks the service to stop.
                      if(offlineStore.isAutoPostEnabled()) {

                          if(offlineStore.isManualPosting()) {

                              TraceLogger.debug("Background Service Stopped TRue ");

                              OFFLINEServiceClass.this.stopSelf();


                              TraceLogger.debug("Manual Posting  TRue ");


                          }else{


                              TraceLogger.debug("Automatic Posting  TRue ");


                              JSONArray jArray = offlineStore.getOfflineRequests();
                              // A null or empty array posts nothing and falls through to stopSelf.
                              if (jArray != null && jArray.length() > 0) {
                                  try {
                                      // getRequest must run first because it sets postUrl and
                                      // txnCounter, which the next lines read.
                                      HashMap hashmap = getRequest(jArray);
                                      TraceLogger.info("url::;" + postUrl);

                                      new OfflinePostTaskService(hashmap, postUrl, txnCounter).execute();
                                  } catch (Exception e) {
                                      e.printStackTrace();
                                  }
                              }
                          }



                      }else{
                          stopSelf();
                      }

                    } else {
                        stopSelf();
                    }

                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Reached on every path after the checks, including just after the posting task
                // has been started.
                OFFLINEServiceClass.this.stopSelf();
            }

        }).start();

        // START_STICKY asks the system to recreate the service if it is killed after this start.
        return START_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {


        Log.i(TAG, ">>Handle Intent");




    }

    /**
     * Holds the form map, url and txnCounter given at construction, POSTs on the background thread
     * and hands the body to deliverResult.
     */
    public class OfflinePostTaskService extends AsyncTask<Void, Void, String> {

        private int connectTimeout = 150000;
        private int readTimeout = 150000;
        private HttpParams httpParams = null;

        private HashMap requestList;
        private String url;
        /**
         * Fixed at construction, so the response is reported with the counter of the request that
         * was sent.
         */
        private final String txnCounter;
        String resultText;
        private String lastError = null;


        public OfflinePostTaskService(HashMap requestList, String url, String txnCounter) {
            this.requestList = requestList;
            this.url = url;
            this.txnCounter = txnCounter;
            TraceLogger.info("tttttt requestList::::plain " + requestList
                    + "\nurl:::" + url);
        }



      protected String runPostCall(Void... params) {
          String response=null;
          try {

              // Uses the url captured when the task was built, not the outer postUrl field, which a
              // later start may change.
              response = performPostCall(url, requestList);
              TraceLogger.info("RESPONSE ::::::" + response);



          } catch (Exception e) {

              e.printStackTrace();
          }
        return response;
        }

        /**
         * Finalize the response
         *
         * @param result result object
         */
        protected void deliverResult(String result) {

            // The result is null if runPostCall caught an exception, and otherwise the body text,
            // which can be empty.
            AppContainer.getInstance().handleOfflineResponse(result, txnCounter);


        }

        /**
         * Sends the map as a URL-encoded form body and returns the body of a 200 reply. A reply
         * with any other status, or a response code of zero or below, gives "". If an exception is
         * caught, it returns whatever lines were read before it.
         */
        public String performPostCall(String requestURL,
                                      HashMap<String, String> postDataParams) {
            TraceLogger.info("REQUEST MESSAGE:::::::::" + postDataParams);
            URL url;
            StringBuilder stb=new StringBuilder();
            HttpURLConnection conn=null;


            try {
                url = new URL(requestURL);
                TraceLogger.info("url:::::" + url);

                 conn = (HttpURLConnection) url.openConnection();
                // 600000 ms is ten minutes. These values are the timeouts applied to the
                // connection.
                conn.setReadTimeout(600000);
                conn.setConnectTimeout(600000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"));
                writer.write(buildQueryString(postDataParams));
                writer.flush();
                // The form body is written and the stream closed before getResponseCode, which
                // waits for the server reply.
                writer.close();
                os.close();
                int responseCode=conn.getResponseCode();
                TraceLogger.info("responseCode in >>Service: " + responseCode);


                // HttpURLConnection returns -1 when the reply is not valid HTTP. stb is then
                // nulled, and the method returns "".
                if (responseCode>0) {

                    if (responseCode == HttpURLConnection.HTTP_OK) {

                        BufferedReader br = new BufferedReader(new InputStreamReader(
                                conn.getInputStream()));
                        String line=null;

                        while ((line = br.readLine()) != null) {
                            stb.append(line);
                        }
                        TraceLogger.info("RESPONSE OFFLINE TASK"+stb);
                    }

                    else {

                        stb.append("");

                    }
                }
                else {

                    stb = null;
                }

            }



            catch (Exception e) {
                // Any failure, such as a bad URL or a timeout, is caught here, so the caller never
                // sees an exception from this method.
                e.printStackTrace();
            }

            finally {

                // Disconnect runs whether or not the request failed, releasing the connection.
                if (conn!=null){
                    conn.disconnect();
                }



            }


            if (stb != null) {
                return stb.toString();
            } else {
                return "";
            }



        }



        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Joins the entries as key=value pairs separated by &, both URL-encoded in UTF-8. For
         * example {a: "x y"} gives "a=x+y". The pair order follows HashMap iteration.
         */
        private String buildQueryString(HashMap<String, String> params)
                throws UnsupportedEncodingException {
            StringBuilder result = new StringBuilder();
            boolean first = true;

            for (Map.Entry<String, String> entry : params.entrySet()) {
                if (first)
                    first = false;
                else
                    result.append("&");
                String key = entry.getKey();
                String value = entry.getValue();
                // A null value is sent as an empty value, e.g. "key=".
                if (entry.getValue() == null) {
                    value = "";

                }

                result.append(URLEncoder.encode(key, "UTF-8"));
                result.append("=");
                result.append(URLEncoder.encode(value, "UTF-8"));
            }

            TraceLogger.info("Final request:: " + result.toString());
            return result.toString();

        }

            @Override
            protected void onPostExecute(String result) {

                deliverResult(result);

            }

            @Override
            protected String doInBackground(Void... voids) {

                // Runs off the main thread; onPostExecute then receives its return value.
                return runPostCall(voids);

            }
        }

    @Override
    public void onDestroy() {
        isRunning = false;
        Log.i(TAG, ">>Service onDestroy");
    }


    /**
     * Reads id, deviceId, status, requestMessage, userId, txnCounter and url from each entry into
     * outer fields. A missing key makes getString throw JSONException, which skips the rest of
     * that entry, but fields it already set keep their new values. Every entry writes the same
     * four map keys, so the returned map holds the last entry that reached the puts.
     */
    public HashMap getRequest(JSONArray jArray) {

        JSONObject j;


        HashMap<String, String> hMapTemp = new HashMap<String, String>();




        TraceLogger.info("JSON ARRAY HASHMAP" + jArray);

        for (int i = 0; i < jArray.length(); i++) {


            try {

                j = jArray.getJSONObject(i);

                if (j != null) {


                    TraceLogger.info("JSON OBJECT " + j);


                    requestId = j.getString("id");
                    TraceLogger.info("JSON OBJECT SID " + requestId);
                    deviceId = j.getString("deviceId");
                    TraceLogger.info("JSON OBJECT Device ID" + deviceId);
                    requestStatus = j.getString("status");
                    TraceLogger.info("JSON OBJECT Status " + requestStatus);
                    requestMessage = j.getString("requestMessage");
                    TraceLogger.info("JSON OBJECT request " + requestMessage);
                    userId =j.getString("userId");

                    txnCounter= j.getString("txnCounter");
                    postUrl = j.getString("url");
                    TraceLogger.info("JSON OBJECT URL " + postUrl);


                    // Drops the first 16 characters and the last one. A 20-character message keeps
                    // characters 16 to 18. A message shorter than 17 characters throws
                    // StringIndexOutOfBoundsException, which the JSONException catch here does not
                    // handle.
                    requestMessage = requestMessage.substring(16, requestMessage.length() - 1);



                    TraceLogger.info("url:::::;" + postUrl);
                    TraceLogger.info(">>>>>>>>SID::::::::" + requestId);

                    TraceLogger.info("Normal device Id:::" + deviceId);
                    TraceLogger.info("Stored device Id:::" + offlineStore.getDeviceId());


                    hMapTemp.put("requestMessage", offlineStore.encryptRequest(requestMessage));

                    TraceLogger.debug("Encrypted Request Message ::" + offlineStore.encryptRequest(requestMessage));


                    // The device id comes from offlineStore, not from the JSON entry, and is put
                    // without encryption.
                    hMapTemp.put("deviceId", offlineStore.getDeviceId());

                    TraceLogger.debug("Encrypted deviceId ::" + offlineStore.getStoredDeviceId());


                    hMapTemp.put("userId", offlineStore.encryptRequest(userId));

                    TraceLogger.debug("Encrypted userId ::" + offlineStore.encryptRequest(userId));

                    // The reference is "RENNETIX" followed by the counter, then encrypted. A
                    // txnCounter of "42" encrypts "RENNETIX42".
                    hMapTemp.put("uniqueRefId", offlineStore.encryptRequest("RENNETIX"+txnCounter));

                    TraceLogger.info("HMAPTEMP REquest msg in getRequest::::" + hMapTemp);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return hMapTemp;
    }


}
