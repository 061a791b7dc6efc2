/*
 * Sends one stored pending request to the server in the background and deletes it from local
 * storage once the server confirms it. Each start spawns a thread that locks the service, reads
 * the stored record, encrypts its request message, and posts it form-encoded when apiClient
 * reports a connection. The result field in the JSON reply decides success. The service stops
 * itself after every attempt, whatever the outcome.
 */
package com.rennetix.lib;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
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

import org.json.JSONException;
import org.json.JSONObject;

public class RequestPostService extends Service {
	private static final String TAG = "ServiceClass";
	private int pendingId;
	private String pendingIdText;
	private boolean isRunning = false;
	private StringBuilder responseBuffer;
	private HashMap<String, String> requestParams, postParams;
	private String response;
	private InternalDataStore pendingStore;
	private boolean transactionSucceeded = false;
	ApiClient apiClient;
	KeyManager responseParser;
	private AppContainer appContainer;

	@Override
	public void onCreate() {
		TraceLogger.info(">>Service onCreate");
		isRunning = true;
		responseBuffer = new StringBuilder();
		requestParams = new HashMap<String, String>();
		postParams = new HashMap<String, String>();
		pendingStore = new InternalDataStore(this.getApplicationContext());
		appContainer = AppContainer.getInstance();
		apiClient = appContainer.getApiClient();
		responseParser = new KeyManager(apiClient.getKeyData());
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(TAG, ">>Service onBind");
		return null;
	}

	/**
	 * The thread does the network work so this callback returns at once; START_STICKY asks the
	 * system to restart the service if it is killed.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, ">>Service onStartCommand");
		responseBuffer.setLength(0);
		new Thread(new Runnable() {

			@Override
			public void run() {
				// One start at a time: the fields below are shared by every start's thread.
				synchronized (RequestPostService.this) {
					try {
						response = "";
						transactionSucceeded = false;
						// A record without an "id" is skipped entirely, so nothing is sent or
						// deleted.
						requestParams = pendingStore.getAllRecords();
						pendingIdText = requestParams.get("id");
						if (pendingIdText != null) {

							// A non-numeric id throws here; the catch below absorbs it and the
							// service still stops.
							pendingId = Integer.parseInt(pendingIdText);

							// Only the request message is encrypted; deviceId and image are posted
							// as stored.
							postParams.put(
									"requestMessage",
									apiClient.encryptMessage(requestParams
											.get("requestMessage")));
							postParams.put("deviceId",
									requestParams.get("deviceId"));
							postParams.put("image", requestParams.get("image"));
							TraceLogger.info(">>DES3Key in >>Service:: "
									+ postParams.get("requestMessage"));

							if (apiClient.isConnected()) {
								response = performPostCall(
										requestParams.get("url"), postParams);

							}
							// An empty reply (offline or failed call) leaves transactionSucceeded
							// false, so the record stays for a later start.
							if (!response.equals("")) {
								transactionSucceeded = processResponse(response);
							}
							if (transactionSucceeded) {
								pendingStore.deleteRecord(pendingId);
								TraceLogger.info("After removing value:::::"
										+ pendingStore.getUpdateTcRowCount());
							}

						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Inside the lock and after the catch, so it runs after every attempt,
					// successful or not.
					RequestPostService.this.stopSelf();
				}
			}
		}).start();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		isRunning = false;
		Log.i(TAG, ">>Service onDestroy");
	}

	/**
	 * Writes the encoded form body, then reads the reply lines concatenated without line breaks.
	 */
	public String performPostCall(String requestURL,
			HashMap<String, String> requestMessage) {
		StringBuilder responseMessage = new StringBuilder();
		URL url;
		HttpURLConnection conn = null;
		try {
			url = new URL(requestURL);
			conn = (HttpURLConnection) url.openConnection();
			// 600,000 ms, that is ten minutes, for both the connect and the read timeout.
			conn.setReadTimeout(600000);
			conn.setConnectTimeout(600000);
			conn.setRequestMethod("POST");
			conn.setDoInput(true);
			conn.setDoOutput(true);
			OutputStream os = conn.getOutputStream();
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
					os, "UTF-8"));
			writer.write(encodeParams(requestMessage));
			writer.flush();
			writer.close();
			os.close();
			int responseCode = conn.getResponseCode();
			if (responseCode > 0) {
				BufferedReader br = new BufferedReader(new InputStreamReader(
						conn.getInputStream()));
				String line;
				while ((line = br.readLine()) != null) {
					responseMessage.append(line);
				}
			} else {
				responseMessage = null;
			}
		} catch (Exception e) {

			e.printStackTrace();
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
		return responseMessage.toString();

	}

	/**
	 * Builds key=value pairs joined by "&" in HashMap iteration order, with null values sent as
	 * empty. For example, {deviceId:"a b", image:null} gives "deviceId=a+b&image=" in some order.
	 */
	private String encodeParams(HashMap<String, String> params)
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
			if (entry.getValue() == null) {
				value = "";

			}
			result.append(URLEncoder.encode(key, "UTF-8"));
			result.append("=");
			result.append(URLEncoder.encode(value, "UTF-8"));
		}
		return result.toString();
	}

	private boolean processResponse(String response) {
		JSONObject jsonObject = apiClient.parseResponse(response);
		return isSuccessResponse(jsonObject);
	}

	private String getStringField(JSONObject jsonObject, String key) {
		String value = null;
		try {
			value = jsonObject.getString(key);
		} catch (JSONException je) {
			je.printStackTrace();
		}
		return value;
	}

	/**
	 * Both SUCCESS and DA count as success; any other result keeps the pending record.
	 */
	private boolean isSuccessResponse(JSONObject jsonObject) {
		String responseType = getStringField(jsonObject, "result");
		ResponseType resultCode = ResponseType.fromValue(responseType);
		if (resultCode != ResponseType.SUCCESS && resultCode != ResponseType.DA) {
			TraceLogger.info(">>Service response fail: " + resultCode);
			return false;
		}
		TraceLogger.info(">>Service response success: " + resultCode);
		return true;
	}
}
