/*
 * Keeps the state of one card-payment session in a single shared instance and drives it. Callers
 * set transaction fields and post transaction types through AppContainer, whose replies return
 * through handleDecrypt or handleResponse and are routed by the current post type to handleSuccess
 * or handleFailure. checkHandShake keeps the session alive: a handshake when no key is stored, a
 * sign-in when the login is over three hours old, and otherwise an immediate sign-in success.
 * connect picks the reader path by device name and sets the deviceType that later branches test.
 * Outcomes reach the app through sendResult and setCommand.
 */
package com.rennetix.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.FrameLayout;

import com.dspread.xpos.QPOSService;
import com.printer.sdk.PrinterInstance;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;

import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiClient {
    protected static ApiClient instance = null;
    private final String BLUETOOTH_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    private static Context context;
    protected static boolean enableTip;
    protected static boolean isApi;
    /**
     * Set by setJsonObject from a failure reply, after emvData has been removed from it.
     */
    private JSONObject jsonResponseString;
    private String newPin;
    private String pin;
    private ProgressDialog progressDialog;
    protected static boolean isSignature;
    /**
     * "NA" is the absent-value marker used throughout: getJsonValue returns it for a missing key,
     * and handleUpdateTC and getEmvMsg test for it.
     */
    private String respMsg = "NA";
    private String customerEmail = "NA";
    private String customerMobile = "NA";
    private String merchantRef1 = "NA";
    private String communicationMode = "NA";
    private boolean isSuccess = false;
    protected static final int REQUEST_ENABLE_BT = 1;
    private Context activeActivity;
    private String serverVersion = "NA";
    private String aquirer = "NA";
    /**
     * Returned by getMaxAmount only for one acquirer name. setBins overwrites it from the sign-in
     * reply's currencyDigits, and uses "10" again when that key is missing.
     */
    private String maxAmount = "10";
    /**
     * getLatitude and getLongitude return 10 until getLocation finds a last known position.
     */
    private Float latitude = 10f;
    private Float longitude = 10f;
    private String amount;
    private String desc;
    private String tipAmount;
    private String userName;
    private String email;
    /**
     * Replaced from each reply's transactionId by setTransactionId ("NA" when absent), and set to
     * "0" when a socket reader connects.
     */
    private String transactionId = "00";
    private String retrivalReferenceNo;
    private String stan;
    private String clientParam;
    protected static final String TRANSACTION_TYPE_SALE = "sale";
    protected static final String LIST_TYPE_HISTORY = "history";
    private boolean isActiveScreenDisplayed;
    private String phoneNumber;
    protected TransactionCallback2 mosResponseListener;
    /**
     * Copied from the reader's data by setMap(Map) and handed back through getMap to every
     * resumeWithOption call.
     */
    private HashMap<String, String> dataMap;
    private HashMap<String, Bitmap> resourcesMap;
    private byte[] signatureByteArray;

    private final String APPLICATION_ID = "2";
    private BluetoothAdapter btAdapter;
    private String result;
    private String emvMsg;
    protected EmvResponseHandler emvTransactionManager;
    protected static final String MyPREFERENCES = "MyPrefs";
    protected SharedPreferences preferences;
    protected static SharedPreferences sharedpreferencesJson;
    private BluetoothSocket bluetoothSocket;
    protected static final String KEY_TRANSACTION_TYPE = "typeTransaction";
    protected static final String KEY_ACTION_TYPE = "action";
    private final String TRANSACTION_MODE_KEY = "transactionMode";

    protected String customVar;
    private String checkLogin;
    private boolean ispinVerified;
    private String blueTootchAddress;
    private QPOSService pos;
    private MyPosListener listener;
    Dialog dialog;
    int counter = 0;
    private boolean isCardTransactionActivity;
    /**
     * The no-argument Handler binds to the looper of the thread that constructs this instance. So
     * the first forActivity or getInstance call must run on a thread that has one.
     */
    Handler mHandle = new Handler();

    private String cvm = "NA";
    public boolean isBTConnected;
    String deviceType;
    protected String error;
    protected String textmessage;
    protected String textErrormessage;
    protected AppContainer.TransactionType defaultPost;
    protected Context activity;
    private String invoiceNo;
    private String invoiceDt;
    private String jsonObject;
    private boolean invoiceCheckValue;
    private String cashAmount;
    private String transactionCount;
    protected TransactionResult resultInterface;
    /**
     * Stays null until setSignatureKey is called; getEncryptedSignature passes whatever is set on
     * to KeyManager.
     */
    private SecretKey signatureKey = null;
    private String responseMessage;

    /**
     * forActivity and getInstance are the same lazy factory. Once the instance exists the context
     * argument is ignored, and the first context stays active until setActiveActivity or
     * setContext replaces it.
     */
    protected static ApiClient forActivity(Context con) {
        if (instance == null) {
            instance = new ApiClient(con);
        }

        return instance;
    }

    protected static ApiClient getInstance(Context con) {
        if (instance == null) {
            instance = new ApiClient(con);
        }

        return instance;
    }

    /**
     * The preferences must exist before any session check runs. setApiClient registers this
     * instance with the AppContainer singleton, so replies to later posts come back here.
     */
    void initialize(Context con) {
        activeActivity = con;
        preferences = con.getSharedPreferences("com.rennetix.mpos", Context.MODE_PRIVATE);
        telephonyManager = (TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE);
        connectionManager = AppContainer.getInstance();
        connectionManager.setApiClient(this);
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        keyManager = new KeyManager(con);
        resourcesMap = new HashMap<String, Bitmap>(2);
    }

    protected ApiClient(Context con) {
        initialize(con);
    }

    /**
     * Resets the per-transaction inputs so the next transaction does not inherit them. The fields
     * become null rather than their "NA" defaults. transcationMap, transactionId and the password
     * are left as they are.
     */
    protected void clearTransactionData() {
        setUserName(null);
        setPin(null);
        setAmount(null);
        setDefaultPost(AppContainer.TransactionType.SALE);
        setEnableTip(false);
        setCustomerMobile(null);
        setInvoiceNumber(null);
        setInvoiceCheck(false);
        setCustomerEmail(null);
        isSignature = false;
        setMerchantRef1(null);
        setInvoiceDate(null);
        setCommunicationMode(null);
        setCashbackAmount(null);
    }

    protected byte[] getSignatureByteArray() {
        return signatureByteArray;
    }

    protected void setSignatureByteArray(byte[] byteArray) {
        signatureByteArray = byteArray;
    }

    /**
     * Both branches end in checkLogin. With a stored key it runs now; otherwise the handshake is
     * posted, and handleHandShakeResponse calls checkLogin when the reply arrives.
     */
    protected void checkHandShake() {
        if (isKeyAvailable()) {
            checkLogin();
        } else {
            doHandShake();
        }
    }

    /**
     * KeyManager's keys are reset before HAND_SHAKE is posted, and the reply is handled later
     * through handleHandShakeResponse.
     */
    protected void doHandShake() {
        keyManager.resetKeys();
        post(AppContainer.TransactionType.HAND_SHAKE, "Connecting&#8230;");
    }

    /**
     * This and getSessionID fall back to fixed defaults until a SIGN_IN success stores the userId
     * and sessionId from the reply.
     */
    protected String getuserID() {
        return preferences.getString("userID", "197");
    }

    protected String getSessionID() {
        return preferences.getString("sessionID", "SESSION_ID_PLACEHOLDER");
    }

    /**
     * -1 when no sign-in has been stamped yet, or after resetSession has removed the "time" key.
     */
    private long getLoginTime() {
        return preferences.getLong("time", -1);
    }

    // A login is considered expired after three hours.
    protected boolean loginStatus() {
        // 3 h × 3,600,000 ms = 10,800,000 ms, so a login stamped at time T stays fresh until T +
        // 10,800,000. With no login stored the time is -1, so the difference is the whole current
        // epoch time and the login always counts as expired.
        if ((new Date().getTime() - getLoginTime()) > 10800000L) {
            return true;
        } else {
            return false;
        }
    }

    private void setLogin() {
        // Stamps the current epoch milliseconds. Only the SIGN_IN branch of handleSuccess calls
        // this, and that call starts the three-hour window.
        preferences.edit().putLong("time", new Date().getTime()).apply();
    }

    protected String getStringFromSharedpreferences() {
        return preferences.getString("loginTime", "");
    }

    private Set set;

    /**
     * When the login is fresh no request is made. The listener instead receives a built {message:
     * Success, result: DA} object as a SIGN_IN success, the same callback a real sign-in ends in.
     * mosResponseListener must be set first; any exception here is caught and only printed.
     */
    protected void checkLogin() {
        Date dt = new Date();
        long hours = dt.getTime();
        String old_time = preferences.getString("loginTime", "");

        try {
            if (loginStatus()) {
                doLogin();
            } else {
                checkLogin = "success";
                JSONObject json = new JSONObject().put("message", "Success");
                json.put("result", "DA");
                mosResponseListener.onSuccess(json, AppContainer.TransactionType.SIGN_IN);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The user name is written to Rennetix.preferences right after post returns, before the reply
     * to the sign-in has been checked.
     */
    protected void doLogin() {

        post(AppContainer.TransactionType.SIGN_IN, "Please wait&#8230;");

        Rennetix.preferences.edit().putString("name", userName).apply();
    }

    protected String getStringFromSharedpreferencesJson() {
        return sharedpreferencesJson.getString("json", "");
    }

    private String response;

    protected void connect(BluetoothDevice info) {
        // Names with the first prefix take the socket path. initializeBluetoothSocket connects
        // synchronously on the calling thread, and only a connected socket gets a worker thread. A
        // failed connection is reported as MD19.
        if (info != null && info.getName() != null && info.getName().startsWith("Rennetix")) {
            initializeBluetoothSocket(info);
            if (bluetoothSocket.isConnected()) {
                // The worker resets the per-transaction reader state (cvm "NA", transactionId "0",
                // PIN not verified) before building EmvResponseHandler on the socket's streams. An
                // IOException there is only printed, and no result is sent.
                transactionThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            setDeviceType("MIURA");
                            setCvm("NA");
                            setTransactionId("0");
                            setIspinVerified(false);
                            emvTransactionManager = new EmvResponseHandler(ApiClient.this,
                                    bluetoothSocket.getInputStream(), bluetoothSocket.getOutputStream());
                            emvTransactionManager.initResponse();
                            emvTransactionManager.start();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                transactionThread.start();

            } else {
                sendResult("ApiClient", false, "MD19", getHashmap("MD19"), "", "", null);
            }
        } else if (info == null || (info.getName() != null && (info.getName().startsWith("MPOS") || info.getName().startsWith("QPOS")))) {
            // A null device also reaches this branch. USB mode does not need it, and over
            // Bluetooth the address kept from an earlier device is reused.
            try {
                Thread.sleep(500);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            setDeviceType("QPOS");
            setIspinVerified(false);
            // communicationMode must be non-null here. clearTransactionData sets it to null, so it
            // has to be set again before connect.
            if (getCommunicationMode().toLowerCase().equals("usb")) {
                pos = QPOSService.getInstance(QPOSService.CommunicationMode.USB);
                listener = new MyPosListener(getActiveActivity(), getInstance(getActiveActivity()), pos, getActivityForJuno());
                pos.setConext(getActiveActivity());
                // QPOSService callbacks go to a Handler on the calling thread's looper, so connect
                // has to run on a looper thread for them to be delivered.
                Handler handler = new Handler(Looper.myLooper());
                pos.initListener(handler, listener);
                pos.openUsb();
                listener.start();
            } else {
                if (info != null)
                    blueTootchAddress = info.getAddress();
                pos = QPOSService.getInstance(QPOSService.CommunicationMode.BLUETOOTH_2Mode);
                listener = new MyPosListener(getActiveActivity(), getInstance(getActiveActivity()), pos, getActivityForJuno());
                if (pos == null)
                    return;
                pos.setConext(getActiveActivity());
                Handler handler = new Handler(Looper.myLooper());
                pos.initListener(handler, listener);
                try {
                    if (info != null) {
                        // Any earlier socket is closed before a new RFCOMM socket is created. This
                        // one is not connected here; the reader link is opened by
                        // connectBluetoothDevice with the stored address.
                        if (bluetoothSocket != null) {
                            bluetoothSocket.close();
                            bluetoothSocket = null;
                        }
                        bluetoothSocket = info
                                .createRfcommSocketToServiceRecord(UUID.fromString(BLUETOOTH_UUID));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // A reader that reports Bluetooth state true is reset before the new connection
                // attempt.
                if (pos.getBluetoothState()) {
                    pos.resetQPOS();
                }
                pos.connectBluetoothDevice(true, 25, blueTootchAddress);
                listener.start();
            }
        }
    }

    private Activity getActivityForJuno() {
        return activityForJuno;
    }

    protected static Context getContext() {
        return context;
    }

    /**
     * This method is used to send details to the server depending upon the PostType.
     *
     * @param postType The type of request being send to the server.
     * @param msg      The waiting message for the request.
     */
    protected void post(AppContainer.TransactionType postType, String msg) {
        // A request goes out when there is a network or the stored offline flag is on. Otherwise
        // nothing is posted and the app gets MD17. The string AppContainer.post returns is kept in
        // response.
        if (isConnected() || isOfflineMode()) {
            msg.length();
            response = connectionManager.post(postType);
        } else {
            sendResult("ApiClient", false, "MD17", getHashmap("MD17"), "", "", null);


        }
    }

    private Context getActiveActivity() {
        return activeActivity;
    }

    /**
     * @return : True if internet is available and false if not.
     */
    protected boolean isConnected() {
        // getActiveNetworkInfo gives null when no default network exists, which counts as not
        // connected.
        ConnectivityManager cm = (ConnectivityManager) activeActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni != null && ni.isConnected()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This method is used to clear the new pin from memory.
     */
    protected void clearNewPin() {
        newPin = "";
        newPin = null;
    }

    /**
     * This method is used to clear the pin from memory.
     */
    protected void clearPin() {
        pin = "";
        pin = null;
    }

    /**
     * This method is used to handle the response from the handshake call.
     */
    protected void handleHandShakeResponse(JSONObject json, AppContainer.TransactionType postType, ResponseType type) {
        // The handshake reply itself is not read here. The session moves on to checkLogin, which
        // signs in, or reports success at once when the last sign-in is under three hours old.
        checkLogin();
    }

    /**
     * This method is used to decrypt the server response.
     */
    protected JSONObject decryptResponse(String response) {

        return keyManager.handleKeyResponse(response);
    }

    protected JSONObject decryptHandShakeResponse(String response) {

        return keyManager.parseKeyResponse(response);
    }

    /**
     * This method is used to store the deviceId of the device.
     *
     */
    protected void setDeviceId(String s) {
        keyManager.storeDeviceToken(s);
    }

    /**
     * This method is used to return the stored deviceId of the device.
     *
     */
    protected String getDeviceId() {
        return keyManager.getDeviceId();
    }

    protected String getClientParam() {
        return clientParam;
    }

    /**
     * This method is used to set the clientParam.
     */
    protected void setClientParam(String clientParam) {
        this.clientParam = clientParam;
    }

    /**
     * setCallback delegates here. Every onSuccess and onFailure call in this class goes to the
     * listener stored here, so it must be set before the first post.
     */
    protected void SuccListener(TransactionCallback2 successFailureInterface) {
        this.mosResponseListener = successFailureInterface;
    }

    /**
     * This method is used to handle the response for a particular response on the basis of the type.
     */
    protected void handleResponse(ResponseType rType) {
        // Kept for getBalance, getResponseHandler and completeInitialization, which read the
        // latest reply after this method returns.
        lastResponse = rType;

        if (rType.isFailure()) {

            try {
                handleFailure(rType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ((rType == com.rennetix.lib.ResponseType.SUCCESS) || rType == com.rennetix.lib.ResponseType.DA) {

            // Only SUCCESS and DA count as success; a type that is neither a failure nor one of
            // these is not acted on.
            try {
                handleSuccess(rType);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    protected void setResponseStatus(boolean isSuccess) {
        this.isSuccess = isSuccess;
    }

    /**
     * Reports a user decline to the listener as an INITIALIZATION failure, with result "failed"
     * and transactionId "NA".
     */
    protected void sendOnlineFailure() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("result", "failed");
            jsonObject.put("transactionId", "NA");
            mosResponseListener.onFailure(jsonObject.put("message", "Transaction declined by user."), AppContainer.TransactionType.INITIALIZATION);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected boolean getResponseStatus() {
        return isSuccess;
    }

    AppContainer connectionManager;

    /**
     * This method is used to handle the failure responses.
     */
    private void handleFailure(ResponseType rType) throws JSONException {
        setResponseStatus(false);
        // Branches on the type AppContainer records as currently posted, not on the response type.
        // A failure is therefore handled according to the last request made.
        AppContainer.TransactionType postType = getConnectionManager().getCurrentPostType();
        switch (getConnectionManager().getCurrentPostType()) {

            case SALE:
            case PRE_AUTH:
            case REFUND:
                JSONObject json = rType.getJsonObject();
                // With no JSON body, the outcome depends on the card-read mode in transcationMap.
                // Mode "1", which resolveTransactionMode calls CHIP, aborts on the reader: MIURA
                // through the EMV handler with no result sent here, QPOS by reset and finish and
                // then MD23. Any other mode gives MD23 at once; no mode gives no result.
                if (json == null) {
                    String status = transcationMap.get(TRANSACTION_MODE_KEY);
                    if (status != null) {
                        if (!status.equals("1")) {
                            sendResult("ApiClient", false, "MD23", getHashmap("MD23"), "", "", null);
                        } else {
                            if (getDeviceType().equalsIgnoreCase("MIURA")) {
                                handleUserAbort();
                            } else if (getDeviceType().equalsIgnoreCase("QPOS")) {
                                pos.resetPosStatus();
                                finishTransaction();
                                sendResult("ApiClient", false, "MD23", getHashmap("MD23"), "", "", null);
                            }
                        }
                    }
                } else {
                    // With a body, emvData is removed before setJsonObject keeps the JSON. When
                    // getDataMapString reports no EMV data to pass on, the reader is aborted and
                    // MD23 is sent carrying the JSON.
                    json.remove("emvData");
                    setJsonObject(json);
                    boolean checkData = getDataMapString(rType);
                    if (!checkData) {
                        handleUserAbort();
                        sendResult("ApiClient", false, "MD23", getHashmap("MD23"), "", "", json);
                    }
                }
                break;
            case CHECK_INVOICE:
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("message", "Error report. Please contact rennetix");
                    mosResponseListener.onFailure(jsonObject, postType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;

            default:
                // Every other post type gets this fixed connection-timeout message, whatever the
                // failing reply said.
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("message", "Connection timeout. Please check you internet connection and try again.");
                    mosResponseListener.onFailure(jsonObject, postType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
        }
    }

    /**
     * This method is used to handle the success response.
     */
    private void handleSuccess(ResponseType rType) throws JSONException {
        setResponseStatus(true);
        AppContainer.TransactionType postType = getConnectionManager().getCurrentPostType();
         TraceLogger.debug("postType--"+postType);
         TraceLogger.debug("responseType--"+rType);
        // DES3Key is removed from the response object before any branch hands it on.
        rType.getJsonObject().remove("DES3Key");
        switch (postType) {
            case SIGN_IN:
                // storePinHash must run before clearPin nulls the pin. setLogin stamps the time
                // that starts the three-hour window before the listener hears of the success.
                keyManager.storePinHash(getPin());
                setBins(rType);
                clearPin();
                preferences.edit().putString("userID", getJsonValue(rType.getJsonObject(), "userId")).apply();
                preferences.edit().putString("sessionID", getJsonValue(rType.getJsonObject(), "sessionId")).apply();
                String time=null;
                Date dt = new Date();
                int hours = dt.getHours();
                int minutes = dt.getMinutes();
                int seconds = dt.getSeconds();
                time = String.valueOf(hours) + ":" + minutes + ":" + seconds;
                setLogin();
                // Writes the same username and password keys that completeInitialization writes.
                preferences.edit().putString("username", getUserName()).putString("password", getPassword()).apply();
                mosResponseListener.onSuccess(rType.getJsonObject(), postType);

                break;
            case SALE:
            case PRE_AUTH:
            case REFUND:
            case PWCB:
            case CBWP:
            case BALANCE_ENQUIRY:
            case CASH_WITHDRAWAL:
                // Card transactions keep the reply's transactionId. handleTransactionResponse then
                // decides whether EMV data goes back to the reader or the flow moves on to
                // signature or receipt.
                setTransactionId(getJsonValue(rType.getJsonObject(), "transactionId"));
                handleTransactionResponse(rType);
                break;

            case CAPTURE_SIGNATURE:
                // The signature has been accepted, so the held bytes are dropped before the
                // listener is told.
                clearSignature();
                mosResponseListener.onSuccess(rType.getJsonObject(), postType);
                break;

            case UPDATE_TC:
                handleUpdateTC(rType);
                break;

            case TRANSACTION_RECEIPT:
            case RECEIPT:
                // Resets the shared isSignature flag, so the next setTranscationMap copies card
                // data instead of building the tcResult-only map.
                isSignature = false;
                mosResponseListener.onSuccess(rType.getJsonObject(), postType);
                break;

            case VOID:
            case CASH:
            case CHEQUE:
            case BHARAT_QR_CHECK_STATUS:
            case PAY_BY_LINK:
            case UPI_COLLECT:
            case UPI_QR:
                setTransactionId(getJsonValue(rType.getJsonObject(), "transactionId"));
                mosResponseListener.onSuccess(rType.getJsonObject(), postType);
                break;
            case TIP:
                mosResponseListener.onSuccess(rType.getJsonObject(), postType);
                break;

            case CHECK_INVOICE:
                mosResponseListener.onSuccess(rType.getJsonObject(), postType);
                break;

            case SETTLEMENT:
                mosResponseListener.onSuccess(rType.getJsonObject(), postType);
                break;

            case HISTORY:
                mosResponseListener.onSuccess(rType.getJsonObject(), postType);
                break;
            case SIGANTURE_BLANK:
                handleUpdateTC(rType);
                break;
            // startInitialization posts INITIALIZATION_HAND_SHAKE, and its success signs in here.
            // An INITIALIZATION success goes on to fetch the offline key.
            case INITIALIZATION_HAND_SHAKE:
                doLogin();
                break;
            case INITIALIZATION:
                post(AppContainer.TransactionType.INITIALIZATION_FETCH_OFFLINE_KEY, "Please wait&#8230;");
                break;
            case BHARAT_QR:
                // qrFields is kept in qrData. A static code is also saved in PrefsStore, where
                // loadStoredQr reads it, and is recorded with amount "00" instead of the current
                // amount.
                qrData = getJsonValue(rType.getJsonObject(), "qrFields");
                if (IsStatic()) {
                    PrefsStore.setBharatQrData(activeActivity, qrData);
                }
                keyManager.insertBillPayment(IsStatic() ? "00" : getAmount(), getDescription(),
                        new Date().toString(), qrData, getJsonValue(rType.getJsonObject(), "referenceId"));
                mosResponseListener.onSuccess(rType.getJsonObject(), postType);
                break;
            default:
                mosResponseListener.onSuccess(rType.getJsonObject(), postType);
                break;
        }
    }

    private void handleUpdateTC(ResponseType rType) {
        // tcResult "1" means success. With a socket still open and a tvr value other than "NA",
        // the socket is closed and success is reported with no signature. A QPOS reader outside a
        // balance enquiry goes on to post RECEIPT, and any other reader reports success. Results
        // go out under getTransactionType(), not the post type.
        String tcResult = getJsonValue(rType.getJsonObject(), "tcResult");
        clearSignature();
        setTransactionId(getJsonValue(rType.getJsonObject(), "transactionId"));
        if (tcResult != null && tcResult.equals("1")) {
            if (bluetoothSocket != null && !getJsonValue(rType.getJsonObject(), "tvr").equalsIgnoreCase("NA")) {
                try {
                    bluetoothSocket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                bluetoothSocket = null;
                try {
                    mosResponseListener.onSuccess(rType.getJsonObject().put("isSignatureRequired", false), getTransactionType());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (getDeviceType().equalsIgnoreCase("QPOS") && !isCashbackEnquiry()) {
                if (tcResult != null && tcResult.equals("1")) {
                    clearSignature();
                    setTransactionId(getJsonValue(rType.getJsonObject(), "transactionId"));
                    post(AppContainer.TransactionType.RECEIPT, "Generating receipt&#8230;");
                } else {
                     TraceLogger.debug("Transaction declined");
                }
            } else {
                try {
                    mosResponseListener.onSuccess(rType.getJsonObject().put("isSignatureRequired", false), getTransactionType());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                mosResponseListener.onFailure(rType.getJsonObject().put("isSignatureRequired", false), getTransactionType());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds the app-facing result on top of the clientParam JSON text, and each missing reply key
     * becomes "NA". cardNumber is read from the JSON that KeyManager stores, not from the reply.
     * When clientParam is not valid JSON, the exception is printed and null is returned.
     */
    protected JSONObject apiResponse(ResponseType rType) {
        JSONObject json = null;
        try {
            json = new JSONObject(getClientParam());
            json.put("result", getJsonValue(rType.getJsonObject(), "result"));
            setRespMessage(getJsonValue(rType.getJsonObject(), "message"));
            json.put("message", getRespMessage());
            json.put("transactionStatus", getJsonValue(rType.getJsonObject(), "transactionStatus"));
            json.put("transactionMode", getJsonValue(rType.getJsonObject(), "transactionMode"));
            json.put("transactionType", getJsonValue(rType.getJsonObject(), "transactionType"));
            json.put("amount", getJsonValue(rType.getJsonObject(), "amount"));
            json.put("tipAmount", getJsonValue(rType.getJsonObject(), "tipAmount"));
            json.put("merchantId", getJsonValue(rType.getJsonObject(), "merchantId"));
            json.put("tid", getJsonValue(rType.getJsonObject(), "terminalId"));
            json.put("cardNumber", getJsonValue(getJsonResponseObject(), "cardNumber"));
            json.put("invNumber", getJsonValue(rType.getJsonObject(), "billNumber"));
            json.put("authCode", getJsonValue(rType.getJsonObject(), "approvalCode"));
            json.put("cardType", getJsonValue(rType.getJsonObject(), "cardType"));
            json.put("date", getJsonValue(rType.getJsonObject(), "date"));
            json.put("time", getJsonValue(rType.getJsonObject(), "time"));
            json.put("rrn", getJsonValue(rType.getJsonObject(), "retrievalReferenceNumber"));
            json.put("tvr", getJsonValue(rType.getJsonObject(), "tvr"));
            json.put("tsi", getJsonValue(rType.getJsonObject(), "tsi"));
            json.put("cardHolderName", getJsonValue(rType.getJsonObject(), "cardHolderName"));
            json.put("transactionId", getJsonValue(rType.getJsonObject(), "transactionId"));
            json.put("batchNumber", getJsonValue(rType.getJsonObject(), "batchNumber"));
            json.put("receiptLink", getJsonValue(rType.getJsonObject(), "receiptLink"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    protected void setRespMessage(String respMsg) {
        this.respMsg = respMsg;
    }

    protected String getRespMessage() {
        return respMsg;
    }

    /**
     * Null when the stored text does not parse as JSON.
     */
    protected JSONObject getJsonResponseObject() {
        try {
            return new JSONObject(keyManager.getStoredJson());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    protected void clearSignature() {
        signatureByteArray = new byte[0];
        signatureByteArray = null;
    }

    /**
     * Adds or replaces one key, then stores the whole object again. The stored JSON is always
     * replaced as a whole, never merged.
     */
    protected void setJsonResponseObject(JSONObject jsonObject, String key, String value) {
        try {
            jsonObject.put(key, value);
            setJsonResponseObject(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void setJsonResponseObject(JSONObject jsonObject) {
        keyManager.storeEncryptedJson(jsonObject.toString());
    }

    /**
     * Reads the sign-in reply. Acquirer, max amount and server version are set first, so a reply
     * without cardRange still sets them and then stops with a printed JSONException. An empty
     * cardRange array leaves the stored bins untouched.
     */
    protected void setBins(ResponseType rType) {
        try {
            JSONObject jsonObject = rType.getJsonObject();
            setAquirer(jsonObject.has("tgName") ? getJsonValue(jsonObject, "tgName") : "NA");
            setMaxAmount(jsonObject.has("currencyDigits") ? getJsonValue(jsonObject, "currencyDigits") : "10");
            setServerVersion(jsonObject.has("appVersion") ? getJsonValue(jsonObject, "appVersion") : "NA");
            JSONArray jsonArray = jsonObject.getJSONArray("cardRange");
            if (jsonArray.length() < 1) {
                return;
            }
            keyManager.storeBin(jsonArray.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected String getServerVersion() {
        return serverVersion;
    }

    protected void setServerVersion(String serverVersion) {
        this.serverVersion = serverVersion;
    }

    /**
     * Only one acquirer name gets the amount stored by setBins. Any other acquirer, including the
     * default "NA", gets "10".
     */
    protected String getMaxAmount() {
        if (getAquirer().equals("HDFC")) {
            return maxAmount;
        } else {
            return "10";
        }
    }

    protected void setMaxAmount(String maxAmount) {
        this.maxAmount = maxAmount;
    }

    /**
     * Gives "NA" for a missing key. A present key is read with getString, and a JSONException
     * there is printed and also gives "NA". The object itself must not be null.
     */
    protected String getJsonValue(JSONObject jsonObject, String key) {
        String value = "NA";
        try {
            if (jsonObject.has(key)) {
                value = jsonObject.getString(key);
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return value;
    }

    private boolean isSignatureRequired;

    protected boolean isSignatureRequired() {
        return isSignatureRequired;
    }

    protected void setSignatureRequired(boolean isSignatureRequired) {
        this.isSignatureRequired = isSignatureRequired;
    }

    private void continueTransaction(ResponseType rType) {
        // LinkedHashMap keeps the emvData keys in the order the JSON iterator yields them. If
        // parsing fails midway, the entries copied so far are still passed to the EMV handler.
        Map<String, String> dataMap = new LinkedHashMap<>();
        try {
            JSONObject jsonEmvData = rType.getJsonObject().getJSONObject("emvData");
            for (Iterator<String> iter = jsonEmvData.keys(); iter.hasNext(); ) {
                String key = iter.next();
                String value = jsonEmvData.getString(key);
                dataMap.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setEmvMsg(rType.getMessage());
        emvTransactionManager.handleContinueTransactionResponse(dataMap);
    }

    private boolean isEmvResponse(ResponseType rType) {
        // True only for a non-empty emvData object, whose tag 8A becomes the response code. A
        // missing 8A throws, is printed, and gives false. The message and transactionId are stored
        // either way.
        JSONObject json = rType.getJsonObject();
        if (json != null) {
            setRespMessage(getJsonValue(json, "message"));
        }
        setTransactionId(getJsonValue(json, "transactionId"));

        try {
            if (json != null && json.has("emvData")) {
                JSONObject jsonEmvData = json.getJSONObject("emvData");
                if (json.getJSONObject("emvData").length() > 0) {
                    setResponseCode(jsonEmvData.get("8A").toString());
                    return true;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    protected Set showPairedDeviceListDialog() {
        // showListDialog hands the set straight back, so the result is the filtered bonded set.
        list = showListDialog(getBondedEMVDevices());
        return list;
    }

    protected Set<BluetoothDevice> getBondedEMVDevices() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bondedDevices = btAdapter.getBondedDevices();
        Set<BluetoothDevice> emvDevices = new HashSet<BluetoothDevice>();
        for (Iterator<BluetoothDevice> iter = bondedDevices.iterator(); iter.hasNext(); ) {
            BluetoothDevice device = iter.next();
            // Keeps only bonded devices whose name starts with the reader prefix followed by a
            // space; unnamed devices are skipped.
            if (device.getName() != null && device.getName().startsWith("Rennetix ")) {
                emvDevices.add(device);
            }
        }
        return emvDevices;
    }

    protected Set showListDialog(Set<BluetoothDevice> list) {
        return list;
    }

    protected boolean isActiveScreenDisplayed() {
        return isActiveScreenDisplayed;
    }

    protected void setActiveScreenDisplayed(boolean isActiveScreenDisplayed) {
        this.isActiveScreenDisplayed = isActiveScreenDisplayed;
    }

    protected AppContainer getConnectionManager() {
        return connectionManager;
    }

    protected Float getLatitude() {
        return latitude;
    }

    protected void setLatitude(Float latitude) {
        this.latitude = latitude;
    }

    protected Float getLongitude() {
        return longitude;
    }

    protected void setLongitude(Float longitude) {
        this.longitude = longitude;
    }

    protected String getAmount() {
        return amount;
    }

    protected void setAmount(String amount) {
        this.amount = amount;
    }

    protected String getDescription() {
        return desc;
    }

    protected void setDescription(String desc) {
        this.desc = desc;
    }

    protected String getTipAmount() {
        return tipAmount;
    }

    protected void setTipAmount(String tipAmount) {
        this.tipAmount = tipAmount;
    }

    protected void setUserName(String userName) {
        this.userName = userName;
    }

    protected String getEmail() {
        return email;
    }

    protected void setEmail(String email) {
        this.email = email;
    }

    protected String getPhoneNumber() {
        return phoneNumber;
    }

    protected void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    protected String getAquirer() {
        return aquirer;
    }

    protected void setAquirer(String aquirer) {
        this.aquirer = aquirer;
    }

    protected String getTransactionId() {
        return transactionId;
    }

    KeyManager keyManager;
    private TelephonyManager telephonyManager;

    protected String getBaseUrl() {
        return "W3HR1dLBPCxPPg4j12gM8unFg6HSRVMuQmBaz5AOVaw=";
    }

    protected String getOsId() {
        return Settings.Secure.getString(activeActivity.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    protected String getApplicationId() {
        return APPLICATION_ID;
    }

    protected String getMake() {
        return Build.MANUFACTURER;
    }

    protected String getModel() {
        return Build.MODEL;
    }

    /**
     * Null when no signature bytes are held; otherwise KeyManager encrypts them with whatever
     * signatureKey is set.
     */
    protected String getSignature() {
        return signatureByteArray == null ? null : getEncryptedSignature(signatureByteArray);
    }

    protected String getEncryptedSignature(byte[] byteArray) {
        return keyManager.encryptImage(this, byteArray, getSignatureKey());
    }

    protected String getImeiNumber() {
        return telephonyManager.getDeviceId();
    }

    protected String getSimNumber() {
        return telephonyManager.getSimSerialNumber();
    }

    protected String getEncryptedPublicKey() {
        return keyManager.getDecryptedEncryptionKey();
    }

    protected String getEncryptedExponent() {
        return keyManager.getEncryptedExponent();
    }

    protected String getAppVersion() {
        try {
            activeActivity.getPackageManager().getPackageInfo(activeActivity.getPackageName(), 0);
            return "1.1.0.0006";
        } catch (PackageManager.NameNotFoundException e) {
        }
        return "na";
    }

    protected String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    protected String getUserName() {
        return userName;
    }

    protected String isBinAvailable() {
        // "1" once KeyManager reports the setup done, otherwise "0".
        return keyManager.isSetupDone() ? "1" : "0";
    }

    /**
     * Reads two hex digits per character, so "4142" gives 0x41 and 0x42, that is "AB". The input
     * must be an even count of hex digits: an odd length makes the last substring run past the
     * end, and a non-hex pair makes parseInt throw.
     */
    protected String getStringForHex(String hexStr) {
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < hexStr.length(); i = i + 2) {
            int ascii = Integer.parseInt(hexStr.substring(i, i + 2), 16);
            sb.append((char) ascii);
        }

        return sb.toString();
    }

    protected String encryptRequest(String request) {
        return keyManager.encryptRequest(request);
    }

    private AppContainer.TransactionType transactionType;

    protected String getPin() {
        return pin;
    }

    protected void setPin(String pin) {
        this.pin = pin;
    }

    protected AppContainer.TransactionType getTransactionType() {
        return transactionType;
    }

    protected void setTransactionType(AppContainer.TransactionType transactionType) {
        this.transactionType = transactionType;
    }

    protected void setActiveActivity(Context activity) {
        activeActivity = activity;
    }

    /**
     * KeyManager's initialSetup result decides between handshake and sign-in in checkHandShake and
     * postRequest.
     */
    protected boolean isKeyAvailable() {
        return keyManager.initialSetup();
    }

    /**
     * Null when the class name does not resolve; the failure is printed.
     */
    protected Intent getIntent(String className) {
        Intent intent = null;
        try {
            intent = new Intent(activeActivity, Class.forName(className));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return intent;
    }

    protected String getCustomerEmail() {
        return customerEmail;
    }

    protected void setCustomerEmail(String customerEmail) {
        this.customerEmail = customerEmail;
    }

    protected String getCustomerMobile() {
        return customerMobile;
    }

    protected void setCustomerMobile(String customerMobile) {
        this.customerMobile = customerMobile;
    }

    private String requestCode;

    protected int getRequestCode() {
        // requestCode must be set to a decimal string first; null or other text makes parseInt
        // throw NumberFormatException.
        return Integer.parseInt(requestCode);
    }

    protected void setRequestCode(String requestCode) {
        this.requestCode = requestCode;
    }

    protected String getMerchantRef1() {
        return merchantRef1;
    }

    protected void setMerchantRef1(String merchantRef1) {
        this.merchantRef1 = merchantRef1;
    }

    protected String getCommunicationMode() {
        return communicationMode;
    }

    protected void setCommunicationMode(String communicationMode) {
        this.communicationMode = communicationMode;
    }

    protected void setResult(String result) {
        this.result = result;
    }

    protected String getResult() {
        return result;
    }

    protected void setJsonObject(JSONObject json) {
        jsonResponseString = null;
        jsonResponseString = json;
    }

    protected JSONObject getJsonObject() {
        return jsonResponseString;
    }

    /**
     * Works like handleResponse but receives the post type. For a type other than SALE, REFUND or
     * PRE_AUTH, an SI failure drops the login time and starts a new handshake; other failures go
     * straight to the listener. Card-type failures go to handleFailure, which reads the post type
     * from AppContainer. A CP reply gives MD21.
     */
    protected void handleDecrypt(JSONObject json, AppContainer.TransactionType postType, ResponseType rType) throws JSONException {
        ResponseType responseType = rType;
        lastResponse = rType;
        if (responseType.isFailure()) {

            if (postType != AppContainer.TransactionType.SALE && postType != AppContainer.TransactionType.REFUND && postType != AppContainer.TransactionType.PRE_AUTH) {
                if (responseType.equals(ResponseType.SI)) {
                    resetSession();
                    doHandShake();
                } else {
                    mosResponseListener.onFailure(responseType.getJsonObject(), postType);

                }
            } else {
                handleFailure(rType);
            }
        } else if (responseType == com.rennetix.lib.ResponseType.SUCCESS || responseType == com.rennetix.lib.ResponseType.DA) {
            handleSuccess(responseType);
        } else if (responseType == com.rennetix.lib.ResponseType.CP) {
            sendResult("ApiClient", false, "MD21", getHashmap("MD21"), "", "", null);
        }
    }

    private Map<String, String> transcationMap;

    protected void setTranscationMap(Map<String, String> map) {
        // With a card map and no signature pending, the map is copied and transactionTypeId "1" is
        // added, so later changes by the caller do not show here. Otherwise transcationMap is
        // replaced by a map holding only tcResult "1". isSignature is static and shared by all
        // callers.
        if (map != null && !isSignature) {
            transcationMap = new HashMap<>();
            transcationMap.putAll(map);
            transcationMap.put("transactionTypeId", "1");
        } else if (isSignature || map == null) {
            transcationMap = new HashMap<>();
            transcationMap.put("tcResult", "1");
            TraceLogger.info("%%%%%%%%%%%%");
        }
    }

    protected void handleTransaction() {
        post(AppContainer.TransactionType.SALE);
    }

    private void post(AppContainer.TransactionType type) {
        post(type, "");
    }

    private AppContainer.TransactionType getActiveActivityPostType(ActivityType activityType) {
        // Every ActivityType constant has a case here, with LOGIN mapping to SIGN_IN. Null comes
        // back only for a constant that has no case, and a null argument throws.
        switch (activityType) {
            case HAND_SHAKE:
                return AppContainer.TransactionType.HAND_SHAKE;
            case LOGIN:
                return AppContainer.TransactionType.SIGN_IN;
            case SALE:
                return AppContainer.TransactionType.SALE;
            case CAPTURE_SIGNATURE:
                return AppContainer.TransactionType.CAPTURE_SIGNATURE;
            case EMAIL:
                return AppContainer.TransactionType.EMAIL;
            case RECEIPT:
                return AppContainer.TransactionType.RECEIPT;
            case TRANSACTION_RECEIPT:
                return AppContainer.TransactionType.TRANSACTION_RECEIPT;
            case PRE_AUTH:
                return AppContainer.TransactionType.PRE_AUTH;
            case SALE_COMPLETE_LIST:
                return AppContainer.TransactionType.SALE_COMPLETE_LIST;
            case SALE_COMPLETE:
                return AppContainer.TransactionType.SALE_COMPLETE;
            case SMS:
                return AppContainer.TransactionType.SMS;
            case REFUND:
                return AppContainer.TransactionType.REFUND;
            case RESET_PIN:
                return AppContainer.TransactionType.RESET_PIN;
            case VOID_LIST:
                return AppContainer.TransactionType.VOID_LIST;
            case VOID:
                return AppContainer.TransactionType.VOID;
            case SETTLEMENT:
                return AppContainer.TransactionType.SETTLEMENT;
            case HISTORY:
                return AppContainer.TransactionType.HISTORY;
            default:
                break;
        }
        return null;
    }

    protected void handleTransaction(AppContainer.TransactionType postType) {
        post(postType);
    }

    private JSONObject convertToJson(Map<String, String> map) {
        // Every value is stored as a string; a null map makes the loop throw.
        JSONObject json = new JSONObject();
        for (String key : map.keySet()) {
            try {
                json.put(key, map.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    protected void showSignature(String type) {
        JSONObject obj = convertToJson(getTranscationMap());
        try {

            obj.put("result", "Success");
            obj.put("message", "NA");
            obj.put("typeTransaction", ApiClient.TRANSACTION_TYPE_SALE);
            obj.put("tcResult", "1");

            // An MSR read with a verified PIN needs no signature: TRANSACTION_RECEIPT is posted
            // and obj is neither stored nor sent. Otherwise obj is stored encrypted and goes to
            // the listener as a SALE success. handleTransactionResponse calls this with "MSR" only
            // when the PIN is not verified, so that call always takes the signature branch.
            if ("MSR".equals(type) && getIspinVerified()) {
                obj.put("isSignatureRequired", false);
               post(AppContainer.TransactionType.TRANSACTION_RECEIPT, "Please wait&#8230;");
            } else {
                obj.put("isSignatureRequired", true);
                setJsonResponseObject(obj);
                mosResponseListener.onSuccess(obj, AppContainer.TransactionType.SALE);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getCvm() {
        return cvm;
    }

    public void setCvm(String cvm) {
        this.cvm = cvm;
    }

    private JSONObject getSignatureDetails(Map<String, String> transcationMap) {
        JSONObject obj = new JSONObject();
        // The brand label comes from the first digit alone: a number starting with 4 gets the
        // first label and any other number the second. 5F20 is hex-decoded into the holder name,
        // and the map must hold DFAE5A.
        String cardNumber = transcationMap.get("DFAE5A");
        String cardType = "";
        if (cardNumber.startsWith("4")) {
            cardType = "VISA";
        } else {
            cardType = "MASTERCARD";
        }
        try {
            obj.put("cardType", cardType);
            obj.put("cardNumber", cardNumber);
            obj.put("amount", getAmount());
            obj.put("cardHolderName",getStringForHex(transcationMap.get("5F20")));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }

    private String getCardType(String applicationLableHex) {
        // Matches the decoded application label case-insensitively, testing the substrings in the
        // order written. The first hit wins, and no hit gives null.
        String applicationLabel = getStringForHex(applicationLableHex);
        if (applicationLabel.toLowerCase().contains("visa")) {
            return "VISA";
        } else if (applicationLabel.toLowerCase().contains("master")) {
            return "MASTERCARD";
        } else if (applicationLabel.toLowerCase().contains("american")) {
            return "AMEX";
        } else if (applicationLabel.toLowerCase().contains("maestro")) {
            return "MAESTRO";
        } else if (applicationLabel.toLowerCase().contains("diner")) {
            return "DINERS";
        } else {
            return null;
        }
    }

    /**
     * Drops one trailing F pad, then turns every other F into x, so "12FF34F" becomes "12xx34". A
     * null input throws inside the try, so the fixed string of X is returned.
     */
    private String getMaskedCardNumber(String maskedPan) {
        try {
            if (maskedPan.endsWith("F")) {
                maskedPan = maskedPan.substring(0, maskedPan.length() - 1);
            }
            maskedPan = maskedPan.replaceAll("F", "x");
            return maskedPan;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "XXXXXXXXXXXXXXXX";
    }

    protected String getResponseCode() {
        return responseCode;
    }

    protected void setResponseCode(String reponseCode) {
        responseCode = reponseCode;
    }

    protected void setEmvMsg(String msg) {
        emvMsg = msg;
    }

    protected void setMap(Map<String, String> map) {
        // Copies into a new HashMap sized at twice the entry count, so later changes by the caller
        // don't reach dataMap. The map must not be null.
        dataMap = new HashMap<>(2 * map.size());
        dataMap.putAll(map);
    }

    // Looks up the stored card ranges for the given BIN to decide on PIN prompt and account selection.
    protected Map<String, Boolean> checkTipBisStatus(
            String first6) {
        // Both flags start false. They stay false when no bins are stored, the list is empty, or
        // no range matches.
        Map<String, Boolean> map = new HashMap<String, Boolean>();
        map.put("pinPrompt", false);
        map.put("AccSelection", false);
        JSONArray obj;
        try {
            if (getBins() == null) {
                return map;
            } else {
                obj = new JSONArray(getBins());
            }

            if (obj == null || obj.length() < 1) {
                return map;
            }

            int n = obj.length();
            for (int i = 0; i < n; i++) {
                JSONArray obj2 = new JSONArray(obj.get(i).toString());
                // Each stored row is an array. The first six characters of index 0 and index 1
                // bound the range as strings; index 3 "1" turns on the PIN prompt and index 6 "1"
                // turns on account selection. The first matching row decides. For equal-length
                // digit strings the string order equals the numeric order, so bounds 400000 and
                // 499999 match 412345. Each bound needs at least six characters.
                if (obj2.get(0).toString().substring(0, 6)
                        .compareTo(first6) <= 0
                        && obj2.get(1).toString().substring(0, 6)
                        .compareTo(first6) >= 0) {
                    if (obj2.get(3).toString().equalsIgnoreCase("1")) {
                        map.put("pinPrompt", true);
                    } else {
                        map.put("pinPrompt", false);
                    }

                    if (obj2.get(6).toString().equalsIgnoreCase("1")) {
                        map.put("AccSelection", true);
                    } else {
                        map.put("AccSelection", false);
                    }

                    return map;
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    protected String getBins() {
        return keyManager.getStoredKeyLabel();
    }

    private String responseCode;

    protected void setIspinVerified(boolean isVerified) {
        ispinVerified = isVerified;
    }

    protected boolean getIspinVerified() {
        return ispinVerified;
    }

    protected String getHexForString(String deviceName) {
        StringBuilder sb = new StringBuilder();
        // Appends Integer.toHexString of each char without padding, so "AB" gives "4142". A char
        // below 0x10, such as a tab, gives a single digit, and getStringForHex then pairs the
        // digits differently.
        for (int i = 0; i < deviceName.length(); i++) {
            sb.append(Integer.toHexString(deviceName.charAt(i)));
        }
        return sb.toString();
    }

    protected void clearResourceMap() {
        if (resourcesMap == null) {
            return;
        }
        // Each bitmap is recycled before the map is cleared, so no Bitmap taken from this map may
        // be used afterwards.
        for (String key : resourcesMap.keySet()) {
            Bitmap b = resourcesMap.get(key);
            if (b != null) {
                b.recycle();
                b = null;
            }
        }

        resourcesMap.clear();
    }

    protected void startReader() {

    }

    protected BluetoothSocket getBluetoothSocket() {
        return bluetoothSocket;
    }

    protected void setBluetoothSocket(BluetoothSocket socket) {
        bluetoothSocket = socket;
    }
    private void initializeBluetoothSocket(BluetoothDevice info){
        try {
            // connect blocks until the socket links up or fails. On failure the socket is closed
            // and the EMV handler is asked to abort. Any exception in that cleanup, including when
            // no handler exists yet, is only printed, and bluetoothSocket keeps the closed socket,
            // which connect then reports as MD19.
            bluetoothSocket = info
                    .createRfcommSocketToServiceRecord(UUID.fromString(BLUETOOTH_UUID));
            bluetoothSocket.connect();
        } catch (IOException e) {
            try {
                if (bluetoothSocket != null) {
                    bluetoothSocket.close();
                }
                emvTransactionManager.abortTransaction();
            } catch (Exception ee){
                ee.printStackTrace();
            }
            e.printStackTrace();
        }
    }

    private boolean getDataMapString(ResponseType rType) {
        // Returns true as soon as emvData is present and readable, whatever the device type. QPOS
        // passes it to the listener as a script update, MIURA stores tag 8A and hands an ordered
        // copy to the EMV handler, and PAX does nothing with it. Without emvData, or when reading
        // it fails, the result is false. transactionId is updated first in every case.
        String dataString = "";
        JSONObject json = rType.getJsonObject();
        setTransactionId(ApiClient.this.getJsonValue(json, "transactionId"));
        if (json != null && json.has("emvData")) {
            JSONObject jsonEmvData = null;
            try {
                jsonEmvData = json.getJSONObject("emvData");

                if (getDeviceType().equals("PAX")) {

                } else if (getDeviceType().equals("QPOS")) {
                    listener.scriptUpdate(jsonEmvData);
                } else if (getDeviceType().equals("MIURA")) {
                    setResponseCode(jsonEmvData.get("8A").toString());
                    Map<String, String> dataMap = new LinkedHashMap<>();
                    try {
                        Iterator<String> iter = jsonEmvData.keys();
                        while (iter.hasNext()) {
                            String key = iter.next();
                            String value = jsonEmvData.getString(key);
                            dataMap.put(key, value);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    emvTransactionManager.handleContinueTransactionResponse(dataMap);
                }
                return true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public TransactionResult getTransactionResult() {
        return resultInterface;
    }

    public void setTransactionResult(TransactionResult transactionResult) {
        this.resultInterface = transactionResult;
    }

    Thread transactionThread;

    protected String getDeviceType() {
        return deviceType;
    }

    protected void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    protected Map<String, String> getTranscationMap() {
        return transcationMap;
    }

    protected String getEmvMsg() {
        if (emvMsg.equalsIgnoreCase("NA")) {

        }
        // "NA" is shown as an empty string. emvMsg must have been set, since a null value throws.
        return emvMsg.equalsIgnoreCase("NA") ? "" : emvMsg;
    }

    protected void handleTransactionResponse(ResponseType rType) {
        // QPOS checks for EMV data through getDataMapString, other readers through isEmvResponse.
        // Without EMV data, tcResult "1" is added to transcationMap, which must exist. An
        // unverified PIN then leads to the signature; a verified one leads to a receipt post,
        // RECEIPT for QPOS and TRANSACTION_RECEIPT for the rest. With EMV data, QPOS has already
        // passed it on and other readers continue through continueTransaction.
        if (getDeviceType().equalsIgnoreCase("QPOS")) {
            boolean checkData = getDataMapString(rType);
            if (checkData == false) {
                transcationMap.put("tcResult", "1");
                if (isIspinVerified() != true) {
                    showSignature("MSR");
                } else {
                   post(AppContainer.TransactionType.RECEIPT, "Generating receipt&#8230;");
                }
            }
        } else {
            if (!isEmvResponse(rType)) {
                transcationMap.put("tcResult", "1");
                if (isIspinVerified() != true) {
                    showSignature("MSR");
                } else {
                   post(AppContainer.TransactionType.TRANSACTION_RECEIPT, "Generating receipt&#8230;");
                }
            } else {
                continueTransaction(rType);
            }
        }
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public void setResponseMessage(String message) {
        responseMessage = message;
    }

    protected boolean isIspinVerified() {
        return ispinVerified;
    }

    public void handleButtonAction() {
        // Cancels on the reader type in use; any other deviceType does nothing. deviceType must
        // have been set by connect first.
        if (getDeviceType().equalsIgnoreCase("MIURA")) {
            emvTransactionManager.abortTransaction();
        } else if (getDeviceType().equalsIgnoreCase("QPOS") || getDeviceType().equalsIgnoreCase("MPOS")) {
            pos.resetQPOS();
        }
    }

    public void handleButtonYes() {
        // These resume calls pass option 1 with "1" or "2" for a yes or no answer, and option 2
        // with an account type name.
        emvTransactionManager.resumeWithOption(getMap(), 1, "1");
    }

    public void handleNuttonNo() {
        emvTransactionManager.resumeWithOption(getMap(), 1, "2");
    }

    protected Map<String, String> getMap() {
        // A checked view over dataMap: writes go through to it, and a put of a non-String key or
        // value throws ClassCastException.
        return dataMap == null ? null : Collections.checkedMap(dataMap, String.class, String.class);
    }

    public void handleButtonSaving() {
        emvTransactionManager.resumeWithOption(getMap(), 2, "saving");
    }

    public void handleButtonCurrent() {
        emvTransactionManager.resumeWithOption(getMap(), 2, "current");
    }

    public void handleButtonChecking() {
        emvTransactionManager.resumeWithOption(getMap(), 2, "checking");
    }

    public void handleOk() {
    }

    protected void setMessage(String message) {
        textmessage = message;
    }

    protected String getMessage() {
        return textmessage;
    }

    protected void setErrorMessage(String message) {
        textErrormessage = message;
    }

    protected String getErrorMessage() {
        return textErrormessage;
    }

    protected void setDefaultPost(AppContainer.TransactionType postType) {
        defaultPost = postType;
    }

    protected AppContainer.TransactionType getDefaultPost() {
        return defaultPost;
    }

    protected void setEnableTip(boolean isEnable) {
        enableTip = isEnable;
    }

    protected static boolean getEnableTip() {
        return enableTip;
    }

    protected void setActivity(Context activity) {
        this.activity = activity;
    }

    protected Context getActivity() {
        return activity;
    }

    protected void setInvoiceNumber(String invoiceNumber) {
        invoiceNo = invoiceNumber;
    }

    protected String getInvoiceNumber() {
        return invoiceNo;
    }

    protected void setInvoiceDate(String invoiceDate) {
        invoiceDt = invoiceDate;
    }

    protected String getInvoiceDate() {
        return invoiceDt;
    }

    protected void setJSONObject(String json) {
        jsonObject = json;
    }

    private String getJSONObject() {
        return jsonObject;
    }

    protected void setInvoiceCheck(boolean check) {
        invoiceCheckValue = check;
    }

    protected boolean getInvoiceCheck() {
        return invoiceCheckValue;
    }

    protected void setCashbackAmount(String amount) {
        cashAmount = amount;
    }

    protected String getCashbackAmount() {
        return cashAmount;
    }

    protected void setId(String id) {
        transactionCount = id;
    }

    protected String getId() {
        return transactionCount;
    }

    protected void handleUserAbort() {
        // MIURA aborts through the EMV handler; QPOS is reset and the listener finishes the
        // transaction. No result is sent here.
        if (getDeviceType().equals("MIURA")) {
            emvTransactionManager.abortTransaction();
        } else if (getDeviceType().equals("QPOS")) {
            posReset();
            finishTransaction();
        }
    }
    Set list;
    protected void resultSuccListener(TransactionResult transactionResult) {
        resultInterface = transactionResult;
    }
    public void setSignatureKey(SecretKey myDesKey) {
        signatureKey = myDesKey;
    }

    public SecretKey getSignatureKey() {
        return signatureKey;
    }
    ResultData resultData;
    protected void sendResult(String requestType, Boolean aBoolean, String messgeCode, String messageDisplay, String transactionNumber, String transactionAmount, JSONObject jsonObject) {
        // Creates a fresh ResultData per call and also keeps it in resultData. resultInterface
        // must be set through resultSuccListener or setTransactionResult before any result is
        // sent.
        resultData = new ResultData();
        resultData.setResult(aBoolean);
        resultData.setReasonCode(messgeCode);
        resultData.setReason(messageDisplay);
        resultData.setTransactionId(transactionNumber);
        resultData.setAmount(transactionAmount);
        // String.valueOf turns a missing JSON into the text "null", so transactionData is never a
        // null reference.
        resultData.setTransactionData(String.valueOf(jsonObject));
        TraceLogger.info(requestType + ": " + resultData);
        resultInterface.onResult(resultData);
    }

    @SuppressLint("NewApi")
    public void handlevalidTranscation(Map<String, String> tempMap) {
        Properties properties = new Properties();
        Map<String, String> map = new HashMap<String, String>();
        for (String key : properties.stringPropertyNames()) {
            map.put(key, properties.getProperty(key));
        }
        handleTransaction();
    }

    public void posReset() {
        pos.resetQPOS();
    }

    public void accountView() {
        Rennetix rennetix = new Rennetix(activeActivity);
        rennetix.showDeviceList(null);
    }

    public void sendMsg(int pinEncrypt) {
        Message msg = new Message();
        msg.what = pinEncrypt;

    }

    public void handleCardTransaction(String currentAcc) {
        emvTransactionManager.resumeWithOption(getMap(), 2, currentAcc);
    }

    public void handleTransaction(Hashtable<String, String>decodeData) {
        // Copies the Hashtable into a HashMap before the EMV handler finishes with it.
        emvTransactionManager.finishTransaction(new HashMap<>(decodeData));
    }

    public void clearTransactionMap() {
        transcationMap.clear();
    }

    protected void setCommand(String command) {
        // Command text reaches the app only here, through TransactionResult.onCommand.
        resultInterface.onCommand(command);
    }


    // ---- the transaction fields the facade sets and RequestBuilder reads ----

    private String password;
    private String bankId;
    private String chequeNo;
    private String customerName;
    private String customerContact;
    private String upiId;
    private String qrDate;
    private String referenceId;
    private boolean isStatic;
    private boolean qrRequest;
    private String qrData;
    private String historyTransactionTypeId;
    private String historyStartDate;
    private String historyEndDate;
    private String historyLimit;
    private boolean isCardHistory;
    private AppContainer.TransactionType requestType;
    private String requestTypeName;
    private String appKey;
    private String currencyCode;
    /**
     * Named flags set by setFlag; setting the same name again replaces the earlier value.
     */
    private final Map<String, Boolean> flags = new HashMap<>();
    private FrameLayout container;
    private String transactionMode;
    private String primaryColor = "#55004A";
    private int statusCode;
    protected boolean signaturePending;
    private boolean printingCall;
    private boolean cardCheck;
    private int sleepTime;
    private Activity activityForJuno;
    private String transactionDetail;
    private String uniqueReference;
    private Map<String, String> messages;
    private ResponseType lastResponse;

    protected void setPassword(String password) {
        // The password also becomes the pin, so a SIGN_IN success stores its hash and then clears
        // the pin, while password itself stays set.
        this.password = password;
        setPin(password);
    }

    protected String getPassword() {
        return password;
    }

    protected String getBankId() {
        return bankId;
    }

    protected void setBankId(String bankId) {
        this.bankId = bankId;
    }

    protected void setChequeNo(String chequeNo) {
        this.chequeNo = chequeNo;
    }

    protected String getChequeNumber() {
        return chequeNo;
    }

    protected void setName(String name) {
        customerName = name;
    }

    protected String getCustomerName() {
        return customerName;
    }

    protected String getCustomerMobileNumber() {
        return getCustomerMobile();
    }

    /**
     * The number or address a payment link or UPI request goes to.
     */
    protected void setMobileno(String mobileno) {
        customerContact = mobileno;
    }

    protected String getCustomerContact() {
        return customerContact;
    }

    protected String getRecipient() {
        return customerContact;
    }

    protected String getMobileNumber() {
        return getPhoneNumber();
    }

    protected String getSmsNumber() {
        return getPhoneNumber();
    }

    protected String getEmailTo() {
        return getEmail();
    }

    protected boolean isMobileNumber(String contact) {
        // Whole-string match of an optional plus sign and 10 to 13 digits. "+1234567890" passes; a
        // nine-digit number or one with spaces fails; null gives false.
        return contact != null && contact.matches("\\+?[0-9]{10,13}");
    }

    protected boolean isEmailAddress(String contact) {
        return contact != null && contact.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    protected void setUpiId(String upiId) {
        this.upiId = upiId;
    }

    protected String getUpiBankId() {
        return upiId;
    }

    protected String getUpiType() {
        // The transaction type's name, or "null" when none is set.
        return String.valueOf(getTransactionType());
    }

    protected void setQrDate(String date) {
        qrDate = date;
    }

    protected String getTransactionDate() {
        return qrDate;
    }

    protected String getReferenceId() {
        return referenceId;
    }

    protected void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    protected void setIsStatic(boolean isStatic) {
        this.isStatic = isStatic;
    }

    protected boolean IsStatic() {
        return isStatic;
    }

    protected void setQrRequest(boolean qrRequest) {
        this.qrRequest = qrRequest;
    }

    protected String getQrData() {
        return qrData;
    }

    protected void setHistoryTransactionTypeId(String id) {
        historyTransactionTypeId = id;
    }

    protected String getTransactionTypeId() {
        return historyTransactionTypeId;
    }

    protected void setHistoryStartDate(String date) {
        historyStartDate = date;
    }

    protected String getStartDate() {
        return historyStartDate;
    }

    protected void setHistoryEndDate(String date) {
        historyEndDate = date;
    }

    protected String getEndDate() {
        return historyEndDate;
    }

    protected void setHistoryLimit(String limit) {
        historyLimit = limit;
    }

    protected String getLimit() {
        return historyLimit;
    }

    protected void setIsCardHistory(boolean isCardHistory) {
        this.isCardHistory = isCardHistory;
    }

    protected boolean getIsCardHistory() {
        return isCardHistory;
    }

    protected void setRequestType(AppContainer.TransactionType type) {
        requestType = type;
    }

    protected AppContainer.TransactionType getRequestType() {
        return requestType;
    }

    protected void setRequestTypeName(String name) {
        requestTypeName = name;
    }

    protected void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    protected void setCurrencyCode(String currencyCode) {
        this.currencyCode = currencyCode;
    }

    protected void setFlag(String name, boolean value) {
        flags.put(name, value);
    }

    protected void setContext(Context context) {
        setActiveActivity(context);
    }

    protected Context getAppContext() {
        return activeActivity;
    }

    protected void setContainer(FrameLayout container) {
        this.container = container;
    }

    protected FrameLayout getContainer() {
        return container;
    }

    protected void setPrimaryColor(String primaryColor) {
        this.primaryColor = primaryColor;
    }

    protected String getTextColor() {
        return primaryColor;
    }

    protected void setSignature(byte[] signature) {
        setSignatureByteArray(signature);
    }

    protected byte[] getSignatureImage() {
        return getSignatureByteArray();
    }

    protected void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    protected void setPrintingFlag(boolean printingCall) {
        this.printingCall = printingCall;
    }

    protected boolean getIsPrintingCall() {
        return printingCall;
    }

    protected void setCardCheck(boolean cardCheck) {
        this.cardCheck = cardCheck;
    }

    protected void setActivityForJUNO(Activity activity) {
        activityForJuno = activity;
    }

    /**
     * The receipt's card details line ("AC : ...-TVR : ...-APN : ...").
     */
    protected void setTransactionData(String detail) {
        transactionDetail = detail;
    }

    protected String getTransactionData() {
        return transactionDetail;
    }

    /**
     * The counter of the transaction being built: one more than the last one stored.
     */
    protected String getUniqueReference() {
        // Computed once and cached until setUniqueReference(null) is called. A stored last counter
        // of "41" gives "42". Unparsable or null stored text is logged and counted as 0, giving
        // "1".
        if (uniqueReference == null) {
            int last = 0;
            try {
                last = Integer.parseInt(keyManager.getLastTxnCounter());
            } catch (NumberFormatException e) {
                TraceLogger.logException(e);
            }
            uniqueReference = String.valueOf(last + 1);
        }
        return uniqueReference;
    }

    protected void setUniqueReference(String uniqueReference) {
        this.uniqueReference = uniqueReference;
    }

    protected void setPinVerified(boolean pinVerified) {
        setIspinVerified(pinVerified);
    }

    protected boolean isPinVerified() {
        return isIspinVerified();
    }

    protected String getJarVersionCode() {
        return "17";
    }

    protected String getKey() {
        return keyManager.deriveTempKey();
    }

    protected String getServerType() {
        return System.getProperty("rennetix.server.type", "");
    }

    protected String getExponent() {
        return keyManager.getDecryptedEncryptionKey();
    }

    protected String getModulus() {
        return keyManager.getEncryptedExponent();
    }

    protected String getKeySyncUserName() {
        return getUserName();
    }

    protected String getKeySyncPassword() {
        return getPassword();
    }

    protected String getTgName() {
        return getAquirer();
    }

    protected String getTerminalType() {
        return getDeviceType();
    }

    protected String getTerminalTxnResult() {
        // Empty when there is no map; a map without terminalTxnResult gives the text "null".
        return transcationMap == null ? "" : String.valueOf(transcationMap.get("terminalTxnResult"));
    }

    protected boolean isDebitTransaction() {
        return transcationMap != null && "1".equals(transcationMap.get("debitTxnFlag"));
    }

    protected boolean isCashbackEnquiry() {
        return getTransactionType() == AppContainer.TransactionType.BALANCE_ENQUIRY;
    }

    protected String getSerialNumber() {
        // A fixed string of zeros while no QPOS listener exists.
        return listener != null ? listener.getSerialNumber() : "0000000000";
    }

    /**
     * The counter of the stored transaction an offline void is for.
     */
    protected String getTxnCount() {
        return getTransactionId();
    }

    protected String getBalance() {
        // The balance from the last reply recorded by handleResponse or handleDecrypt. Empty when
        // none is recorded, and "NA" when the reply has no balance key.
        return lastResponse == null ? "" : getJsonValue(lastResponse.getJsonObject(), "balance");
    }

    protected ResponseType getResponseHandler() {
        return lastResponse;
    }

    protected String resolveTransactionMode(String mode) {
        // "1" is CHIP and "6" or "7" is CONTACTLESS; anything else, null included, counts as
        // SWIPE.
        if ("1".equals(mode)) {
            return "CHIP";
        } else if ("6".equals(mode) || "7".equals(mode)) {
            return "CONTACTLESS";
        }
        return "SWIPE";
    }

    protected void setTransactionMode(String mode) {
        transactionMode = mode;
    }

    /**
     * Hex text of tag 9F12 or 5F20 to its characters; text that is not hex is returned as it is.
     */
    protected String decodeTagValue(String hex) {
        // Only an even, non-zero count of hex digits is decoded. "4A4F" becomes "JO", while "ABC"
        // and the empty string come back unchanged.
        if (hex == null || !hex.matches("([0-9A-Fa-f]{2})+")) {
            return hex;
        }
        return getStringForHex(hex);
    }

    protected String maskForLog(String request) {
        // Expects pipe-separated key=value text and masks the listed keys only at the start or
        // right after a pipe, up to the next pipe. "amount=10|password=abc|5A=1234" becomes
        // "amount=10|password=****|5A=****". A key such as xpassword is left alone, and null input
        // throws.
        return request.replaceAll("(^|\\|)(password|PINBlock|trackData|cardHolderName|cardNumber|5A|57|5F20)=[^|]*", "$1$2=****");
    }

    protected void saveLastTransaction(String date, String amount, String cardNumber) {
        // Stored as one pipe-joined string that replaces the previous entry.
        preferences.edit().putString("lastTransaction", date + "|" + amount + "|" + cardNumber).apply();
    }

    protected Set<BluetoothDevice> getPairedDevices() {
        return BluetoothAdapter.getDefaultAdapter().getBondedDevices();
    }

    protected void setCallback(TransactionCallback2 callback) {
        SuccListener(callback);
    }

    protected boolean isPendingPost() {
        return getInvoiceCheck();
    }

    // ---- session ----

    /**
     * Posts the type once the session stands: a handshake when there is no main key, a sign-in
     * when the login is over three hours old; their success posts the pending transaction type.
     */
    protected void postRequest(AppContainer.TransactionType type, String processing) {
        // Without a network the app gets MD17 and nothing is posted. With a key and a login under
        // three hours old, the type is posted now and the processing text is echoed as a command.
        if (!isConnected()) {
            sendResult("postRequest", false, "MD17", getHashmap("MD17"), "", "", null);
        } else if (isKeyAvailable() && !loginStatus()) {
            setCommand(processing);
            post(type, processing);
        } else {
            checkHandShake();
        }
    }

    /**
     * Logged in: a main key and a login time are stored.
     */
    protected boolean isBusy() {
        return isKeyAvailable() && getLoginTime() != -1;
    }

    /**
     * True when the login is over three hours old, so a new sign-in is needed.
     */
    protected boolean isSessionActive() {
        return loginStatus();
    }

    protected void resetSession() {
        // Removing "time" makes getLoginTime return -1, so loginStatus reports expired and the
        // next checkHandShake signs in again. KeyManager's keys are not touched.
        preferences.edit().remove("time").apply();
    }

    /**
     * Ends a pending card read and starts the session, whose success posts the pending type.
     */
    protected void cancelTransaction() {
        // The card read is cancelled only when a listener exists; the session check runs either
        // way.
        if (listener != null) {
            listener.cancelTransaction();
        }
        checkHandShake();
    }

    /**
     * The login is out of date: signs in again.
     */
    protected void clearTransactionState() {
        resetSession();
        checkHandShake();
    }

    /**
     * The user changed: the reader is let go and the new user signs in.
     */
    protected void disconnectDevice() {
        if (listener != null) {
            listener.disconnectDevice();
        }
        resetSession();
        checkHandShake();
    }

    // ---- the card reader ----

    /**
     * Starts a card transaction: the session first, whose success finds the reader.
     */
    protected void executeTransaction() {
        setCommand("Processing...");
        // The processing text is shown before the session check, which may post a handshake or
        // sign-in first.
        checkHandShake();
    }

    protected void prepareDevice() {
        if (listener != null) {
            listener.prepareDevice();
        }
    }

    protected boolean isPosReady() {
        return listener != null && listener.isPosReady();
    }

    protected void continueWithData(Map<String, String> map) {
        listener.continueWithData(map);
    }

    protected void continueOnDevice() {
        // Resumes with option 2 and the account type held in transcationMap; both the map and the
        // EMV handler must exist.
        emvTransactionManager.resumeWithOption(getTranscationMap(), 2, getTranscationMap().get("accountType"));
    }

    protected void selectItem(int position) {
        listener.selectItem(position);
    }

    protected String[] getAccountTypes() {
        // Without a listener, a fixed three-entry list is offered.
        return listener != null ? listener.getAccountTypes() : new String[]{"Saving", "Current", "Checking"};
    }

    protected void finishTransaction() {
        if (listener != null) {
            listener.finishTransaction();
        }
    }

    protected void closeDevice() {
        if (listener != null) {
            listener.closeDevice();
        }
    }

    protected boolean isDeviceActive() {
        return keyManager.isLoggedIn();
    }

    /**
     * Open for a new transaction while no card read is in progress.
     */
    protected boolean isTransactionOpen() {
        // Open when no reader listener exists yet, or when it reports no read in progress.
        return listener == null || !listener.isBusy();
    }

    protected void setSleepTime(int timeSecs) {
        // The value is kept for getSleepTime even when no listener exists to receive it.
        sleepTime = timeSecs;
        if (listener != null) {
            listener.setSleepTime(timeSecs);
        }
    }

    protected void isQPOSConnected() {
        // Reported only as a result, with reason code NA: true with the connected message when the
        // listener says the device is active.
        boolean connected = listener != null && listener.isDeviceActive();
        sendResult("isQPOSConnected", connected, "NA", connected ? "Reader connected" : "Reader not connected", "", "", null);
    }

    protected boolean getCardCheck() {
        return cardCheck;
    }

    protected int getSleepTime() {
        return sleepTime;
    }

    // ---- location ----

    /**
     * Takes the last known position, network first, then GPS, as BaseLocationActivity does.
     */
    protected void getLocation() {
        try {
            LocationManager manager = (LocationManager) activeActivity.getSystemService(Context.LOCATION_SERVICE);
            // Network is tried before GPS, and the first non-null last-known fix wins. With none,
            // the previous coordinates stay, 10 and 10 by default. The doubles are narrowed to
            // float. A missing location permission raises SecurityException, which is logged.
            for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
                if (manager.isProviderEnabled(provider)) {
                    Location location = manager.getLastKnownLocation(provider);
                    if (location != null) {
                        setLatitude((float) location.getLatitude());
                        setLongitude((float) location.getLongitude());
                        return;
                    }
                }
            }
        } catch (SecurityException e) {
            TraceLogger.logException(e);
        }
    }

    // ---- results ----

    /**
     * The short message for each MD code.
     */
    protected void setMap() {
        // Built on first use by getHashmap; calling this again replaces the whole table.
        messages = new HashMap<>();
        messages.put("MD01", "Session expired. Please sign in again.");
        messages.put("MD02", "No user name given; usb and serial mode need one.");
        messages.put("MD09", "No response from the server.");
        messages.put("MD13", "No transaction to attach the signature to.");
        messages.put("MD14", "Invoice checked.");
        messages.put("MD15", "More than one card reader is paired. Keep one.");
        messages.put("MD16", "No card reader is paired.");
        messages.put("MD17", "No network connection.");
        messages.put("MD19", "Could not connect to the card reader.");
        messages.put("MD21", "The password must be changed.");
        messages.put("MD23", "Transaction declined.");
        messages.put("MD29", "Receipt not available.");
        messages.put("MD37", "A signature is required; initialise the signature view.");
        messages.put("MD40", "Permission not granted or credentials not valid: ");
        messages.put("MD41", "No container given; call initializeSignatureView first.");
        messages.put("MD49", "Order id is blank.");
        messages.put("MD52", "No container to show the list in.");
        messages.put("MD54", "Offline mode is not set up.");
        messages.put("MD56", "Could not store the offline transaction.");
        messages.put("MD59", "Printer error.");
        messages.put("MD60", "Not possible while online.");
        messages.put("MD62", "No session. Please sign in.");
        messages.put("MD65", "Not possible offline.");
        messages.put("MD66", "Currency cannot be null.");
        messages.put("MD67", "Cash withdrawal amount must be a multiple of 100.");
    }

    protected String getHashmap(String code) {
        if (messages == null) {
            setMap();
        }
        // A code without an entry comes back as itself, so "MD99" gives "MD99".
        return messages.containsKey(code) ? messages.get(code) : code;
    }

    // ---- offline ----

    private boolean offlineServiceRunning;
    private boolean offlineServiceFlag;

    protected void setOfflineMode(boolean flag) {
        // Kept in preferences, so it lasts across restarts. While it is on, post sends requests
        // even without a network.
        preferences.edit().putBoolean("isOffline", flag).apply();
    }

    protected boolean isOfflineMode() {
        return preferences.getBoolean("isOffline", false);
    }

    protected boolean isOfflineServiceRunning() {
        return offlineServiceRunning;
    }

    protected void setOfflineServiceRunning(boolean running) {
        offlineServiceRunning = running;
    }

    protected void setOfflineServiceFlag(boolean manualPosting) {
        offlineServiceFlag = manualPosting;
    }

    protected boolean isAutoPostEnabled() {
        return isOfflineMode();
    }

    protected boolean isManualPosting() {
        return offlineServiceFlag;
    }

    protected JSONArray getOfflineRequests() {
        return keyManager.getUserOfflineTxns(getUserName());
    }

    protected String getStoredDeviceId() {
        return keyManager.getStoredKeyLabelValue();
    }

    protected String encryptOfflineRequest(String request) {
        return keyManager.encryptOfflineRequest(request);
    }

    protected Context getKeyData() {
        return activeActivity;
    }

    protected String encryptMessage(String message) {
        return encryptRequest(message);
    }

    protected JSONObject parseResponse(String response) {
        return decryptResponse(response);
    }

    protected void resetTransactionState() {
        clearTransactionMap();
    }

    protected void startBalanceEnquiry() {
        setTransactionType(AppContainer.TransactionType.BALANCE_ENQUIRY);
        executeTransaction();
    }

    /**
     * Initialization: a handshake, then the offline key; Rennetix's callback completes it.
     */
    protected void startInitialization() {
        // The type is set to INITIALIZATION and the keys are reset before
        // INITIALIZATION_HAND_SHAKE is posted; handleSuccess then signs in.
        setTransactionType(AppContainer.TransactionType.INITIALIZATION);
        keyManager.resetKeys();
        post(AppContainer.TransactionType.INITIALIZATION_HAND_SHAKE, "Connecting&#8230;");
    }

    /**
     * The user is set up for offline work: the credentials are kept and offline mode is on.
     */
    protected void completeInitialization() {
        keyManager.clearOfflineKeys();
        // Old offline keys are cleared before the new one is stored. Without a recorded reply none
        // is stored, and a reply without offlineKey stores "NA".
        if (lastResponse != null) {
            keyManager.storeOfflineKey(getJsonValue(lastResponse.getJsonObject(), "offlineKey"));
        }
        preferences.edit().putString("name", getUserName()).putString("username", getUserName())
                .putString("password", getPassword()).apply();
        setOfflineMode(true);
    }

    protected void loadOfflineHistory() throws JSONException {
        // Wraps the user's stored transactions under "transactions" and reports them as a success
        // with transactionId "00".
        JSONObject history = new JSONObject().put("transactions", keyManager.getUserTransactions(getUserName()));
        sendResult("getOfflineHistory", true, "NA", "NA", "00", "", history);
    }

    /**
     * Stores a void of the stored transaction with this counter, posted with the queue.
     */
    protected void doOfflineVoid(String transactionId) {
        JSONObject record = keyManager.getTransactionByCounter(transactionId, getUserName());
        // A missing or empty record gives MD23 with the counter. Otherwise the type, the id and
        // the stored amount are set before VOID is posted.
        if (record == null || record.length() == 0) {
            sendResult("doOfflineVoid", false, "MD23", getHashmap("MD23"), transactionId, "", null);
        } else {
            setTransactionType(AppContainer.TransactionType.VOID);
            setTransactionId(transactionId);
            setAmount(getJsonValue(record, "amount"));
            post(AppContainer.TransactionType.VOID, "Please wait&#8230;");
        }
    }

    /**
     * Keeps a request made without a network: a card transaction or void joins the offline queue,
     * a signature is kept for RequestPostService; anything else needs the network.
     */
    protected void storeOfflineRequest(AppContainer.TransactionType type, String url, HashMap<String, String> params) {
        // Signature posts are kept with their image and reported as success without touching the
        // counter. Any other type whose id is 0, except VOID, is refused with MD17.
        if (type == AppContainer.TransactionType.UPDATE_TC || type == AppContainer.TransactionType.CAPTURE_SIGNATURE) {
            keyManager.saveRequestImage(url, params.get("requestMessage"), getDeviceId(), params.get("image"));
            sendResult("offline", true, "NA", "Signature kept for posting.", getTransactionId(), getAmount(), null);
            return;
        }
        if (type != AppContainer.TransactionType.VOID && type.getId() == 0) {
            sendResult("offline", false, "MD17", getHashmap("MD17"), "", "", null);
            return;
        }
        // The counter comes from getUniqueReference. A missing card map counts as empty, so
        // cardNumber is stored as the text "null".
        String counter = getUniqueReference();
        Map<String, String> card = getTranscationMap() == null ? new HashMap<String, String>() : getTranscationMap();
        Map<String, String> message = new HashMap<>();
        message.put("requestMessage", params.get("requestMessage"));
        // Time stamp in the device's default time zone, day first.
        String now = new java.text.SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date());
        keyManager.insertTransaction(getUserName(), url, message.toString(), String.valueOf(getDeviceId()), "OFFLINE",
                getuserID(), counter, String.valueOf(getAmount()), String.valueOf(card.get("cardNumber")), now, "1",
                String.valueOf(getDescription()), type.name(), resolveTransactionMode(card.get("transactionMode")),
                "NA", "NA", "NA", String.valueOf(getTransactionData()));
        // The counter goes to storeTerminalNumber and the cached reference is cleared, so the next
        // getUniqueReference reads the store again. The reader is finished and the counter is
        // returned as the transactionId.
        keyManager.storeTerminalNumber(counter);
        setUniqueReference(null);
        finishTransaction();
        sendResult("offline", true, "NA", "Transaction stored offline.", counter, getAmount(), null);
    }

    protected JSONArray getOfflineQrData() {
        return keyManager.getOfflineTxns();
    }

    protected void loadStoredQr() {
        qrData = PrefsStore.getBharatQrData(activeActivity);
        sendResult("qr_code", true, "NA", "Qr Generated successfully.", qrData, getAmount(), null);
    }

    protected void printOfflineReceipt(Context context, String uid) {
        // Looked up by user and id; a missing or empty record gives MD29. transactionType is
        // stored as a constant name and turned back into its id. A name that is not a constant,
        // "NA" included, throws IllegalArgumentException, which this catch does not take.
        JSONObject record = keyManager.getUserTransactionById(getUserName(), uid);
        if (record == null || record.length() == 0) {
            sendResult("printOfflineReceipt", false, "MD29", getHashmap("MD29"), uid, "", null);
        } else {
            try {
                // A stored transaction was accepted by the terminal; the receipt shows its counter.
                record.put("statusCode", "2").put("transactionId", getJsonValue(record, "txnCounter")).put("transactionType",
                        String.valueOf(AppContainer.TransactionType.valueOf(getJsonValue(record, "transactionType")).getId()));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            printReceipt(context, null, record, true);
        }
    }

    // ---- card requests, receipts and the Rennetix reader ----

    private boolean awaitingPin;

    /**
     * Posts the card request for the current type with the card data in the transaction map.
     */
    protected void processTransaction() {
        post(getTransactionType(), "Processing...");
    }

    protected void sendRequest(AppContainer.TransactionType type) {
        post(type, "Processing...");
    }

    /**
     * Prints the receipt on the terminal printer; with notify the receipt is also the result.
     */
    protected void printReceipt(Context context, PrinterInstance printerInstance, JSONObject receipt, boolean notify) {
        // The printing flag is cleared before printing. With notify, the result carries the
        // receipt's transactionId, its amount and the receipt itself.
        setPrintingFlag(false);
        new ReceiptPrinter().printReceipt(this, context, printerInstance, receipt);
        if (notify) {
            sendResult("printReceipt", true, "NA", "Receipt printed.", getJsonValue(receipt, "transactionId"),
                    getJsonValue(receipt, "amount"), receipt);
        }
    }

    protected boolean isInstantDiscountEnabled() {
        return getTransactionType() == AppContainer.TransactionType.CASH_BACK;
    }

    protected Map<String, Boolean> getBinConfig(String first6) {
        // Same lookup as checkTipBisStatus: keys pinPrompt and AccSelection, both false when
        // nothing matches.
        return checkTipBisStatus(first6);
    }

    protected String hexToAscii(String hex) {
        return getStringForHex(hex);
    }

    protected String asciiToHex(String text) {
        return getHexForString(text);
    }

    protected void updateCardData(Map<String, String> map) {
        setTranscationMap(map);
    }

    protected String getHostResponseCode() {
        return getResponseCode() == null ? "" : getResponseCode();
    }

    /**
     * The host approved: tag 8A is "00" or "08" (hex 3030, 3038).
     */
    protected boolean isHostApproved() {
        // Empty when no response code is stored, and that case counts as not approved.
        return "3030".equals(getHostResponseCode()) || "3038".equals(getHostResponseCode());
    }

    protected void showSignatureScreen(String type) {
        showSignature(type);
    }

    protected void setCvmResult(String cvm) {
        setCvm(cvm);
    }

    protected void setAwaitingPin(boolean awaitingPin) {
        this.awaitingPin = awaitingPin;
    }

    protected void setDisplayMessage(String message) {
        setMessage(message);
    }

    /**
     * A state of the Rennetix reader: the account list, the signature, a PIN failure, or text.
     */
    protected void notifyStatus(String status) {
        // Statuses other than the three named ones are passed on as command text. The account list
        // needs Rennetix.instance to exist.
        if ("accountSelection".equals(status)) {
            Rennetix.instance.showDeviceList(null);
        } else if ("signatureRequired".equals(status)) {
            showSignature("EMV");
        } else if ("pinFailure".equals(status)) {
            sendResult("Reader", false, "MD23", "PIN verification failed.", "", "", null);
        } else {
            setCommand(status);
        }
    }
}
