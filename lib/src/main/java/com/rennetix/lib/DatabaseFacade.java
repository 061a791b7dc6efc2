/*
 * Wraps a local key and record store: every method builds a fresh ExternalDataStore for the
 * directory from getExternalDbPath and forwards one read or write, so no store object is held
 * between calls. Secrets are layered: deriveSessionKey turns the stored temp key into a
 * 48-character key, which encrypts the RSA parts and the session key kept in the store, and the
 * decrypted session key in turn encrypts requests and the saved config JSON. Setup must run in
 * order: refreshDatabase wipes the store, writes the temp key and then saves the RSA parts. Only
 * after that can parseKeyResponse or parseEncryptedResponse unwrap a server-sent key with RSA and
 * keep it. Transaction logging, counts and the assorted ID fields are plain pass-throughs to the
 * store.
 */
package com.rennetix.lib;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatabaseFacade {
    /**
     * Fixed decimal strings passed as the second and third arguments of RsaCipher.decrypt,
     * alongside the stored private exponent and modulus.
     */
    private static final String rsaModulus = "113174398256696115215705041153748956255184933170579486170965046548570942985701";
    private static final String rsaExponent = "12817433142964288262962052746139636040380091255018719699646920466350241036072033932140195830593133711147118275079619971558994851384294783664190517041992677";
    /**
     * Used only to build stores and to resolve the files directory, so every call constructs a new
     * store object.
     */
    private Context context;

    public DatabaseFacade(Context context) {
        this.context = context;
    }

    /**
     * Runs StringCipher.encrypt under the derived key, so storeEncryptedKey and
     * storeEncryptedValue keep values in the same form that getDecryptedSessionKey and
     * getDecryptedToken later undo with StringCipher.decrypt.
     */
    private String decryptWithSessionKey(String encryptedKey) {
        return StringCipher.encrypt(deriveSessionKey(), encryptedKey);
    }

    /**
     * Encrypts outgoing text under the session key, which getDecryptedSessionKey recovers from the
     * store on every call, so a key replaced by storeSessionKey takes effect on the next request.
     */
    public String encryptRequest(String plainText) {
        return StringCipher.encrypt(getDecryptedSessionKey(), plainText);
    }

    /**
     * Returns the plain text of the store's PublicKey field, which loadDatabaseKeys fills with
     * rsaCipher.publicExponent.
     */
    public String getDecryptedModulus() {
        return StringCipher.decrypt(deriveSessionKey(), getEncryptedModulus());
    }

    /**
     * Returns the store's Exponent field in plain text; loadDatabaseKeys fills it with
     * rsaCipher.modulus, and decryptRsaKey passes it as the last argument of RsaCipher.decrypt.
     */
    public String getDecryptedExponent() {
        TraceLogger.debug("EncryptedExponent:::" + StringCipher.decrypt(deriveSessionKey(), getEncryptedExponent()));
        return StringCipher.decrypt(deriveSessionKey(), getEncryptedExponent());
    }

    /**
     * Returns the offline key exactly as stored, still encrypted under the derived key;
     * getDecryptedToken gives its plain form.
     */
    public String getSessionToken() {
        return new ExternalDataStore(this.context, getExternalDbPath(this.context)).getOfflineKey();
    }

    /**
     * Plain text of rsaCipher.privateExponent as saved by loadDatabaseKeys; decryptRsaKey reads it
     * on every unwrap.
     */
    public String getDecryptedPrivateKey() {
        return StringCipher.decrypt(deriveSessionKey(), getEncryptedPrivateKey());
    }

    /**
     * Two-stage lookup: the derived key decrypts the stored DES value, and the result is the key
     * used for requests, responses and the config JSON.
     */
    public String getDecryptedSessionKey() {
        return StringCipher.decrypt(deriveSessionKey(), getSessionKey());
    }

    /**
     * Inverse of storeEncryptedValue, which writes the same offline key field under the derived
     * key.
     */
    public String getDecryptedToken() {
        return StringCipher.decrypt(deriveSessionKey(), getSessionToken());
    }

    public String getEncryptedExponent() {
        return new ExternalDataStore(this.context, getExternalDbPath(this.context)).getExponent();
    }

    public String getEncryptedModulus() {
        return new ExternalDataStore(this.context, getExternalDbPath(this.context)).getPublicKey();
    }

    public String getEncryptedPrivateKey() {
        return new ExternalDataStore(this.context, getExternalDbPath(this.context)).getPrivateKey();
    }

    public String getDeviceId() {
        return new ExternalDataStore(this.context, getExternalDbPath(this.context)).getDeviceId();
    }

    /**
     * Returns the PinHasher output written by storePinHash, not the value that was passed in.
     */
    public String getStoredHash() {
        return new ExternalDataStore(this.context, getExternalDbPath(this.context)).getPinSha1();
    }

    /**
     * The JSON was encrypted by storeJsonData under the session key current at that time, but it
     * is decrypted here with whichever session key is stored now.
     */
    public String getDecryptedConfig() {
        return StringCipher.decrypt(getDecryptedSessionKey(), new ExternalDataStore(this.context, getExternalDbPath(this.context)).getJson());
    }

    /**
     * Handles a clear-text JSON reply. The parsed object is returned only when its DES3Key field
     * RSA-unwraps to exactly 48 characters, after that key is stored under the derived key. A
     * missing field, unparsable JSON or a failed unwrap all give null and store nothing.
     */
    public JSONObject parseKeyResponse(String response) {
        JSONObject je = null;
        try {
            je = new JSONObject(response);
            // decryptRsaKey returns null when RsaCipher throws a key or algorithm exception, and
            // the length test below then rejects it.
            String des = decryptRsaKey(je.getString("DES3Key"));
            if (des != null && des.length() == 48) {
                // The field is RSA-unwrapped again instead of reusing des, and storeEncryptedKey
                // writes the result of this second call.
                storeEncryptedKey(decryptRsaKey(je.getString("DES3Key")));
            } else {
                je = null;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            je = null;
        }
        return je;
    }

    /**
     * Decrypts a reply with the current session key and parses it. If DES3Key holds something
     * other than "NA" that unwraps to 48 characters, it becomes the new session key and deviceId
     * is saved. The parsed object is returned whether or not a key was rotated; null comes back
     * only when the decrypted text is not valid JSON.
     */
    public JSONObject parseEncryptedResponse(String response) {
        String plainText = StringCipher.decrypt(getDecryptedSessionKey(), response);
        JSONObject json = null;
        try {
            json = new JSONObject(plainText);
            if (json != null) {
                // getString throws when the field is absent; the catch below keeps json, so the
                // caller still gets the parsed object and no key changes.
                String encrypttedSessionKey = json.getString("DES3Key");
                if (!(encrypttedSessionKey == null || encrypttedSessionKey.equals("NA"))) {
                    String currentDes = decryptRsaKey(encrypttedSessionKey);
                    if (currentDes != null && currentDes.length() == 48) {
                        // The key is saved before deviceId is read, so a reply without deviceId
                        // still rotates the key but leaves the stored device ID as it was.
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
     * Unwraps an RSA-encrypted string using the two constants plus the stored private exponent and
     * modulus. The result is null on NoSuchAlgorithmException or InvalidKeySpecException, so
     * callers check for null before using it.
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

    /**
     * Calls saveTempKey; refreshDatabase runs it after deleting and before loadDatabaseKeys, which
     * encrypts with the key derived from the temp key.
     */
    public void resetKeys() {
        new ExternalDataStore(this.context, getExternalDbPath(this.context)).saveTempKey();
    }

    /**
     * Encrypts the plain session key under the derived key and saves it with updateDes, the form
     * getDecryptedSessionKey reads back.
     */
    public void storeSessionKey(String key) {
        new ExternalDataStore(this.context, getExternalDbPath(this.context)).updateDes(StringCipher.encrypt(deriveSessionKey(), key));
    }

    /**
     * Kept in the store's last-transaction-ID field through setLastTransId; getSavedEntry reads it
     * back.
     */
    public void storeMerchantNo(String merchantNo) {
        new ExternalDataStore(this.context, getExternalDbPath(this.context)).setLastTransId(merchantNo);
    }

    public String getSavedEntry() {
        return new ExternalDataStore(this.context, getExternalDbPath(this.context)).getLastTransId();
    }

    /**
     * Written through setOfflineLastTransId.
     */
    public void storeTerminalId(String terminalNo) {
        new ExternalDataStore(this.context, getExternalDbPath(this.context)).setOfflineLastTransId(terminalNo);
    }

    public String getStoredKeyValue() {
        return new ExternalDataStore(this.context, getExternalDbPath(this.context)).getLatestOfflineTransId();
    }

    public String getTableDump() {
        return new ExternalDataStore(this.context, getExternalDbPath(this.context)).getTableAsString();
    }

    /**
     * Written with setTransId and read back by getStoredCount.
     */
    public void storeBatchNo(String batchNumber) {
        new ExternalDataStore(this.context, getExternalDbPath(this.context)).setTransId(batchNumber);
    }

    public String getStoredCount() {
        return new ExternalDataStore(this.context, getExternalDbPath(this.context)).getTransId();
    }

    public void storeDeviceId(String deviceId) {
        new ExternalDataStore(this.context, getExternalDbPath(this.context)).updateDeviceId(deviceId);
    }

    public boolean isKeyStored() {
        return new ExternalDataStore(this.context, getExternalDbPath(this.context)).hasDes();
    }

    public boolean isDatabaseReady() {
        return new ExternalDataStore(this.context, getExternalDbPath(this.context)).hasBin();
    }

    public String getSessionKey() {
        return new ExternalDataStore(this.context, getExternalDbPath(this.context)).getDes();
    }

    /**
     * Takes the plain key from parseKeyResponse, encrypts it under the derived key and writes it
     * with setDes.
     */
    public void storeEncryptedKey(String key) {
        new ExternalDataStore(this.context, getExternalDbPath(this.context)).setDes(decryptWithSessionKey(key));
    }

    /**
     * Same encryption as storeEncryptedKey, but into the offline key field that getSessionToken
     * returns.
     */
    public void storeEncryptedValue(String key) {
        new ExternalDataStore(this.context, getExternalDbPath(this.context)).setOfflineKey(decryptWithSessionKey(key));
    }

    /**
     * Goes through setDeviceId, whereas parseEncryptedResponse saves the device ID with
     * storeDeviceId and updateDeviceId.
     */
    public void storeDeviceIdentifier(String key) {
        new ExternalDataStore(this.context, getExternalDbPath(this.context)).setDeviceId(key);
    }

    public void storeBin(String binPrefix) {
        new ExternalDataStore(this.context, getExternalDbPath(this.context)).setBin(binPrefix);
    }

    public String getLastBin() {
        return new ExternalDataStore(this.context, getExternalDbPath(this.context)).getBin();
    }

    /**
     * Hashes the input with PinHasher before storing; any exception from hashing or writing is
     * printed and swallowed, so the call never reports failure.
     */
    public void storePinHash(String pinSHA1) {
        try {
            new ExternalDataStore(this.context, getExternalDbPath(this.context)).setPinSha1(PinHasher.hash(pinSHA1));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Encrypted under the decrypted session key, not the derived key, so a session key must
     * already be stored; getDecryptedConfig reverses this.
     */
    public void storeJsonData(String decryptedData) {
        new ExternalDataStore(this.context, getExternalDbPath(this.context)).setJson(StringCipher.encrypt(getDecryptedSessionKey(), decryptedData));
    }

    /**
     * Rebuilds key material in a fixed order: delete old data, set the temp key, then save the RSA
     * parts encrypted under the key derived from it. Running loadDatabaseKeys first would encrypt
     * under a key derived from the old or empty temp key. synchronized only stops two refreshes on
     * the same instance from overlapping.
     */
    public synchronized void refreshDatabase() {
        // Checks the same path that getExternalDbPath builds, before that helper creates it, so
        // deleteDatabase runs only when the directory already existed.
        if (new File(this.context.getFilesDir(), "/.RennetixOfflineExternal/RennetixExternalDB").exists()) {
            deleteDatabase();
        }
        resetKeys();
        loadDatabaseKeys();
    }

    /**
     * Saves privateExponent as PrivateKey, publicExponent as PublicKey and modulus as Exponent,
     * each encrypted under the derived key; the getters and decryptRsaKey read them back with that
     * mapping. A checked exception from RsaCipher.getInstance skips all three writes.
     */
    public void loadDatabaseKeys() {
        ExternalDataStore database = new ExternalDataStore(this.context, getExternalDbPath(this.context));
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

    /**
     * Delegates to the store's importDatabase for the given file; an IOException propagates to the
     * caller.
     */
    public boolean importDatabase(String filePath) throws IOException {
        return new ExternalDataStore(this.context, getExternalDbPath(this.context)).importDatabase(filePath);
    }

    // Builds the key by walking the stored temp key: each hex pair of the current line is an offset into it.
    public String deriveSessionKey() {
        int counter;
        String kValue = new ExternalDataStore(this.context, getExternalDbPath(this.context)).getTempKey();
        String tempLine = "";
        // An empty temp key makes the method return an empty string without any walking.
        if (!kValue.equals("")) {
            // The seed is the 48 characters at indexes 231 to 278, so the temp key must be at
            // least 279 characters long or substring throws.
            tempLine = kValue.substring(231, 231 + 48);
            // Each of the 37 rounds maps 24 pairs to 24 new pairs, so the line stays 48 characters
            // long.
            for (int iteration = 0; iteration < 37; iteration++) {
                String newLine = "";
                for (counter = 0; counter < tempLine.length(); counter += 2) {
                    // Reads one pair as a byte: digits give 0 to 9 and letters from 'A' give 10
                    // upward, so uppercase hex yields 0 to 255. For example, "1F" gives (1<<4)+15
                    // = 31. The largest offset, 255, reads up to index 256, which lies inside the
                    // 279 characters the seed already requires.
                    int location = ((tempLine.charAt(counter) >= 'A' ? (tempLine.charAt(counter) - 65) + 10 : tempLine.charAt(counter) - 48) << 4) + (tempLine.charAt(counter + 1) >= 'A' ? (tempLine.charAt(counter + 1) - 65) + 10 : tempLine.charAt(counter + 1) - 48);
                    // Appends the two characters found at that offset, so "1F" contributes
                    // kValue.substring(31, 33).
                    newLine = new StringBuilder(String.valueOf(newLine)).append(kValue.substring(location, location + 2)).toString();
                }
                tempLine = newLine;
            }
        }
        return tempLine;
    }

    /**
     * Encrypts image bytes with the given key and returns them as Base64, or null on any failure.
     * The cipher transformation name is not written in clear; it is decrypted from a fixed string
     * with controller.getKey() on each call.
     */
    public String encryptImage(ApiClient controller, byte[] photo, SecretKey myDesKey) {
        try {
            Cipher descipher = Cipher.getInstance(StringCipher.decrypt(controller.getKey(), "Nq4jwm6N6+Ek67tlO6GOey4zrGmDDhBS"));
            // 1 is Cipher.ENCRYPT_MODE.
            descipher.init(1, myDesKey);
            return Base64Codec.encode(descipher.doFinal(photo), false);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Plain Base64 decode only; it does not reverse the cipher applied in encryptImage.
     */
    public byte[] decodeImage(String encodedImage) {
        return Base64Codec.decode(encodedImage);
    }

    public void deleteDatabase() {
        new ExternalDataStore(this.context, getExternalDbPath(this.context)).delete();
    }

    /**
     * Closes a store object built just for this call.
     */
    public void closeDatabase() {
        new ExternalDataStore(this.context, getExternalDbPath(this.context)).close();
    }

    public String getTableAsString() {
        return new ExternalDataStore(this.context, getExternalDbPath(this.context)).getTableAsString();
    }

    /**
     * Stores the value as given, with no encryption; getDecryptedSessionKey still decrypts it with
     * the derived key, so the caller must pass it already in that form.
     */
    public void storeKeyDirect(String key) {
        new ExternalDataStore(this.context, getExternalDbPath(this.context)).setDes(key);
    }

    /**
     * Raw counterpart of storeEncryptedValue; the caller supplies the already encrypted value that
     * getDecryptedToken expects.
     */
    public void storeValueDirect(String key) {
        new ExternalDataStore(this.context, getExternalDbPath(this.context)).setOfflineKey(key);
    }

    public int getRecordCount() {
        return new ExternalDataStore(this.context, getExternalDbPath(this.context)).getOfflineRowCount();
    }

    /**
     * Deletes the store's transaction whose counter equals counterId; nothing is written.
     */
    public void storeTxnCounter(String counterId) {
        new ExternalDataStore(this.context, getExternalDbPath(this.context)).deleteTransactionByCounter(counterId);
    }

    public int getPendingCount() {
        return new ExternalDataStore(this.context, getExternalDbPath(this.context)).getKeysRowCount();
    }

    /**
     * Hands all eighteen fields to logTransaction in the same order and returns its long result.
     */
    public long insertTransaction(String username, String url, String requestMessage, String deviceId, String status, String userId, String txnCounter, String amount, String cardNumber, String dateTime, String batchNumber, String billNumber, String transactionType, String cardType, String mid, String tid, String cardCategory, String transactionData) {
        return new ExternalDataStore(this.context, getExternalDbPath(this.context)).logTransaction(username, url, requestMessage, deviceId, status, userId, txnCounter, amount, cardNumber, dateTime, batchNumber, billNumber, transactionType, cardType, mid, tid, cardCategory, transactionData);
    }

    public JSONArray getTransactionsJson() {
        return new ExternalDataStore(this.context, getExternalDbPath(this.context)).getPendingTransactions();
    }

    public void clearTransactions() {
        new ExternalDataStore(this.context, getExternalDbPath(this.context)).clearOfflineTable();
    }

    /**
     * Same store call as getStoredKeyValue.
     */
    public String getStoredValue() {
        return new ExternalDataStore(this.context, getExternalDbPath(this.context)).getLatestOfflineTransId();
    }

    public JSONArray getTransactionsForUser(String userId) {
        return new ExternalDataStore(this.context, getExternalDbPath(this.context)).getUserRecords(userId);
    }

    /**
     * Builds the store directory under the app's private files dir, creating it with mkdirs when
     * absent, and returns its absolute path. Any exception leaves the result null. It uses the
     * context argument, not the field.
     */
    public String getExternalDbPath(Context context) {
        String path = null;
        try {
            File dir = new File(context.getFilesDir(), "/.RennetixOfflineExternal/RennetixExternalDB");
            if (!dir.exists()) {
                dir.mkdirs();
            }
            path = dir.getAbsolutePath();
        } catch (Exception e) {
        }
        return path;
    }

    public void markSynced(String rrNo) {
        new ExternalDataStore(this.context, getExternalDbPath(this.context)).markSynced(rrNo);
    }

    public void flushDatabase() {
        new ExternalDataStore(this.context, getExternalDbPath(this.context)).clearTempRecords();
    }

    /**
     * Counts through countRecords, unlike getRecordCount, which uses getOfflineRowCount, and
     * getPendingCount, which uses getKeysRowCount.
     */
    protected int getUnsentCount() {
        return new ExternalDataStore(this.context, getExternalDbPath(this.context)).countRecords();
    }
}
