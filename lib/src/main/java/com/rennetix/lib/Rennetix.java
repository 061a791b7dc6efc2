/*
 * Acts as a singleton front end over a shared static ApiClient (posManager) for card, cash,
 * cheque, QR, UPI, history and offline operations. Nearly every public or protected method copies
 * its arguments into posManager and then posts a request or calls a posManager action. posManager
 * reports back through onSuccess and onFailure on this object, and those handlers remove keys such
 * as sessionId and DES3Key from the JSON before passing it to posManager.sendResult. The usual
 * card flow is getInstance, then initialise or initializationSetup, then initialiseFields, then
 * processTransaction, which configures and executes the transaction. A SIGN_IN or CHECK_INVOICE
 * success then leads to device selection, and a card response may open the signature view, whose
 * Continue button posts UPDATE_TC. Shared state lives in static fields (posManager, instance,
 * preferences) and in containerLayout, the frame that hosts the device list, the account list and
 * the signature view.
 */
package com.rennetix.lib;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.ConnectivityManager;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.printer.sdk.PrinterInstance;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods are defined for Integration
 */
public class Rennetix extends BaseLocationActivity implements TransactionCallback2, SignatureListener {

    /**
     * Key under which onListButtonClick records the chosen account type ("saving", "current" or
     * "checking") in the posManager transaction map.
     */
    private final String accountTypeKey = "accountType";
    /**
     * Only stored and returned through the getType/setType overrides; nothing else in this class
     * reads it.
     */
    private ActivityType activityType;
    /**
     * Shared by every instance and assigned once in getInstance. Almost every method here
     * dereferences it, so getInstance must run before any of them or they fail with a
     * NullPointerException.
     */
    protected static ApiClient posManager;
    /**
     * Assigned from AppContainer.getInstance() in the same first-call block that sets posManager.
     */
    protected static AppContainer transactionCatalog ;
    /**
     * The singleton; getInstance assigns it, and onSuccess, processTransaction and
     * postCheckInvoice call through it.
     */
    protected static Rennetix instance;
    /**
     * Upper-cased by initialiseFields, then passed by processTransaction to startTransaction,
     * where its exact text picks the TransactionType.
     */
    private String requestType = "sale";
    /**
     * This field and the request fields after it hold defaults until initialiseFields overwrites
     * them; processTransaction forwards their current values to startTransaction.
     */
    private String customerMobile="9000000000";
    private String appKey;
    /**
     * When true, processTransaction requires a non-blank orderId; when false, it checks the
     * connection state instead.
     */
    private boolean invoiceCheck = true;
    private String customerEmail = "customer@mail.example";
    private String merchantRef1 = "merchantRef1";
    /**
     * Local copy of the communication mode, read by getCommunicationMode and onListButtonClick;
     * startTransaction and doBalanceEnquiry push a mode to posManager separately.
     */
    private String communicationMode = "bluetooth";
    private String invoiceDate = "13-11-2015";
    /**
     * Kept as a string and parsed with Double.parseDouble in startTransaction. An empty value
     * becomes "00", and any request other than PWCB also forces it to "00".
     */
    private String cashbackAmount = "0.00";
    /**
     * Set by initialise, initializationSetup and setUserName; passed as the user id to
     * startTransaction and re-applied after offline key fetches.
     */
    private String userName;
    /**
     * Set by initialise and initializationSetup and returned by getPassword. setPassword writes to
     * pin and posManager, not to this field.
     */
    protected String password;
    /**
     * The Context given to the constructor; used to build every view, open preferences and start
     * or stop the offline service.
     */
    private Context context;
    /**
     * Rebuilt on each showDeviceList call in the set's iteration order, so label i matches
     * set.toArray()[i] as long as the set is not changed in between.
     */
    List<String> deviceNames = new ArrayList<String>();
    /**
     * orderId, the amounts, shipperId and currencyCode below are overwritten by
     * processTransaction. orderId and shipperId are copied into card, receipt and failure JSON.
     */
    private String orderId = "111";
    /**
     * Read by the cash-withdrawal check in startTransaction, which tests this field rather than
     * the amount argument.
     */
    private Double paymentAmount = 2289.344389;
    private Double orderAmount = 34309.320949;
    private String shipperId = "123";
    private String currencyCode = "356";
    /**
     * Switched on by initSignatureView. When true, card successes can open the signature view, and
     * processTransaction hides the container before starting.
     */
    boolean signatureRequired = false;
    private SignatureView signatureView;
    /**
     * Updated through onSignature; the Continue button ignores clicks while it is false.
     */
    private boolean signatureDone;
    /**
     * Static and opened in initialise or initializationSetup from the private "com.rennetix.mpos"
     * file. The saved-credential getters dereference it, so one of those must run first.
     */
    protected static SharedPreferences preferences;
    /**
     * Button colours stored by initSignatureView when a container is given, and parsed with
     * Color.parseColor when device buttons or signature buttons are built. They must be valid
     * colour strings by then.
     */
    private String primaryColor;
    private String secondaryColor;
    private Button continueButton;
    private Button clearButton;
    /**
     * Host frame for the device list, account list and signature view. It is set by
     * initSignatureView with a container, or replaced by posManager.getContainer() in
     * showDeviceList.
     */
    FrameLayout containerLayout;
    protected TransactionResult transactionResult;
    /**
     * Receives the value passed to setPassword; nothing else in this class reads it.
     */
    String pin;
    /**
     * PNG bytes of the last captured signature. Cleared in initialise and when a new signature
     * view opens, and Base64-encoded into the CAPTURE_SIGNATURE success JSON.
     */
    byte[] signature;
    /**
     * Account-type labels for the list built by showDeviceList. Kept as a field because each
     * button's click listener reads names[no] when clicked.
     */
    private String[] names;
    /**
     * Working copy of the posManager transaction map; onListButtonClick fetches it, adds the
     * account type and writes it back.
     */
    Map<String, String> map;
    /**
     * Read and written only through setIsStatic and IsStatic. The BHARAT_QR success branch instead
     * asks posManager.IsStatic().
     */
    boolean isStatic;

    /**
     * Whether the signature view is used
     * @return boolean
     */
    protected boolean isSignatureRequired() {
        return signatureRequired;
    }

    /**
     * Setter for the signature view flag
     * @param initialiseSignatureFlag
     */
    protected void setSignatureRequired(boolean initialiseSignatureFlag) {
        // Also called by initSignatureView with true, so configuring a container turns the
        // signature flow on.
        this.signatureRequired = initialiseSignatureFlag;
    }

    /**
     * Only stores the context. The static posManager, transactionCatalog and connectivity receiver
     * are set up in getInstance, so an object built directly with this constructor relies on them
     * already existing.
     */
    protected Rennetix(Context context) {
        this.context = context;
    }

    protected void posReset() {
        posManager.posReset();
    }

