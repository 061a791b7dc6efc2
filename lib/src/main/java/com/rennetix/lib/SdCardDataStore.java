/*
 * Wraps the SQLiteDatabase returned by getKeysDatabase on the MDataBaseHelperSDCard instance for a
 * given path, and forwards most calls to that helper along with the database. Named string values
 * live in a key store, written through insertOrReplaceKey and read with getKeyValue. A second,
 * offline key store is written through upsertOfflineKey, and the offline trans id is read back
 * from it with getOfflineKeyValue. Request messages, logged transactions, bill records and stored
 * messages are passed to matching helper methods, while getTableAsString queries OFFLINEDataTable
 * directly.
 */
package com.rennetix.lib;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;

import org.json.JSONArray;

public class SdCardDataStore {

    private SQLiteDatabase database;
    private MDataBaseHelperSDCard sdCardDbHelper;

    /**
     * If getInstance or getKeysDatabase throws, the exception is only printed and both fields stay
     * null, so later methods that use the helper or the database fail with a NullPointerException.
     */
    public SdCardDataStore(Context context,String dataBasePath){

        try {

            sdCardDbHelper = MDataBaseHelperSDCard.getInstance(context,dataBasePath);
            database =  sdCardDbHelper.getKeysDatabase();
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
     * Each call stores a freshly generated string from generateRandomHex under "temp" in the key
     * store; getTempKey reads that entry back.
     */
    public void saveTempKey(){
        putKeyValue(generateRandomHex(), "temp");
    }

    public void setDes(String des){
        putKeyValue(des,"des");
    }

    /**
     * Unlike the other setters, this goes to the offline key store through upsertOfflineKey rather
     * than to the key store.
     */
    public void setOfflineKey(String offlineKey){
        insertValue(offlineKey,"offlineKey");
    }

    public void setLastTransId(String lastTransId){
        putRawValue(lastTransId,"last_transId");
    }

    public void setOfflineLastTransId(String OfflineTransId){
        // Only the offline key store entry "Offline_last_transId" is written here.
        // getLatestOfflineTransId compares it with the key-store value under
        // "last_OFFLINEtransCount".
        sdCardDbHelper.upsertOfflineKey(database,"Offline_last_transId",OfflineTransId);
    }

    // returns the greater of both stored counters, or "0" if either cannot be parsed
    public String getLatestOfflineTransId(){
        String TransNo = getValue("last_OFFLINEtransCount");
        String TransNoNew = sdCardDbHelper.getOfflineKeyValue(database,"Offline_last_transId");

        try{
            // A tie returns TransNoNew, so "7" and "7" yields the offline-store value, while "12"
            // against "9" yields "12". A null or non-numeric string such as "x1" makes parseInt
            // throw NumberFormatException, and the catch returns "0".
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

    public void updateDes(String des){

        // Uses the helper's updateKeyValue rather than the insertOrReplaceKey call behind setDes;
        // updateDeviceId follows the same path for "deviceId".
        sdCardDbHelper.updateKeyValue(database, "des",des);
    }

    public void updateDeviceId(String deviceId){
        sdCardDbHelper.updateKeyValue(database, "deviceId",deviceId);
    }

    public boolean hasDes()
    {
        // True whenever getKeyValue gives back a non-null string for "des", without examining it;
        // hasBin does the same for "bin".
        if(sdCardDbHelper.getKeyValue(database, "des")!=null) {
            return true;
        }else
        {
            return false;
        }
    }

    public boolean hasBin()
    {
        if(sdCardDbHelper.getKeyValue(database, "bin")!=null) {
            return true;
        }else
        {
            return false;
        }
    }

    /**
     * putKeyValue, putDeviceIdValue, putPinSha1Value and putRawValue make the identical
     * insertOrReplaceKey call, passing the name first and the value second, opposite to their own
     * parameter order.
     */
    private void putKeyValue(String key,String type){

        sdCardDbHelper.insertOrReplaceKey(database, type, key);
    }

    private void insertValue(String value,String type){

        sdCardDbHelper.upsertOfflineKey(database, type, value);
    }

    private void putDeviceIdValue(String key,String type){

        sdCardDbHelper.insertOrReplaceKey(database, type, key);
    }

    private void putPinSha1Value(String key,String type){

        sdCardDbHelper.insertOrReplaceKey(database, type, key);
    }

    private void putRawValue(String str,String type){

        sdCardDbHelper.insertOrReplaceKey(database, type, str);
    }

    private String getValue(String type) {

        return sdCardDbHelper.getKeyValue(database, type);
    }

    // random hex string of 300 to 499 digits from 1 to F
    private String generateRandomHex(){

        SecureRandom random = new SecureRandom();

        // nextInt(200) returns 0 to 199, so size is 300 to 499; for example, a draw of 120 gives
        // 420 characters.
        int size = 300 + random.nextInt(200);

        String hex=null;

        StringBuffer buf = new StringBuffer();
        for(int i=0; i<size; i++) {

            // 1 + nextInt(15) is between 1 and 15, and %X renders each as one uppercase character,
            // so the string's length is exactly size.
            hex = String.format("%X", 1 + random.nextInt(15));
            buf.append(hex);

        }

        hex = buf.toString() ;
        return  hex;
    }

    public void delete(){
        sdCardDbHelper.delete(database);
    }

    public void close(){
        // The database is closed first, then the helper; the fields still point at the closed
        // objects and this class has no way to reopen them.
        database.close();
        sdCardDbHelper.close();
    }

    public void saveRequestMessage(String url, String requestMessage, String deviceId, String image)
    {
        sdCardDbHelper.insertUpdateTcRecord(database,url, requestMessage, deviceId, image);

    }

    public HashMap<String, String> getAllRecords(){
       return sdCardDbHelper.getUpdateTcRecords(database);

    }

    public HashMap<String, String> getRecordsByPosition(String position){

        return sdCardDbHelper.getOfflineRecordAt(database,position);

    }

    public void deleteRecord(int position){

        sdCardDbHelper.deleteUpdateTcRecord(database,position);
    }

    /**
     * This method takes url before username, but the helper receives username first and url
     * second, so callers must follow this method's order. The request message is logged at info
     * level before the insert, and the helper's long result is returned as is.
     */
    public long logTransaction(String url, String username, String requestMessage, String deviceId, String status, String userId,
                               String txnCounter, String amount, String cardNumber, String dateTime, String batchNumber, String billNumber,
                               String transactionType, String cardType, String mid, String tid, String cardCategory,
                               String transactionData)
    {

        TraceLogger.info("REQUEST MSG::::::::::" + requestMessage);

        return sdCardDbHelper.insertOfflineRecord(database,username, url, requestMessage, deviceId, status, userId, txnCounter,
                amount, cardNumber, dateTime, batchNumber, billNumber, transactionType, cardType, mid, tid, cardCategory,
                transactionData);
    }

    /**
     * Matches rows by the txnCounter string, the same key markSynced uses.
     */
    public void deleteTransactionByCounter(String txnCounter)
    {
        sdCardDbHelper.deleteOfflineRecordByTxnCounter(database,txnCounter);
    }

    public int getRowCount()
    {
        return sdCardDbHelper.getTableRowCount(database);
    }

    public int getOfflineRowCount()
    {
        return sdCardDbHelper.getOFFLINETableRowCount(database);
    }

    /**
     * insertBillPayment, getOfflineBills, clearRecord and getBharatQrRowCount all use the helper's
     * BharatQr methods; clearRecord deletes by int id, and insertBillPayment returns the helper's
     * long result unchanged.
     */
    public long insertBillPayment(String amount, String description, String date, String reqType, String billNo) {
        return sdCardDbHelper.insertBharatQrRecord(database,amount,description,date,reqType,billNo);

    }

    public JSONArray getOfflineBills(){
        return sdCardDbHelper.getBharatQrRecordsAsJson(database);
    }

    public void clearRecord(int id) {

        sdCardDbHelper.deleteBharatQrRecord(database,id);
    }

    public int getBharatQrRowCount()
    {
        return sdCardDbHelper.getBharatQRTableRowCount(database);
    }

    public String getLatestRecord(){
        return sdCardDbHelper.getModularJsonResponse(database);
    }

    public void saveMessage(String msg) {
        sdCardDbHelper.insertModularJson(database,msg);
    }

    public String getEmptyValue() {

        return "";
    }

    public String getTableAsString() {
        TraceLogger.info("getTableAsString called");
        // Appends a header, then one "name: value" line per column with a blank line after each
        // row. A row (5, "S") with columns id and flag gives "Table OFFLINEDataTable:\nid:
        // 5\nflag: S\n\n"; no rows gives only the header.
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
        // Closed once the loop ends, for both empty and non-empty results.
        allRows.close();

        return tableString;
    }

    public String getPath() {
        return sdCardDbHelper.getDatabasePath();
    }

    /**
     * The helper's boolean result is returned directly, and its IOException is passed on to the
     * caller.
     */
    public boolean importDatabase(String path) throws IOException {
        return sdCardDbHelper.importDatabase(path);
    }

    public JSONArray getPendingTransactions(){
        return sdCardDbHelper.getAllOfflineRecordsAsJson(database);
    }

    public void clearOfflineTable() {
        sdCardDbHelper.deleteAllOfflineRecords(database);
    }

    public int getKeysRowCount() {
        return sdCardDbHelper.getKeysTableRowCount(database);
    }

    public JSONArray getUserRecords(String loggedInUser) {
        return sdCardDbHelper.getOfflineRecordsForUser(database,loggedInUser);
    }

    public void markSynced(String txnCounter) {
        sdCardDbHelper.markSynced(database,txnCounter);
    }

    public void clearTempRecords() {
        sdCardDbHelper.resetOfflineFailedStatus(database);
    }

    /**
     * Forwards the batch number and the user, in that order, to the helper's
     * deleteOldOfflineBatches.
     */
    public void setBatchForUser(String batchNumber,String loggedInUser) {
        sdCardDbHelper.deleteOldOfflineBatches(database,batchNumber,loggedInUser);
    }

    public int countRecords() {
        return sdCardDbHelper.getOfflineRowCount(database);
    }
}
