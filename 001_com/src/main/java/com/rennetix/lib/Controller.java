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
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Button;
import android.widget.EditText;

import com.dspread.xpos.QPOSService;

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

public class Controller implements MTransactionDialogListener {
    protected static Controller instance = null;
    private final String BLUETOOTH_UUID = "00001101-0000-1000-8000-00805F9B34FB";
    private static Context context;
    protected static boolean enableTip;
    protected static boolean isApi;
    private JSONObject jsonResponseString;
    private String newPin;
    private String pin;
    private ProgressDialog progressDialog;
    protected static boolean isSignature;
    private String respMsg = "NA";
    private String customerEmail = "NA";
    private String customerMobile = "NA";
    private String merchantRef1 = "NA";
    private String communicationMode = "NA";
    private boolean isSuccess = false;
    protected static final int REQUEST_ENABLE_BT = 1;
    private ActiveActivity _activeActivity;
    private Context activeActivity;
    private String serverVersion = "NA";
    private String aquirer = "NA";
    private String maxAmount = "10";
    private Float latitude = 10f;
    private Float longitude = 10f;
    private String amount;
    private String desc;
    private String tipAmount;
    private String userName;
    private String email;
    private String transactionId = "00";
    private String retrivalReferenceNo;
    private String stan;
    private String clientParam;
    protected static final String TRANSACTION_TYPE_SALE = "sale";
    protected static final String LIST_TYPE_HISTORY = "history";
    private boolean isActiveScreenDisplayed;
    private String phoneNumber;
    protected MosResponseListener mosResponseListener;
    private HashMap<String, String> dataMap;
    private HashMap<String, Bitmap> resourcesMap;
    private byte[] signatureByteArray;

    private final String APPLICATION_ID = "2";
    private BluetoothAdapter btAdapter;
    private ReaderListener readerListener;
    private Button chargeButton;
    private EditText etAmount;
    private CardTransactionActivity cardTransactionActivity;
    private String result;
    private String emvMsg;
    private BackStackActivity backStackActivity;
    protected EMVTransactionManager emvTransactionManager;
    protected static final String MyPREFERENCES = "MyPrefs";
    protected SharedPreferences sharedpreferences;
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
    private ActiveActivity active_Activity;
    Dialog dialog;
    int counter = 0;
    private boolean isCardTransactionActivity;
    Handler mHandle = new Handler();

    private String cvm = "NA";
    public boolean isBTConnected;
    String deviceType;
    protected String error;
    protected String textmessage;
    protected String textErrormessage;
    protected ConnectionManager.PostType defaultPost;
    protected Context aCtivity;
    private String invoiceNo;
    private String invoiceDt;
    private String jsonObject;
    private boolean invoiceCheckValue;
    private String cashAmount;
    private String transactionCount;
    protected TransactionResult resultInterface;
    private SecretKey signatureKey = null;
    private String responseMessage;

    protected static Controller initInstance(Context con) {
        if (instance == null) {
            instance = new Controller(con);
        }

        return instance;
    }

    protected static Controller getInstance(Context con) {
        if (instance == null) {
            instance = new Controller(con);
        }

        return instance;
    }

    void initiallize(Context con) {
        activeActivity = con;
        sharedpreferences = con.getSharedPreferences("com.rennetix.mpos", Context.MODE_PRIVATE);
        telephonyManager = (TelephonyManager) con.getSystemService(Context.TELEPHONY_SERVICE);
        connectionManager = ConnectionManager.getConnectionManager();
        connectionManager.setMySingleTon(this);
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        keyManager = new KeyManager(con);
        resourcesMap = new HashMap<String, Bitmap>(2);
    }

    protected Controller(Context con) {
        initiallize(con);
    }