    /**
     * Returns the single instance, creating and initialising it on first use.
     */
     protected static Rennetix getInstance(Context activity) {
        // Set-up runs only while instance is null, so the Context from the first call is kept and
        // later calls ignore their argument.
        if (instance == null) {
            instance = new Rennetix(activity);
            transactionCatalog = AppContainer.getInstance();
            posManager = ApiClient.getInstance(activity);
            // ApiClient is initialised with the same Context used to create the singleton; initPos
            // can initialise it again with another Context.
            posManager.initialize(activity);
            // A new InternetConnectionReceiver is registered for connectivity broadcasts. Because
            // this is inside the null check, it is registered once per singleton creation.
            activity.registerReceiver(new InternetConnectionReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        }
        return instance;
    }

    /**
     * This method will return user transaction type value
     * @return TransactionType
     */
    protected AppContainer.TransactionType getTransactionType(){
        return posManager.getTransactionType();
    }

    /**
     * Sets the payment amount, formatted with two decimals.
     * @param paymentAmount {@code paymentAmount}
     */
    public void setPaymentAmount(Double paymentAmount) {
        // Stored as a two-decimal string; for example, 12.5 becomes "12.50".
        posManager.setAmount(formatAmount(paymentAmount));
    }
    public void setName(String name) {
        posManager.setName(name);
    }
    public void setChequeNo(String chequeNo) {
        posManager.setChequeNo(chequeNo);
    }
    public void setOrderId(String orderId) {
        posManager.setDescription(orderId);
    }

    /**
     * Sends a cash or cheque payment. It loads every request field into posManager and then either
     * checks the invoice first or posts the request straight away.
     */
    public void doChequeCash(AppContainer.TransactionType transactionType, Double paymentAmount, String name, String chequeNo, String orderId,boolean invoiceCheck) {

        // Uses the userName field set during initialise rather than a parameter, so initialise or
        // setUserName should run first.
        posManager.setUserName(userName);
        posManager.setAmount(formatAmount(paymentAmount));
        posManager.setDescription(orderId);
        posManager.setCustomerMobile(customerMobile);
        posManager.setTransactionType(transactionType);
        posManager.setName(name);
        posManager.setInvoiceCheck(invoiceCheck);
        // Only CHEQUE keeps the cheque number. Other types store an empty string so a number from
        // an earlier cheque is overwritten.
        if(transactionType.equals(AppContainer.TransactionType.CHEQUE)) {
            posManager.setChequeNo(chequeNo);
        } else {
            posManager.setChequeNo("");
        }
        // With a pending post, CHECK_INVOICE goes first. Its onSuccess branch then posts the
        // stored CASH or CHEQUE type itself.
        if (isPendingPost()) {
            postCheckInvoice();
        } else {
            posManager.postRequest(transactionType, "Please wait&#8230;");
        }
    }

    /**
     * This method will reset the transaction state
     *
     */
    protected void resetTransactionState() {
        posManager.resetTransactionState();
    }

    /**
     * This method will return the status of the device connected state
     *
     * @return boolean
     */
    protected boolean isPosReady() {
        return posManager.isPosReady();
    }

    /**
     * Sets the signature pending flag on the POS manager
     */
    protected void setSignaturePending() {
        // Writes the public signaturePending field on posManager directly; the signature Continue
        // button calls this before posting UPDATE_TC.
        posManager.signaturePending = true;
    }

    /**
     * This method will return the type of activity
     *
     * @return ActivityType
     */
    @Override
    public ActivityType getType() {
        return activityType;
    }

    /**
     * This method will set the activity type
     *
     * @param activityType {@link ActivityType}
     */
    @Override
    public void setType(ActivityType activityType) {
        this.activityType = activityType;
    }

    /**
     * This method will reset the session
     */
    protected void resetSession() {
        posManager.resetSession();
    }

    /**
     * This method will return the Instance of ApiClient
     * @param activity {@code activity}
     * @return ApiClient
     */
    protected static ApiClient getManager(Activity activity) {
        // Static, and returns ApiClient.forActivity for the given Activity rather than the shared
        // posManager field.
        return ApiClient.forActivity(activity);
    }

    /**
     * Returns the current transaction id as a number, 0 when it is "NA"
     */
    protected Long getTransactionIdValue() {return Long.parseLong(!"NA".equalsIgnoreCase(posManager.getTransactionId()) ? posManager.getTransactionId() : "00");}

    protected void prepareDevice() {
        posManager.prepareDevice();
    }

    /**
     * This method will register the custom callbacks with the appropriate interface
     * @param successFailureInterface {@link TransactionCallback2}
     */
    protected void registerCallback(TransactionCallback2 successFailureInterface) {
        // initialise and initializationSetup pass this object, so onSuccess and onFailure below
        // receive the request outcomes.
        posManager.setCallback(successFailureInterface);
    }

    /**
     * This method will pass the callback result object
     * @param transactionResult {@link TransactionResult}
     */
   protected void setTransactionResult(TransactionResult transactionResult) {
        // Kept locally and also forwarded, so this class and posManager hold the same result
        // object.
        this.transactionResult = transactionResult;
       posManager.setTransactionResult(transactionResult);
    }

    /**
     * This method will set the username with the provided userName
     * @param userName {@code userName}
     */
    protected void setUserName(String userName) {
        // Writes both posManager and the local field, keeping the user id used by startTransaction
        // in step with posManager.
        posManager.setUserName(userName);
        this.userName = userName;
    }
/**
    * This method will return the saved name.
 * @return String
    */
protected String getSavedName() {
    // Read by initializationSetup, which compares it with the supplied user name when the device
    // is not connected; returns an empty string when the key is absent.
    return preferences.getString("name", "");
}
    /**
     * This method will return the saved user name.
     * @return String
     */
    protected String getSavedUsername() {
        TraceLogger.debug("SAVED USERNAME" + preferences.getString("username", ""));
        // The "username" key is separate from the "name" key that getSavedName reads.
        return preferences.getString("username", "");
    }

    /**
     * Returns the stored "isOffline" flag, false when it is absent; the debug line before it logs
     * the saved user name, not the flag.
     */
    protected boolean isOfflineMode(){
        TraceLogger.debug("SAVED USERNAME" + preferences.getString("username", ""));
        return preferences.getBoolean("isOffline",false);
    }
    /**
     * This method will return the saved password
     * @return String
     */
    protected String getSavedPassword() {
        TraceLogger.debug("SAVED PASSWORD");
        // Compared against supplied passwords by validateCredentials and by the disconnected
        // branch of initializationSetup.
        return preferences.getString("password", "");
    }

    /**
     * This method will return the set value of userName
     * @return String
     */
    protected  String getUserName() {
        return posManager.getUserName();
    }

    /**
     * This method will clear the transaction state
     */
    protected void clearTransactionState() {
        posManager.clearTransactionState();

    }

    /**
     * This method will set the password
     * @param password {@code password}
     */
    protected void setPassword(String password) {
        // Sends the value to posManager and keeps it in pin. The password field returned by
        // getPassword is left unchanged.
        posManager.setPassword(password);
        this.pin = password;
    }


    /**
     * This method will return the password
     * @return String
     */
    protected String getPassword() {
        // Returns the value stored by initialise or initializationSetup; the offline-key handlers
        // read it back and pass it to setPassword again.
        return password;
    }

    /**
     * This method will clear the POS manager's preferences
     */
     protected void clearPreferences() {
        // Clears posManager's own preferences object, not the static preferences field of this
        // class.
        posManager.preferences.edit().clear().apply();
    }
    /**
     * Configures the POS manager for the request and starts the transaction
     */

     protected void startTransaction(String requestType, Double amount, String userId,
                                        String password, String customerMobile,
                                        Context activity,String appKey,String invoiceNumber,
                                        boolean invoiceCheck ,String customerEmail,String merchantRef1,
                                        String communicationMode ,String invoiceDate,
                                        String cashbackAmount,Currency currency){

         // Loads every request setting into posManager, maps the request text to a
         // TransactionType, settles the cashback amount, applies the cash-withdrawal rule and then
         // executes. The startPayment flag is reset to false before anything else is set.
         posManager.setUserName(userId);
         posManager.setPassword(password);
         posManager.setAmount(formatAmount(amount));
         posManager.setFlag("startPayment",false);
         posManager.setAppKey(appKey);
         // currency must be non-null; processTransaction checks this with checkNull before
         // calling.
         posManager.setCurrencyCode(currency.getCurrencyCode());
         // Matching is exact and case-sensitive. initialiseFields upper-cases the text, so
         // "preauth" becomes "PREAUTH" and maps to PRE_AUTH, while an unknown value such as "VOID"
         // falls through to SALE.
         switch (requestType) {

             case "SALE":
                 posManager.setTransactionType(AppContainer.TransactionType.SALE);
                 break;

             case "PREAUTH":
                 posManager.setTransactionType(AppContainer.TransactionType.PRE_AUTH);
                 break;

             case "REFUND":
                 posManager.setTransactionType(AppContainer.TransactionType.REFUND);
                 break;

             case "CASH WITHDRAWAL":
                 posManager.setTransactionType(AppContainer.TransactionType.CASH_WITHDRAWAL);
                 break;

             case "BALANCE ENQUIRY":
                 posManager.setTransactionType(AppContainer.TransactionType.BALANCE_ENQUIRY);
                 break;

             case "CBWP":
                 posManager.setTransactionType(AppContainer.TransactionType.CBWP);
                 break;

             case "PWCB":
                 posManager.setTransactionType(AppContainer.TransactionType.PWCB);
                 break;

             case "TIP":
                 posManager.setTransactionType(AppContainer.TransactionType.TIP);
                 break;

             default:
                 posManager.setTransactionType(AppContainer.TransactionType.SALE);
                 break;
         }

         posManager.setCustomerMobile(customerMobile);
         posManager.setContext(activity);
         posManager.setDescription(invoiceNumber);
         posManager.setInvoiceCheck(invoiceCheck);
         posManager.setCustomerEmail(customerEmail);
         posManager.setMerchantRef1(merchantRef1);
         posManager.setCommunicationMode(communicationMode);
         posManager.setInvoiceDate(invoiceDate);
         // The raw request text is also stored, alongside the mapped TransactionType.
         posManager.setRequestTypeName(requestType);

         // The test reads the parameter, but the later steps use the field. When called from
         // processTransaction, both hold the same value.
         if (cashbackAmount.equals("")) {
             this.cashbackAmount = "00";
         }

         // Only PWCB keeps its cashback: "50" becomes "50.00". Every other request resets the
         // field to "00", which formats as "0.00". A non-numeric value throws
         // NumberFormatException, which processTransaction catches.
         if (requestType.equals("PWCB")) {
             posManager.setCashbackAmount(formatAmount(Double.valueOf(Double.parseDouble(this.cashbackAmount))));
         } else {
             this.cashbackAmount = "00";
             posManager.setCashbackAmount(formatAmount(Double.valueOf(Double.parseDouble(this.cashbackAmount))));
         }
         // Cash withdrawal needs an amount that is a whole multiple of 100. A paymentAmount of
         // 500.0 gives 500 % 100 = 0 and proceeds; 2289.344389 leaves 89.344389, so MD67 is
         // reported and the method returns before executeTransaction.
         if (requestType.equalsIgnoreCase("CASH WITHDRAWAL")){
             if (this.paymentAmount.doubleValue() % 100.0 != 0.0) {
                     posManager.sendResult("Cash withdrawal amount not match",false,"MD67",posManager.getHashmap("MD67"),"NA","NA",null);
                 return;
             }
         }
         executeTransaction();

    }

    /**
     * This method will start the configured transaction
     */
    protected void executeTransaction() {
        posManager.executeTransaction();
    }

    /**
     * This method will pass the value to connect with BluetoothDevice
     *  @param bt {@code bt}
     */
    protected void connectDevice(BluetoothDevice bt)
    {
        // With no active session, the device is connected; bt may be null for USB or serial. With
        // an active session but no connection, MD62 is reported. With both true, nothing happens.
        if (posManager.isSessionActive() == false) {
            posManager.connect(bt);
        }
        else {
            if (posManager.isConnected() == false) {

                sendResult("Login Status check", false, "MD62", getHashmap("MD62"), "NA", "NA", null);
            }
        }

    }
    /**
     * This method will format the amount with two decimals
     * @param amount {@code amount}
     * @return String
     */

    protected String formatAmount(Double amount){

        // Rounds to two decimals with the default locale: 2289.344389 becomes "2289.34" and
        // 34309.320949 becomes "34309.32". Locales that use a decimal comma produce "2289,34", and
        // a null amount formats as "null".
        return String.format("%.2f",amount);
    }


    /**
     * This method will add tip
     * @param tipAmount {@code tipAmount}
     * @param transactionID {@code transactionID}
     */
    protected void addTipAmount(Double tipAmount, Long transactionID){

        // A tip needs the original transaction id; the id is stored as text with String.valueOf,
        // so a null Long becomes "null".
        posManager.setTipAmount(formatAmount(tipAmount));
        posManager.setTransactionId(String.valueOf(transactionID));
        posManager.setTransactionType(AppContainer.TransactionType.TIP);
        posManager.postRequest(AppContainer.TransactionType.TIP,"Please wait&#8230;");

    }

    /**
     * This method will store the signature image and pass it to the POS manager
     * @param s {@code s}
     */
    protected void setSignatureBytes(byte[] s) {
        // Keeps a local copy for the Base64 field added on CAPTURE_SIGNATURE success, and also
        // hands the bytes to posManager.
        signature = s;
        posManager.setSignature(s);
    }

    /**
     * This method will get the signature byte image in byte
     * @return byte[]
     */
    protected byte[] getSignatureImage() {
        return posManager.getSignatureImage();
    }

    /**
     * This method will post the current transaction type with a wait message
     */
    protected void showProcessing() {

        // Re-posts whatever TransactionType posManager currently holds, with the standard wait
        // message.
        posManager.postRequest(posManager.getTransactionType(),"Please wait&#8230;");

    }
    /**
     * Thin pass-through used by the CHECK_INVOICE success branch, postCheckInvoice and the
     * signature Continue button.
     */
    protected void postRequest(AppContainer.TransactionType postType, String processing) {
        posManager.postRequest(postType, processing);
    }

    /**
     * This method is used to generate the transaction history
     *  @param noOfTransctions {@code noOfTransctions}
     */
    protected void getTransactionHistory(String noOfTransctions){

        posManager.setTransactionType(AppContainer.TransactionType.HISTORY);
        // The requested number of transactions is passed through posManager's id field.
        posManager.setId(noOfTransctions);
        posManager.postRequest(AppContainer.TransactionType.HISTORY,"Please wait&#8230;");
    }

    /**
     * This method will post transaction history to client
     */
    protected void fetchHistory()
    {
        posManager.postRequest(AppContainer.TransactionType.HISTORY,"Please wait&#8230;");
    }

    /**
     * This method will check is setup require for Transaction
     * @return boolean
     */
    protected boolean isPendingPost() {
        return posManager.isPendingPost();
    }

    /**
     * Posts UPDATE_TC when a transaction id is given, otherwise returns the MD13 message
     * @param SignatureArray {@code SignatureArray}
     * @param transactionId {@code transactionId}
     * @return String
     */
    protected String buildSignatureHash(byte[] SignatureArray, Long transactionId) {
        // Only whether transactionId is null matters. A non-null id posts UPDATE_TC and returns
        // null; a null id returns the MD13 message text without posting.
        if (transactionId != null ) {
            posManager.postRequest(AppContainer.TransactionType.UPDATE_TC, "Processing...");
            return null;
        }
        else {
            return posManager.getHashmap("MD13");
        }
    }

    /**
     * This method is for get the transaction Receipt
     */
    protected void requestReceipt(String transactionId) {
        // Receipt requests set both the id and the type before posting. The success branch may
        // print instead of reporting, depending on the printing flag.
        posManager.setTransactionId(transactionId);
        posManager.setTransactionType(AppContainer.TransactionType.TRANSACTION_RECEIPT);
        posManager.postRequest(AppContainer.TransactionType.TRANSACTION_RECEIPT, "Please wait&#8230;");
    }

    protected Set<BluetoothDevice> getPairedDevices() {
        return posManager.getPairedDevices();
    }

    protected void initPos(Context context){
        // Re-initialises posManager with another Context; getInstance already does this once with
        // the first Context.
        posManager.initialize(context);
    }


    /**
     * This method will return the lat and lng
     * @return Location
     */
    @Override
    protected Location startLocationUpdates() {
        // Builds a separate BaseLocationActivity and returns its result instead of using this
        // object's inherited implementation.
        BaseLocationActivity locationActivity = new BaseLocationActivity();
        return locationActivity.startLocationUpdates();
    }

    protected boolean isConnected() {return posManager.isConnected();}

    /**
     * Must run before processTransaction, or the field defaults are used. requestType is
     * upper-cased here, so "sale" becomes "SALE"; a null requestType throws NullPointerException.
     */
    protected void initialiseFields(String requestType, String customerMobile, String appKey, boolean invoiceCheck,
                                    String customerEmail, String merchantRef1, String communicationMode, String invoiceDate,
                                    String cashbackAmount){

        this.requestType = requestType.toUpperCase();
        this.customerMobile = customerMobile;
        this.appKey = appKey;
        this.invoiceCheck = invoiceCheck;
        this.customerEmail = customerEmail;
        this.merchantRef1 = merchantRef1;
        this.communicationMode = communicationMode;
        this.invoiceDate = invoiceDate;
        this.cashbackAmount = cashbackAmount;
    }

    protected void processTransaction(String orderId, Double paymentAmount, Double orderAmount, String shipperId, Currency currency){

        // A null currency is rejected with MD66 before any field is touched, because
        // startTransaction calls currency.getCurrencyCode().
        boolean check = checkNull(currency);
        if (check){
            posManager.sendResult("Currency null",false,"MD66","Currency cannot be null","NA","NA",null);
            return;
        }
        try{
            // When signatureRequired is true but no container has been set, this line throws; the
            // catch at the end reports it through ErrorReporter.
            if (signatureRequired) {
                containerLayout.setVisibility(View.GONE);
            }

            TraceLogger.debug("Process starts here---------------------");
            // The arguments are stored in fields so the success and failure handlers can add
            // orderId and shipperId, and startTransaction can test paymentAmount.
            this.orderId = orderId;
            this.orderAmount = orderAmount;
            this.paymentAmount = paymentAmount;
            this.shipperId = shipperId;
            this.currencyCode = currency.getCurrencyCode();

            // A container is required for every path; without one, MD41 is reported and nothing
            // starts.
            if (containerLayout != null) {
                if (invoiceCheck) {
                    // With invoiceCheck on, an order id that is blank after trim, such as "  ", is
                    // rejected with MD49.
                    if (!orderId.trim().equals("")) {
                        startTransaction(requestType, paymentAmount, userName, password, customerMobile, context,appKey,  orderId, invoiceCheck, customerEmail, merchantRef1, communicationMode, invoiceDate, cashbackAmount,currency);
                    }
                    else
                        instance.sendResult("processTransaction",false,"MD49",posManager.getHashmap("MD49"),"","",null);

                } else if (instance.isConnected()) {
                    // With invoiceCheck off and the device connected, any request type proceeds.
                    startTransaction(requestType, paymentAmount, userName, password, customerMobile, context,appKey,  orderId, invoiceCheck, customerEmail, merchantRef1, communicationMode, invoiceDate, cashbackAmount,currency);
                }
                else {
                    // When not connected, only SALE (in any letter case) may proceed; any other
                    // type gets MD65 with "00" in the amount slot.
                    if (requestType.equalsIgnoreCase("SALE")) {
                        startTransaction(requestType, paymentAmount, userName, password, customerMobile, context,appKey,  orderId, invoiceCheck, customerEmail, merchantRef1, communicationMode, invoiceDate, cashbackAmount,currency);
                    }
                    else
                        sendResult("Post",false,"MD65","Could not perform transaction in offline mode","NA","00",null);
                }
            }
            else
                instance.sendResult("processTransaction",false,"MD41",posManager.getHashmap("MD41"),"","",null);
        }
        catch (Exception e){
            e.printStackTrace();
            // Any exception from the steps above, including number parsing in startTransaction,
            // ends here and is reported through ErrorReporter.
            new ErrorReporter(e, " Process trans",posManager);
        }
    }

    protected void initialise(String userName, String password, TransactionResult transactionResult) {

        // Preferences are opened first so the saved-credential getters work. The session is then
        // reset and the credentials are pushed to posManager before this object is registered as
        // the callback.
        preferences = context.getSharedPreferences("com.rennetix.mpos", Context.MODE_PRIVATE);
        resetSession();
        // Clears any signature left from an earlier transaction, so CAPTURE_SIGNATURE never
        // encodes an old image.
        signature = null;
        this.password = password;
        this.userName = userName;
        setPassword(password);
        setUserName(userName);
        this.transactionResult = transactionResult;
        registerCallback((TransactionCallback2) this);

    }

    /**
     * Passes the current timestamp, amount and card number to the POS manager
     * @param jsonObject {@code jsonObject}
     */
    public void timerMethod(JSONObject jsonObject ) {
        Calendar c = Calendar.getInstance();
        // The pattern yields day-month-year and 24-hour time separated by a colon. The timestamp,
        // amount and card number are passed to saveLastTransaction.
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy:HH:mm:ss");
        posManager.saveLastTransaction(format.format(c.getTime()),posManager.getJsonValue(jsonObject,"amount"),posManager.getJsonValue(jsonObject,"cardNumber"));
    }

    /**
     * Success callback for a finished request
     * @param jsonResponse {@code jsonResponse}
     * @param transactiontype {@code type}
     */
    @Override
    public void onSuccess(JSONObject jsonResponse, AppContainer.TransactionType transactiontype) {
        // Dispatches on the TransactionType posManager reports. Most branches strip sessionId or
        // DES3Key and forward through sendResult; the first argument of each call ("1" to "13" or
        // a name) identifies the branch taken.
        switch (transactiontype) {
            case SIGN_IN:
                // A successful sign-in moves on to invoice checking or device selection through
                // checkPostType.
                checkPostType();
                break;
            case SALE:
            case PRE_AUTH:
            case REFUND:
            case PWCB:
            case CBWP:
            case BALANCE_ENQUIRY:
            case CASH_WITHDRAWAL:
                TraceLogger.info("SALE response received---------------------");
                try {
                    // sessionId is removed and the stored orderId and shipperId are added before
                    // any result is sent, whichever signature branch follows.
                    jsonResponse.remove("sessionId");
                    jsonResponse.put("orderId", orderId);
                    jsonResponse.put("shipperId", shipperId);
                    // With the signature view enabled and the response flag "true", status 1011 is
                    // set and the view is opened; no result is sent here. The Continue button
                    // later posts UPDATE_TC.
                    if (signatureRequired){
                        if (posManager.getJsonValue(jsonResponse, "isSignatureRequired").equals("true")) {
                            TraceLogger.info("Inside isSignatureRequired:  " + "true");
                            posManager.setStatusCode(1011);
                            initSignatureView(null, null, null);
                        } else {
                            TraceLogger.info("Inside isSignatureRequired:  " + "false- ----" + posManager.getTransactionType());
                            // For CBWP and PWCB, amount and cashBack are replaced with
                            // posManager's formatted values, so the caller sees the requested
                            // amounts rather than the response's.
                            if (posManager.getTransactionType().equals(AppContainer.TransactionType.CBWP) || posManager.getTransactionType().equals(AppContainer.TransactionType.PWCB)) {
                                if (jsonResponse.has("cashBack")) jsonResponse.remove("cashBack");
                                if (jsonResponse.has("amount")) jsonResponse.remove("amount");
                                jsonResponse.put("cashBack", posManager.getCashbackAmount());
                                jsonResponse.put("amount", posManager.getAmount());
                            }
                            if (jsonResponse != null && jsonResponse.has("emvData"))
                                jsonResponse.remove("emvData");
                            // Balance enquiries build the message from posManager.getBalance() and
                            // pass the balance in the amount slot.
                            if (transactiontype == AppContainer.TransactionType.BALANCE_ENQUIRY)
                                posManager.sendResult("onSuccess Balance", true, "NA", "Your account balance is " + posManager.getBalance(), getTransactionIdValue().toString(), posManager.getBalance(), jsonResponse);
                            else {
                                posManager.sendResult("1", true, "NA", posManager.getJsonValue(jsonResponse, "message"), getTransactionIdValue().toString(), posManager.getJsonValue(jsonResponse, "amount"), jsonResponse);
                            }
                        }
                    }else{
                        TraceLogger.info("Inside isSignatureRequired Rennetix:  " + "true");
                        // Without the signature view, a response that needs a signature while the
                        // transaction map's transactionMode is "1" is reported as failure MD37
                        // instead. A map without that key makes this line throw, and the catch
                        // below reports it.
                        if (posManager.getJsonValue(jsonResponse, "isSignatureRequired").equals("true") && posManager.getTranscationMap().get("transactionMode").equals("1") ) {
                            posManager.sendResult("2", false, "MD37", posManager.getHashmap("MD37"), "", "", null);

                        }else{
                            if (posManager.getTransactionType().equals(AppContainer.TransactionType.CBWP) || posManager.getTransactionType().equals(AppContainer.TransactionType.PWCB)) {
                                if (jsonResponse.has("cashBack")) jsonResponse.remove("cashBack");
                                if (jsonResponse.has("amount")) jsonResponse.remove("amount");
                                jsonResponse.put("cashBack", posManager.getCashbackAmount());
                                jsonResponse.put("amount", posManager.getAmount());
                            }
                            if (jsonResponse != null && jsonResponse.has("emvData"))
                                jsonResponse.remove("emvData");
                            // This success is built from posManager's response handler JSON, not
                            // from jsonResponse, so the amount-and-cashBack and emvData edits
                            // above do not reach the caller.
                            posManager.sendResult("3", true, "NA", posManager.getJsonValue(posManager.getResponseHandler().getJsonObject(), "message"), getTransactionIdValue().toString(), posManager.getJsonValue(posManager.getResponseHandler().getJsonObject(), "amount"), posManager.getResponseHandler().getJsonObject());
                        }
                        // Reached on both outcomes of the no-signature branch; the signature-view
                        // branch does not call finishTransaction here.
                        posManager.finishTransaction();
                    }
                    }catch (Exception e) {
                    new ErrorReporter(e, " onsuccess()",posManager);
                }
            break;

            case CAPTURE_SIGNATURE:
                try {
                    // Base64.DEFAULT wraps lines at 76 characters, so the string may contain
                    // newlines. The bytes are the PNG stored when Continue was pressed.
                    jsonResponse.put("signature", Base64.encodeToString(signature, Base64.DEFAULT));
                    jsonResponse.remove("sessionId");
                    if (posManager.getTransactionType().equals(AppContainer.TransactionType.CBWP) || posManager.getTransactionType().equals(AppContainer.TransactionType.PWCB)) {
                        jsonResponse.put("cashBack", posManager.getCashbackAmount());
                        jsonResponse.put("amount", posManager.getAmount());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                posManager.sendResult("4", true, "NA", posManager.getJsonValue(jsonResponse, "message"), getTransactionIdValue().toString(), posManager.getJsonValue(jsonResponse, "amount"), jsonResponse);
                break;
            case TRANSACTION_RECEIPT:
                // DES3Key and sessionId are removed before the receipt is printed or returned.
                jsonResponse.remove("DES3Key");
                jsonResponse.remove("sessionId");
                try {
                    if (posManager.getTransactionType().equals(AppContainer.TransactionType.CBWP) || posManager.getTransactionType().equals(AppContainer.TransactionType.PWCB)) {
                        jsonResponse.put("cashBack", posManager.getCashbackAmount());
                        jsonResponse.put("amount", posManager.getAmount());
                    }
                    jsonResponse.put("orderId",orderId);
                    jsonResponse.put("shipperId",shipperId);
                }
                catch (JSONException e) {
                    e.printStackTrace();
                }
                // When the printing flag is on, the receipt goes to printReceipt with a null
                // PrinterInstance, and no sendResult is made in this branch.
                if (getIsPrintingCall()){
                    PrinterInstance mInstance = null;
                    printReceipt(context, mInstance, jsonResponse);
                }else {
                    posManager.sendResult("6", true, posManager.getJsonValue(jsonResponse, "responseCode"), posManager.getJsonValue(jsonResponse, "message"), posManager.getJsonValue(jsonResponse, "transactionId"), posManager.getJsonValue(jsonResponse, "amount"), jsonResponse);
                }
                break;
            case RECEIPT:
                try {
                    jsonResponse.put("orderId", orderId);
                    jsonResponse.put("shipperId", shipperId);
                    if (posManager.getTransactionType().equals(AppContainer.TransactionType.CBWP) || posManager.getTransactionType().equals(AppContainer.TransactionType.PWCB)) {
                        jsonResponse.put("cashBack", posManager.getCashbackAmount());
                        jsonResponse.put("amount", posManager.getAmount());
                    }
                    } catch (JSONException e) {
                    e.printStackTrace();
                }
                jsonResponse.remove("sessionId");
                jsonResponse.remove("DES3Key");
                posManager.sendResult("5", true, posManager.getJsonValue(jsonResponse, "responseCode"), posManager.getJsonValue(jsonResponse, "message"), posManager.getJsonValue(jsonResponse, "transactionId"), posManager.getJsonValue(jsonResponse, "amount"), jsonResponse);
                break;
            // These four types share one reply: posManager's transaction id with the message and
            // amount from the response.
            case SALE_COMPLETE:
            case VOID:
            case BHARAT_QR_CHECK_STATUS:
            case CASH:
                jsonResponse.remove("sessionId");
                jsonResponse.remove("DES3Key");
                posManager.sendResult("7", true, "NA", posManager.getJsonValue(jsonResponse, "message"), posManager.getTransactionId(), posManager.getJsonValue(jsonResponse, "amount"), jsonResponse);
                break;
            case CHEQUE:
                jsonResponse.remove("sessionId");
                jsonResponse.remove("DES3Key");
                posManager.sendResult("7", true, "NA", posManager.getJsonValue(jsonResponse, "message"), posManager.getTransactionId(), posManager.getJsonValue(jsonResponse, "amount"), jsonResponse);
                break;
            case TIP:
                jsonResponse.remove("sessionId");
                jsonResponse.remove("DES3Key");
                // A tip reply carries posManager's tip amount, not a value read from the response.
                posManager.sendResult("9", true, "NA", "NA", posManager.getTransactionId(), posManager.getTipAmount(), jsonResponse);
                break;
            // qrFields is removed, and the QR data takes the transaction-id slot. A static QR
            // reports amount "00"; a dynamic one reports posManager's amount. JSONObject.put
            // returns the same object, so the edited JSON is what is sent.
            case BHARAT_QR:
                try {
                    jsonResponse.remove("sessionId");
                    jsonResponse.remove("DES3Key");
                    jsonResponse.remove("qrFields");
                    if (posManager.IsStatic()) {
                        posManager.sendResult("qr_code", true, "NA", "Qr Generated successfully.", posManager.getQrData(), "00", jsonResponse.put("amount", "00"));
                    } else
                        posManager.sendResult("qr_code", true, "NA", "Qr Generated successfully.", posManager.getQrData(), posManager.getAmount(), jsonResponse.put("amount", posManager.getAmount()));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            // After a successful invoice check, card types start device connection: USB or serial
            // connects with no device, otherwise paired Bluetooth devices are searched. CASH and
            // CHEQUE post their stored request instead.
            case CHECK_INVOICE:
                if (posManager.getTransactionType() != AppContainer.TransactionType.CASH && posManager.getTransactionType() != AppContainer.TransactionType.CHEQUE) {
                    if (posManager.getCommunicationMode().toLowerCase().equalsIgnoreCase("usb") || posManager.getCommunicationMode().toLowerCase().equalsIgnoreCase("serial")) {
                        connectSelectedDevice((BluetoothDevice) null);
                    } else {
                        handleDeviceList(findEmvDevices());
                    }
                } else {
                    postRequest(posManager.getTransactionType(), "Please wait&#8230;");
                }
                break;
            case SETTLEMENT:
                // Settlement has no transaction id or amount, so both slots carry "00".
                posManager.sendResult("8", true, "NA", posManager.getJsonValue(jsonResponse, "message"), "00", "00", jsonResponse);
                break;
            case HISTORY:
            case ADVANCE_HISTORY:
                // Both history kinds send the whole response JSON, with "00" as the id.
                posManager.sendResult("12", true, "NA", "NA", "00", "", jsonResponse);
                break;
            case EMAIL:
                posManager.sendResult("11", true, "NA", "Email has been sent.", posManager.getTransactionId(), "", jsonResponse);
                break;
            case SMS:
                posManager.sendResult("10", true, "NA", "SMS has been sent to " + posManager.getSmsNumber(), posManager.getTransactionId(), "", jsonResponse);
                break;
            case PAY_BY_LINK:
                posManager.sendResult("10 Payby link", true, "NA", "SMS/Email has been sent successfully to " + posManager.getRecipient() + ".", posManager.getTransactionId(), "", jsonResponse);
                break;
            case UPI_COLLECT:
                jsonResponse.remove("sessionId");
                jsonResponse.remove("DES3Key");
                posManager.sendResult("UPI Collect", true, "NA", posManager.getJsonValue(jsonResponse, "message"), posManager.getTransactionId(), posManager.getAmount(), jsonResponse);
                break;
            case UPI_TXN_STATUS:
                jsonResponse.remove("sessionId");
                jsonResponse.remove("DES3Key");
                posManager.sendResult("UPI Transaction Status", true, "NA", posManager.getJsonValue(jsonResponse, "message"), posManager.getTransactionId(), posManager.getJsonValue(jsonResponse, "amount"), jsonResponse);
                break;
            case UPI_QR:
                jsonResponse.remove("sessionId");
                jsonResponse.remove("DES3Key");
                posManager.sendResult("UPI QR", true, "NA", "NA", posManager.getTransactionId(), posManager.getJsonValue(jsonResponse, "amount"), jsonResponse);
                break;
            // A fetched offline key continues exactly like SIGN_IN.
            case FETCH_OFFLINE_KEY:
                checkPostType();
                break;
            case INITIALIZATION_FETCH_OFFLINE_KEY:

                // The local pin hides the field. The stored password and user name are re-applied
                // to posManager before initialisation completes and the caller is told.
                String pin = instance.getPassword();
                instance.setPassword(pin);
                instance.setUserName(userName);
                posManager.completeInitialization();
                posManager.sendResult("initializationSetup", true, "NA", "Initialization Complete", "NA", "NA", null);
                break;
            default:
                // Any other type is reported as success "13" with the response as given; no keys
                // are removed.
                posManager.sendResult("13", true, "NA", "NA", "00", "", jsonResponse);
        }
    }

    /**
     * This method is to check the default post type
     */

    private void checkPostType() {
        // Card types (SALE, PRE_AUTH, CBWP, PWCB, CASH_WITHDRAWAL, BALANCE_ENQUIRY, REFUND) need a
        // device, so without a pending post they go to connection. All other types are posted
        // directly. Either group checks the invoice first when a post is pending.
        try {
            if (posManager.getTransactionType().equals(AppContainer.TransactionType.SALE) || posManager.getTransactionType().equals(AppContainer.TransactionType.PRE_AUTH) || posManager.getTransactionType().equals(AppContainer.TransactionType.CBWP) ||
                    posManager.getTransactionType().equals(AppContainer.TransactionType.PWCB) || posManager.getTransactionType().equals(AppContainer.TransactionType.CASH_WITHDRAWAL) || posManager.getTransactionType().equals(AppContainer.TransactionType.BALANCE_ENQUIRY)
                    || posManager.getTransactionType().equals(AppContainer.TransactionType.REFUND)) {
                if (isPendingPost()) {
                    postCheckInvoice();
                } else {
                    if (posManager.getCommunicationMode().toLowerCase().equalsIgnoreCase("usb") || posManager.getCommunicationMode().toLowerCase().equalsIgnoreCase("serial"))
                        connectSelectedDevice((BluetoothDevice) null);
                    else {
                        Set<BluetoothDevice> deviceList = findEmvDevices();
                        handleDeviceList(deviceList);
                    }
                }
            } else {
                if (isPendingPost()) {
                    postCheckInvoice();
                } else {
                    posManager.postRequest(posManager.getTransactionType(), "Please wait&#8230;");
                }
            }
        }catch (Exception e){
            // Failures in this chain, for example a null transaction type or communication mode,
            // are reported through ErrorReporter rather than sendResult.
            new ErrorReporter(e, " check default post type", posManager);
        }
    }

    /**
     * This method is to check invoice
     */

    private void postCheckInvoice() {
        // Calls through the static instance, which is this object when it was created by
        // getInstance.
        instance.postRequest(AppContainer.TransactionType.CHECK_INVOICE,"Processing...");

    }
    protected String getCommunicationMode(){
        // Returns the local field, which initialiseFields and doBalanceEnquiry set; posManager
        // keeps its own copy, set by startTransaction.
        return communicationMode;
    }
    /**
     * This method is to handle Device List
     * @param deviceList
     */

    protected void handleDeviceList(Set<BluetoothDevice> deviceList) {
        // Chooses a reader for the current mode. A null mode gives MD15; USB or serial connects
        // with no device; exactly 1 Bluetooth match connects to it; 0 matches give MD16; 2 or more
        // give MD15 again.
        try {
            if (posManager.getCommunicationMode() == null) {
                posManager.sendResult("14", false, "MD15", posManager.getHashmap("MD15"), "00", "00", null);
            }
            else if (posManager.getCommunicationMode().toLowerCase().equals("usb") || posManager.getCommunicationMode().toLowerCase().equals("serial")) {
                connectSelectedDevice((BluetoothDevice) null);
            }
            else if (deviceList.size() == 1) {
                // HashSet order is unspecified, but with a single element toArray()[0] is that
                // device.
                connectSelectedDevice((BluetoothDevice) deviceList.toArray()[0]);
            }
            else if (deviceList.size() == 0) {
                posManager.sendResult("13", false, "MD16", posManager.getHashmap("MD16"), "00", "00", null);
            }
            else {
                posManager.sendResult("14", false, "MD15", posManager.getHashmap("MD15"), "00", "00", null);
            }
        }catch (Exception e){
            new ErrorReporter(e, " setList",posManager);
        }

    }

    /**
     * This method is to show the list of devices, or the account types when the set is null
     * @param set
     */

    protected void showDeviceList(final Set<BluetoothDevice> set) {
        try {
            // The container is taken from posManager on every call and replaces the field. When it
            // is null, MD52 is reported and no view is built.
            containerLayout = posManager.getContainer();
            if (containerLayout == null) {
                posManager.sendResult("14", false, "MD52", posManager.getHashmap("MD52"), "00", "00", null);
            } else {
                // Earlier content, such as a previous list or a signature view, is removed before
                // the new list is added.
                containerLayout.removeAllViews();
                containerLayout.setVisibility(View.VISIBLE);
                RelativeLayout baseLayout = new RelativeLayout(context);
                final LinearLayout listt = new LinearLayout(context);
                listt.setOrientation(LinearLayout.VERTICAL);
                listt.setGravity(Gravity.CENTER);
                listt.setPadding(0, 10, 0, 10);

                final LinearLayout.LayoutParams lparrams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lparrams.setMargins(10, 5, 10, 5);

                // A null set means account selection: the labels come from
                // posManager.getAccountTypes(), and each button passes its label and index to
                // onListButtonClick.
                if (set == null) {

                    names = posManager.getAccountTypes();
                    final Button[] listButton = new Button[names.length];
                    for (int i = 0; i < names.length; i++) {
                        final int no = i;
                        listButton[i] = new Button(context);
                        listButton[i].setText(names[i]);
                        // The text colour must be a colour string that Color.parseColor accepts;
                        // the background is fixed white.
                        listButton[i].setTextColor(Color.parseColor(posManager.getTextColor()));
                        listButton[i].setBackgroundColor(Color.parseColor("#ffffff"));
                        listButton[i].setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {

                                onListButtonClick(names[no], no);
                            }
                        });
                        listt.addView(listButton[i], lparrams);
                    }
                } else {
                    deviceNames.clear();
                    for (BluetoothDevice device : set) {
                        deviceNames.add(device.getName());
                    }
                    String[] array_of_Devices = new String[set.size()];
                    for (int i = 0; i < array_of_Devices.length; i++) {
                        final int no = i;
                        Button listButton = new Button(context);
                        listButton.setText(deviceNames.get(i));
                        // Uses the primaryColor stored by initSignatureView, so that call with a
                        // container should come first.
                        listButton.setBackgroundColor(Color.parseColor(primaryColor));
                        listButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                // The set is converted to an array again on each click, and index
                                // no picks the device whose name was put on this button.
                                connectSelectedDevice((BluetoothDevice) set.toArray()[no]);
                                containerLayout.setVisibility(View.GONE);
                            }

                        });
                        listt.addView(listButton, lparrams);
                    }
                }

                RelativeLayout.LayoutParams buttonLayOutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                buttonLayOutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                baseLayout.addView(listt, buttonLayOutParams);
                containerLayout.addView(baseLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            }
        }catch (Exception e)
        {
            new ErrorReporter(e, " create list",posManager);
        }
    }

