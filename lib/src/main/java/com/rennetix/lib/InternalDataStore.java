package com.rennetix.lib;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class provides the library's data base operations.
 * All calls are delegated to
 * @see MDataBaseHelper
 */
public class InternalDataStore {

    private SQLiteDatabase database;
    private MDataBaseHelper dbHelper;

    /**
     * @param context used to obtain the data base helper and its data base
     */
    public InternalDataStore(Context context) {


        // If getInstance throws, dbHelper stays null and every delegating method later throws
        // NullPointerException. If only getDatabase throws, the helper is handed a null database.
        // The exception is printed, not rethrown, so the caller cannot tell from construction that
        // it failed.
        try {
            dbHelper = MDataBaseHelper.getInstance(context);
            database = dbHelper.getDatabase();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * @param TransId transaction id to store under the "transId" key
     */
    public void setTransId(String TransId) {

        putRawValue(TransId, "transId");
    }

    /**
     * @param privateKey
     * @see MDataBaseHelper respective key values for storing
     */
    public void setPrivateKey(String privateKey) {

        putKeyValue(privateKey, "private");
    }

    /**
     * @return transactionid in String format
     * @see MDataBaseHelper respective key values for fetching
     */
    public String getLastTransId() {

        return getValue("last_transId");
    }

    /**
     * @return transactionid in String format
     * @see MDataBaseHelper respective key values for fetching
     */

    public String getTransId() {

        return getValue("transId");
    }

    /**
     * @param publicKey
     * @see MDataBaseHelper respective key values for storing
     */
    public void setPublicKey(String publicKey) {

        putKeyValue(publicKey, "public");
    }

    /**
     * @param exponent
     * @see MDataBaseHelper respective key values for storing
     */
    public void setExponent(String exponent) {

        putKeyValue(exponent, "exponent");
    }

    /**
     * Generates a random hex key and stores it under the "temp" key
     * @see MDataBaseHelper respective key value for storing
     */
    public void saveTempKey() {

        TraceLogger.debug("CURRENT TEMP KEY " + generateRandomHex());

        // Each call generates a new key. Run saveOfflineTempKey afterwards if the offline copy
        // must match it.
        putKeyValue(generateRandomHex(), "temp");
    }

    /**
     * @param des
     * @see MDataBaseHelper respective key values for storing
     */
    public void setDes(String des) {

        putKeyValue(des, "des");
    }

    /**
     * @param offlineKey
     * @see MDataBaseHelper respective key values for storing
     */
    public void setOfflineKey(String offlineKey) {

        insertValue(offlineKey, "offlineKey");
    }

    /**
     * @param lastTransId
     * @see MDataBaseHelper respective key values for storing
     */

    public void setLastTransId(String lastTransId) {

        putRawValue(lastTransId, "last_transId");
    }

    /**
     * @param OfflineTransId last offline transaction id to store
     */

    public void setOfflineLastTransId(String OfflineTransId) {

        // Written under both names, last_OFFLINEtransCount in the key store and
        // Offline_last_transId in the offline key store, which getLatestOfflineTransId compares.
        putRawValue(OfflineTransId, "last_OFFLINEtransCount");
        dbHelper.upsertOfflineKey(database, "Offline_last_transId", OfflineTransId);
    }

    /**
     * Compares the stored "last_OFFLINEtransCount" value with the stored offline last transaction id
     *
     * @return the greater of both values, or "0" if either cannot be parsed
     * @see MDataBaseHelper respective key values for fetching
     */
    public String getLatestOfflineTransId() {

        // This counter comes from the key store, while the other comes from the offline key store.
        String transNo = getValue("last_OFFLINEtransCount");
        String transNoNew = dbHelper.getOfflineKeyValue(database, "Offline_last_transId");
        try {
            // A null or non-numeric value on either side makes parseInt throw
            // NumberFormatException. That is caught below, so the method returns "0" rather than
            // either stored string; values beyond the int range also give "0". On a tie the
            // offline-store value is returned. Example: "12" and "15" give "15", "20" and "7" give
            // "20", "12" and null give "0".
            if (Integer.parseInt(transNo) <= Integer.parseInt(transNoNew)) {
                return transNoNew;
            } else {
                return transNo;
            }
        } catch (Exception e) {
            return "0";
        }
    }

    /**
     * @param deviceId in String format
     * @see MDataBaseHelper respective key values for storing
     */
    public void setDeviceId(String deviceId) {

        putDeviceIdValue(deviceId, "deviceId");
    }

    /**
     * @param pinSHA1 in String format
     * @see MDataBaseHelper respective key values for storing
     */

    public void setPinSha1(String pinSHA1) {

        putPinSha1Value(pinSHA1, "pinsha1");
    }

    /**
     * @param json in String format
     * @see MDataBaseHelper respective key values for storing
     */
    public void setJson(String json) {

        putRawValue(json, "json");
    }

    /**
     * @param bin in String format
     * @see MDataBaseHelper respective key values for storing
     */

    public void setBin(String bin) {

        putRawValue(bin, "bin");
    }

    /**
     * @return bin in String format
     * @see MDataBaseHelper respective key values for fetching
     */
    public String getBin() {

        return getValue("bin");
    }

    /**
     * @return private key value
     * @see MDataBaseHelper respective key values for fetching
     */

    public String getPrivateKey() {

        return getValue("private");
    }

    /**
     * @return public key in String
     * @see MDataBaseHelper respective key values for fetching
     */

    public String getPublicKey() {

        return getValue("public");
    }

    /**
     * @return exponent key in string format
     * @see MDataBaseHelper respective key values for fetching
     */

    public String getExponent() {

        return getValue("exponent");
    }

    /**
     * @return tempKey in string format
     */

    public String getTempKey() {

        return getValue("temp");
    }

    /**
     * @return des key in string format
     * @see MDataBaseHelper respective key values for fetching
     */
    public String getDes() {

        return getValue("des");
    }

    /**
     * @return offline key in string format
     */
    public String getOfflineKey() {

        // Reads the offline key store, matching setOfflineKey, which writes through insertValue.
        return getOfflineValue("offlineKey");
    }

    /**
     * @return device id in String format
     * @see MDataBaseHelper respective key values for fetching
     */
    public String getDeviceId() {

        return getValue("deviceId");
    }

    /**
     * @return pinsha1 key value
     * @see MDataBaseHelper respective key values for fetching
     */

    public String getPinSha1() {

        return getValue("pinsha1");
    }

    /**
     * @return Json value in string format
     * @see MDataBaseHelper respective key values for fetching
     */

    public String getJson() {

        return getValue("json");
    }

    /**
     * This method updates both the des key and the offline des key
     *
     * @param des in String format
     * @see MDataBaseHelper respective key values for storing
     */

    public void setDesAndOfflineDes(String des) {

        // The same value goes to "des" in the key store and "OfflineDes" in the offline key store,
        // through the update path for both rather than insert.
        dbHelper.updateKeyValue(database, "des", des);
        dbHelper.updateOfflineKey(database, "OfflineDes", des);

    }

    /**
     * This method for updating device information
     *
     * @param deviceId in string format
     * @see MDataBaseHelper respective key values for storing
     */
    public void updateDeviceId(String deviceId) {

        // Goes through the update path, whereas setDeviceId stores through insertKeyValue.
        dbHelper.updateKeyValue(database, "deviceId", deviceId);
    }

    /**
     * This method checks whether the des key is stored
     *
     * @return true or false based on key is available or not
     * @see MDataBaseHelper respective key values for checking
     */
    public boolean hasDes() {
        // Only null means absent; an empty stored string counts as present.
        if (dbHelper.getKeyValue(database, "des") != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This method checks whether the offline des key is stored
     *
     * @return true or false based on key is available or not
     * @see MDataBaseHelper respective key values for checking
     */

    public boolean hasOfflineDes() {

        // Same null-only rule, checked against "OfflineDes" in the offline key store.
        if (dbHelper.getOfflineKeyValue(database, "OfflineDes") != null) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * This method checks whether the bin is stored
     *
     * @return true or false based on key is available or not
     * @see MDataBaseHelper respective key values for checking
     */

    public boolean hasBin() {

        if (dbHelper.getKeyValue(database, "bin") != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Putting respective key values with suitable key name in the data base
     *
     * @param key
     * @param type
     */
    private void putKeyValue(String key, String type) {

        // Argument order differs: this method takes (value, name) but the helper takes (name,
        // value), so "key" here is the stored value and "type" the lookup name. A value stored
        // through insertKeyValue must be read with getKeyValue and the same name spelled exactly
        // as here, e.g. "temp" for saveTempKey and getTempKey.
        dbHelper.insertKeyReplace(database, type, key);
    }

    /**
     * Putting respective offline key values with suitable key name in the data base
     *
     * @param key
     * @param type
     */

    private void insertValue(String key, String type) {

        // Offline entries go through insertOfflineKeyValue and must be read back with
        // getOfflineValue or getOfflineKeyValue, not getValue.
        dbHelper.upsertOfflineKey(database, type, key);
    }

    /**
     * Putting respective key values with suitable key name in the data base
     *
     * @param deviceId
     * @param type
     */

    private void putDeviceIdValue(String deviceId, String type) {

        dbHelper.insertKeyReplace(database, type, deviceId);
    }

    /**
     * Putting respective key values with suitable key name in the data base
     *
     * @param pinSHA1
     * @param type
     */

    private void putPinSha1Value(String pinSHA1, String type) {

        dbHelper.insertKeyReplace(database, type, pinSHA1);
    }

    /**
     * Putting respective key values with suitable key name in the data base
     *
     * @param json
     * @param type
     */

    private void putRawValue(String json, String type) {

        dbHelper.insertKeyReplace(database, type, json);

    }

    /**
     * Fetching value from the data base for specified key type
     *
     * @param type
     * @return corresponding value in string format
     */

    private String getValue(String type) {

        return dbHelper.getKeyValue(database, type);
    }

    /**
     * Fetching offline value from the data base for specified key type
     *
     * @param type
     * @return corresponding value in string format
     */

    private String getOfflineValue(String type) {

        return dbHelper.getOfflineKeyValue(database, type);
    }

    /**
     * Generating a random hex string of 300 to 499 digits from 1 to F
     *
     * @return hex string format
     */

    private String generateRandomHex() {

        // A new SecureRandom per call supplies both the length and every digit.
        SecureRandom random = new SecureRandom();

        // nextInt(200) yields 0 to 199, so the length is 300 to 499. For example, a draw of 57
        // gives 357 hex digits.
        int size = 300 + random.nextInt(200);

        String hex = null;

        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < size; i++) {

            // 1 + nextInt(15) is 1 to 15, so "%X" always yields exactly one uppercase character
            // and the digit 0 never appears. The string length therefore equals size.
            hex = String.format("%X", 1 + random.nextInt(15));
            buf.append(hex);
        }
        hex = buf.toString();
        return hex;
    }

    /**
     * Calling the delete method of MDataBaseHelper
     */

    public void delete() {

        dbHelper.delete(database);
    }

    /**
     * closing database and MDataBaseHelper data base helper
     */
    public void close() {

        // The handle is closed before its helper. Any later call using this instance's database
        // fails, since a closed SQLiteDatabase rejects further operations.
        database.close();
        dbHelper.close();
    }

    /**
     * @param url
     * @param requestMessage
     * @param deviceId
     * @param image
     */
    public void saveRequestMessage(String url, String requestMessage, String deviceId, String image) {

        dbHelper.insertUpdateTcData(database, url, requestMessage, deviceId, image);

    }

    /**
     * @return for getting all values
     */

    public HashMap<String, String> getAllRecords() {
        return dbHelper.getUpdateTcData(database);
    }

    /**
     * @param position
     * @return specified record values
     */

    public HashMap<String, String> getRecordsByPosition(String position) {

        return dbHelper.getOfflineData(database, position);
    }

    /**
     * @param id
     */
    public void deleteRecord(int id) {

        dbHelper.deleteUpdateTcRecord(database, id);
    }

    /**
     * To maintain transaction log
     *
     * @param url
     * @param username
     * @param requestMessage
     * @param deviceId
     * @param status
     * @param userId
     * @param txnCounter
     * @param amount
     * @param cardNumber
     * @param dateTime
     * @param batchNumber
     * @param billNumber
     * @param transactionType
     * @param cardType
     * @param mid
     * @param tid
     * @param cardCategory
     * @param transactionData
     * @return result of the insert
     */
    public long logTransaction(String username, String url, String requestMessage, String deviceId, String status, String userId,
                               String txnCounter, String amount, String cardNumber, String dateTime, String batchNumber, String billNumber,
                               String transactionType, String cardType, String mid, String tid, String cardCategory,
                               String transactionData) {

        TraceLogger.info("REQUEST MSG::::::::::" + requestMessage);

        // insertTransaction takes username before url, the reverse of this method's parameter
        // order; keep the two lists aligned when adding fields. The returned long comes unchanged
        // from the helper.
        return dbHelper.insertOfflineData(database, username, url, requestMessage, deviceId, status, userId, txnCounter,
                amount, cardNumber, dateTime, batchNumber, billNumber, transactionType, cardType, mid, tid, cardCategory,
                transactionData);
    }

    /**
     * To get the transaction log
     *
     * @param loggedInUser
     * @return transaction log information for specified user
     */
    public JSONArray getTransactionsForUser(String loggedInUser) {
        return dbHelper.getUserOfflineRecords(database, loggedInUser);
    }

    /**
     * To get the pending transactions
     *
     * @return pending transactions as JSON array
     */
    public JSONArray getPendingTransactions() {

        return dbHelper.getAllOfflineRecords(database);
    }

    /**
     * To delete the transaction from transaction log
     *
     * @param txnCounter
     */
    public void deleteTransactionByCounter(String txnCounter) {

        dbHelper.deleteOfflineRecordByTxn(database, txnCounter);
    }

    /**
     * To get the total number of rows in UpdateTC table
     *
     * @return int value
     */
    public int getUpdateTcRowCount() {
        // The table name is passed explicitly here; the other count methods leave the table choice
        // to the helper.
        return dbHelper.getTableRowCount(database, "UpdateTcDataTable");
    }

    /**
     * To get the total number of logged in Users
     *
     * @return int value
     */
    public int getLoggedInUsersCount() {
        return dbHelper.getTotalLoggedInUsersCount(database);
    }

    /**
     * To get the list of all logged in Users
     *
     * @return logged in users as string
     */
    public String getLoggedInUserList() {
        return dbHelper.getTotalLoggedInUsers(database);
    }

    /**
     * To get the total number of rows in OFFLINEDataTable table
     *
     * @return int value
     */
    public int getOfflineRowCount() {
        return dbHelper.getOFFLINETableRowCount(database);
    }

    /**
     * To get the number of records for a specific user
     *
     * @return int value
     */
    public int countUserRecords(String loggedInUser) {
        return dbHelper.getUserOfflineCount(database, loggedInUser);
    }

    /**
     * To get the total number of rows in OFFLINEDataTable table for a specific username
     *
     * @return int value
     */
    public int getSelectedOfflineRowCount(String loggedInUser) {
        return dbHelper.getSelectedOFFLINETableRowCount(database, loggedInUser);
    }

    /**
     * To store a bill record
     *
     * @param amount
     * @param description
     * @param date
     * @param reqType
     * @param billNo
     * @return result of the insert
     */
    public long insertBillPayment(String amount, String description, String date, String reqType, String billNo) {
        return dbHelper.insertBharatQr(database, amount, description, date, reqType, billNo);

    }

    /**
     * To get stored bills data
     *
     * @return JSON array
     */
    public JSONArray getOfflineBills() {
        return dbHelper.getBharatQrJsonArray(database);
    }

    /**
     * To delete the stored bill record with the given id
     */
    public void clearRecord(int id) {
        dbHelper.deleteBharatQrRecord(database, id);
    }

    /**
     * To get the total number of rows in BharatQR table
     *
     * @return int value
     */
    public int getBharatQrRowCount() {
        return dbHelper.getBharatQRTableRowCount(database);
    }

    /**
     * @return the stored message
     */
    public String getLatestRecord() {
        return dbHelper.getModularJsonResponse(database);
    }

    /**
     * @param msg
     */
    public void saveMessage(String msg) {
        dbHelper.insertModularJson(database, msg);
    }


    /**
     * Always returns "" and never touches the database.
     */
    public String getEmptyValue() {

        return "";

    }

    /**
     * @return every row of OFFLINEDataTable as "column: value" lines
     */
    public String getTableAsString() {
        TraceLogger.info("getTableAsString called");
        String tableString = String.format("Table %s:\n", "OFFLINEDataTable");
        // Queries the handle directly rather than through the helper.
        Cursor allRows = database.rawQuery("SELECT * FROM " + "OFFLINEDataTable", null);

        // An empty table makes moveToFirst false, so only the header line "Table
        // OFFLINEDataTable:\n" is returned.
        if (allRows.moveToFirst()) {
            String[] columnNames = allRows.getColumnNames();
            do {
                for (String name : columnNames) {
                    // A NULL column makes getString return null, which String.format writes as
                    // "null". Each row gives one "name: value" line per column and then a blank
                    // line. For example, one row with two columns yields the header, two lines,
                    // and a blank line.
                    tableString += String.format("%s: %s\n", name, allRows.getString(allRows.getColumnIndex(name)));
                }
                tableString += "\n";
            } while (allRows.moveToNext());
        }
        allRows.close();

        return tableString;
    }

    /**
     * Get the path of internal data base.
     *
     * @return path of internal data base
     */
    public String getPath() {
        return dbHelper.getDatabasePath();
    }

    /**
     * Imports the data base at the given path through the helper.
     *
     * @param path path of the data base
     * @throws IOException exception
     */
    public boolean importDatabase(String path) throws IOException {

        return dbHelper.importDatabase(path);


    }

    /**
     * Clearing the offline table
     */
    public void clearOfflineTable() {
        dbHelper.deleteAllOfflineRecords(database);
    }

    /**
     * Getting the keys table row count
     * @return respective table row count
     */
    public int getKeysRowCount() {
        return dbHelper.getKeysTableRowCount(database);
    }

    /**
     * This method checks whether offline key data is available
     * @return true or false based on availability of offline key
     */
    public boolean isOfflineKeyAvailable() {
        return dbHelper.isOfflineKeyAvailable(database);
    }

    /**
     * getting user records
     * @param loggedInUser
     * @return
     */
    public JSONArray getUserRecords(String loggedInUser) {
        return dbHelper.getUserOfflineRecordsForRequest(database, loggedInUser);
    }

    /**
     * updating transaction validation details
     * @param time
     * @param amount
     * @param cardNumber
     */
    public void updateTransactionValidation(String time, String amount, String cardNumber) {
        dbHelper.updateTransactionValidationDetails(database, time, amount, cardNumber);
    }

    public ArrayList<String> fetchDetails() {
        // Unlike the other delegates, this call passes no database handle.
        return dbHelper.fetchDetails();
    }

    /**
     * Updates the transaction with the given counter through the helper
     * @param txnCounter
     */
    public void markSynced(String txnCounter) {
        dbHelper.markSynced(database, txnCounter);
    }

    /**
     * This method clears the temporary records
     */
    public void clearTempRecords() {
        dbHelper.resetFailedOfflineStatus(database);
    }

    /**
     * This method gets the pending records of the given user
     * @param loggedInUser
     * @return
     */
    protected JSONArray getUserPendingRecords(String loggedInUser) {
        return dbHelper.getOfflineRecordsSdCard(database, loggedInUser);
    }

    /**
     * This method gets a record of the given user
     * @param loggedInUser
     * @param uid
     * @return
     */
    protected JSONObject getUserRecord(String loggedInUser, String uid) {
        return dbHelper.getOfflineRecordByTxn(database, loggedInUser, uid);
    }

    protected void setBatchForUser(String batchNumber, String loggedInUser) {
        dbHelper.deleteOfflineBatch(database, batchNumber, loggedInUser);
    }

    /**
     * Getting the transaction of the given user by its counter
     * @param txnCounter
     * @param loggedInUser
     * @return
     */
    protected JSONObject getTransactionByCounter(String txnCounter, String loggedInUser) {
        return dbHelper.getOfflineVoidData(database, txnCounter, loggedInUser);
    }

    protected void setOfflineBinVersion(String version) {
        // Stored as a string under "OfflineBinVersion"; getOfflineBinVersion reads it back as an
        // int through the helper.
        dbHelper.upsertOfflineKey(database, "OfflineBinVersion", version);
    }

    protected int getOfflineBinVersion() {
        return dbHelper.getOfflineBinVersion(database);
    }

    /**
     * Inserting the offline key
     * @param offlineDes
     */
    void setOfflineDes(String offlineDes) {
        dbHelper.upsertOfflineKey(database, "OfflineDes", offlineDes);
    }

    /**
     * Getting the offline key value
     * @return
     */
    public String getOfflineDes() {
        return dbHelper.getOfflineKeyValue(database, "OfflineDes");
    }

    /**
     * Updating the offline key
     * @param offlineDes
     */
    public void updateOfflineDes(String offlineDes) {
        dbHelper.updateOfflineKey(database, "OfflineDes", offlineDes);
    }

    /**
     * This method stores the current temp key as the offline temp key
     */
    public void saveOfflineTempKey() {

        TraceLogger.debug("inserted offline Temp Key");
        // Copies whatever is currently stored under "temp". If saveTempKey has not run, whatever
        // getTempKey returns is stored, null included.
        dbHelper.upsertOfflineKey(database, "offlineKeyTemp", getTempKey());
    }

    /**
     * Getting the offline temp key
     * @return
     */
    public String getOfflineTempKey() {

        TraceLogger.debug("Main Temp Key requested");

        TraceLogger.debug("Offline Temp Key requested");

        return dbHelper.getOfflineKeyValue(database, "offlineKeyTemp");
    }

    /**
     * For inserting offline device id
     * @param offlineDeviceId
     */
    public void setOfflineDeviceId(String offlineDeviceId) {
        dbHelper.upsertOfflineKey(database, "OfflineDeviceId", offlineDeviceId);
    }

    /**
     * Getting the offline device id
     * @return
     */
    public String getOfflineDeviceId() {
        return dbHelper.getOfflineKeyValue(database, "OfflineDeviceId");
    }

    /**
     * Stores the offline temp key as the current temp key
     */

    public void storeOfflineTempKey() {

        TraceLogger.debug("CURRENT TEMP KEY " + generateRandomHex());

        // The reverse of saveOfflineTempKey: the offline copy becomes the current "temp" value, so
        // the two match until the next saveTempKey.
        putKeyValue(getOfflineTempKey(), "temp");
    }

    /**
     * for updating the offline device id
     * @param offlineDeviceId
     */
    public void updateOfflineDeviceId(String offlineDeviceId) {
        dbHelper.updateOfflineKey(database, "OfflineDeviceId", offlineDeviceId);
    }

    /**
     * Getting the offline last transaction id
     * @return
     */
    public void setKeyCheck(String keyCheck) {

        putRawValue(keyCheck, "keyCheck");
    }

    public String getOfflineLastTransId() {

       // Returns the raw offline entry with no comparison against last_OFFLINEtransCount. Use
       // getLatestOfflineTransId for the larger of the two.
       return dbHelper.getOfflineKeyValue(database,"Offline_last_transId");
    }
}
