/*
 * Gives an app a single front end to a payment terminal by wrapping the shared Rennetix instance
 * fetched in the constructor. initialise or initializeSetup first hands Rennetix the credentials
 * and the TransactionResult listener. After that, most operations store their inputs on Rennetix
 * and check the connection before handing off. Online operations then pass through ensureSession,
 * which first calls resolveDeviceUser to fill in a missing user name from the one paired Bluetooth
 * device. Outcomes go through rennetix.sendResult or the delegated Rennetix call, not return
 * values, so processTransaction and getMetaData always return null.
 */
package com.rennetix.lib;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.FrameLayout;

import com.printer.sdk.PrinterInstance;

import java.lang.ref.WeakReference;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each operation records its type and fields on the shared Rennetix instance, checks the
 * connection and session, then delegates to it.
 */
public class MosCallback implements TransactionCallback {

    /**
     * userName is re-read from Rennetix at the start of processTransaction and resolveDeviceUser,
     * so it only briefly holds a value the caller set; password is stored by initialise and
     * initializeSetup and then forwarded.
     */
    String userName, password;
    String connectionType;
    /**
     * Written only by doChequeCash, which picks CHEQUE or CASH and passes the value straight on.
     */
    private AppContainer.TransactionType paymentMode;

    Context context;
    ResultData result = new ResultData();
    private Rennetix rennetix;
    private boolean loggedIn;

    /**
     * All state used by the operations lives on the Rennetix instance from getInstance, not on
     * this object, so several MosCallback objects act on the same session.
     */
    public MosCallback(Context context) {
        this.context = context;
        rennetix = Rennetix.getInstance(context);
    }

    /**
     * Checked in this order by processTransaction on Android 6.0 (API 23) and newer; the first one
     * not granted stops the transaction.
     */
    String[] requiredPermissions = {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.INTERNET,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_NETWORK_STATE,
            Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_ADMIN,
    };


    //An API to initialise required parameter of a transaction.
    public void initialiseFields(String requestType, String customerMobile, String appKey, boolean invoiceCheck, String customerEmail, String merchantRef1, String commMode,
                                 String invoiceDate, String cashbackAmount) {
        // Every string goes through nullToEmpty, so Rennetix never receives null here;
        // invoiceCheck is a primitive and is passed as is.
        rennetix.initialiseFields(nullToEmpty(requestType), nullToEmpty(customerMobile),
                nullToEmpty(appKey), invoiceCheck, nullToEmpty(customerEmail),
                nullToEmpty(merchantRef1), nullToEmpty(commMode), nullToEmpty(invoiceDate),
                nullToEmpty(cashbackAmount));
    }

    /**
     * Maps null to "" and returns any other string unchanged, so later equals calls and setters on
     * Rennetix get a real string.
     */
    private String nullToEmpty(String value) {
        if (value == null) {
            return "";
        } else
            return value;
    }

    //A method to initialise devices and log in with the given credentials
    @Override
    public void initialise(String userNm, String password, TransactionResult
            transactionResult) {
        // initPos, setMap and setTransactionResult all run before rennetix.initialise, so the
        // device and the result listener are set before login starts.
        rennetix.initPos(context);
        rennetix.setMap();
        rennetix.setTransactionResult(transactionResult);
        // Only the password is kept on this object; the user name goes straight to Rennetix.
        this.password = password;

        // A null user name or password reaches Rennetix as "".
        rennetix.initialise(nullToEmpty(userNm), nullToEmpty(this.password), transactionResult);
    }

