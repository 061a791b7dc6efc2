/*
 * Manages device keys and stored records through a store that every method opens fresh from the
 * shared Context, so the store is the only state that lasts between calls. deriveTempKey rebuilds
 * a wrapping key from stored material, and most key values, including the main, offline and RSA
 * values, are saved encrypted under it. In a key reply, the DES3Key field is RSA-decrypted with
 * the stored private values, and a result of exactly 48 characters becomes the new main and
 * offline key. Requests are encrypted with the main key and fall back to the offline key on
 * failure. resetKeys must rebuild the temp key before the RSA values are stored, and the remaining
 * methods pass transaction, batch and bill records to the store.
 */
package com.rennetix.lib;

import android.content.Context;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KeyManager {
    /**
     * The two parts are passed unchanged, along with the stored private values, to
     * RsaCipher.decrypt in rsaDecryptKey.
     */
    private static final String rsaKeyFirst = "RSA_KEY_PART_1_PLACEHOLDER";
    private static final String rsaKeySecond = "RSA_KEY_PART_2_PLACEHOLDER";

    /**
     * The only field holding state: every read and write goes through a new InternalDataStore
     * built from this Context.
     */
    private Context appContext;

    public KeyManager(Context context) {
        appContext = context;
    }

    /**
     * Uses the same wrapping as storeMainKey, so values it produces are read back with
     * StringCipher.decrypt(deriveTempKey(), ...).
     */
    private String encryptWithTempKey(String text) {
        return StringCipher.encrypt(deriveTempKey(), text);
    }

    /**
     * Any exception while unwrapping the main key or encrypting with it triggers the fallback
     * path. An exception inside the fallback itself reaches the caller.
     */
    public String encryptRequest(String request) {
        TraceLogger.debug("Request Encryption Normal");
        try {
            return StringCipher.encrypt(getDecryptedMainKey(), request);
        } catch (Exception e) {
            // Replaces the stored main key with the offline one, so getActiveKey returns the
            // offline value on later calls.
            storeMainKey(getDecryptedOfflineKey());
            TraceLogger.debug("Main Key updated in catch");
            return StringCipher.encrypt(getDecryptedOfflineKey(), request);
        }
    }

    // use the offline key to encrypt the request.
    public String encryptRequestWithOfflineKey(String request) {

        TraceLogger.debug("use to encrypt req Key");
        // Uses the offline key wrapped under the raw offline temp key (see
        // getOfflineEncryptionKey), not the temp-key-wrapped offline key that
        // encryptOfflineRequest uses.
        return StringCipher.encrypt(getOfflineEncryptionKey(), request);
    }

    /**
     * Returns the unwrapped public-key slot, which storeRsaKeys fills with the RSA public
     * exponent.
     */
    public String getDecryptedEncryptionKey() {
        return StringCipher.decrypt(deriveTempKey(),
                getStoredModulus());
    }

    /**
     * Returns the unwrapped exponent slot, which storeRsaKeys fills with the RSA modulus.
     * rsaDecryptKey passes this value as the last argument to RsaCipher.decrypt. Decryption runs
     * twice, once for the trace line.
     */
    public String getEncryptedExponent() {
        TraceLogger.debug("EncryptedExponent:::" + StringCipher.decrypt(deriveTempKey(),
                getStoredExponent()));
        return StringCipher.decrypt(deriveTempKey(),
                getStoredExponent());
    }

    /**
     * Returns the unwrapped private exponent written by storeRsaKeys.
     */
    public String getEncryptedPrivateKey() {
        TraceLogger.debug("EncryptedPrivateKey:::");
        return StringCipher.decrypt(deriveTempKey(),
                getStoredPrivateKey());
    }

    /**
     * Raw stored value, still encrypted under the offline temp key by storeOfflineKey.
     */
    public String getOfflineKey() {
        return (new InternalDataStore(appContext)).getOfflineKey();
    }


    /**
     * Unwraps the active key, which is the main slot or the offline slot when main is empty. On
     * any failure it logs, calls storeOfflineTempKey on the store, and retries once with a newly
     * derived temp key. An exception in the retry reaches the caller, and encryptRequest handles
     * that case.
     */
    public String getDecryptedMainKey() {
        try {
            return StringCipher.decrypt(deriveTempKey(),
                    getActiveKey());
        } catch (Exception e) {
            TraceLogger.logException(e);

            InternalDataStore store = new InternalDataStore(appContext);
            store.storeOfflineTempKey();

            return StringCipher.decrypt(deriveTempKey(),
                    getActiveKey());
        }
    }

    /**
     * Unwraps the offline slot, which storeOfflineMainKey, storeOfflineKeyFromWs and storeMainKey
     * write under the derived temp key.
     */
    public String getDecryptedOfflineKey() {
        return StringCipher.decrypt(deriveTempKey(), getDefaultKey());
    }

    /**
     * Pairs with storeOfflineKey: both use the stored offline temp key directly instead of
     * deriveTempKey.
     */
    public String getOfflineEncryptionKey() {
        return StringCipher.decrypt(getOfflineTempKey(), getOfflineKey());
    }

    /**
     * Exponent slot; storeRsaKeys writes the wrapped modulus here.
     */
    public String getStoredExponent() {
        return (new InternalDataStore(appContext)).getExponent();
    }

    /**
     * Public-key slot; storeRsaKeys writes the wrapped public exponent here.
     */
    public String getStoredModulus() {
        return (new InternalDataStore(appContext)).getPublicKey();
    }

    public String getStoredPrivateKey() {
        return (new InternalDataStore(appContext)).getPrivateKey();
    }

    /**
     * Reads the same stored value as getDeviceId.
     */
    public String getStoredDeviceToken() {
        return (new InternalDataStore(appContext)).getDeviceId();
    }

    public String getDeviceId() {
        return (new InternalDataStore(appContext)).getDeviceId();
    }

    /**
     * Returns the PinHasher hash written by storePinHash, not the secret itself.
     */
    public String getStoredSecret() {
        return (new InternalDataStore(appContext)).getPinSha1();
    }

    /**
     * Decrypts correctly only while the main key is the one that was active when
     * storeEncryptedJson wrote the value.
     */
    public String getStoredJson() {
        return StringCipher.decrypt(getDecryptedMainKey(),
                (new InternalDataStore(appContext)).getJson());
    }



    /**
     * Parses the reply as plain JSON. The DES3Key field is RSA-decrypted and accepted only at
     * exactly 48 characters, and is then wrapped into both the main and offline slots. A key of
     * any other length, a failed RSA step, a missing field or malformed JSON all return null, so a
     * null result means no key was stored.
     */
    public JSONObject parseKeyResponse(String keyResponse) {
        JSONObject reply = null;
        try {
            reply = new JSONObject(keyResponse);
            String DESKey = rsaDecryptKey(reply.getString("DES3Key"));
            if (DESKey != null && DESKey.length() == 48) {
                // The field is decrypted again for each store call rather than reusing DESKey, so
                // RSA runs three times per accepted reply.
                storeEncryptedMainKey(rsaDecryptKey(reply.getString("DES3Key")));
                storeOfflineMainKey(rsaDecryptKey(reply.getString("DES3Key")));
            } else {
                reply = null;
            }
        } catch (JSONException je) {
            je.printStackTrace();
            reply = null;
        }

        return reply;
    }

    /**
     * Decrypts the reply with the current main key and parses it. A DES3Key of "NA" means no new
     * key. Otherwise, an RSA-decrypted key of exactly 48 characters replaces the main and offline
     * keys, and deviceId fills both device id slots. The parsed reply is returned whether or not a
     * key was stored; only malformed JSON gives null.
     */
    public JSONObject handleKeyResponse(String keyOutput) {

        String DESPlainText = StringCipher.decrypt(getDecryptedMainKey(), keyOutput);


        TraceLogger.debug("Descrypt Response :" + DESPlainText);

        JSONObject reply = null;

        try {
            reply = new JSONObject(DESPlainText);
            if (reply != null) {
                String key = reply.getString("DES3Key");
                if (key != null && !key.equals("NA")) {
                    String DESKey = rsaDecryptKey(key);
                    TraceLogger.debug("Received decryptedKey Key:: " + key);
                    if (DESKey != null && DESKey.length() == 48) {

                        storeMainKey(DESKey);
                        storeOfflineKeyFromWs(DESKey);
                        // If deviceId is missing, getString throws here after both keys are
                        // already stored. The exception is caught and the reply is still returned.
                        storeDeviceId(reply.getString("deviceId"));
                        storeOfflineDeviceId(reply.getString("deviceId"));
                    }
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }

        return reply;
    }


    /**
     * Follows the same flow as handleKeyResponse, but the reply is decrypted with
     * getOfflineEncryptionKey. An accepted key only goes through storeMainKey and storeDeviceId,
     * so the offline device id slot is left unchanged.
     */
    public JSONObject handleOfflineResponse(String response) {
        String DESPlainText = StringCipher.decrypt(getOfflineEncryptionKey(), response);

        JSONObject reply = null;
        try {
            reply = new JSONObject(DESPlainText);
            TraceLogger.debug("Descrypted Response:::::::::: " + reply);
            if (reply != null) {
                String key = reply.getString("DES3Key");
                if (key != null && !key.equals("NA")) {
                    String DESKey = rsaDecryptKey(key);
                    if (DESKey != null && DESKey.length() == 48) {

                        storeMainKey(DESKey);
                        storeDeviceId(reply.getString("deviceId"));
                    }
                }
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }

        return reply;
    }

    /**
     * Returns null when RsaCipher reports a missing algorithm or a bad key spec, and callers then
     * store nothing. The private value and the exponent-slot value are read and unwrapped again on
     * every call.
     */
    private String rsaDecryptKey(String key) {
        String DESKey = null;
        try {
            RsaCipher rsaCipher = RsaCipher.getInstance();
            TraceLogger.debug("RSA ::" + key);
            DESKey = rsaCipher.decrypt(key, rsaKeyFirst, rsaKeySecond, getEncryptedPrivateKey(), getEncryptedExponent());
        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }
        return DESKey;
    }

    /**
     * Only calls saveTempKey on the store; resetKeys depends on this running before storeRsaKeys.
     */
    public void clearKeyStore() {
        (new InternalDataStore(appContext)).saveTempKey();
    }

    /**
     * Writes the same wrapped value into both the main and offline slots in one store call, unlike
     * storeEncryptedMainKey, which sets only the main slot.
     */
    public void storeMainKey(String keyReceived) {
        TraceLogger.debug("current key from ws received");
        TraceLogger.debug("MAIN KEY UPDATED");
        String encryptedKey = StringCipher.encrypt(deriveTempKey(), keyReceived);
        (new InternalDataStore(appContext)).setDesAndOfflineDes(encryptedKey);
    }

    /**
     * Writes the last-transaction-id slot, the same one getStoredTerminalId reads.
     */
    public void storeMerchantNumber(String number) {
        (new InternalDataStore(appContext)).setLastTransId(number);
    }

    public String getStoredTerminalId() {
        return (new InternalDataStore(appContext)).getLastTransId();
    }

    /**
     * Writes the offline last-transaction-id slot, while getStoredCounter reads
     * getLatestOfflineTransId.
     */
    public void storeTerminalNumber(String number) {
        (new InternalDataStore(appContext)).setOfflineLastTransId(number);
    }

    public String getStoredCounter() {
        return (new InternalDataStore(appContext)).getLatestOfflineTransId();
    }

    /**
     * Writes the transaction-id slot that getStoredSetting reads back.
     */
    public void storeBinNumber(String code) {
        (new InternalDataStore(appContext)).setTransId(code);
    }

    public String getStoredSetting() {
        return (new InternalDataStore(appContext)).getTransId();
    }

    public void storeDeviceId(String deviceToken) {
        (new InternalDataStore(appContext)).updateDeviceId(deviceToken);
    }

    /**
     * True when the store reports a main key slot through hasDes.
     */
    public boolean initialSetup() {
        return (new InternalDataStore(appContext)).hasDes();
    }

    /**
     * Checks only the offline key slot through hasOfflineDes.
     */
    public boolean isLoggedIn() {
        return (new InternalDataStore(appContext)).hasOfflineDes();
    }

    /**
     * Checks the slot that storeBin writes.
     */
    public boolean isSetupDone() {
        return (new InternalDataStore(appContext)).hasBin();
    }

    /**
     * Prefers the main slot and falls back to the offline slot when main is empty, so a device
     * holding only an offline key still works through getDecryptedMainKey.
     */
    public String getActiveKey() {
        if (!(new InternalDataStore(appContext)).getDes().equals("") && (new InternalDataStore(appContext)).getDes() != null) {
            return (new InternalDataStore(appContext)).getDes();
        } else {
            return (new InternalDataStore(appContext)).getOfflineDes();
        }
    }

    /**
     * Sets only the main slot; parseKeyResponse pairs this call with storeOfflineMainKey.
     */
    public void storeEncryptedMainKey(String keyReceived) {
        TraceLogger.debug("MAIN KEY INSERTED");
        String encryptedKey = encryptWithTempKey(keyReceived);

        (new InternalDataStore(appContext)).setDes(encryptedKey);
    }

    /**
     * Wraps the key with the raw offline temp key through encryptOfflineKeyValue;
     * getOfflineEncryptionKey reads it back.
     */
    public void storeOfflineKey(String keyReceived) {

        (new InternalDataStore(appContext)).setOfflineKey(encryptOfflineKeyValue(keyReceived));
    }


    public void storeDeviceToken(String token) {
        (new InternalDataStore(appContext)).setDeviceId(token);
    }

    public void storeBin(String key) {
        (new InternalDataStore(appContext)).setBin(key);
    }

    public String getStoredKeyLabel() {
        return (new InternalDataStore(appContext)).getBin();
    }

    /**
     * If hashing throws, the trace is printed and setPinSha1 is never reached, so the stored hash
     * stays as it was.
     */
    public void storePinHash(String secret) {
        try {
            (new InternalDataStore(appContext)).setPinSha1(PinHasher
                    .hash(secret));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Encrypted with the main key active at call time, so a later main key change leaves this
     * value tied to the old key.
     */
    public void storeEncryptedJson(String json) {
        (new InternalDataStore(appContext)).setJson(StringCipher.encrypt(
                getDecryptedMainKey(), json));
    }

    /**
     * Synchronized on this instance, so two resets on it cannot interleave. The order matters: the
     * store is deleted, saveTempKey runs through clearKeyStore, and only then does storeRsaKeys
     * wrap the RSA values with a temp key derived from that new state.
     */
    public synchronized void resetKeys() {

        deleteDatabase();

        clearKeyStore();
        storeRsaKeys();
    }

    /**
     * Takes the values from RsaCipher.getInstance and wraps each one under the derived temp key.
     * The private exponent goes to the private-key slot, the public exponent to the public-key
     * slot, and the modulus to the exponent slot. The getters above depend on this mapping.
     * Algorithm or key-spec failures are printed.
     */
    public void storeRsaKeys() {

        InternalDataStore store = new InternalDataStore(appContext);
        try {
            RsaCipher rsaCipher = RsaCipher.getInstance();

            TraceLogger.debug("E::" + rsaCipher.publicExponent
                    + "\nN::" + rsaCipher.modulus);
            store.setPrivateKey(StringCipher.encrypt(deriveTempKey(),
                    rsaCipher.privateExponent.toString()));

            store.setPublicKey(StringCipher.encrypt(deriveTempKey(),
                    rsaCipher.publicExponent.toString()));
            store.setExponent(StringCipher.encrypt(deriveTempKey(),
                    rsaCipher.modulus.toString()));

        } catch (NoSuchAlgorithmException nsae) {
            nsae.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }

    }

    // Derives the temp key from the stored key material: a 48 character slice is
    // repeatedly replaced by the two characters each of its hex bytes points to.
    public String deriveTempKey() {
        // Chooses the stored temp key when it is non-empty and the offline temp key otherwise;
        // both branches then run the same derivation.
        String key = (new InternalDataStore(appContext)).getTempKey();
        String tempKey = "";
        if (key != null && !key.equals("")) {

            TraceLogger.debug("USING NORMAL TEM KEY");

            int stringIndex = 231;
            int subStringLen = 48;

            int iterations = 37;

            // The source string must be at least 279 characters long for this slice; shorter input
            // throws StringIndexOutOfBoundsException.
            tempKey = key.substring(stringIndex, stringIndex + subStringLen);
            // Changing 231, 48 or 37 changes the derived key, so every value already wrapped in
            // the store would no longer unwrap.
            for (int iteration = 0; iteration < iterations; iteration++) {
                String newHex = "";
                // Each of the 24 pairs is read as a hex byte, 0 to 255, and replaced by two
                // characters of key at that offset. The result stays 48 characters long, and its
                // pairs must again be hex digits for the next round.
                for (int i = 0; i < tempKey.length(); i = i + 2) {
                    int index = 0;
                    // Any character at or above 'A' is treated as an uppercase hex letter, so
                    // lowercase letters give offsets far above 255. For example, the pair "1F"
                    // gives (1 << 4) + 15 = 31, and key.substring(31, 33) is appended.
                    if (tempKey.charAt(i) >= 'A')
                        index = (tempKey.charAt(i) - 'A' + 10) << 4;
                    else
                        index = (tempKey.charAt(i) - '0') << 4;
                    if (tempKey.charAt(i + 1) >= 'A')
                        index += tempKey.charAt(i + 1) - 'A' + 10;
                    else
                        index += tempKey.charAt(i + 1) - '0';
                    newHex += key.substring(index, index + 2);
                }
                tempKey = newHex;
            }
        } else {
            TraceLogger.debug("USING OFFLINE TEM KEY");
            // A null offline temp key throws at the substring below.
            key = (new InternalDataStore(appContext)).getOfflineTempKey();
            int stringIndex = 231;
            int subStringLen = 48;

            int iterations = 37;

            tempKey = key.substring(stringIndex, stringIndex + subStringLen);
            for (int iteration = 0; iteration < iterations; iteration++) {
                String newHex = "";
                for (int i = 0; i < tempKey.length(); i = i + 2) {
                    int index = 0;
                    if (tempKey.charAt(i) >= 'A')
                        index = (tempKey.charAt(i) - 'A' + 10) << 4;
                    else
                        index = (tempKey.charAt(i) - '0') << 4;
                    if (tempKey.charAt(i + 1) >= 'A')
                        index += tempKey.charAt(i + 1) - 'A' + 10;
                    else
                        index += tempKey.charAt(i + 1) - '0';
                    newHex += key.substring(index, index + 2);
                }
                tempKey = newHex;
            }
        }
        TraceLogger.debug("USED TEMP KEY");
        return tempKey;

    }

    /**
     * Builds a Cipher whose transformation name comes from decrypting a fixed string with the
     * ApiClient's key. It encrypts the whole array with the given SecretKey in one doFinal and
     * returns the result Base64-encoded. Any failure, including a wrong transformation or key, is
     * printed and returns null.
     */
    public String encryptImage(ApiClient controller, byte[] unencryptedByteArray, SecretKey myDesKey) {
        String encryptedString = null;
        try {


            Cipher desCipher;
            // Create the cipher
            desCipher = Cipher.getInstance(StringCipher.decrypt(controller.getKey(),
                    "Nq4jwm6N6+Ek67tlO6GOey4zrGmDDhBS"));
            // Initialize the cipher for encryption
            desCipher.init(Cipher.ENCRYPT_MODE, myDesKey);
            // Encrypt the image

            byte[] encryptedByteArray = desCipher.doFinal(unencryptedByteArray);

            encryptedString = Base64Codec.encode(
                    encryptedByteArray, false);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return encryptedString;
    }

    /**
     * Only Base64-decodes the string; no decryption happens here.
     */
    public byte[] decodeImage(String base64String) {
        return Base64Codec.decode(base64String);
    }

    /**
     * Called by resetKeys before the key slots are rebuilt.
     */
    protected void deleteDatabase() {
        InternalDataStore database = new InternalDataStore(appContext);
        database.delete();
    }

    protected void closeDatabase() {
        InternalDataStore database = new InternalDataStore(appContext);
        database.close();
    }

    /**
     * An IOException from the store's import reaches the caller.
     */
    protected boolean importDatabase(String dbPath) throws IOException {
        InternalDataStore database = new InternalDataStore(appContext);
        return database.importDatabase(dbPath);
    }

    protected int getRecordCount() {
        InternalDataStore database = new InternalDataStore(appContext);
        return database.getLoggedInUsersCount();
    }

    protected String getLastStatus() {
        InternalDataStore database = new InternalDataStore(appContext);
        return database.getLoggedInUserList();
    }

    protected String getTableAsString() {
        InternalDataStore database = new InternalDataStore(appContext);
        return database.getTableAsString();
    }

    /**
     * Returns the store's isOfflineKeyAvailable result.
     */
    protected boolean hasPendingTxn() {
        InternalDataStore database = new InternalDataStore(appContext);
        return database.isOfflineKeyAvailable();
    }

    protected int getPendingCount() {
        InternalDataStore database = new InternalDataStore(appContext);
        return database.getOfflineRowCount();

    }

    protected int getLoginCount(String loggedInUser) {
        InternalDataStore database = new InternalDataStore(appContext);
        return database.countUserRecords(loggedInUser);
    }

    /**
     * Deletes the row with this counter through deleteTransactionByCounter; no counter value is
     * written.
     */
    protected void updateTxnCounter(String txnCounter) {
        InternalDataStore database = new InternalDataStore(appContext);
        database.deleteTransactionByCounter(txnCounter);
    }

    /**
     * Counts rows through getKeysRowCount.
     */
    protected int getTxnCount() {
        InternalDataStore database = new InternalDataStore(appContext);
        return database.getKeysRowCount();

    }

    /**
     * Passes all eighteen fields to logTransaction in the same order and returns its long result
     * unchanged, so the argument order must match that method.
     */
    protected long insertTransaction(String username, String url, String requestMessage,
                                     String deviceId, String status, String userId,
                                     String txnCounter, String amount, String cardNumber, String dateTime,
                                     String batchNumber, String billNumber, String transactionType, String cardType,
                                     String mid, String tid, String cardCategory, String transactionData) {

        InternalDataStore database = new InternalDataStore(appContext);

        return database.logTransaction(username, url, requestMessage, deviceId,
                status, userId, txnCounter, amount, cardNumber, dateTime,
                batchNumber, billNumber, transactionType, cardType, mid,
                tid, cardCategory, transactionData);
    }

    protected JSONArray getAllTransactions() {
        InternalDataStore database = new InternalDataStore(appContext);
        return database.getPendingTransactions();
    }

    protected void clearTransactions() {
        InternalDataStore database = new InternalDataStore(appContext);
        database.clearOfflineTable();
    }

    protected JSONArray getUserTransactions(String loggedInUser) {
        InternalDataStore database = new InternalDataStore(appContext);
        return database.getTransactionsForUser(loggedInUser);
    }

    protected String getLastTxnCounter() {
        InternalDataStore database = new InternalDataStore(appContext);
        return database.getLatestOfflineTransId();
    }

    protected JSONArray getUserBatches(String loggedInUser) {
        InternalDataStore database = new InternalDataStore(appContext);
        return database.getUserRecords(loggedInUser);
    }


    protected int getUserRecordCount(String loggedInUser) {
        InternalDataStore database = new InternalDataStore(appContext);
        return database.getSelectedOfflineRowCount(loggedInUser);
    }

    /**
     * Counts rows through getUpdateTcRowCount.
     */
    protected int getBatchCount() {
        InternalDataStore database = new InternalDataStore(appContext);
        return database.getUpdateTcRowCount();
    }

    protected void saveRequestImage(String url, String requestMessage, String deviceId,
                                    String image) {
        InternalDataStore database = new InternalDataStore(appContext);
        database.saveRequestMessage(url, requestMessage, deviceId, image);

    }

    /**
     * Passes the counter to markSynced on the store.
     */
    protected void deleteTransaction(String txnCounter) {
        InternalDataStore database = new InternalDataStore(appContext);
        database.markSynced(txnCounter);
    }

    protected void resetOfflineData() {
        InternalDataStore database = new InternalDataStore(appContext);
        database.clearTempRecords();
    }

    protected JSONArray getUserOfflineTxns(String loggedInUser) {
        InternalDataStore database = new InternalDataStore(appContext);
        return database.getUserPendingRecords(loggedInUser);
    }

    protected JSONObject getUserTransactionById(String loggedInUser, String uid) {
        InternalDataStore database = new InternalDataStore(appContext);
        return database.getUserRecord(loggedInUser, uid);
    }

    /**
     * Argument order is batch number, then user, matching setBatchForUser.
     */
    protected void closeBatch(String batchNumber, String loggedInUser) {
        InternalDataStore database = new InternalDataStore(appContext);
        database.setBatchForUser(batchNumber, loggedInUser);
    }

    protected JSONObject getTransactionByCounter(String txnCounter, String loggedInUser) {
        InternalDataStore database = new InternalDataStore(appContext);
        return database.getTransactionByCounter(txnCounter, loggedInUser);
    }

    protected void saveOfflineBinVersion(String offlineBinVersion) {
        InternalDataStore database = new InternalDataStore(appContext);
        database.setOfflineBinVersion(offlineBinVersion);
    }

    protected int getOfflineVersion() {
        InternalDataStore database = new InternalDataStore(appContext);
        return database.getOfflineBinVersion();
    }

    // stores the offline key sent from the web service

    public void storeOfflineKeyFromWs(String keyReceived) {
        TraceLogger.debug("current Offline key from web service received");
        TraceLogger.debug("MAIN KEY UPDATED");
        // Wraps the key with the derived temp key, so getDecryptedOfflineKey reads it back, unlike
        // the raw offline temp key used by storeOfflineKey.
        String encryptedKey = StringCipher.encrypt(deriveTempKey(), keyReceived);
        (new InternalDataStore(appContext)).updateOfflineDes(encryptedKey);
    }



    /**
     * Uses setOfflineDes, whereas storeOfflineKeyFromWs writes the same kind of wrapped value
     * through updateOfflineDes.
     */
    public void storeOfflineMainKey(String key) {
        TraceLogger.debug("Offline MAIN KEY INSERTED");
        String encryptedKey = encryptWithTempKey(key);
        (new InternalDataStore(appContext)).setOfflineDes(encryptedKey);
    }

    /**
     * Returns the offline slot still wrapped; getDecryptedOfflineKey unwraps it.
     */
    public String getDefaultKey() {
        return (new InternalDataStore(appContext)).getOfflineDes();
    }

    /**
     * Only calls saveOfflineTempKey on the store.
     */
    public void clearOfflineKeys() {

        (new InternalDataStore(appContext)).saveOfflineTempKey();
    }

    private String encryptOfflineKeyValue(String key) {
        InternalDataStore db = new InternalDataStore(appContext);
        String tempKey = db.getOfflineTempKey();
        return StringCipher.encrypt(tempKey, key);
    }

    public String getOfflineTempKey() {
        return (new InternalDataStore(appContext)).getOfflineTempKey();
    }


    public void storeKeyCheck(String keyChange) {

        InternalDataStore db = new InternalDataStore(appContext);
        db.setKeyCheck(keyChange);
    }

    /**
     * Reads the offline device id slot that storeOfflineDeviceId fills.
     */
    public String getStoredKeyLabelValue() {
        return (new InternalDataStore(appContext)).getOfflineDeviceId();
    }

    /**
     * Encrypts only with the unwrapped offline key and never reads the main key, so unlike
     * encryptRequest it has no fallback path.
     */
    public String encryptOfflineRequest(String request) {
        TraceLogger.debug("Request Encryption Normal");
        return StringCipher.encrypt(getDecryptedOfflineKey(), request);
    }

    public void storeOfflineDeviceId(String token) {
        (new InternalDataStore(appContext)).updateOfflineDeviceId(token);
    }

    /**
     * Returns the long result of the store's insertBillPayment unchanged.
     */
    public long insertBillPayment(String amount, String description, String date, String reqType, String billNo) {
        InternalDataStore database = new InternalDataStore(appContext);
        return database.insertBillPayment(amount, description, date, reqType, billNo);
    }

    public int getOfflineTxnCount() {
        InternalDataStore database = new InternalDataStore(appContext);
        return database.getBharatQrRowCount();
    }

    public JSONArray getOfflineTxns() {
        InternalDataStore database = new InternalDataStore(appContext);
        return database.getOfflineBills();
    }

    public void deleteRecord(int id) {
        InternalDataStore database = new InternalDataStore(appContext);
        database.clearRecord(id);
    }

}