    /**
     * This method handles a click on a list button
     * @param selectedItem
     * @param pos
     */

    protected void onListButtonClick(String selectedItem, int pos) {
       // Labels are matched case-insensitively; for example, "Saving" becomes "SAVING" and stores
       // "saving". Each of the three account cases stores its value and then resumes:
       // continueWithData for USB or QPOS/MPOS devices, continueOnDevice otherwise.
       TraceLogger.info("-------listButtonClickEvent-------"+selectedItem);
        switch (selectedItem.toString().toUpperCase()) {
            case "SAVING":
                posManager.setCommand("Processing...");
                containerLayout.setVisibility(View.GONE);
                map = posManager.getTranscationMap();
                map.put(accountTypeKey, "saving");
                posManager.setTranscationMap(map);
                if ((getCommunicationMode() != null && getCommunicationMode().toLowerCase().equals("usb")) || ("QPOS").equalsIgnoreCase(posManager.getDeviceType())
                        || ("MPOS").equalsIgnoreCase(posManager.getDeviceType()))
                    posManager.continueWithData(map);
                else
                    posManager.continueOnDevice();
                break;
            case "CURRENT":
                posManager.setCommand("Processing...");
                containerLayout.setVisibility(View.GONE);
                map = posManager.getTranscationMap();
                map.put(accountTypeKey, "current");
                posManager.setTranscationMap(map);
                if ((getCommunicationMode() != null && getCommunicationMode().toLowerCase().equals("usb")) || ("QPOS").equalsIgnoreCase(posManager.getDeviceType())
                        || ("MPOS").equalsIgnoreCase(posManager.getDeviceType()))
                    posManager.continueWithData(map);
                else
                    posManager.continueOnDevice();
                break;
            case "CHECKING":
                posManager.setCommand("Processing...");
                containerLayout.setVisibility(View.GONE);
                map = posManager.getTranscationMap();
                map.put(accountTypeKey, "checking");
                posManager.setTranscationMap(map);
                if ((getCommunicationMode() != null && getCommunicationMode().toLowerCase().equals("usb")) || ("QPOS").equalsIgnoreCase(posManager.getDeviceType())
                        || ("MPOS").equalsIgnoreCase(posManager.getDeviceType()))
                    posManager.continueWithData(map);
                else
                    posManager.continueOnDevice();
                break;
            // Any other label is treated as a list choice, and posManager.selectItem receives its
            // index.
            default: posManager.selectItem(pos);
                containerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * This method is to connect selected Device
     * @param bluetoothDevice
     */
    private void connectSelectedDevice(BluetoothDevice bluetoothDevice) {
        // USB and serial paths pass null here, and connectDevice forwards it to
        // posManager.connect.
        connectDevice(bluetoothDevice);
    }
    /**
     * Returns the paired devices whose names start with "MPOS", "QPOS" or "Rennetix "
     */
    protected Set<BluetoothDevice> findEmvDevices() {

        // BluetoothAdapter.getDefaultAdapter returns null on hardware without Bluetooth, so this
        // search assumes an adapter exists.
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
        Set<BluetoothDevice> devices = new HashSet<BluetoothDevice>();

        for (BluetoothDevice device : pairedDevices) {
            // Only bonded devices whose names start with "MPOS", "QPOS" or "Rennetix " are kept;
            // the last prefix includes a trailing space.
            if (device.getName() != null && (device.getName().startsWith("MPOS") || device.getName().startsWith("QPOS") || device.getName().startsWith("Rennetix "))) {
                devices.add(device);
            }
        }

        // A HashSet, so iteration order is unspecified; handleDeviceList only connects on its own
        // when exactly one device matches.
        return devices;
    }


    /**
     * Returns the string stored under the key, or null when it is missing or the object is null.
     *
     * @param jsonObject The JSON object to read from.
     */

    String getJsonString(JSONObject jsonObject, final String key) {
        String result = null;
        if (jsonObject != null) {
            try {
                // JSONObject.getString throws JSONException when the key is missing; that is
                // reported through ErrorReporter and null is returned.
                result = jsonObject.getString(key);
            } catch (Exception e) {
                new ErrorReporter(e," getJsonResponseString",posManager);
            }
        }
        return result;
    }

    /**
     * Failure callback for a finished request.
     *
     * @param jsonError The error response, or null when there is none.
     */
    @Override
    public void onFailure(JSONObject jsonError, AppContainer.TransactionType transactiontype) {
        // The type picks the reply shape. Most branches strip sessionId and DES3Key and report
        // failure with the response's code and message; an exception anywhere is reported through
        // ErrorReporter.
        try {

            if (jsonError == null) {
                // With no error body, MD09 is reported with null id and amount and no JSON.
                posManager.sendResult("15", false, "MD09", posManager.getHashmap("MD09"), null, null, null);
            }
            else {
                switch (transactiontype) {

                    case TRANSACTION_RECEIPT:
                        // A failed receipt hides any visible container and clears the printing
                        // flag, so the next receipt is returned rather than printed.
                        if (containerLayout != null && containerLayout.getVisibility() == View.VISIBLE)
                        {
                            containerLayout.setVisibility(View.GONE);
                        }
                        setPrintingCall(false);
                        jsonError.remove("DES3Key");
                        jsonError.remove("sessionId");
                        posManager.sendResult("19",false, posManager.getJsonValue(jsonError, "responseCode"), posManager.getJsonValue(jsonError, "message"), posManager.getJsonValue(jsonError, "transactionId"),"",jsonError);
                        break;
                    case RECEIPT:
                        jsonError.remove("DES3Key");
                        jsonError.remove("sessionId");
                        // The message here comes from MD29 rather than from the response, while
                        // the id and amount are read from it.
                        posManager.sendResult("18",false, "MD29", posManager.getHashmap("MD29"), posManager.getJsonValue(jsonError, "transactionId"),posManager.getJsonValue(jsonError,"amount"),jsonError);
                        break;

                    case SALE:
                    case PWCB:
                    case CBWP:
                    case BALANCE_ENQUIRY:
                    case CASH_WITHDRAWAL:
                        // Card failures hide any open list or signature view and add orderId and
                        // shipperId. PRE_AUTH and REFUND are not listed here, so they use the
                        // default branch, which does neither.
                        if (containerLayout != null && containerLayout.getVisibility() == View.VISIBLE)
                        {
                            containerLayout.setVisibility(View.GONE);
                        }
                        try {
                            jsonError.put("orderId",orderId);
                            jsonError.put("shipperId",shipperId);
                            jsonError.remove("sessionId");
                            jsonError.remove("DES3Key");
                        }
                        catch (JSONException e){
                            e.printStackTrace();
                        }
                        posManager.sendResult("21",false,  posManager.getJsonValue(jsonError, "responseCode"), posManager.getJsonValue(jsonError, "message"), posManager.getTransactionId(),posManager.getJsonValue(jsonError,"amount"),jsonError);
                        break;

                    case SI:
                        if (containerLayout != null && containerLayout.getVisibility() == View.VISIBLE)
                            containerLayout.setVisibility(View.GONE);
                        // SI failures report the fixed MD01 message with no response JSON.
                        posManager.sendResult("20",false, "MD01",posManager.getHashmap("MD01"),null,"",null);
                        break;

                case TIP:
                    jsonError.remove("sessionId");
                    jsonError.remove("DES3Key");
                    posManager.sendResult("7",false,  posManager.getJsonValue(jsonError, "responseCode"), posManager.getJsonValue(jsonError, "message"), posManager.getTransactionId(),posManager.getTipAmount(),jsonError);
                    break;

                case SETTLEMENT:
                    jsonError.remove("sessionId");
                    jsonError.remove("DES3Key");
                    // Settlement failures report "NA" in both the id and amount slots.
                    posManager.sendResult("7",false,  posManager.getJsonValue(jsonError, "responseCode"), posManager.getJsonValue(jsonError, "message"), "NA","NA",jsonError);
                    break;

                    case CHECK_INVOICE:
                        jsonError.remove("DES3Key");
                        jsonError.remove("sessionId");
                        String checkInvoice = posManager.getJsonValue(jsonError,"message");
                        // Only this exact message text is reported as failure "16". Any other
                        // CHECK_INVOICE error has its message removed and is reported with
                        // isSuccess true and the MD14 text.
                        if (checkInvoice.equals("Error report. Please contact rennetix")){
                            posManager.sendResult("16",false, "MD14",checkInvoice ,posManager.getJsonValue(jsonError, "transactionId"),posManager.getJsonValue(jsonError,"amount"),null);
                        }else {
                            jsonError.remove("message");
                            posManager.sendResult("17",true, "MD14",posManager.getHashmap("MD14") ,posManager.getJsonValue(jsonError, "transactionId"),posManager.getJsonValue(jsonError,"amount"),jsonError);
                        }
                        break;

                    case OFFLINE_SIGN_IN:

                        if (containerLayout != null && containerLayout.getVisibility() == View.VISIBLE)
                        {
                            containerLayout.setVisibility(View.GONE);
                        }
                        try {
                            jsonError.put("orderId",orderId);
                            jsonError.put("shipperId",shipperId);
                            jsonError.remove("sessionId");
                            jsonError.remove("DES3Key");
                            // OFFLINE_SIGN_IN also removes cardRange before reporting.
                            jsonError.remove("cardRange");
                        }
                        catch (JSONException e){
                            e.printStackTrace();
                        }
                        posManager.sendResult("21",false,  posManager.getJsonValue(jsonError, "responseCode"), posManager.getJsonValue(jsonError, "message"), posManager.getTransactionId(),posManager.getJsonValue(jsonError,"amount"),jsonError);
                        break;

                    case INITIALIZATION_FETCH_OFFLINE_KEY:
                        // On a failed key fetch, the stored credentials are still re-applied to
                        // posManager before reporting "Initialization Failed".
                        String pin = instance.getPassword();
                        instance.setPassword(pin);
                        instance.setUserName(userName);
                        posManager.sendResult("initializationSetup", false, "NA", "Initialization Failed", "NA", "NA", null);
                        break;

                    default:
                        jsonError.remove("sessionId");
                        jsonError.remove("DES3Key");
                        posManager.sendResult("21",false,  posManager.getJsonValue(jsonError, "responseCode"), posManager.getJsonValue(jsonError, "message"), posManager.getTransactionId(),posManager.getJsonValue(jsonError,"amount"),jsonError);                            break;
                }
            }

        }
            catch (Exception e) {
                e.printStackTrace();
                new ErrorReporter(e, " onFailure ",posManager);
            }

        }

    protected void requestInvoiceReceipt(String invoiceNo) {
        // The invoice number travels in the description field; RECEIPT success then adds orderId
        // and shipperId.
        posManager.setDescription(invoiceNo);
        posManager.postRequest(AppContainer.TransactionType.RECEIPT, "Please wait&#8230;");
    }

    public void setMobileno(String mobileno) {
        posManager.setMobileno(mobileno);
    }

    /**
     * With a container, stores it and the button colours; without one, builds the signature view in the stored container.
     * @param container {@code container}
     * @param btnPrimaryColor {@code btnPrimaryColor}
     * @param btnSecondaryColor {@code btnSecondaryColor}
     */
    protected void initSignatureView(WeakReference<FrameLayout> container, String btnPrimaryColor, String btnSecondaryColor) {
        // Works in two modes. Set-up mode (with a container) stores the frame and colours. Display
        // mode (null container, as called from onSuccess) builds the signature pad in the stored
        // frame on the UI thread. Both modes turn signatureRequired on.
        TraceLogger.info("Signature view used---------------------" + (container != null ? container.get() : "Null"));
        try {
            setSignatureRequired(true);
            if (container != null) {
                containerLayout = container.get();
                posManager.setContainer(containerLayout);
                // Blank colours fall back to the built-in defaults. A null colour argument makes
                // trim throw, and the catch below reports it.
                primaryColor = btnPrimaryColor.trim().equals("") ? "#55004A" : btnPrimaryColor;
                secondaryColor = btnSecondaryColor.trim().equals("") ? "#750F5A" : btnSecondaryColor;
                posManager.setPrimaryColor(primaryColor);
            } else {
                // View work is posted with runOnUiThread because the card response can arrive on
                // another thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Relies on containerLayout from an earlier set-up call or from
                        // showDeviceList.
                        containerLayout.setVisibility(View.VISIBLE);
                        // Clears the previous capture so only this pad's image is stored.
                        signature = null;
                        TraceLogger.info("Signature view initiated---------------------");
                        signatureView = new SignatureView(context);
                        signatureView.requestFocus();
                        signatureView.setVisibility(View.VISIBLE);
                        signatureView.setBackgroundColor(Color.WHITE);
                        // The pad reports through onSignature, which sets the signatureDone flag
                        // that Continue checks.
                        signatureView.setSignatureListener(Rennetix.this);

                        continueButton = new Button(context);
                        continueButton.setText("Continue");
                        continueButton.setPadding(10, 10, 10, 10);
                        continueButton.setBackgroundColor(Color.parseColor(primaryColor));
                        continueButton.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View paramView) {
                                // The order matters: the pad is hidden, the transaction state is
                                // reset and the signature is marked pending, and the image is
                                // captured and handed over before UPDATE_TC is posted. Clearing
                                // the pad comes last, because clearing earlier would capture a
                                // blank image.
                                if (signatureDone) {
                                    posManager.setStatusCode(1012);
                                    containerLayout.setVisibility(View.GONE);
                                    resetTransactionState();
                                    setSignaturePending();
                                    // The drawing cache is enabled just before the capture so
                                    // getDrawingCache has a bitmap to copy.
                                    signatureView.setDrawingCacheEnabled(true);
                                    setSignatureBytes(captureSignature());
                                    postRequest(AppContainer.TransactionType.UPDATE_TC, "Processing...");
                                    signatureView.clear();
                                    TraceLogger.info("Signature done---------------------");
                                }
                            }

                            private byte[] captureSignature() {
                                ByteArrayOutputStream signatureStream = new ByteArrayOutputStream();
                                Bitmap bitmap = Bitmap.createBitmap(signatureView.getDrawingCache());
                                // PNG is lossless, so the quality value 0 does not change the
                                // image.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 0, signatureStream);
                                return signatureStream.toByteArray();
                            }
                        });
                        clearButton = new Button(context);
                        clearButton.setText("Clear");
                        clearButton.setBackgroundColor(Color.parseColor(primaryColor));
                        clearButton.setPadding(10, 10, 10, 10);
                        clearButton.setOnTouchListener(new View.OnTouchListener() {
                            public boolean onTouch(View paramView, MotionEvent paramMotionEvent) {
                                // ACTION_DOWN clears the pad and shows the secondary colour, and
                                // ACTION_UP restores the primary colour. Both return false, so the
                                // button's normal touch handling still runs.
                                switch (paramMotionEvent.getAction()) {
                                    case MotionEvent.ACTION_DOWN:
                                        clearButton.setBackgroundColor(Color.parseColor(secondaryColor));
                                        signatureView.clear();
                                        return false;
                                    case MotionEvent.ACTION_UP:
                                        clearButton.setBackgroundColor(Color.parseColor(primaryColor));
                                    default:
                                        return false;
                                }
                            }
                        });
                        RelativeLayout baseLayout = new RelativeLayout(context);
                        LinearLayout buttons = new LinearLayout(context);
                        buttons.setBackgroundColor(Color.parseColor(secondaryColor));
                        buttons.setOrientation(LinearLayout.HORIZONTAL);
                        buttons.setGravity(Gravity.RIGHT);
                        buttons.setPadding(0, 15, 0, 15);
                        LinearLayout.LayoutParams blparrams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        blparrams.setMargins(0, 0, 10, 0);

                        buttons.addView(clearButton, blparrams);
                        buttons.addView(continueButton, blparrams);

                        RelativeLayout.LayoutParams bllp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        bllp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        // The button bar is anchored to the bottom while the pad fills the whole
                        // layout, so the bar is drawn over the lower edge of the pad.
                        bllp.addRule(RelativeLayout.BELOW, signatureView.getId());

                        RelativeLayout.LayoutParams mSignParms = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                        baseLayout.addView(signatureView, mSignParms);
                        baseLayout.addView(buttons, bllp);

                        // Added without removeAllViews, so any views already in the container stay
                        // beneath it.
                        containerLayout.addView(baseLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    }
                });
            }
        } catch (Exception r) {
            new ErrorReporter(r, " initializeSignatureView()",posManager);
        }
    }

    /**
     * Records whether a signature has been drawn
     * Callback method for SignatureView
     * @param value
     */

    @Override
    public void onSignature(boolean value) {
        // Called by the SignatureView registered in initSignatureView.
        signatureDone = value;
    }
    protected void doVoid(String transactionId){
        // Voids identify the original payment through the transaction id.
        posManager.setTransactionType(AppContainer.TransactionType.VOID);
        posManager.setTransactionId(transactionId);
        posManager.postRequest(AppContainer.TransactionType.VOID,"Please wait&#8230;");
    }

    protected void doSettlement(){
        posManager.setTransactionType(AppContainer.TransactionType.SETTLEMENT);
        posManager.postRequest(AppContainer.TransactionType.SETTLEMENT,"Settling&#8230;");
    }
    public  void sendSMS(Long transactionID, String phoneNo) {
        // The Long id is stored as text; a null id becomes "null".
        posManager.setTransactionId(String.valueOf(transactionID));
        posManager.setPhoneNumber(phoneNo);
        posManager.setTransactionType(AppContainer.TransactionType.SMS);
        posManager.postRequest(AppContainer.TransactionType.SMS,"Sending SMS&#8230;");
    }
    public  void sendEmail(String transactionID, String email) {
        posManager.setTransactionType(AppContainer.TransactionType.EMAIL);
        posManager.setTransactionId(transactionID);
        posManager.setEmail(email);
        posManager.postRequest(AppContainer.TransactionType.EMAIL,"Sending Email&#8230;");
    }

    /**
     * Forwards a result to the POS manager
     * @param requestType  {@code requestType}
     * @param isSuccess  {@code isSuccess}
     * @param responseCode  {@code responseCode}
     * @param responseString  {@code responseString}
     * @param txID  {@code txID}
     * @param amount  {@code amount}
     */
    protected void sendResult(String requestType,Boolean isSuccess,
                                        String responseCode,String  responseString,String txID,
                                        String amount,JSONObject jsonResponse) {
       // Unlike posManager.sendResult, isSuccess is a boxed Boolean here and is unboxed when
       // forwarded, so null must not be passed.
       posManager.sendResult(requestType,isSuccess,responseCode,responseString,txID,amount,jsonResponse);

    }

    protected boolean isReadyToConnect() {
        // Reports whether a session is active, the same test connectDevice uses to choose between
        // connecting and checking the login.
        return posManager.isSessionActive();
    }

    public void setCardCheck(boolean flag) {
        posManager.setCardCheck(flag);
    }

    public void setAmount(Double amount) {
        posManager.setAmount(formatAmount(amount));
    }

    /**
     * Builds a fixed three-button account list. The buttons only hide the container and record no
     * choice. The list is appended to containerLayout without clearing it, so the frame must
     * already be set.
     */
    protected void showAccountTypeView() {
        try {
            // A local array hides the names field used by showDeviceList.
            String[] names = new String[3];
            names[0] = "Saving";
            names[1] = "Current";
            names[2] = "Checking";
            RelativeLayout baseLayout = new RelativeLayout(context);
            LinearLayout listt = new LinearLayout(context);
            listt.setOrientation(LinearLayout.VERTICAL);
            listt.setGravity(Gravity.CENTER);
            listt.setPadding(0, 10, 0, 10);
            LinearLayout.LayoutParams lparrams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lparrams.setMargins(10, 5, 10, 5);
            Button listButton1 = new Button(context);
            listButton1.setText(names[0]);
            listButton1.setBackgroundColor(Color.parseColor("#55004A"));
            listButton1.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    containerLayout.setVisibility(View.GONE);
                }

            });


            Button listButton2 = new Button(context);
            listButton2.setText(names[1]);
            listButton2.setBackgroundColor(Color.parseColor("#55004A"));
            listButton2.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    containerLayout.setVisibility(View.GONE);
                }

            });

            Button listButton3 = new Button(context);
            listButton3.setText(names[2]);
            listButton3.setBackgroundColor(Color.parseColor("#55004A"));
            listButton3.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    containerLayout.setVisibility(View.GONE);
                }

            });

            listt.addView(listButton1, lparrams);
            listt.addView(listButton2, lparrams);
            listt.addView(listButton3, lparrams);


            RelativeLayout.LayoutParams buttonLayOutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonLayOutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            baseLayout.addView(listt, buttonLayOutParams);
            containerLayout.addView(baseLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
        catch (Exception e)
        {
            new ErrorReporter(e, " accountView",posManager);
        }
    }

    protected boolean isBusy() {
        return posManager.isBusy();
    }

    protected void cancelTransaction() {
        posManager.cancelTransaction();
    }

    protected void setTransactionType(AppContainer.TransactionType type) {
        posManager.setTransactionType(type);
    }

    protected void setTransactionCount(String noOfTransctions) {
        posManager.setId(noOfTransctions);
    }

    protected void setTipAmount(Double tipAmount) {
        posManager.setTipAmount(formatAmount(tipAmount));
    }

    protected void setTransactionId(String transactionID) {
        posManager.setTransactionId(transactionID);
    }

    public String getBankId() {
        return posManager.getBankId();
    }

    public void setBankId(String bankId) {
        posManager.setBankId(bankId);
    }

    protected void setDescription(String invoiceNo) {
        posManager.setDescription(invoiceNo);
    }

    protected void disconnectDevice() {
        posManager.disconnectDevice();
    }

    protected void setSleepTime(int timeSecs) {
        posManager.setSleepTime(timeSecs);
    }

    public void setEmail(String email) {
        posManager.setEmail(email);
    }

    public void setPhoneNumber(String phoneNo) {
        posManager.setPhoneNumber(phoneNo);
    }

    /**
     * Sets status 1012 whatever processing text is passed.
     */
    public void onCommand(String processing)
    {posManager.setStatusCode(1012);}

    public void setActivityForJUNO(Activity  act) {
        posManager.setActivityForJUNO(act);
    }

    public void doSaleComplete(Double amount, String transactionID) {
        // Completes an earlier payment by id with a new two-decimal amount.
        posManager.setAmount(formatAmount(amount));
        posManager.setTransactionId(transactionID);
        posManager.setTransactionType(AppContainer.TransactionType.SALE_COMPLETE);
        posManager.postRequest(AppContainer.TransactionType.SALE_COMPLETE,"Please wait&#8230;");
    }

    public void callToLOGON() {
        posManager.setTransactionType(AppContainer.TransactionType.LOGON);
        posManager.postRequest(AppContainer.TransactionType.LOGON,"Please wait&#8230;");
    }

    public void callToTMK_DOWNLOAD() {
        posManager.setTransactionType(AppContainer.TransactionType.TMK_DOWNLOAD);
        posManager.postRequest(AppContainer.TransactionType.TMK_DOWNLOAD,"Please wait&#8230;");
    }

    public void getLatlong() {
        posManager.setTransactionType(AppContainer.TransactionType.LOCATION);
        // The type is set to LOCATION before the lookup so the result can be told apart from other
        // requests.
        posManager.getLocation();
    }

    public void generateQrCode(Double amount, String desc, String moNumber, boolean isStaticflag) {
        posManager.setAmount(formatAmount(amount));
        posManager.setDescription(desc);
        posManager.setIsStatic(isStaticflag);
        posManager.setPhoneNumber(moNumber);
        posManager.setTransactionType(AppContainer.TransactionType.BHARAT_QR);
        // When PrefsStore already holds QR data other than "NA", the stored QR is loaded locally
        // and no request is posted.
        if (!PrefsStore.getBharatQrData(posManager.getAppContext()).equalsIgnoreCase("NA")) {
            posManager.setQrRequest(true);
            posManager.setCommand("Processing...");
            posManager.loadStoredQr();
        }else {
            posManager.setQrRequest(true);
            posManager.postRequest(AppContainer.TransactionType.BHARAT_QR, "Processing...");
        }
    }

    public void checkBharatQRStatus(String id) {
        posManager.setTransactionId(id);
        // The same id fills both the transaction id and the reference id for the status check.
        posManager.setReferenceId(id);
        posManager.setTransactionType(AppContainer.TransactionType.BHARAT_QR_CHECK_STATUS);
        posManager.postRequest(AppContainer.TransactionType.BHARAT_QR_CHECK_STATUS, "Processing...");
    }

    public void setIsStatic(boolean isStaticflag) {
        isStatic = isStaticflag;
    }

    public boolean IsStatic() {
        return isStatic;
    }

    public void sendSMSPay(String moNumber, Double amount ,String desc) {
        // Pay-by-link sends to a mobile number; the success message names
        // posManager.getRecipient().
        posManager.setAmount(formatAmount(amount));
        posManager.setDescription(desc);
        posManager.setMobileno(moNumber);
        posManager.setTransactionType(AppContainer.TransactionType.PAY_BY_LINK);
        posManager.postRequest(AppContainer.TransactionType.PAY_BY_LINK,"Please wait&#8230;");
    }

    public void setMap() {
        posManager.setMap();
    }

    public String getHashmap(String string) {
        return posManager.getHashmap(string);
    }

    protected void getOfflineHistory() {
        try {
            posManager.setTransactionType(AppContainer.TransactionType.OFFLINE_HISTORY);
            // loadOfflineHistory can throw JSONException, which is only printed here.
            posManager.loadOfflineHistory();
        }
        catch (JSONException e){
            e.printStackTrace();
        }
    }

    protected void postOfflineTransaction() {
        // The offline service is stopped before offline transactions are posted, and offline mode
        // is turned on.
        stopOfflineService();
        posManager.setOfflineMode(true);
        posManager.setTransactionType(AppContainer.TransactionType.OFFLINE_POST);
        posManager.postRequest(AppContainer.TransactionType.OFFLINE_POST,"Please wait&#8230;");
    }

    protected void setOfflineMode(boolean flag) {
        posManager.setOfflineMode(flag);
    }

    @Override
    protected void onResume() {
        // Only logs whether posManager is connected; no service is started here.
        super.onResume();
        if (posManager.isConnected()) {
            TraceLogger.info("Service Started");
        } else {
            TraceLogger.info("Service not Started");
        }
    }

    protected void startOfflineService() {
        // Starts OFFLINESERVICECLASS with the stored context; stopOfflineService stops the same
        // component.
        Intent intent = new Intent(context, OFFLINEServiceClass.class);
        context.startService(intent);
    }


    protected void stopOfflineService() {
        TraceLogger.info("Service Stopped");
        Intent intent = new Intent(context, OFFLINEServiceClass.class);
        context.stopService(intent);
    }

    protected boolean validateCredentials(String userName,String password) {
        // Both values must match the saved "username" and "password" exactly, case included. A
        // null userName or password throws NullPointerException.
        if (userName.equals(getSavedUsername()) && password.equals(getSavedPassword())) {
            TraceLogger.info("Validation UserName:::"+userName +"Validation saved username::::::::"+ getSavedUsername());
            return true;
        } else {
            TraceLogger.info("Validation Failed UserName:::"+userName +"Validation Failed saved username::::::::"+ getSavedUsername());
            return false;
        }
    }

    public void printOfflineReceipt(String uid) {
        posManager.printOfflineReceipt(context,uid);
    }

    public void initializationSetup(String userNm, String password, TransactionResult transactionResult)
    {
        // Three paths. When connected, the credentials are stored and initialisation starts
        // without resetSession. When not connected, they must match the saved "name" and password,
        // or MD40 is reported. On a match, the same set-up as initialise runs before
        // initialisation starts.
        if (isConnected())
        {
            preferences = context.getSharedPreferences("com.rennetix.mpos", Context.MODE_PRIVATE);
            signature = null;
            this.password = password;
            this.userName = userNm;
            this.transactionResult = transactionResult;
            registerCallback((TransactionCallback2) this);
            posManager.startInitialization();
        }
        else if (!userNm.equals(getSavedName()) || !password.equals(getSavedPassword())) {
            sendResult("Initialization setup", false, "MD40", "Username or password is incorrect", "", "", null);
        }
        else
        {
            preferences = context.getSharedPreferences("com.rennetix.mpos", Context.MODE_PRIVATE);
            resetSession();
            signature = null;
            this.password = password;
            this.userName = userNm;
            setPassword(password);
            // userName was just assigned from userNm, so posManager receives the supplied name.
            setUserName(userName);
            this.transactionResult = transactionResult;
            posManager.setUserName(userName);
            posManager.setPassword(password);
            registerCallback((TransactionCallback2) this);
            posManager.startInitialization();
        }
    }

    protected void doOfflineVoid(String transactionId)
    {
        posManager.doOfflineVoid(transactionId);
    }

    protected void closeDevice() {
        posManager.closeDevice();

    }

    protected boolean isDeviceActive() {
        return posManager.isDeviceActive();
    }

    protected boolean isTransactionOpen() {
        return posManager.isTransactionOpen();
    }

    public void printReceipt(Context context, PrinterInstance printerInstance, JSONObject uid) {
        // Always passes true as the last argument, and the JSON is passed through unchanged.
        posManager.printReceipt(context,printerInstance,uid,true);
    }

    public void setPrintingCall(boolean isPrintingCall) {
        posManager.setPrintingFlag(isPrintingCall);
    }

    public boolean getIsPrintingCall(){
        return posManager.getIsPrintingCall();
    }

    public void sendUPI(String moNumber, Double amount, String desc,String upi) {
        // A UPI collect needs the payer's UPI id as well as the amount, description and mobile
        // number.
        posManager.setAmount(formatAmount(amount));
        posManager.setDescription(desc);
        posManager.setMobileno(moNumber);
        posManager.setUpiId(upi);
        posManager.setTransactionType(AppContainer.TransactionType.UPI_COLLECT);
        posManager.postRequest(AppContainer.TransactionType.UPI_COLLECT,"Please wait&#8230;");
    }

    public void setUpiId(String upiId){
        posManager.setUpiId(upiId);
    }

    public JSONArray getOfflineQrData() {
        return posManager.getOfflineQrData();
    }

    /**
     * Overload that checks a QR by amount, date, description and reference id instead of a single
     * id; the amount is logged before and after formatting.
     */
    public void checkBharatQRStatus(Double amount, String date, String desc, String referenceId) {
        TraceLogger.debug("Check Status Amount :" + amount);
        posManager.setAmount(formatAmount(amount));
        TraceLogger.debug("Check Status getAmount :" + posManager.getAmount());
        posManager.setQrDate(date);
        posManager.setDescription(desc);
        posManager.setReferenceId(referenceId);
        posManager.setTransactionType(AppContainer.TransactionType.BHARAT_QR_CHECK_STATUS);
        posManager.postRequest(AppContainer.TransactionType.BHARAT_QR_CHECK_STATUS, "Processing...");
    }

    public void checkUPIStatus(String transactionID) {
        TraceLogger.debug("TRANS_TYPE_ID3 = " + transactionID);
        posManager.setTransactionId(transactionID);
        posManager.setTransactionType(AppContainer.TransactionType.UPI_TXN_STATUS);
        posManager.postRequest(AppContainer.TransactionType.UPI_TXN_STATUS, "Processing...");
    }

    public void generateUpiQr(Double amount, String description) {
        posManager.setAmount(formatAmount(amount));
        posManager.setDescription(description);
        // Both the request type and the transaction type are set to UPI_QR before posting.
        posManager.setRequestType(AppContainer.TransactionType.UPI_QR);
        posManager.setTransactionType(AppContainer.TransactionType.UPI_QR);
        posManager.postRequest(AppContainer.TransactionType.UPI_QR, "Processing...");
    }

    public void setIsCardHistory(boolean isCardHistory) {
        posManager.setIsCardHistory(isCardHistory);
    }

    public boolean getIsCardHistory(){
        return posManager.getIsCardHistory();
    }

    public void doBalanceEnquiry(String commMode) {
        // Updates both the local mode and posManager's, so getCommunicationMode and posManager
        // agree afterwards.
        communicationMode = commMode;
        posManager.setCommunicationMode(communicationMode);
        posManager.startBalanceEnquiry();
    }

    public void getAdvanceHistory(String transactionType, String startDate, String endDate, String limit) {
        // Every filter is passed through as text; ADVANCE_HISTORY success returns the whole
        // response as branch "12".
        posManager.setHistoryTransactionTypeId(transactionType);
        posManager.setHistoryStartDate(startDate);
        posManager.setHistoryEndDate(endDate);
        posManager.setHistoryLimit(limit);
        posManager.setRequestType(AppContainer.TransactionType.ADVANCE_HISTORY);
        posManager.setTransactionType(AppContainer.TransactionType.ADVANCE_HISTORY);
        posManager.postRequest(AppContainer.TransactionType.ADVANCE_HISTORY, "Processing...");
    }

    public void setHistoryTransactionTypeId(String transactionType) {
        posManager.setHistoryTransactionTypeId(transactionType);
    }

    public void setHistoryStartDate(String startDate) {
        posManager.setHistoryStartDate(startDate);
    }

    public void setHistoryEndDate(String endDate) {
        posManager.setHistoryEndDate(endDate);
    }

    public void setHistoryLimit(String limit) {
        posManager.setHistoryLimit(limit);
    }

    public void setInvoiceCheck(boolean invoiceCheck) {
        posManager.setInvoiceCheck(invoiceCheck);
    }

    public void isQPOSConnected() {
        posManager.isQPOSConnected();
    }

    /**
     * Returns true only for a null currency; processTransaction uses it to report MD66.
     */
    public boolean checkNull(Currency currency) {
        if (currency  == null) {
            return true;
        } else {
            return false;
        }
    }
}