    protected void clearTransactionData() {
        setUserName(null);
        setPin(null);
        setAmount(null);
        setDefaultPost(ConnectionManager.PostType.SALE);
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

    protected void checkHandShake() {
        if (isKeyAvailable()) {
            checkLogin();
        } else {
            doHandShake();
        }
    }

    protected void doHandShake() {
        keyManager.prepareForHandShake();
        post(ConnectionManager.PostType.HAND_SHAKE, "Connecting&#8230;");
    }

    protected String getuserID() {
        return sharedpreferences.getString("userID", "197");
    }

    protected String getSessionID() {
        return sharedpreferences.getString("sessionID", "SESSION_ID_PLACEHOLDER");
    }

    private long getLoginTime() {
        return sharedpreferences.getLong("time", -1);
    }

    // A login is considered expired after three hours.
    protected boolean loginStatus() {
        if ((new Date().getTime() - getLoginTime()) > 10800000L) {
            return true;
        } else {
            return false;
        }
    }

    private void setLogin() {
        sharedpreferences.edit().putLong("time", new Date().getTime()).apply();
    }

    protected String getStringFromSharedpreferences() {
        return sharedpreferences.getString("loginTime", "");
    }

    private Set set;

    protected void checkLogin() {
        Date dt = new Date();
        long hours = dt.getTime();
        String old_time = sharedpreferences.getString("loginTime", "");

        try {
            if (loginStatus()) {
                doLogin();
            } else {
                checkLogin = "success";
                JSONObject json = new JSONObject().put("message", "Success");
                json.put("result", "DA");
                mosResponseListener.onSuccess(json, ConnectionManager.PostType.SIGN_IN);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    protected void doLogin() {

        post(ConnectionManager.PostType.SIGN_IN, "Please wait&#8230;");

        Rennetix.sharedpreferences.edit().putString("name", userName).apply();
    }

    protected String getStringFromSharedpreferencesJson() {
        return sharedpreferencesJson.getString("json", "");
    }

    private String response;

    protected void listItemClick(BluetoothDevice info) {
        if (info != null && info.getName().startsWith("Rennetix")) {
            initializeBluetoothSocket(info);
            if (bluetoothSocket.isConnected()) {
                transactionThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            setDeviceType("MIURA");
                            setCvm("NA");
                            setTransactionId("0");
                            setIspinVerified(false);
                            emvTransactionManager = new EMVTransactionManager(Controller.this,
                                    bluetoothSocket.getInputStream(), bluetoothSocket.getOutputStream());
                            emvTransactionManager.intialize();
                            emvTransactionManager.start();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                });
                transactionThread.start();

            } else {
                setObjectOfResultData(false, "MD19", Rennetix.getHashmap("MD19"), "", "", null);
            }
        } else if (info == null || info.getName().startsWith("MPOS") || info.getName().startsWith("QPOS")) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            setDeviceType("QPOS");
            if (getCommunicationMode().toLowerCase().equals("usb")) {
                pos = QPOSService.getInstance(QPOSService.CommunicationMode.USB);
                listener = new MyPosListener(getActiveActivity(), getInstance(getActiveActivity()), pos, getActive_Activity());
                pos.setConext(getActiveActivity());
                Handler handler = new Handler(Looper.myLooper());
                pos.initListener(handler, listener);
                pos.openUsb();
                listener.start();
            } else {
                blueTootchAddress = info.getAddress();
                pos = QPOSService.getInstance(QPOSService.CommunicationMode.BLUETOOTH_2Mode);
                listener = new MyPosListener(getActiveActivity(), getInstance(getActiveActivity()), pos, getActive_Activity());
                if (pos == null)
                    return;
                pos.setConext(getActiveActivity());
                Handler handler = new Handler(Looper.myLooper());
                pos.initListener(handler, listener);
                try {
                    if (info != null) {
                        if (bluetoothSocket != null) {
                            bluetoothSocket = null;
                        }
                        bluetoothSocket = info
                                .createRfcommSocketToServiceRecord(UUID.fromString(BLUETOOTH_UUID));
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (pos.getBluetoothState()) {
                    pos.resetQPOS();
                }
                pos.connectBluetoothDevice(true, 25, blueTootchAddress);
                listener.start();
            }
        }
    }

    private Activity getActive_Activity() {
        return active_Activity;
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
    protected void post(ConnectionManager.PostType postType, String msg) {
        if (isConnected()) {
            msg.length();
            response = connectionManager.post(postType);
        } else {
            setObjectOfResultData(false, "MD17", Rennetix.getHashmap("MD17"), "", "", null);


        }
    }

    private Context getActiveActivity() {
        return activeActivity;
    }

    /**
     * @return : True if internet is available and false if not.
     */
    protected boolean isConnected() {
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
    protected void handleHandShakeResponse(JSONObject json, ConnectionManager.PostType postType, ResponseType type) {
        checkLogin();
    }

    /**
     * This method is used to decrypt the server response.
     */
    protected JSONObject decryptResponse(String response) {

        JSONObject json = keyManager.decryptResponse(response);
        return json;
    }

    protected JSONObject decryptHandShakeResponse(String response) {

        JSONObject json = keyManager.decryptHandShakeResponse(response);
        return json;
    }

    /**
     * This method is used to store the deviceId of the device.
     *
     */
    protected void setDeviceId(String s) {
        keyManager.insertDeviceId(s);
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

    protected void SuccListener(MosResponseListener successFailureInterface) {
        this.mosResponseListener = successFailureInterface;
    }

    ResponseListener responseListener;

    protected void registerResponseListener(ResponseListener responseListener) {
        this.responseListener = responseListener;
    }

    protected void unRegisterResponseListener() {
        responseListener = null;
    }

    /**
     * This method is used to handle the response for a particular response on the basis of the type.
     */
    protected void handleResponse(ResponseType rType) {

        if (rType.isFailure()) {

            if (responseListener != null) {
                responseListener.onFailure(getConnectionManager().getCurrentPostType());
            } else {
                try {
                    handleFailure(rType);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if ((rType == com.rennetix.lib.ResponseType.SUCCESS) || rType == com.rennetix.lib.ResponseType.DA) {

            if (responseListener != null) {
                responseListener.onSuccess(getConnectionManager().getCurrentPostType());
            }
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

    protected void sendOnlineFailure() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("result", "failed");
            jsonObject.put("transactionId", "NA");
            mosResponseListener.onFailure(jsonObject.put("message", "Transaction declined by user."), ConnectionManager.PostType.INITIALIZATION);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected boolean getResponseStatus() {
        return isSuccess;
    }

    ConnectionManager connectionManager;

    /**
     * This method is used to handle the failure responses.
     */
    private void handleFailure(ResponseType rType) throws JSONException {
        setResponseStatus(false);
        ConnectionManager.PostType postType = getConnectionManager().getCurrentPostType();
        switch (getConnectionManager().getCurrentPostType()) {

            case SALE:
            case PRE_AUTH:
            case REFUND:
                JSONObject json = rType.getJsonObject();
                if (json == null) {
                    String status = transcationMap.get(TRANSACTION_MODE_KEY);
                    if (status != null) {
                        if (!status.equals("1")) {
                            setObjectOfResultData(false, "MD23", Rennetix.getHashmap("MD23"), "", "", null);
                        } else {
                            if (getDeviceType().equalsIgnoreCase("MIURA")) {
                                handleUserAbort();
                            } else if (getDeviceType().equalsIgnoreCase("QPOS")) {
                                pos.resetPosStatus();
                                setObjectOfResultData(false, "MD23", Rennetix.getHashmap("MD23"), "", "", null);
                            }
                        }
                    }
                } else {
                    json.remove("emvData");
                    setJsonObject(json);
                    boolean checkData = getDataMapString(rType);
                    if (!checkData) {
                        handleUserAbort();
                        setObjectOfResultData(false, "MD23", Rennetix.getHashmap("MD23"), "", "", json);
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
        ConnectionManager.PostType postType = getConnectionManager().getCurrentPostType();
         TRACE.d("postType--"+postType);
         TRACE.d("responseType--"+rType);
        rType.getJsonObject().remove("DES3Key");
        switch (postType) {
            case SIGN_IN:
                keyManager.insertPinSHA1(getPin());
                setBins(rType);
                clearPin();
                sharedpreferences.edit().putString("userID", getJsonValue(rType.getJsonObject(), "userId")).apply();
                sharedpreferences.edit().putString("sessionID", getJsonValue(rType.getJsonObject(), "sessionId")).apply();
                String time=null;
                Date dt = new Date();
                int hours = dt.getHours();
                int minutes = dt.getMinutes();
                int seconds = dt.getSeconds();
                time = String.valueOf(hours) + ":" + minutes + ":" + seconds;
                setLogin();
                mosResponseListener.onSuccess(rType.getJsonObject(), postType);

                break;
            case SALE:
            case PRE_AUTH:
            case REFUND:
                setTransactionId(getJsonValue(rType.getJsonObject(), "transactionId"));
                handleTransactionResponse(rType);
                break;

            case CAPTURE_SIGNATURE:
                clearSignature();
                mosResponseListener.onSuccess(rType.getJsonObject(), postType);
                break;

            case UPDATE_TC:
                handleUpdateTC(rType);
                break;

            case TRANSACTION_RECEIPT:
            case RECEIPT:
                isSignature = false;
                mosResponseListener.onSuccess(rType.getJsonObject(), postType);
                break;

            case VOID:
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
            default:
                break;
        }
    }

    private void handleUpdateTC(ResponseType rType) {
        String tcResult = getJsonValue(rType.getJsonObject(), "tcResult");
        clearSignature();
        setTransactionId(getJsonValue(rType.getJsonObject(), "transactionId"));
        if (tcResult != null && tcResult.equals("1")) {
            if (bluetoothSocket != null && !getJsonValue(rType.getJsonObject(), "tvr").equalsIgnoreCase("NA")) {
                bluetoothSocket = null;
                try {
                    mosResponseListener.onSuccess(rType.getJsonObject().put("isSignatureRequired", false), ConnectionManager.PostType.SALE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (getDeviceType().equalsIgnoreCase("QPOS")) {
                if (tcResult != null && tcResult.equals("1")) {
                    clearSignature();
                    setTransactionId(getJsonValue(rType.getJsonObject(), "transactionId"));
                    post(ConnectionManager.PostType.RECEIPT, "Generating receipt&#8230;");
                } else {
                     TRACE.d("Transaction declined");
                }
            } else {
                try {
                    mosResponseListener.onSuccess(rType.getJsonObject().put("isSignatureRequired", false), ConnectionManager.PostType.SALE);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                mosResponseListener.onFailure(rType.getJsonObject().put("isSignatureRequired", false), ConnectionManager.PostType.SALE);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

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

    protected JSONObject getJsonResponseObject() {
        try {
            return new JSONObject(keyManager.getResponseJsonString());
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

    protected void setJsonResponseObject(JSONObject jsonObject, String key, String value) {
        try {
            jsonObject.put(key, value);
            setJsonResponseObject(jsonObject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void setJsonResponseObject(JSONObject jsonObject) {
        keyManager.insertResponseJsonString(jsonObject.toString());
    }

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
            keyManager.insertBins(jsonArray.toString());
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
        Map<String, String> dataMap = new LinkedHashMap<>();
        try {
            JSONObject jsonEmvData = rType.getJsonObject().getJSONObject("emvData");
            for (Iterator<String> iter = jsonEmvData.keys(); iter.hasNext(); ) {
                String key = (String) iter.next();
                String value = jsonEmvData.getString(key);
                dataMap.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setEmvMsg(rType.getMessage());
        emvTransactionManager.handleContinueTransaction(dataMap);
    }

    private boolean isEmvResponse(ResponseType rType) {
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
        list = showListDialog(getBondedEMVDevices());
        return list;
    }

    protected Set<BluetoothDevice> getBondedEMVDevices() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> bondedDevices = btAdapter.getBondedDevices();
        Set<BluetoothDevice> emvDevices = new HashSet<BluetoothDevice>();
        for (Iterator<BluetoothDevice> iter = bondedDevices.iterator(); iter.hasNext(); ) {
            BluetoothDevice device = iter.next();
            if (device.getName().startsWith("Rennetix ")) {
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

    protected ConnectionManager getConnectionManager() {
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

    protected String getSignature() {
        return signatureByteArray == null ? null : getEncryptedSignature(signatureByteArray);
    }

    protected String getEncryptedSignature(byte[] byteArray) {
        return keyManager.encryptImage(byteArray, getSignatureKey());
    }

    protected String getImeiNumber() {
        return telephonyManager.getDeviceId();
    }

    protected String getSimNumber() {
        return telephonyManager.getSimSerialNumber();
    }

    protected String getEncryptedPublicKey() {
        return keyManager.getEncryptedPublicKey();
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
        return keyManager.isBinAvailable() ? "1" : "0";
    }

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

    private String transactionType;

    protected String getPin() {
        return pin;
    }

    protected void setPin(String pin) {
        this.pin = pin;
    }

    protected String getTransactionType() {
        return transactionType;
    }

    protected void setTransactionType(String transactionType) {
        this.transactionType = transactionType;
    }

    protected void setActiveActivity(Context activity) {
        activeActivity = activity;
    }

    protected boolean isKeyAvailable() {
        return keyManager.isMainKeyAvailable();
    }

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

    protected void handleDecrypt(JSONObject json, ConnectionManager.PostType postType, ResponseType rType) throws JSONException {
        ResponseType responseType = rType;
        if (responseType.isFailure()) {

            if (responseListener != null) {
                responseListener.onFailure(getConnectionManager().getCurrentPostType());
            }

            if (postType != ConnectionManager.PostType.SALE && postType != ConnectionManager.PostType.REFUND && postType != ConnectionManager.PostType.PRE_AUTH) {
                if (responseType.equals(ResponseType.SI)) {
                    checkHandShake();
                } else {
                    mosResponseListener.onFailure(responseType.getJsonObject(), postType);

                }
            } else {
                handleFailure(rType);
            }
        } else if (responseType == com.rennetix.lib.ResponseType.SUCCESS || responseType == com.rennetix.lib.ResponseType.DA) {
            handleSuccess(responseType);
        } else if (responseType == com.rennetix.lib.ResponseType.CP) {
            setObjectOfResultData(false, "MD21", Rennetix.getHashmap("MD21"), "", "", null);
        }
    }

    private Map<String, String> transcationMap;

    protected void setTranscationMap(Map<String, String> map) {
        if (map != null && !isSignature) {
            transcationMap = new HashMap<>();
            transcationMap.putAll(map);
            transcationMap.put("transactionTypeId", "1");
        } else if (isSignature || map == null) {
            transcationMap = new HashMap<>();
            transcationMap.put("tcResult", "1");
            TRACE.i("%%%%%%%%%%%%");
        }
    }

    protected void handleTransaction() {
        post(ConnectionManager.PostType.SALE);
    }

    private void post(ConnectionManager.PostType type) {
        post(type, "");
    }

    private ConnectionManager.PostType getActiveActivityPostType(ActivityType activityType) {
        switch (activityType) {
            case HAND_SHAKE:
                return ConnectionManager.PostType.HAND_SHAKE;
            case LOGIN:
                return ConnectionManager.PostType.SIGN_IN;
            case SALE:
                return ConnectionManager.PostType.SALE;
            case CAPTURE_SIGNATURE:
                return ConnectionManager.PostType.CAPTURE_SIGNATURE;
            case EMAIL:
                return ConnectionManager.PostType.EMAIL;
            case RECEIPT:
                return ConnectionManager.PostType.RECEIPT;
            case TRANSACTION_RECEIPT:
                return ConnectionManager.PostType.TRANSACTION_RECEIPT;
            case PRE_AUTH:
                return ConnectionManager.PostType.PRE_AUTH;
            case SALE_COMPLETE_LIST:
                return ConnectionManager.PostType.SALE_COMPLETE_LIST;
            case SALE_COMPLETE:
                return ConnectionManager.PostType.SALE_COMPLETE;
            case SMS:
                return ConnectionManager.PostType.SMS;
            case REFUND:
                return ConnectionManager.PostType.REFUND;
            case RESET_PIN:
                return ConnectionManager.PostType.RESET_PIN;
            case VOID_LIST:
                return ConnectionManager.PostType.VOID_LIST;
            case VOID:
                return ConnectionManager.PostType.VOID;
            case SETTLEMENT:
                return ConnectionManager.PostType.SETTLEMENT;
            case HISTORY:
                return ConnectionManager.PostType.HISTORY;
            default:
                break;
        }
        return null;
    }

    protected void handleTransaction(ConnectionManager.PostType postType) {
        post(postType);
    }

    private JSONObject convertToJson(Map<String, String> map) {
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
            obj.put("typeTransaction", Controller.TRANSACTION_TYPE_SALE);
            obj.put("tcResult", "1");

            if ("MSR".equals(type) && getIspinVerified()) {
                obj.put("isSignatureRequired", false);
               post(ConnectionManager.PostType.TRANSACTION_RECEIPT, "Please wait&#8230;");
            } else {
                obj.put("isSignatureRequired", true);
                setJsonResponseObject(obj);
                mosResponseListener.onSuccess(obj, ConnectionManager.PostType.SALE);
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
        dataMap = new HashMap<>(2 * map.size());
        dataMap.putAll(map);
    }

    // Looks up the stored card ranges for the given BIN to decide on PIN prompt and account selection.
    protected Map<String, Boolean> checkTipBisStatus(
            String first6) {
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
        return keyManager.getBins();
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
        for (int i = 0; i < deviceName.length(); i++) {
            sb.append(Integer.toHexString((int) deviceName.charAt(i)));
        }
        return sb.toString();
    }

    protected void clearResourceMap() {
        if (resourcesMap == null) {
            return;
        }
        for (String key : resourcesMap.keySet()) {
            Bitmap b = resourcesMap.get(key);
            if (b != null) {
                b.recycle();
                b = null;
            }
        }

        resourcesMap.clear();
    }

    protected void registerReaderListener(ReaderListener readerListener) {
        this.readerListener = readerListener;
    }

    protected void registerCardTranscationActivity(CardTransactionActivity activity) {
        this.cardTransactionActivity = activity;
    }

    protected void setChargeButton(Button b) {
        chargeButton = b;
    }

    protected void setEtAmount(EditText etAmount) {
        this.etAmount = etAmount;
    }

    protected void setBackStackActivity(BackStackActivity backStackActivity) {
        this.backStackActivity = backStackActivity;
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
            bluetoothSocket = info
                    .createRfcommSocketToServiceRecord(UUID.fromString(BLUETOOTH_UUID));
            bluetoothSocket.connect();
        } catch (IOException e) {
            try {
                emvTransactionManager.handleUserAbort();
            } catch (Exception ee){
                ee.printStackTrace();
            }
            e.printStackTrace();
        }
    }

    private boolean getDataMapString(ResponseType rType) {
        String dataString = "";
        JSONObject json = rType.getJsonObject();
        setTransactionId(Controller.this.getJsonValue(json, "transactionId"));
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
                            String key = (String) iter.next();
                            String value = jsonEmvData.getString(key);
                            dataMap.put(key, value);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    emvTransactionManager.handleContinueTransaction(dataMap);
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
        return emvMsg.equalsIgnoreCase("NA") ? "" : emvMsg;
    }

    protected void handleTransactionResponse(ResponseType rType) {
        if (getDeviceType().equalsIgnoreCase("QPOS")) {
            boolean checkData = getDataMapString(rType);
            if (checkData == false) {
                transcationMap.put("tcResult", "1");
                if (isIspinVerified() != true) {
                    showSignature("MSR");
                } else {
                   post(ConnectionManager.PostType.RECEIPT, "Generating receipt&#8230;");
                }
            }
        } else {
            if (!isEmvResponse(rType)) {
                transcationMap.put("tcResult", "1");
                if (isIspinVerified() != true) {
                    showSignature("MSR");
                } else {
                   post(ConnectionManager.PostType.TRANSACTION_RECEIPT, "Generating receipt&#8230;");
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

    @Override
    public void handleButtonAction() {
        if (getDeviceType().equalsIgnoreCase("MIURA")) {
            emvTransactionManager.handleUserAbort();
        } else if (getDeviceType().equalsIgnoreCase("QPOS") || getDeviceType().equalsIgnoreCase("MPOS")) {
            pos.resetQPOS();
        }
    }

    @Override
    public void handleButtonYes() {
        emvTransactionManager.handleCardStatus(getMap(), 1, "1");
    }

    @Override
    public void handleNuttonNo() {
        emvTransactionManager.handleCardStatus(getMap(), 1, "2");
    }

    protected Map<String, String> getMap() {
        return dataMap == null ? null : Collections.checkedMap(dataMap, String.class, String.class);
    }

    @Override
    public void handleButtonSaving() {
        emvTransactionManager.handleCardStatus(getMap(), 2, "saving");
    }

    @Override
    public void handleButtonCurrent() {
        emvTransactionManager.handleCardStatus(getMap(), 2, "current");
    }

    @Override
    public void handleButtonChecking() {
        emvTransactionManager.handleCardStatus(getMap(), 2, "checking");
    }

    @Override
    public void handleOk() {
    }

    protected OnAutoLockListener getAutoLockTimer(int keyAutoLockDuration) {
        return AutoLockTimer.getAutoLockTimer(keyAutoLockDuration);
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

    protected void setDefaultPost(ConnectionManager.PostType postType) {
        defaultPost = postType;
    }

    protected ConnectionManager.PostType getDefaultPost() {
        return defaultPost;
    }

    protected void setEnableTip(boolean isEnable) {
        enableTip = isEnable;
    }

    protected static boolean getEnableTip() {
        return enableTip;
    }

    protected void setActivity(Context activity) {
        aCtivity = activity;
    }

    protected Context getActivity() {
        return aCtivity;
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
        if (getDeviceType().equals("MIURA")) {
            emvTransactionManager.handleUserAbort();
        } else if (getDeviceType().equals("QPOS")) {
            posReset();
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
    protected void handleBackgroundThread(String threadString) {
        new PostTask(null,threadString).execute();
    }

    protected void setObjectOfResultData(Boolean aBoolean, String messgeCode, String messageDisplay, String transactionNumber, String transactionAmount, JSONObject jsonObject) {
        resultData = new ResultData();
        resultData.setResult(aBoolean);
        resultData.setReasonCode(messgeCode);
        resultData.setReason(messageDisplay);
        resultData.setTransactionId(transactionNumber);
        resultData.setAmount(transactionAmount);
        resultData.setTransactionData(String.valueOf(jsonObject));
        resultInterface.onResult(resultData);
    }

    public void set_Active_Activity(ActiveActivity activeActivity) {
        _activeActivity = activeActivity;
    }

    public ActivityType getActivityType() {
        return get_Active_Activity().getType();
    }

    private ActiveActivity get_Active_Activity() {
        return _activeActivity;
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
        rennetix.createList(null);
    }

    public void sendMsg(int pinEncrypt) {
        Message msg = new Message();
        msg.what = pinEncrypt;

    }

    public void handleCardTransaction(String currentAcc) {
        emvTransactionManager.handleCardStatus(getMap(), 2, currentAcc);
    }

    public void handleTransaction(Hashtable<String, String>decodeData) {
        emvTransactionManager.handleTransaction(decodeData);
    }

    public void clearTransactionMap() {
        transcationMap.clear();
    }

    protected void setCommand(String command) {
        resultInterface.onCommand(command);
    }

}
