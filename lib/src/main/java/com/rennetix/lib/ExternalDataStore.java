/*
 * Wraps one SQLiteDatabase taken from the MDataBaseHelperExternal instance for a given path, and
 * hands most calls straight to that helper together with the database. String values are kept
 * under fixed names in two places. Most setters write the key store through insertOrReplaceKey,
 * and the getters read it back with getKeyValue. Offline values go through upsertOfflineKey and
 * getOfflineKeyValue instead. Request messages, logged transactions, bill records and stored
 * messages are also passed to helper methods, while getTableAsString and getLatestOfflineTransId
 * do their own work on what they read.
 */
package com.rennetix.lib;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;

import org.json.JSONArray;

public class ExternalDataStore {

    private SQLiteDatabase database;
    private MDataBaseHelperExternal externalDbHelper;

    /**
     * If getInstance or getDatabase throws, the exception is only printed and both fields stay
     * null, so any later method that uses the helper or the database fails with a
     * NullPointerException.
     */
    public ExternalDataStore(Context context,String dataBasePath){

        try {

            externalDbHelper = MDataBaseHelperExternal.getInstance(context,dataBasePath);
            database =  externalDbHelper.getDatabase();
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    public void setTransId(String TransId){
        putRawValue(TransId, "transId");
    }
    public void setPrivateKey(String privateKey){
        putKeyValue(privateKey,"private");
    }

    public String getLastTransId(){
        return getValue("last_transId");
    }

    public String getTransId(){
        return getValue("transId");
    }

    public void setPublicKey(String publicKey){
        putKeyValue(publicKey,"public");
    }

    public void setExponent(String exponent){
        putKeyValue(exponent,"exponent");
    }

    /**
     * Each call stores a newly generated string from generateRandomHex under "temp" through
     * insertOrReplaceKey, and getTempKey reads it back.
     */
    public void saveTempKey(){
        putKeyValue(generateRandomHex(), "temp");
    }

    public void setDes(String des){
        putKeyValue(des,"des");
    }

    /**
     * Unlike the setters around it, this writes to the offline key store via upsertOfflineKey, so
     * the value is read with getOfflineKey and not with the key-store getters.
     */
    public void setOfflineKey(String offlineKey){
        insertValue(offlineKey,"offlineKey");
    }

    public void setLastTransId(String lastTransId){
        putRawValue(lastTransId,"last_transId");
    }

    public void setOfflineLastTransId(String OfflineTransId){
        // The same value is written under two names in two stores: "last_OFFLINEtransCount" in the
        // key store and "Offline_last_transId" in the offline key store, the pair that
        // getLatestOfflineTransId compares.
        putRawValue(OfflineTransId, "last_OFFLINEtransCount");
        externalDbHelper.upsertOfflineKey(database,"Offline_last_transId",OfflineTransId);
    }

    // returns the greater of both stored counters, or "0" if either cannot be parsed
    public String getLatestOfflineTransId(){
        String TransNo = getValue("last_OFFLINEtransCount");
        String TransNoNew = externalDbHelper.getOfflineKeyValue(database, "Offline_last_transId");

        try{
            // A tie returns TransNoNew, so "7" and "7" gives the offline-store value, and "12"
            // against "9" gives "12". A null or non-numeric string such as "12a" makes parseInt
            // throw NumberFormatException, which the catch turns into "0".
            if(Integer.parseInt(TransNo) <= Integer.parseInt(TransNoNew)){
                return TransNoNew;
            } else {
                return TransNo;
            }
        }catch (Exception e){
            return "0";
        }
    }

    public void setDeviceId(String deviceId){
        putDeviceIdValue(deviceId,"deviceId");
    }

    public void setPinSha1(String pinSHA1){
        putPinSha1Value(pinSHA1,"pinsha1");
    }

    public void setJson(String json){
        putRawValue(json,"json");
    }

    public void setBin(String bin){
        putRawValue(bin,"bin");
    }

    public String getBin(){
        return getValue("bin");
    }

    public String getPrivateKey(){
        return getValue("private");
    }

    public String getPublicKey(){
        return getValue("public");
    }

    public String getExponent(){
        return getValue("exponent");
    }
    public String getTempKey(){
        return getValue("temp");
    }
    public String getOfflineKey(){
        return getOfflineValue("offlineKey");
    }

    public String getDes(){
        return getValue("des");
    }

    public String getDeviceId(){
        return getValue("deviceId");
    }

    public String getPinSha1(){
        return getValue("pinsha1");
    }

    public String getJson(){
        return getValue("json");
    }

    /**
     * Goes through the helper's updateKey, not the insertOrReplaceKey call that setDes makes;
     * updateDeviceId below does the same for "deviceId".
     */
    public void updateDes(String des){
       externalDbHelper.updateKey(database, "des",des);
    }

    public void updateDeviceId(String deviceId){
        externalDbHelper.updateKey(database, "deviceId",deviceId);
    }

    public boolean hasDes()
    {
        // Only checks that getKeyValue returned a non-null string for "des" and does not look at
        // its content; hasBin applies the same test to "bin".
        if(externalDbHelper.getKeyValue(database, "des")!=null) {
            return true;
        }else
        {
            return false;
        }
    }

    public boolean hasBin()
    {
        if(externalDbHelper.getKeyValue(database, "bin")!=null) {
            return true;
        }else
        {
            return false;
        }
    }

    /**
     * putKeyValue, putDeviceIdValue, putPinSha1Value and putRawValue all make the same
     * insertOrReplaceKey call. The helper receives the name before the value, the reverse of these
     * methods' parameter order.
     */
    private void putKeyValue(String key,String type){

        externalDbHelper.insertOrReplaceKey(database, type, key);
    }

    /**
     * Offline values go through upsertOfflineKey, the same call setOfflineLastTransId uses for
     * "Offline_last_transId".
     */
    private void insertValue(String value,String type){

        externalDbHelper.upsertOfflineKey(database, type, value);
    }

    private void putDeviceIdValue(String key,String type){

        externalDbHelper.insertOrReplaceKey(database, type, key);
    }

    private void putPinSha1Value(String key,String type){

        externalDbHelper.insertOrReplaceKey(database, type, key);


    }

    private void putRawValue(String str,String type){

        externalDbHelper.insertOrReplaceKey(database, type, str);
    }

    private String getValue(String type) {

       return externalDbHelper.getKeyValue(database, type);
    }

    private String getOfflineValue(String type) {

        return externalDbHelper.getOfflineKeyValue(database, type);
    }

    // random hex string of 300 to 499 digits from 1 to F
    private String generateRandomHex(){

        SecureRandom random = new SecureRandom();

        // nextInt(200) yields 0 to 199, so size ranges from 300 to 499; a draw of 57 gives 357
        // digits.
        int size = 300 + random.nextInt(200);

        String hex=null;

        StringBuffer buf = new StringBuffer();
        for(int i=0; i<size; i++){

            // 1 + nextInt(15) lies in 1 to 15, which %X always prints as exactly one uppercase
            // character, so the result's length equals size.
            hex = String.format("%X", 1 + random.nextInt(15));
            buf.append(hex);

        }

        hex = buf.toString() ;
        return  hex;
    }

    public void delete(){
        externalDbHelper.delete(database);
    }

    public void close(){
        // The database is closed before the helper, and nothing in this class reopens them, so the
        // fields keep the closed references afterwards.
        database.close();
        externalDbHelper.close();
    }

    public void saveRequestMessage(String url, String requestMessage, String deviceId, String image)
    {
        externalDbHelper.insertUpdateTcData(database,url, requestMessage, deviceId, image);

    }

    public HashMap<String, String> getAllRecords(){
       return externalDbHelper.getUpdateTcRecord(database);

    }

    public HashMap<String, String> getRecordsByPosition(String position){

        return externalDbHelper.getOfflineRecord(database,position);

    }

    public void deleteRecord(int position){

        externalDbHelper.deleteUpdateTcRecord(database,position);
    }


    /**
     * Parameters arrive as url then username, but the helper is called with username first and url
     * second, so callers must keep this method's order. The full request message is logged at
     * debug level before the insert, and the helper's long result is returned unchanged.
     */
    public long logTransaction(String url, String username, String requestMessage, String deviceId, String status, String userId,
                               String txnCounter, String amount, String cardNumber, String dateTime, String batchNumber, String billNumber,
                               String transactionType, String cardType, String mid, String tid, String cardCategory,
                               String transactionData)
    {

        TraceLogger.debug("REQUEST MSG::::::::::" + requestMessage);

        return externalDbHelper.insertOfflineData(database,username, url, requestMessage, deviceId, status, userId, txnCounter,
                amount, cardNumber, dateTime, batchNumber, billNumber, transactionType, cardType, mid, tid, cardCategory,
                transactionData);
    }

    /**
     * Rows are picked by the txnCounter string, the same value markSynced takes.
     */
    public void deleteTransactionByCounter(String txnCounter)
    {
        externalDbHelper.deleteOfflineRecordByTxnCounter(database,txnCounter);
    }

    public int getRowCount()
    {
        return externalDbHelper.getTableRowCount(database);
    }

    public int getOfflineRowCount()
    {
        return externalDbHelper.getOFFLINETableRowCount(database);
    }


    public long insertBillPayment(String amount, String description, String date, String reqType, String billNo) {
        return externalDbHelper.insertBharatQrRecord(database,amount,description,date,reqType,billNo);

    }

    /**
     * Bill records go only through the helper's BharatQr methods: insertBillPayment returns the
     * helper's long result, getOfflineBills returns the helper's JSONArray, and clearRecord
     * removes one by int id.
     */
    public JSONArray getOfflineBills(){
        return externalDbHelper.getBharatQrRecordsAsJson(database);
    }

    public void clearRecord(int id) {

        externalDbHelper.deleteBharatQrRecord(database,id);
    }

    public int getBharatQrRowCount()
    {
        return externalDbHelper.getBharatQRTableRowCount(database);
    }

    public String getLatestRecord(){
        return externalDbHelper.getLastResponseMessage(database);
    }

    public void saveMessage(String msg) {
        externalDbHelper.insertModularJson(database,msg);
    }

    public String getEmptyValue()
    {
        return "";
    }

    /**
     * Returns the helper's result unchanged and lets its IOException propagate to the caller.
     */
    public boolean importDatabase(String path) throws IOException {
        return externalDbHelper.importDatabase(path);
    }

    public String getTableAsString() {
        TraceLogger.debug("getTableAsString called");
        // Builds the text by concatenation: a header line, then one "name: value" line per column
        // and a blank line after each row. For columns id and status with one row (1, "P"), the
        // result is "Table OFFLINEDataTable:\nid: 1\nstatus: P\n\n". An empty table yields only
        // the header line.
        String tableString = String.format("Table %s:\n", "OFFLINEDataTable");
        Cursor allRows  = database.rawQuery("SELECT * FROM " + "OFFLINEDataTable", null);
        if (allRows.moveToFirst() ){
            String[] columnNames = allRows.getColumnNames();
            do {
                for (String name: columnNames) {
                    tableString += String.format("%s: %s\n", name,
                            allRows.getString(allRows.getColumnIndex(name)));
                }
                tableString += "\n";

            } while (allRows.moveToNext());
        }
        // The cursor is closed after the loop whether or not any row was read.
        allRows.close();
        return tableString;
    }

    public String getPath() {
        return externalDbHelper.getDatabasePath();
    }


    public JSONArray getPendingTransactions(){

        return externalDbHelper.getAllOfflineRecordsAsJson(database);
    }

    public void clearOfflineTable() {
        externalDbHelper.clearOfflineRecords(database);
    }

    public int getKeysRowCount() {
        return externalDbHelper.getKeysTableRowCount(database);
    }

    public JSONArray getUserRecords(String loggedInUser) {
        return externalDbHelper.getOfflineRequestsForUser(database,loggedInUser);
    }

    public void markSynced(String txnCounter) {
        externalDbHelper.markSynced(database,txnCounter);
    }

    public void clearTempRecords() {
        externalDbHelper.resetFailedOfflineRecords(database);
    }

    public int countRecords() {
        return externalDbHelper.countOfflineRows(database);
    }

}
