/*
 * Mirrors DatabaseFacade on top of SdCardDataStore and keeps the same layered encryption. A key
 * derived from the stored temp key protects the RSA parts and the session key, and the decrypted
 * session key protects requests and config JSON. The store directory is resolved once in the
 * constructor from the app's external files dirs and kept in path, though insertTransaction and
 * getUnsentCount resolve it again on each call. refreshDatabase always deletes before setting the
 * temp key and saving the RSA parts, so that setup must precede parsing any response. It has no
 * offline-token getters but adds updateBatch.
 */
package com.rennetix.lib;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilesDatabaseFacade {
    private static final String rsaModulus = "113174398256696115215705041153748956255184933170579486170965046548570942985701";
    private static final String rsaExponent = "12817433142964288262962052746139636040380091255018719699646920466350241036072033932140195830593133711147118275079619971558994851384294783664190517041992677";
    private Context context;
    /**
     * Fixed at construction; if external storage was not mounted then, it stays empty for this
     * instance even after storage becomes available.
     */
    String path;

    public FilesDatabaseFacade(Context context) {
        this.context = context;
        // Must be set here because nearly every method reads path directly.
        path = getExternalFilesPath(context);

    }

    /**
     * Encrypts under the derived key, giving the form that getDecryptedSessionKey and the other
     * getters decrypt.
     */
    private String decryptWithSessionKey(String encryptedKey) {
        return StringCipher.encrypt(deriveSessionKey(), encryptedKey);
    }

    public String encryptRequest(String plainText) {
        return StringCipher.encrypt(getDecryptedSessionKey(), plainText);
    }

    public String getDecryptedModulus() {
        return StringCipher.decrypt(deriveSessionKey(), getEncryptedModulus());
    }

    /**
     * Returns the rsaCipher.modulus text that loadDatabaseKeys saves in the Exponent field.
     */
    public String getDecryptedExponent() {
        TraceLogger.debug("EncryptedExponent:::" + StringCipher.decrypt(deriveSessionKey(), getEncryptedExponent()));
        return StringCipher.decrypt(deriveSessionKey(), getEncryptedExponent());
    }

    public String getDecryptedPrivateKey() {
        return StringCipher.decrypt(deriveSessionKey(), getEncryptedPrivateKey());
    }

    /**
     * The derived key unlocks the stored DES value, and that value is the session key for
     * requests, responses and the config JSON.
     */
    public String getDecryptedSessionKey() {
        return StringCipher.decrypt(deriveSessionKey(), getSessionKey());
    }


    public String getEncryptedExponent() {
        return new SdCardDataStore(this.context, path).getExponent();
    }

    public String getEncryptedModulus() {
        return new SdCardDataStore(this.context, path).getPublicKey();
    }

    public String getEncryptedPrivateKey() {
        return new SdCardDataStore(this.context, path).getPrivateKey();
    }

    public String getDeviceId() {
        return new SdCardDataStore(this.context, path).getDeviceId();
    }

    public String getStoredHash() {
        return new SdCardDataStore(this.context, path).getPinSha1();
    }

    public String getDecryptedConfig() {
        return StringCipher.decrypt(getDecryptedSessionKey(), new SdCardDataStore(this.context, path).getJson());
    }

    /**
     * Returns the parsed JSON only when DES3Key RSA-unwraps to exactly 48 characters; otherwise,
     * or on a JSON error, it returns null and saves nothing.
     */
    public JSONObject parseKeyResponse(String response) {
        JSONObject je = null;
        try {
            je = new JSONObject(response);
            String des = decryptRsaKey(je.getString("DES3Key"));
            if (des == null || des.length() != 48) {
                je = null;
            } else {
                // The field is unwrapped a second time, and that second result is what
                // storeEncryptedKey writes with setDes.
                storeEncryptedKey(decryptRsaKey(je.getString("DES3Key")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            je = null;
        }
        return je;
    }

    /**
     * The parsed object comes back even when no key changes; only a reply whose decrypted text is
     * not JSON yields null. A DES3Key of "NA" leaves the session key as it is.
     */
    public JSONObject parseEncryptedResponse(String response) {
        String plainText = StringCipher.decrypt(getDecryptedSessionKey(), response);
        JSONObject json = null;
        try {
            json = new JSONObject(plainText);
            if (json != null) {
                String encrypttedSessionKey = json.getString("DES3Key");
                if (!(encrypttedSessionKey == null || encrypttedSessionKey.equals("NA"))) {
                    String currentDes = decryptRsaKey(encrypttedSessionKey);
                    if (currentDes != null && currentDes.length() == 48) {
                        // The key is written before deviceId is read, so a reply missing deviceId
                        // still rotates the key.
                        storeSessionKey(currentDes);
                        storeDeviceId(json.getString("deviceId"));
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Returns null on NoSuchAlgorithmException or InvalidKeySpecException; callers test for null
     * and for the 48-character length.
     */
    private String decryptRsaKey(String encrypted) {
        String RSAKeyUsed = null;
        try {
            RsaCipher rsaCipher = RsaCipher.getInstance();
            RSAKeyUsed = rsaCipher.decrypt(encrypted, rsaModulus, rsaExponent, getDecryptedPrivateKey(), getDecryptedExponent());
        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return RSAKeyUsed;
    }

    public void resetKeys() {
        new SdCardDataStore(this.context, path).saveTempKey();
    }

    public void storeSessionKey(String key) {
        // Saved with updateDes under the derived key, the form getDecryptedSessionKey reads back.
        new SdCardDataStore(this.context, path).updateDes(StringCipher.encrypt(deriveSessionKey(), key));
    }

    public void storeMerchantNo(String merchantNo) {
        new SdCardDataStore(this.context, path).setLastTransId(merchantNo);
    }

    public String getSavedEntry() {
        return new SdCardDataStore(this.context, path).getLastTransId();
    }

    public void storeTerminalId(String terminalNo) {
        new SdCardDataStore(this.context, path).setOfflineLastTransId(terminalNo);
    }

    public String getStoredKeyValue() {
        return new SdCardDataStore(this.context, path).getLatestOfflineTransId();
    }



    public void storeBatchNo(String batchNumber) {
        new SdCardDataStore(this.context, path).setTransId(batchNumber);
    }

    public String getStoredCount() {
        return new SdCardDataStore(this.context, path).getTransId();
    }

    public void storeDeviceId(String deviceId) {
        new SdCardDataStore(this.context, path).updateDeviceId(deviceId);
    }

    public boolean isKeyStored() {
        return new SdCardDataStore(this.context, path).hasDes();
    }

    public boolean isDatabaseReady() {
        return new SdCardDataStore(this.context, path).hasBin();
    }

    public String getSessionKey() {
        return new SdCardDataStore(this.context, path).getDes();
    }

    public void storeEncryptedKey(String key) {
        new SdCardDataStore(this.context, path).setDes(decryptWithSessionKey(key));
    }

    /**
     * Writes the value unencrypted, so callers must pass the form that getDecryptedSessionKey
     * expects.
     */
    public void storeKeyDirect(String key) {
        new SdCardDataStore(this.context, path).setDes(key);
    }

    public void storeValueDirect(String key) {
        new SdCardDataStore(this.context, path).setOfflineKey(key);
    }

    public void storeEncryptedValue(String key) {
        new SdCardDataStore(this.context, path).setOfflineKey(decryptWithSessionKey(key));
    }

    public void storeDeviceIdentifier(String key) {
        new SdCardDataStore(this.context, path).setDeviceId(key);
    }

    public void storeBin(String binPrefix) {
        new SdCardDataStore(this.context, path).setBin(binPrefix);
    }

    public String getLastBin() {
        return new SdCardDataStore(this.context, path).getBin();
    }

    /**
     * Failures in hashing or writing are printed and swallowed.
     */
    public void storePinHash(String pinSHA1) {
        try {
            new SdCardDataStore(this.context, path).setPinSha1(PinHasher.hash(pinSHA1));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs a stored session key, because it encrypts with getDecryptedSessionKey;
     * getDecryptedConfig decrypts with whichever session key is current.
     */
    public void storeJsonData(String decryptedData) {
        new SdCardDataStore(this.context, path).setJson(StringCipher.encrypt(getDecryptedSessionKey(), decryptedData));
    }

    /**
     * Unlike DatabaseFacade, this deletes without checking the path first. The temp key must exist
     * before loadDatabaseKeys encrypts with the key derived from it.
     */
    public synchronized void refreshDatabase() {

        deleteDatabase();
        resetKeys();
        loadDatabaseKeys();
    }

    /**
     * PrivateKey gets privateExponent, PublicKey gets publicExponent and Exponent gets modulus,
     * each encrypted under the derived key; a checked exception from RsaCipher.getInstance skips
     * all three.
     */
    public void loadDatabaseKeys() {
        SdCardDataStore database = new SdCardDataStore(this.context, path);
        try {
            RsaCipher rsaCipher = RsaCipher.getInstance();
            database.setPrivateKey(StringCipher.encrypt(deriveSessionKey(), rsaCipher.privateExponent.toString()));
            database.setPublicKey(StringCipher.encrypt(deriveSessionKey(), rsaCipher.publicExponent.toString()));
            database.setExponent(StringCipher.encrypt(deriveSessionKey(), rsaCipher.modulus.toString()));
        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
    }

    // Builds the key by walking the stored temp key: each hex pair of the current line is an offset into it.
    public String deriveSessionKey() {
        int counter;
        String kValue = new SdCardDataStore(this.context, path).getTempKey();
        String tempLine = "";
        // An empty temp key returns an empty string.
        if (!kValue.equals("")) {
            // Requires a temp key of at least 279 characters; the 48-character seed keeps its
            // length through all 37 rounds.
            tempLine = kValue.substring(231, 231 + 48);
            for (int iteration = 0; iteration < 37; iteration++) {
                String newLine = "";
                for (counter = 0; counter < tempLine.length(); counter += 2) {
                    // Turns an uppercase hex pair into 0 to 255. For example, "A0" gives (10<<4)+0
                    // = 160, so the next two characters come from index 160 of the temp key.
                    int location = ((tempLine.charAt(counter) >= 'A' ? (tempLine.charAt(counter) - 65) + 10 : tempLine.charAt(counter) - 48) << 4) + (tempLine.charAt(counter + 1) >= 'A' ? (tempLine.charAt(counter + 1) - 65) + 10 : tempLine.charAt(counter + 1) - 48);
                    newLine = new StringBuilder(String.valueOf(newLine)).append(kValue.substring(location, location + 2)).toString();
                }
                tempLine = newLine;
            }
        }
        return tempLine;
    }

    public String encryptImage(ApiClient controller, byte[] photo, SecretKey myDesKey) {
        try {
            // The transformation name is decrypted from a constant with controller.getKey(); any
            // failure here or while encrypting returns null.
            Cipher descipher = Cipher.getInstance(StringCipher.decrypt(controller.getKey(), "Nq4jwm6N6+Ek67tlO6GOey4zrGmDDhBS"));
            // 1 selects Cipher.ENCRYPT_MODE.
            descipher.init(1, myDesKey);
            return Base64Codec.encode(descipher.doFinal(photo), false);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public byte[] decodeImage(String encodedImage) {
        return Base64Codec.decode(encodedImage);
    }

    public void deleteDatabase() {
        new SdCardDataStore(this.context, path).delete();
    }

    public void closeDatabase() {
        new SdCardDataStore(this.context, path).close();
    }

    public String getTableAsString() {
        return new SdCardDataStore(this.context, path).getTableAsString();
    }


    /**
     * Chooses the last entry of getExternalFilesDirs(null), falling back to the first when the
     * last is null, but only while the external storage state is MEDIA_MOUNTED; otherwise it
     * returns the empty string.
     */
    public String getExternalFilesPath(Context context){
        String path = "";
        File[] files = context.getExternalFilesDirs(null);
        TraceLogger.debug("Files::::"+ Arrays.toString(files));
        if (files != null && Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

         // String.valueOf gives the File's path; if the fallback entry is also null, the result is
         // the text "null".
         path=   String.valueOf(files[files.length-1] != null ? files[files.length-1] : files[0]);
            TraceLogger.debug("PAth:::::::"+path);

        }

        return path;
    }
    public boolean importDatabase(String filePath) throws IOException {
        return new SdCardDataStore(this.context, path).importDatabase(filePath);
    }

    /**
     * Reads the cached path, unlike insertTransaction, which resolves it again.
     */
    public int getRecordCount() {
        TraceLogger.debug("SDcard path:::::::"+path);
        return new SdCardDataStore(this.context,path ).getOfflineRowCount();
    }

    /**
     * Deletes the transaction with that counter; nothing is written.
     */
    public void storeTxnCounter(String counterId) {
        new SdCardDataStore(this.context, path).deleteTransactionByCounter(counterId);
    }

    public int getPendingCount() {
        return new SdCardDataStore(this.context, path).getKeysRowCount();
    }

    /**
     * Resolves the directory again instead of using path, so a record goes to the current external
     * dir even if it differs from the one chosen at construction.
     */
    public long insertTransaction(String username, String url, String requestMessage, String deviceId, String status, String userId, String txnCounter, String amount, String cardNumber, String dateTime, String batchNumber, String billNumber, String transactionType, String cardType, String mid, String tid, String cardCategory, String transactionData) {
        return new SdCardDataStore(this.context, getExternalFilesPath(context)).logTransaction(username, url, requestMessage, deviceId, status, userId, txnCounter, amount, cardNumber, dateTime, batchNumber, billNumber, transactionType, cardType, mid, tid, cardCategory, transactionData);
    }

    public JSONArray getTransactionsJson() {
        return new SdCardDataStore(this.context, path).getPendingTransactions();
    }

    public void clearTransactions() {
        new SdCardDataStore(this.context, path).clearOfflineTable();
    }

    public String getStoredValue() {
        return new SdCardDataStore(this.context, path).getLatestOfflineTransId();
    }

    public JSONArray getTransactionsForUser(String userId) {
        return new SdCardDataStore(this.context, path).getUserRecords(userId);
    }

    public void markSynced(String rrNo) {
        new SdCardDataStore(this.context, path).markSynced(rrNo);
    }

    public void flushDatabase() {

        // Calls clearTempRecords on the store.
        new SdCardDataStore(this.context, path).clearTempRecords();
    }
    /**
     * Assigns a batch to a user through setBatchForUser; being protected, it is callable only from
     * this package and subclasses.
     */
    protected void updateBatch(String batch, String user) {

        new SdCardDataStore(this.context, path).setBatchForUser(batch, user);
    }
    protected int getUnsentCount() {
        // Also resolves the path afresh, like insertTransaction.
        return new SdCardDataStore(this.context, getExternalFilesPath(context)).countRecords();
    }
}