    //A method to check permissions and login state, then process a transaction
    @Override
    public ResultData processTransaction(final String orderId, final Double paymentAmount, final Double orderAmount, final String ShipperId, final Currency currency) {

        // Refreshes both fields from Rennetix, since a previous call may have changed the user
        // name or communication mode there.
        userName = rennetix.getUserName();
        connectionType = rennetix.getCommunicationMode();

        boolean grantAllPermission = true;

        // Below API 23 runtime permission checks are skipped, since Android grants manifest
        // permissions at install time there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : requiredPermissions) {
                int checkVal = context.checkCallingOrSelfPermission(permission);
                TraceLogger.info("-----------" + checkVal);
                if (!(checkVal == PackageManager.PERMISSION_GRANTED)) {
                    grantAllPermission = false;
                    TraceLogger.info("inside-----------" + checkVal);
                    // Reports MD40 with the MD40 message followed by the missing permission name
                    // and returns at once, so no later permission is checked. Example: if only
                    // ACCESS_FINE_LOCATION is denied, the first three pass and the report names
                    // that one.
                    rennetix.sendResult("processTransaction", false, "MD40", rennetix.getHashmap("MD40") + "" + permission, "", "", null);
                    return null;
                }
            }
        }

        // resolveDeviceUser may set the user name from a paired Bluetooth device; when it returns
        // false it has usually reported the reason already.
        if (grantAllPermission && resolveDeviceUser()) {
            // Online path: a transaction is only run when Rennetix reports one open; otherwise
            // MD65 is sent.
            if (rennetix.isConnected()) {
                if (rennetix.isTransactionOpen()) {
                    // If the current user name differs from the saved one, preferences are cleared
                    // while the password is kept, and the new user name is written back before
                    // processing. Example: saved name "A", current "B" gives cleared preferences,
                    // the same password and user "B".
                    if (rennetix.getUserName().equals(rennetix.getSavedName())) {
                        rennetix.processTransaction(nullToEmpty(orderId), paymentAmount, orderAmount, nullToEmpty(ShipperId), currency);
                    } else {
                        String pass = rennetix.getPassword();
                        rennetix.clearPreferences();
                        rennetix.setPassword(pass);
                        rennetix.setUserName(userName);
                        rennetix.processTransaction(nullToEmpty(orderId), paymentAmount, orderAmount, nullToEmpty(ShipperId), currency);
                    }
                } else {
                    rennetix.sendResult("Post",false,"MD65","Could not perform transaction in online mode","NA","00",null);
                }
            } else if (rennetix.isOfflineMode()) {
                if (rennetix.getUserName().equals(rennetix.getSavedName()) && rennetix.getPassword().equals(rennetix.getSavedPassword())) {
                    if (rennetix.isDeviceActive()) {
                        // Reached only when not connected, so ensureSession takes one of its
                        // disconnected branches here.
                        if (ensureSession()) {
                            rennetix.processTransaction(nullToEmpty(orderId), paymentAmount, orderAmount, nullToEmpty(ShipperId), currency);
                        } else
                            rennetix.sendResult("processTransaction",false,"MD62","Session Not Available","","",null);
                    } else {
                        rennetix.sendResult("processTransaction",
                                false, "MD62", rennetix.getHashmap("MD62"), "", "", null);
                    }
                } else {
                    rennetix.sendResult("processTransaction", false, "MD40", "Username or password is incorrect", "", "", null);
                }
            } else {
                // Neither connected nor in offline mode, so MD17 is reported.
                rennetix.sendResult("not offline user", false, "MD17", rennetix.getHashmap("MD17"), "", "", null);
            }
        }
        return null;
    }

    //A method to process Cash/Cheque Transaction
    public void doChequeCash(String transactionType, final Double paymentAmount, final String name, final String chequeNo, final String orderId, final boolean invoiceCheck) {
        // Only the exact, case-sensitive text "CHEQUE" selects cheque; anything else, including
        // null or "cheque", is processed as CASH.
        if (nullToEmpty(transactionType).equals("CHEQUE")) {
            paymentMode = AppContainer.TransactionType.CHEQUE;
        } else {
            paymentMode = AppContainer.TransactionType.CASH;
        }
        // The fields are stored before the connection check, so they stay on Rennetix even when
        // MD17 is reported.
        rennetix.setTransactionType(paymentMode);
        rennetix.setPaymentAmount(paymentAmount);
        rennetix.setName(nullToEmpty(name));
        rennetix.setInvoiceCheck(invoiceCheck);
        rennetix.setChequeNo(nullToEmpty(chequeNo));
        rennetix.setOrderId(nullToEmpty(orderId));
        if (!rennetix.isConnected()) {
            rennetix.sendResult("doChequeCash", false, "MD17", rennetix.getHashmap("MD17"), "", "", null);
        } else {
            // The "Processing..." command is sent before ensureSession, so it shows even if the
            // session check then fails.
            rennetix.onCommand("Processing...");
            if (ensureSession()) {
                rennetix.doChequeCash(paymentMode, paymentAmount, nullToEmpty(name), nullToEmpty(chequeNo), nullToEmpty(orderId), invoiceCheck);
            }
        }
    }

    // Takes the user name from the single paired Bluetooth device when none is set
    private boolean resolveDeviceUser() {
        // Returns true at once when a user name is already set, without any device lookup.
        userName = rennetix.getUserName();
        connectionType = rennetix.getCommunicationMode();

        if (userName == null || userName.equals("")) {
            // USB and serial connections give no device name to use, so an empty user name there
            // is reported as MD02.
            if (connectionType.equals("usb") || connectionType.equals("serial")) {
                rennetix.sendResult("usb", false, "MD02", rennetix.getHashmap("MD02"), "", "", null);
                return false;
            } else {
                Set<BluetoothDevice> devices;
                devices = rennetix.findEmvDevices();
                TraceLogger.info("=====" + devices.size());
                // Bluetooth case: more than one paired device is ambiguous (MD15), none gives
                // MD16, and exactly one supplies its name as the user name.
                if (devices.size() > 1) {
                    rennetix.sendResult("devices.size() > 1", false, "MD15", rennetix.getHashmap("MD15"), "", "", null);
                    return false;
                } else if (devices.size() == 1) {
                    // A Set has no index, so the only element is taken through toArray.
                    userName = ((BluetoothDevice) devices.toArray()[0]).getName();
                    rennetix.setUserName(userName);
                    return true;
                } else if (devices.size() == 0) {
                    rennetix.sendResult("devices.size() == 0", false, "MD16", rennetix.getHashmap("MD16"), "", "", null);
                    return false;
                }
            }
        }
        return true;
    }

    // Checks the stored credentials and session before an operation may proceed
    private boolean ensureSession() {
        // Every branch below runs only after resolveDeviceUser succeeds; its failure falls through
        // to the final return false.
        if (resolveDeviceUser()) {
            // Connected and busy with matching saved credentials: a false isReadyToConnect counts
            // as a live session and returns true.
            if (rennetix.isConnected()) {
                if (rennetix.isBusy()) {
                    if (rennetix.getUserName().equals(rennetix.getSavedName()) && rennetix.getPassword().equals(rennetix.getSavedPassword())) {
                        if (!rennetix.isReadyToConnect()) {
                            loggedIn = true;
                            return true;
                        } else {
                            // Connected, busy and isReadyToConnect true: the user is resolved
                            // again and transaction state is cleared, returning false without a
                            // result here.
                            resolveDeviceUser();
                            rennetix.clearTransactionState();
                            return false;
                        }
                    } else {
                        // Connected and busy but credentials differ: preferences are reset keeping
                        // the password, the current user name is restored and the device
                        // disconnected; control then reaches the final return false.
                        String pass = rennetix.getPassword();
                        rennetix.clearPreferences();
                        rennetix.setPassword(pass);
                        rennetix.setUserName(userName);
                        rennetix.disconnectDevice();
                    }
                } else {
                    // Connected but not busy: the pending transaction is cancelled and false is
                    // returned.
                    resolveDeviceUser();
                    rennetix.cancelTransaction();
                    return false;
                }
            } else if (rennetix.isBusy()) {
                if (rennetix.getUserName().equals(rennetix.getSavedName()) && rennetix.getPassword().equals(rennetix.getSavedPassword())) {
                    if (!rennetix.isReadyToConnect()) {
                        loggedIn = true;
                        return true;
                    } else {
                        rennetix.sendResult("Login Session",
                                false, "MD62", rennetix.getHashmap("MD62"), "", "", null);
                        return false;
                    }
                } else {
                    rennetix.sendResult("Check Login",
                            false, "MD40", "Username or password is incorrect", "", "", null);
                    return false;
                }
            } else {
                // Not connected and not busy: valid credentials with a false isReadyToConnect
                // close the device and still return true.
                if (rennetix.getUserName().equals(rennetix.getSavedName()) && rennetix.getPassword().equals(rennetix.getSavedPassword())) {

                    if (!rennetix.isReadyToConnect()) {
                        rennetix.closeDevice();
                        return true;
                    } else {
                        rennetix.sendResult("Login Session",
                                false, "MD62", rennetix.getHashmap("MD62"), "", "", null);
                        return false;
                    }
                } else {
                    rennetix.sendResult("Check Login",
                            false, "MD40", "Username or password is incorrect", "", "", null);
                    return false;
                }
            }
        }

        return false;
    }

    //A method to request the receipt of an invoice
    @Override
    public String getMetaData(final String invoiceNo) {
        // The invoice number is stored as the description with type RECEIPT before the connection
        // check.
        rennetix.setTransactionType(AppContainer.TransactionType.RECEIPT);
        rennetix.setDescription(nullToEmpty(invoiceNo));
        if (!rennetix.isConnected()) {
            rennetix.sendResult("getMetaData", false, "MD17", rennetix.getHashmap("MD17"), "", "", null);
        } else {
            rennetix.onCommand("Processing...");
            if (ensureSession()) {
                rennetix.requestInvoiceReceipt(nullToEmpty(invoiceNo));
            }
        }
        // Always null; the receipt comes back through Rennetix.
        return null;
    }

    //A method to set the card check flag
    public void getCardNumber(boolean flag) {
        // Only stores the flag on Rennetix; nothing is read or returned here.
        rennetix.setCardCheck(flag);
    }

    //A method to change sleep time
    public void setSleepTime(int timeSecs) {
        // The value goes to Rennetix unchanged, with no range check.
        rennetix.setSleepTime(timeSecs);
    }

    //A method to add a tip amount to a transaction
    public void addTipAmount(Double tipAmount, Long transactionID) {
        rennetix.setTransactionType(AppContainer.TransactionType.TIP);
        rennetix.setTipAmount(tipAmount);
        // String.valueOf on a null Long stores the text "null", while the raw Long is what reaches
        // rennetix.addTipAmount below.
        rennetix.setTransactionId(String.valueOf(transactionID));
        if (!rennetix.isConnected()) {
            rennetix.sendResult("addTipAmount", false, "MD17", rennetix.getHashmap("MD17"), "", "", null);
        } else {
            rennetix.onCommand("Processing...");
            if (ensureSession()) {
                rennetix.addTipAmount(tipAmount, transactionID);
            }
        }
    }

    //A method to check the status of a BharatQR transaction
    public void checkBharatQRStatus(String transactionId) {
        // This overload stores the id on Rennetix; the four-argument overload further down stores
        // nothing but the type.
        rennetix.setTransactionType(AppContainer.TransactionType.BHARAT_QR_CHECK_STATUS);
        rennetix.setTransactionId(nullToEmpty(transactionId));
        if (!rennetix.isConnected()) {
            rennetix.sendResult("checkBharatQRStatus", false, "MD17", rennetix.getHashmap("MD17"), "", "", null);
        } else {
            rennetix.onCommand("Processing...");
            if (ensureSession()) {
                rennetix.checkBharatQRStatus(nullToEmpty(transactionId));

            }
        }
    }

    //A method to get the history of card transactions.
    public void getTransactionHistory(String noOfTransctions) {
        rennetix.setTransactionType(AppContainer.TransactionType.HISTORY);
        rennetix.setTransactionCount(nullToEmpty(noOfTransctions));
        // The card-history flag is the only thing that sets this apart from
        // getNonCardTransactionHistory, which uses the same type and delegate with the flag false.
        rennetix.setIsCardHistory(true);
        if (!rennetix.isConnected()) {
            rennetix.sendResult("getTransactionHistory", false, "MD17", rennetix.getHashmap("MD17"), "", "", null);
        } else {
            rennetix.onCommand("Processing...");
            if (ensureSession()) {
                rennetix.getTransactionHistory(nullToEmpty(noOfTransctions));
            }
        }
    }

    //A Method to set Location/Place.
    public void getLocation() {
        // Forwards directly, with no connection or session check.
        rennetix.getLatlong();
    }

    //A method to download the TMK Key for devices.
    public void callToTMK_DOWNLOAD() {
        // Only the type is stored; the download needs no other fields.
        rennetix.setTransactionType(AppContainer.TransactionType.TMK_DOWNLOAD);
        if (!rennetix.isConnected()) {
            rennetix.sendResult("callToTMK_DOWNLOAD", false, "MD17", rennetix.getHashmap("MD17"), "", "", null);
        } else {
            rennetix.onCommand("Processing...");
            if (ensureSession()) {
                rennetix.callToTMK_DOWNLOAD();
            }
        }
    }

    /**
     * Same flow as callToTMK_DOWNLOAD with type LOGON; no fields beyond the type are stored.
     */
    public void callToLOGON() {
        rennetix.setTransactionType(AppContainer.TransactionType.LOGON);
        if (!rennetix.isConnected()) {
            rennetix.sendResult("callToLOGON", false, "MD17", rennetix.getHashmap("MD17"), "", "", null);
        } else {
            rennetix.onCommand("Processing...");
            if (ensureSession()) {
                rennetix.callToLOGON();
            }
        }
    }

    //A method to void a transaction.
    public void doVoid(String transactionId) {
        // The id is stored null-converted and the same converted id is passed to doVoid.
        rennetix.setTransactionType(AppContainer.TransactionType.VOID);
        rennetix.setTransactionId(nullToEmpty(transactionId));
        if (!rennetix.isConnected()) {
            rennetix.sendResult("doVoid", false, "MD17", rennetix.getHashmap("MD17"), "", "", null);
        } else {
            rennetix.onCommand("Processing...");
            if (ensureSession()) {
                rennetix.doVoid(nullToEmpty(transactionId));
            }
        }
    }

    //A method to get the receipt of any transaction
    public void getReceipt(final String transactionId) {
        // Also the receipt path behind printReceipt(String), which sets the printing flag before
        // calling this.
        rennetix.setTransactionId(nullToEmpty(transactionId));
        rennetix.setTransactionType(AppContainer.TransactionType.TRANSACTION_RECEIPT);
        if (!rennetix.isConnected()) {
            rennetix.sendResult("getReceipt", false, "MD17", rennetix.getHashmap("MD17"), "", "", null);
        } else {
            rennetix.onCommand("Processing...");
            if (ensureSession()) {
                rennetix.requestReceipt(nullToEmpty(transactionId));
            }
        }
    }

    //A Method to settle the transactions
    public void doSettlement() {
        // Settlement takes no arguments; only the type is stored before the usual connection and
        // session checks.
        rennetix.setTransactionType(AppContainer.TransactionType.SETTLEMENT);
        if (!rennetix.isConnected()) {
            rennetix.sendResult("doSettlement", false, "MD17", rennetix.getHashmap("MD17"), "", "", null);
        } else {
            rennetix.onCommand("Processing...");
            if (ensureSession()) {
                rennetix.doSettlement();
            }
        }
    }

    // A method to complete a sale.
    public void doSaleComplete(Double amount, String transactionID) {
        rennetix.setTransactionType(AppContainer.TransactionType.SALE_COMPLETE);
        rennetix.setAmount(amount);
        // A null id is stored as "", unlike addTipAmount and sendSMS, which convert a Long.
        rennetix.setTransactionId(String.valueOf(nullToEmpty(transactionID)));

        if (!rennetix.isConnected()) {
            rennetix.sendResult("doSaleComplete", false, "MD17", rennetix.getHashmap("MD17"), "", "", null);
        } else {
            rennetix.onCommand("Processing...");
            if (ensureSession()) {
                rennetix.doSaleComplete(amount, nullToEmpty(transactionID));
            }
        }
    }

    // A method to initialise signature screen.
    @Override
    public void initializeSignatureView(FrameLayout con, String primaryColor, String secondaryColor) {
        // The Rennetix instance gets the layout only through a weak reference, so it does not keep
        // the view alive once the caller drops it.
        WeakReference<FrameLayout> layout = new WeakReference<>(con);
        // Null colours reach Rennetix as "", and unlike most operations no connection or session
        // check is made.
        rennetix.initSignatureView(layout,nullToEmpty(primaryColor), nullToEmpty(secondaryColor));

    }

    // A method to send a payment request by SMS
    public void callToSMSPay(String phoneNo, Double amount, String desc) {
        // The number goes to setMobileno, whereas sendSMS stores its number with setPhoneNumber.
        rennetix.setTransactionType(AppContainer.TransactionType.PAY_BY_LINK);
        rennetix.setMobileno(nullToEmpty(phoneNo));
        rennetix.setAmount(amount);
        rennetix.setDescription(String.valueOf(nullToEmpty(desc)));

        if (!rennetix.isConnected()) {
            rennetix.sendResult("sendSMSPay", false, "MD17", rennetix.getHashmap("MD17"), "", "", null);

        } else {
            rennetix.onCommand("Processing...");
            if (ensureSession()) {
                rennetix.sendSMSPay(nullToEmpty(phoneNo), amount, nullToEmpty(desc));
            }
        }
    }

    // A method to send the transaction receipt by SMS
    public void sendSMS(Long transactionID, String phoneNo) {
        rennetix.setTransactionType(AppContainer.TransactionType.SMS);
        rennetix.setPhoneNumber(nullToEmpty(phoneNo));
        // A null transactionID becomes the text "null" on Rennetix, while the raw Long is passed
        // to sendSMS.
        rennetix.setTransactionId(String.valueOf(transactionID));
        if (!rennetix.isConnected()) {
            rennetix.sendResult("sendSMS", false, "MD17", rennetix.getHashmap("MD17"), "", "", null);
        } else {
            rennetix.onCommand("Processing...");
            if (ensureSession()) {
                rennetix.sendSMS(transactionID, nullToEmpty(phoneNo));
            }
        }
    }

    // A method to send the transaction receipt by email
    public void sendEmail(String transactionID, String email) {
        // Both the id and the address are null-converted before being stored and passed on.
        rennetix.setTransactionType(AppContainer.TransactionType.EMAIL);
        rennetix.setTransactionId(nullToEmpty(transactionID));
        rennetix.setEmail(nullToEmpty(email));
        if (!rennetix.isConnected()) {
            rennetix.sendResult("sendEmail", false, "MD17", rennetix.getHashmap("MD17"), "", "", null);
        } else {
            rennetix.onCommand("Processing...");
            if (ensureSession()) {
                rennetix.sendEmail(nullToEmpty(transactionID), nullToEmpty(email));
            }
        }
    }

    //A method to post offline transaction to upstream
    public void postOfflineTransaction() {
        // Unlike most offline operations this one needs a live connection, because queued offline
        // transactions are sent upstream; credentials are compared with getSavedUsername rather
        // than getSavedName.
        if (rennetix.isConnected()) {
            if (rennetix.getUserName().equals(rennetix.getSavedUsername()) && rennetix.getPassword().equals(rennetix.getSavedPassword())) {
                if (rennetix.isOfflineMode()) {
                    rennetix.postOfflineTransaction();
                } else {
                    // Credentials match but offline mode is off, so MD54 is reported.
                    rennetix.sendResult("postOfflineTransaction", false, "MD54", rennetix.getHashmap("MD54"), "", "", null);
                }
            } else {
                rennetix.sendResult("OfflinePost", false, "MD40", "Username or password is incorrect", "", "", null);
            }
        } else {
            rennetix.sendResult("postOfflineTransaction", false, "MD17", rennetix.getHashmap("MD17"), "", "", null);
        }
    }

    //A method to fetch the offline transaction history.
    public void getOfflineHistory() {
        // Only the disconnected path checks credentials and offline mode; when connected the
        // history is fetched directly.
        if (!rennetix.isConnected()) {
            if (rennetix.getUserName().equals(rennetix.getSavedUsername()) && rennetix.getPassword().equals(rennetix.getSavedPassword())) {
                if (rennetix.isOfflineMode()) {
                    rennetix.getOfflineHistory();
                } else {
                    rennetix.sendResult("getOfflineHistory", false, "MD17", rennetix.getHashmap("MD17"), "", "", null);
                }
            } else {
                rennetix.sendResult("getOfflineHistory", false, "MD40", "Username or password is incorrect", "", "", null);
            }
        } else {
            rennetix.getOfflineHistory();
        }
    }

    public void printOfflineReceipt(String uid) {
        // The uid is passed unconverted and no connection or session check is made.
        rennetix.printOfflineReceipt(uid);
    }

    /**
     * The context parameter hides the field and is the one passed on to Rennetix.
     */
    public void printReceipt(Context context, PrinterInstance printerInstance, JSONObject uid) {
        rennetix.onCommand("Processing...");
        // No isConnected check precedes ensureSession here, so its disconnected branches can
        // apply, including closing the device before returning true.
        if (ensureSession()) {
            rennetix.printReceipt(context, printerInstance, uid);
        }
    }

    public void posReset() {
        // Forwards with no checks.
        rennetix.posReset();
    }

    public void initializeSetup(String userNm, String password, TransactionResult transactionResult) {
        // Runs only up to API 29 (Android 10); on newer versions the call does nothing and sends
        // no result.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            // The offline service is stopped and offline mode cleared before the same
            // initialisation sequence as initialise.
            rennetix.stopOfflineService();
            rennetix.setOfflineMode(false);
            rennetix.initPos(context);
            rennetix.setMap();

            rennetix.setTransactionResult(transactionResult);
            this.userName = userNm;
            this.password = password;

            // Both initialise and initializationSetup receive the same null-converted credentials,
            // in that order.
            rennetix.initialise(nullToEmpty(userNm), nullToEmpty(this.password), transactionResult);
            rennetix.initializationSetup(nullToEmpty(userNm), nullToEmpty(this.password), transactionResult);
        }
    }

    public void doOfflineVoid(String transactionId) {
        // Offline void is allowed only while disconnected; initPos and setMap run again first.
        if (!rennetix.isConnected()) {
            rennetix.initPos(context);
            rennetix.setMap();
            rennetix.setTransactionType(AppContainer.TransactionType.VOID);
            rennetix.setTransactionId(nullToEmpty(transactionId));
            // Compares against getSavedUsername and getSavedPassword, as postOfflineTransaction
            // and getOfflineHistory do.
            if (rennetix.getUserName().equals(rennetix.getSavedUsername()) && rennetix.getPassword().equals(rennetix.getSavedPassword())) {
                rennetix.doOfflineVoid(nullToEmpty(transactionId));
            } else
                rennetix.sendResult("doOfflineVoid", false, "MD40", "Username or password is incorrect", "", "", null);
        } else
            rennetix.sendResult("Post", true, "MD60", rennetix.getHashmap("MD60"), "NA", "NA", null);

    }

    public void printReceipt(String transactionId) {
        rennetix.onCommand("Processing...");
        // The printing flag is set before the receipt flow runs; when connected, getReceipt sends
        // "Processing..." a second time.
        rennetix.setPrintingCall(true);
        getReceipt(transactionId);
    }

    public void generateBharatQR(final Double amount, String desc, String moNumber, boolean isStaticflag) {
        rennetix.setTransactionType(AppContainer.TransactionType.BHARAT_QR);
        rennetix.setIsStatic(isStaticflag);
        rennetix.setAmount(amount);
        // The description and phone number are stored and passed without null conversion, unlike
        // most other operations.
        rennetix.setDescription(desc);
        rennetix.setPhoneNumber(moNumber);
        if (!rennetix.isConnected()) {
            rennetix.sendResult("generateQrCode", false, "MD17", rennetix.getHashmap("MD17"), "", "", null);
        } else {
            rennetix.onCommand("Processing...");
            if (ensureSession()) {
                rennetix.generateQrCode(amount, desc, moNumber, isStaticflag);
            }
        }
    }

    public void checkBharatQRStatus(final Double amount, String date, String desc, String referenceId) {
        rennetix.setTransactionType(AppContainer.TransactionType.BHARAT_QR_CHECK_STATUS);
        if (!rennetix.isConnected()) {
            rennetix.sendResult("checkBharatQRStatus", false, "MD17", rennetix.getHashmap("MD17"), "", "", null);
        } else {
            // This overload sends no "Processing..." command and passes all four arguments through
            // unchanged.
            if (ensureSession()) {
                rennetix.checkBharatQRStatus(amount, date, desc, referenceId);
            }
        }
    }

    public void callToUPI(String phoneNo, Double amount, String desc, String upiId) {
        // Logs the UPI id and phone number as given, before any conversion.
        TraceLogger.info("XXXX_UPI = " + upiId + " - " + phoneNo);
        rennetix.setTransactionType(AppContainer.TransactionType.UPI_COLLECT);
        rennetix.setMobileno(nullToEmpty(phoneNo));
        rennetix.setUpiId(nullToEmpty(upiId));
        rennetix.setAmount(amount);
        rennetix.setDescription(String.valueOf(nullToEmpty(desc)));

        if (!rennetix.isConnected()) {
            rennetix.sendResult("UPI", false, "MD17", rennetix.getHashmap("MD17"), "", "", null);
        } else {
            rennetix.onCommand("Processing...");
            if (ensureSession()) {
                // The stored UPI id is null-converted, but the raw upiId parameter is what reaches
                // sendUPI.
                rennetix.sendUPI(nullToEmpty(phoneNo), amount, nullToEmpty(desc), upiId);
            }
        }
    }

    public JSONArray getOfflineQrData() {
        // Returns whatever Rennetix supplies, with no connection or credential check.
        return rennetix.getOfflineQrData();
    }

    public void checkUPIStatus(String transactionID) {
        TraceLogger.info("TRANS_TYPE_ID2 = " + transactionID);
        rennetix.setTransactionType(AppContainer.TransactionType.UPI_TXN_STATUS);
        rennetix.setTransactionId(nullToEmpty(transactionID));
        if (!rennetix.isConnected()) {
            rennetix.sendResult("checkUPIStatus", false, "MD17", rennetix.getHashmap("MD17"), "", "", null);
        } else {
            // No "Processing..." command here, and the raw id is passed to checkUPIStatus while
            // the converted one is stored.
            if (ensureSession()) {
                rennetix.checkUPIStatus(transactionID);
            }
        }
    }

    public void generateUPIQR(Double amount, String description) {
        rennetix.setTransactionType(AppContainer.TransactionType.UPI_QR);

        // The description is stored and passed without null conversion, and no "Processing..."
        // command is sent.
        rennetix.setDescription(description);
        rennetix.setAmount(amount);
        if (!rennetix.isConnected()) {
            rennetix.sendResult("generateUPIQR", false, "MD17", rennetix.getHashmap("MD17"), "", "", null);
        } else {
            if (ensureSession()) {
                rennetix.generateUpiQr(amount, description);
            }
        }
    }

    public void getNonCardTransactionHistory(String noOfTransctions) {
        rennetix.setTransactionType(AppContainer.TransactionType.HISTORY);
        rennetix.setIsCardHistory(false);
        rennetix.setTransactionCount(nullToEmpty(noOfTransctions));
        if (!rennetix.isConnected()) {
            rennetix.sendResult("getTransactionHistory", false, "MD17", rennetix.getHashmap("MD17"), "", "", null);
        } else {
            rennetix.onCommand("Processing...");
            if (ensureSession()) {
                rennetix.getTransactionHistory(nullToEmpty(noOfTransctions));
            }
        }
    }

    public void getAdvanceHistory(String transactionType, String startDate, String endDate, String limit) {
        rennetix.setTransactionType(AppContainer.TransactionType.ADVANCE_HISTORY);
        // All four filters are null-converted, stored on Rennetix and passed to getAdvanceHistory.
        rennetix.setHistoryTransactionTypeId(nullToEmpty(transactionType));
        rennetix.setHistoryStartDate(nullToEmpty(startDate));
        rennetix.setHistoryEndDate(nullToEmpty(endDate));
        rennetix.setHistoryLimit(nullToEmpty(limit));

        if (!rennetix.isConnected()) {
            rennetix.sendResult("getTransactionHistory", false, "MD17", rennetix.getHashmap("MD17"), "", "", null);
        } else {
            rennetix.onCommand("Processing...");
            if (ensureSession()) {
                rennetix.getAdvanceHistory(nullToEmpty(transactionType), nullToEmpty(startDate), nullToEmpty(endDate), nullToEmpty(limit));
            }
        }
    }

    public void isQPOSConnected() {
        // Returns nothing itself; whatever the check reports comes back from the Rennetix side.
        rennetix.isQPOSConnected();
    }
}
