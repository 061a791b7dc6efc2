/*
 * Keeps the library's local SQLite state in seven tables: key/value pairs in two key tables,
 * offline transaction rows with a status column, pending update requests, QR payment records,
 * cached JSON responses, and the details table written by updateTransactionValidationDetails.
 * getInstance creates one helper whose constructor opens the writable database, which runs
 * onCreate or onUpgrade, and stores it in a static field read by getDatabase, getDatabaseInstance,
 * getTableAsString and importDatabase. Most other methods take the SQLiteDatabase as a parameter
 * and read columns by position, so they depend on the column order fixed in the CREATE statements.
 * Offline rows move between the status strings OFFLINE, OFFLINE_FAILED and POSTED through
 * markOfflineFailed, resetFailedOfflineStatus and markSynced, and the count and export queries
 * filter on those exact strings. Results are built in JSONObject and HashMap instance fields that
 * each call reassigns before filling.
 */
package com.rennetix.lib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends SQLiteOpenHelper, so the framework calls onCreate the first time the file is opened and
 * onUpgrade when DATABASE_VERSION is higher than the version stored in the file; the constructor
 * is private, so instances come only from getInstance.
 */
public class MDataBaseHelper extends SQLiteOpenHelper {
    private static final String TAG = MDataBaseHelper.class.getSimpleName();
    public String database_name = "";
    /**
     * Name of the Local Storage of the App
     */
    protected static final String DATABASE_NAME = "rennetix.db";
    /**
     * Name of the SD card App
     */
    protected static final String EXTERNAL_DATABASE_NAME = "rennetixExternalStorage.db";


    /**
     * Version of the Local Storage of the App
     */
    protected static final int DATABASE_VERSION = 9;

    /**
     * Schema for the KEYS table
     */
    protected static final String KEYS_TABLE = "Keys_Table";
    /**
     * Column names of KEYS_TABLE. KEY_TYPE is declared unique, so each key type has at most one
     * row; that is what lets insertKeyReplace overwrite a value and what makes a second insertKey
     * for the same type fail.
     */
    protected static final String KEY_TYPE = "keyType";
    protected static final String KEY_VALUE = "keyValue";
    protected static final String KEY_PRIVATE = "private";
    protected static final String KEY_PUBLIC = "public";
    protected static final String KEY_EXPONENT = "exponent";
    protected static final String KEY_TEMP = "temp";
    protected static final String KEY_DES = "des";
    protected static final String KEY_DEVICE_ID = "deviceId";
    protected static final String KEY_PIN_SHA1 = "pinsha1";
    protected static final String KEY_JSON = "json";
    protected static final String KEY_BIN = "bin";
    protected static final String KEY_TRANS_ID = "transId";
    protected static final String KEY_LAST_TRANS_ID = "last_transId";
    protected static final String KEY_LAST_OFFLINE_TXN_COUNT = "last_OFFLINEtransCount";

    /**
     * Schema for the MODULAR_JSON table
     */
    protected static final String MODULAR_JSON_TABLE = "Modular_JSON_Table";
    /**
     * The only data column of MODULAR_JSON_TABLE; getModularJsonResponse reads it by position as
     * column 1, right after _id.
     */
    protected static final String MODULAR_RESPONSE_MESSAGE = "responseMessage";

    /**
     * Schema for the UPDATE_TC table
     */
    protected static final String UPDATE_TC_TABLE = "UpdateTcDataTable";
    /**
     * UPDATE_TC_TABLE columns in CREATE order; getUpdateTcData reads them by index 1 to 4 with _id
     * at 0, so reordering them in the CREATE statement changes which value each map key receives.
     */
    protected static final String UPDATE_TC_URL = "url";
    protected static final String UPDATE_TC_REQUEST_MESSAGE = "requestMessage";
    protected static final String UPDATE_TC_DEVICE_ID = "deviceId";
    protected static final String UPDATE_TC_IMAGE = "image";

    /**
     * Schema for the OFFLINE table
     */

    protected static final String OFFLINE_DATA_TABLE = "OFFLINEDataTable";
    /**
     * OFFLINE_DATA_TABLE columns in the order CREATE_OFFLINE_DATA_TABLE declares them. Every
     * reader uses positions, _id at 0, username at 1 up to transactionData at 18, so txnCounter is
     * index 7 and cardType is 14; a new column must go at the end to keep those indexes. All
     * columns are VARCHAR, so counters and batch numbers are stored and sorted as text.
     */
    protected static final String OFFLINE_USERNAME = "username";
    protected static final String OFFLINE_URL = "url";
    protected static final String OFFLINE_REQUEST_MESSAGE = "requestMessage";
    protected static final String OFFLINE_DEVICE_ID = "deviceId";
    protected static final String OFFLINE_STATUS = "status";
    protected static final String OFFLINE_USER_ID = "userId";
    protected static final String OFFLINE_TXN_COUNTER = "txnCounter";
    protected static final String OFFLINE_AMOUNT = "amount";
    protected static final String OFFLINE_CARD_NUMBER = "cardNumber";
    protected static final String OFFLINE_DATE_TIME = "dateTime";
    protected static final String OFFLINE_BATCH_NUMBER = "batchNumber";
    protected static final String OFFLINE_BILL_NUMBER = "billNumber";
    protected static final String OFFLINE_TRANSACTION_TYPE= "transactionType";
    protected static final String OFFLINE_CARD_TYPE = "cardType";
    protected static final String OFFLINE_MID = "mid";
    protected static final String OFFLINE_TID = "tid";
    protected static final String OFFLINE_CARD_CATEGORY= "cardCategory";
    protected static final String OFFLINE_TRANSACTION_DATA= "transactionData";

    /**
     * Schema for the Bharat Qr table
     */
    protected static final String BHARAT_QR_TABLE = "BharatQRTable";
    /**
     * Bharat QR columns; getBharatQrJsonArray reads them by position, _id at 0, amount at 1
     * through billNo at 5.
     */
    protected static final String BHARAT_QR_AMOUNT = "amount";
    protected static final String BHARAT_QR_DESCRIPTION = "description";
    protected static final String BHARAT_QR_DATE = "date";
    protected static final String BHARAT_QR_REQ_TYPE = "reqType";
    private static final String BHARAT_QR_BILL_NO = "billNo";

    /**
     * Schema for the details table
     */
    protected static final String DETAILS_TABLE = "DetailsTable";
    /**
     * Details columns; fetchDetails looks these up by name, so their position in the table does
     * not matter there.
     */
    protected static final String DETAILS_TIME = "time";
    protected static final String DETAILS_AMOUNT = "amount";
    protected static final String DETAILS_CARD_NO = "cardNo";


    /**
     * Schema for the Offline KEY table
     */
    protected static final String OFFLINE_KEY_TABLE = "OfflineKEYTable";
    /**
     * OFFLINE_KEY_DATA_TYPE is unique, so upsertOfflineKey keeps one row per type. OFFLINE_KEY and
     * OFFLINE_BIN_VERSION hold the same strings that isOfflineKeyAvailable and
     * getOfflineBinVersion write as literals in their queries, so changing one side without the
     * other breaks those lookups.
     */
    protected static final String OFFLINE_KEY_DATA_TYPE = "keyDataType";
    protected static final String OFFLINE_KEY_DATA_VALUE = "keyDataValue";
    protected static final String OFFLINE_BIN_VERSION = "OfflineBinVersion";
    protected static final String OFFLINE_KEY = "offlineKey";
    protected static final String OFFLINE_KEY_TEMP = "offlineKeyTemp";
    protected static final String OFFLINE_DES = "OfflineDes";
    protected static final String OFFLINE_DEVICE_ID_KEY = "OfflineDeviceId";
    protected static final String OFFLINE_LAST_TRANS_ID = "Offline_last_transId";

    /**
     * SQL Statement to create the Key Table
     */
    private static final String CREATE_KEYS_TABLE =
            "CREATE TABLE IF NOT EXISTS " + KEYS_TABLE + " (" + "_id INTEGER PRIMARY KEY autoincrement, " +
                    KEY_TYPE + " VARCHAR unique, " + KEY_VALUE + " VARCHAR);";

    /**
     * SQL Statement to create the Modular_JSON_Table
     */
    private static final String CREATE_MODULAR_JSON_TABLE =
            "CREATE TABLE IF NOT EXISTS " + MODULAR_JSON_TABLE + " (_id INTEGER PRIMARY KEY autoincrement, " +
                    MODULAR_RESPONSE_MESSAGE + " VARCHAR);";


    /**
     * SQL Statement to create the UpdateTc Table
     */
    private static final String CREATE_UPDATE_TC_TABLE =
            "CREATE TABLE IF NOT EXISTS " + UPDATE_TC_TABLE + " (_id INTEGER PRIMARY KEY autoincrement," +
                    " " + UPDATE_TC_URL + " VARCHAR, " + UPDATE_TC_REQUEST_MESSAGE + " VARCHAR, "
                    + UPDATE_TC_DEVICE_ID + " VARCHAR, "
                    + UPDATE_TC_IMAGE + " VARCHAR);";


    /**
     * SQL Statement to create the OFFLINE Table
     */
    private static final String CREATE_OFFLINE_DATA_TABLE =
            "CREATE TABLE IF NOT EXISTS " + OFFLINE_DATA_TABLE + " (_id INTEGER PRIMARY KEY autoincrement," +
                    " " + OFFLINE_USERNAME + " VARCHAR, " + OFFLINE_URL + " VARCHAR, " + OFFLINE_REQUEST_MESSAGE +
                    " VARCHAR, " + OFFLINE_DEVICE_ID + " VARCHAR, " + OFFLINE_STATUS + " VARCHAR" + "," +
                    OFFLINE_USER_ID + " VARCHAR" + "," + OFFLINE_TXN_COUNTER + " VARCHAR" + "," +
                    OFFLINE_AMOUNT + " VARCHAR" + "," + OFFLINE_CARD_NUMBER + " VARCHAR" + "," +
                    OFFLINE_DATE_TIME + " VARCHAR" + "," + OFFLINE_BATCH_NUMBER + " VARCHAR" + "," +
                    OFFLINE_BILL_NUMBER + " VARCHAR" + "," + OFFLINE_TRANSACTION_TYPE+" VARCHAR"
                    +","+OFFLINE_CARD_TYPE+" VARCHAR"+","+OFFLINE_MID+" VARCHAR"+","+OFFLINE_TID+" VARCHAR"
                    +","+OFFLINE_CARD_CATEGORY+" VARCHAR"+","+OFFLINE_TRANSACTION_DATA+" VARCHAR);";


    /**
     * SQL Statement to create the Bharat Qr table
     */
    private static final String CREATE_BHARAT_QR_TABLE =
            "CREATE TABLE IF NOT EXISTS " + BHARAT_QR_TABLE + " (" + "_id INTEGER PRIMARY KEY autoincrement, " +
                    BHARAT_QR_AMOUNT + " VARCHAR, " + BHARAT_QR_DESCRIPTION + " VARCHAR, "
                    + BHARAT_QR_DATE + " VARCHAR, "
                    + BHARAT_QR_REQ_TYPE + " VARCHAR, " + BHARAT_QR_BILL_NO + " VARCHAR);";

    /**
     * Same layout as the keys table: a unique type column and a value column, giving one stored
     * value per type.
     */
    private static final String CREATE_OFFLINE_KEY_TABLE =
            "CREATE TABLE IF NOT EXISTS " + OFFLINE_KEY_TABLE + " (" + "_id INTEGER PRIMARY KEY autoincrement, " +
                    OFFLINE_KEY_DATA_TYPE + " VARCHAR unique, " + OFFLINE_KEY_DATA_VALUE + " VARCHAR);";

    /**
     * Holds the time, amount and card number written by updateTransactionValidationDetails;
     * onUpgrade does not drop this table, so its rows survive a version change.
     */
    private static final String CREATE_DETAILS_TABLE =
            "CREATE TABLE IF NOT EXISTS " + DETAILS_TABLE + " (" + "_id INTEGER PRIMARY KEY autoincrement, " +
                    DETAILS_TIME + " VARCHAR, " + DETAILS_AMOUNT + " VARCHAR, " + DETAILS_CARD_NO + " VARCHAR);";

    /*
     * Singleton instance of the database
     */
    private static MDataBaseHelper instance = null;

    /**
     * Stores database
     */
    private static SQLiteDatabase database;

    private static SQLiteDatabase cachedDatabase;

    /**
     * Result of the last updateTransactionValidationDetails write: the new row id (or -1 on a
     * failed insert) after an insert, or the number of changed rows after an update; it is only
     * logged.
     */
    private long detailsRowId;

    public static final boolean debug = false;

    /**
     * Constructor for MDatabaseHelper Class
     *
     * @param _context
     */
    private MDataBaseHelper(Context _context) {
        // With DATABASE_NAME the file lives in the app's databases directory; DATABASE_VERSION
        // decides whether onCreate or onUpgrade runs when that file is opened.
        super(_context, DATABASE_NAME, null, DATABASE_VERSION);
        // Opening here rather than lazily means table creation or upgrade happens during the first
        // getInstance call, and the static database field is set before getTableAsString or
        // getDatabasePath can read it without a parameter.
        database = getWritableDatabase();
        // Debug log
        TraceLogger.debug("Database Path" + database.getPath());
    }

    /**
     * Retrieves the instance of the database
     *
     * @param context Context of the calling activity
     * @return The Instance of the Database
     */
    protected static MDataBaseHelper getInstance(Context context) {
        // Only the first call builds the helper, so the context passed then is the one kept;
        // contexts given on later calls are ignored.
        if (null == instance) {
            instance = new MDataBaseHelper(context);
        }
        return instance;
    }

    /**
     * Reassigns the shared static reference from getWritableDatabase, which hands back the already
     * open database when there is one, and returns this so the call can be chained.
     */
    public MDataBaseHelper open() throws SQLException {
        database = getWritableDatabase();
        return this;
    }

    public SQLiteDatabase getDatabaseInstance() {
        // Same static handle that getDatabase returns; it is null only until the first instance
        // has been constructed.
        return MDataBaseHelper.database;
    }

    /**
     * Gets the database
     *
     * @return
     */
    protected SQLiteDatabase getDatabase() {
        return database;
    }

    /**
     * Command to retrieve the key value.
     *
     * @param db      Database Reference
     * @param keyType Type of the key to be retrieved
     * @return Cursor to the row of the key requested.
     */
    protected Cursor queryKeyValue(SQLiteDatabase db, String keyType) {
        // Selects just KEY_VALUE for the row whose type equals keyType; the type is a bound
        // argument, so any characters in it are matched literally.
        Cursor c = db.query(KEYS_TABLE, new String[]{KEY_VALUE}, KEY_TYPE + "=?", new String[]{keyType},
                null, null, null);
        if (c != null) {
            // Moves to the first row so callers can read column 0 directly; on an empty result
            // moveToFirst returns false and the cursor stays before the first row, which is why
            // getKeyValue checks the count first.
            c.moveToFirst();
        }
        return c;
    }

    /**
     * Command to insert the keys to the Database
     *
     * @param db       Database Reference
     * @param keyType  Type of the key
     * @param keyValue Value of the key
     */
    protected void insertKey(SQLiteDatabase db, String keyType, String keyValue) {
        // Debug log
        TraceLogger.debug("Database " + db);
        ContentValues value = new ContentValues();
        value.put(KEY_TYPE, keyType);
        value.put(KEY_VALUE, keyValue);
        // Plain insert: because KEY_TYPE is unique, inserting a type that already exists fails,
        // insert returns -1 and the stored value is left as it was. insertKeyReplace or
        // updateKeyValue change an existing key.
        db.insert(KEYS_TABLE, null, value);
    }


    /**
     * Command to insert the keys to the Database
     *
     * @param db       Database Reference
     * @param keyType  Type of the key
     * @param keyValue Value of the key
     */
    protected void upsertOfflineKey(SQLiteDatabase db, String keyType, String keyValue) {

        ContentValues value = new ContentValues();
        value.put(OFFLINE_KEY_DATA_TYPE, keyType);
        value.put(OFFLINE_KEY_DATA_VALUE, keyValue);

        // Tries an update first; rows is the number of matching rows changed, which is 0 when this
        // type has never been stored.
        int rows = db.update(OFFLINE_KEY_TABLE, value, OFFLINE_KEY_DATA_TYPE + "=?", new String[]{keyType});

        if (rows == 0) {
            // Reached only when no row had this type, so the unique constraint is not hit. For
            // example, the first call with type OfflineDes inserts a row, and a later call with a
            // new value updates that same row.
            db.insert(OFFLINE_KEY_TABLE, null, value);
        }
        TraceLogger.debug("Key inserted::::::Key: " + keyType);
    }

    /**
     * @param db
     * @param keyType
     * @param keyValue
     */
    protected void insertKeyReplace(SQLiteDatabase db, String keyType, String keyValue) {
        ContentValues value = new ContentValues();
        value.put(KEY_TYPE, keyType);
        value.put(KEY_VALUE, keyValue);
        // CONFLICT_REPLACE makes SQLite delete the existing row with this type and insert a new
        // one, so the value is overwritten and the row gets a new _id, where insertKey would fail
        // instead.
        db.insertWithOnConflict(KEYS_TABLE, null, value, SQLiteDatabase.CONFLICT_REPLACE);

        // Debug log
        TraceLogger.debug("Key inserted::::::Key: " + keyType);

    }

    /**
     * Command to update the keys in the Database
     *
     * @param db       Database Reference
     * @param keyType  Type of the key to be updated
     * @param keyValue Value of the key to be updated
     */
    protected void updateKeyValue(SQLiteDatabase db, String keyType, String keyValue) {
        ContentValues value = new ContentValues();
        value.put(KEY_VALUE, keyValue);
        // Changes only the value of an existing row; when no row has this type nothing is written
        // and no row is created.
        db.update(KEYS_TABLE, value, KEY_TYPE + "=?", new String[]{keyType});
    }

    /**
     * Command to retrieve the key value.
     *
     * @param db      Database Reference
     * @param keyType Type of the key to be retrieved
     * @return Value of the key
     */
    protected String getKeyValue(SQLiteDatabase db, String keyType) {
        String result = null;
        // queryKeyValue has already moved to the first row, so column 0 below is that row's
        // KEY_VALUE.
        Cursor c = queryKeyValue(db, keyType);
        // Returns null both when the type is absent and, through getString, when the stored value
        // is SQL NULL; the cursor is closed on both paths.
        if (c.getCount() < 1) {
            c.close();
            return null;
        } else {
            result = c.getString(0);
            c.close();
            return result;
        }
    }

    /**
     * Method called when the Database is created for the first time. It creates all the tables
     * mentioned in the Application.
     *
     * @param db DatabaseReference
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Every CREATE uses IF NOT EXISTS, so onCreate can run on a database that already has some
        // of these tables, as onUpgrade and delete do; existing tables keep their rows.
        db.execSQL(CREATE_KEYS_TABLE);
        db.execSQL(CREATE_MODULAR_JSON_TABLE);
        db.execSQL(CREATE_UPDATE_TC_TABLE);
        db.execSQL(CREATE_OFFLINE_DATA_TABLE);
        db.execSQL(CREATE_BHARAT_QR_TABLE);
        db.execSQL(CREATE_OFFLINE_KEY_TABLE);
        db.execSQL(CREATE_DETAILS_TABLE);
        TraceLogger.info("TABLE CREATED");

    }

    /**
     * Method called whenever there is an Upgrade. All the Tables are Dropped and Created back.
     *
     * @param db       Database Reference
     * @param oldV     Old Version of Database
     * @param newV     New Version of Database
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
        // Drops six tables and their data and then recreates them; DETAILS_TABLE is not dropped,
        // so its rows carry over. The drop happens on every upgrade, whatever oldV and newV are.
        db.execSQL("DROP TABLE IF EXISTS " + KEYS_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + UPDATE_TC_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + OFFLINE_DATA_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + BHARAT_QR_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + MODULAR_JSON_TABLE);
        db.execSQL("DROP TABLE IF EXISTS " + OFFLINE_KEY_TABLE);

        // Recreates the dropped tables; DETAILS_TABLE still exists and is skipped by IF NOT
        // EXISTS.
        onCreate(db);
    }

    /**
     * Method called to delete all the rows of KEYs_TABLE by dropping and recreating it
     *
     * @param db
     */
    public void delete(SQLiteDatabase db) {
        // Only KEYS_TABLE is dropped; onCreate then recreates it empty and leaves every other
        // table and its rows untouched.
        db.execSQL("DROP TABLE IF EXISTS " + KEYS_TABLE);
        onCreate(db);
    }

    protected void insertModularJson(SQLiteDatabase db, String stringData) {
        long rowId;
        ContentValues value = new ContentValues();
        value.put(MODULAR_RESPONSE_MESSAGE, stringData);
        try {
            // MODULAR_JSON_TABLE has no unique column besides the generated _id, so
            // CONFLICT_REPLACE never replaces anything and each call appends a new row; rowId is
            // the new id or -1 on failure.
            rowId = db.insertWithOnConflict(MODULAR_JSON_TABLE, null, value, SQLiteDatabase.CONFLICT_REPLACE);
            TraceLogger.debug("rowId=" + rowId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Cursor retrieveRecords(SQLiteDatabase db) {
        // Returns an open cursor over every row and column; the caller must close it, as
        // getModularJsonResponse does.
        return db.rawQuery("select * from " + MODULAR_JSON_TABLE, null);
    }


    protected String getModularJsonResponse(SQLiteDatabase db) {
        String result = "";
        Cursor cursor = retrieveRecords(db);
        // Walks all rows and overwrites result each time, so the message returned is from the last
        // row the cursor yields: with rows A, B and C stored it returns C's message, and with no
        // rows it returns the empty string.
        if (cursor.getCount() != 0) {
            if (cursor.moveToFirst()) {
                do {
                    result = cursor.getString(1);
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        return result;
    }

    /**
     * Inserts a Bharat QR record.
     *
     * @param db          Database Reference
     * @param amount      Amount
     * @param description Description
     * @param date        Date
     * @param reqType     Request type
     * @param billNo      Bill number
     * @return Row id of the inserted record
     */
    protected long insertBharatQr(SQLiteDatabase db, String amount, String description, String date, String reqType, String billNo) {
        long rowAffect;
        ContentValues cv = new ContentValues();
        cv.put(BHARAT_QR_AMOUNT, amount);
        cv.put(BHARAT_QR_DESCRIPTION, description);
        cv.put(BHARAT_QR_DATE, date);
        cv.put(BHARAT_QR_REQ_TYPE, reqType);
        cv.put(BHARAT_QR_BILL_NO, billNo);
        // insert returns the new row id, or -1 when the insert fails, and that value is returned
        // unchanged.
        rowAffect = db.insert(BHARAT_QR_TABLE, null, cv);
        TraceLogger.debug("insert value : " + rowAffect + " == " + amount + " == " + description + " == " + date + " == " + reqType + " == " + billNo);
        return rowAffect;
    }

    /**
     * Returns the Bharat QR records as a JSONArray.
     *
     * @param dbs Database Reference
     * @return JSONArray of Bharat QR records
     */
    protected JSONArray getBharatQrJsonArray(SQLiteDatabase dbs) {
        JSONArray jsonArray = new JSONArray();
        // Fetches every QR row; values are then read by position, 0 for _id through 5 for billNo.
        Cursor cursor = dbs.query(BHARAT_QR_TABLE, new String[]{"*"}, null, null, null, null, null);
        // Takes the first row outside the loop. Every column of each row must be non-NULL, because
        // toString is called on each getString result.
        if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
            try {
                jsonObject = new JSONObject();
                jsonObject.put("id", cursor.getString(0).toString());
                jsonObject.put(BHARAT_QR_AMOUNT, cursor.getString(1).toString());
                jsonObject.put(BHARAT_QR_DESCRIPTION, cursor.getString(2).toString());
                jsonObject.put(BHARAT_QR_DATE, cursor.getString(3).toString());
                jsonObject.put(BHARAT_QR_REQ_TYPE, cursor.getString(4).toString());
                jsonObject.put(BHARAT_QR_BILL_NO, cursor.getString(5).toString());
                jsonArray.put(jsonObject);
            } catch (org.json.JSONException e) {
                e.printStackTrace();
            }
        }
        // Continues from the row after the first: the loop runs getCount times but only getCount
        // minus one moveToNext calls succeed, so each row is added once. With three rows, row 1
        // comes from the block above, iterations 0 and 1 add rows 2 and 3, and iteration 2 finds
        // no next row and adds nothing.
        for (int i = 0; i < cursor.getCount(); i++) {
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    TraceLogger.debug("0::" + cursor.getString(0) +
                            "\n1::" + cursor.getString(1) +
                            "2:::" + cursor.getString(2) +
                            "3:::" + cursor.getString(3) +
                            "4:::" + cursor.getString(4) +
                            "5:::" + cursor.getString(5)
                    );
                    try {
                        jsonObject = new JSONObject();
                        jsonObject.put("id", cursor.getString(0).toString());
                        jsonObject.put(BHARAT_QR_AMOUNT, cursor.getString(1).toString());
                        jsonObject.put(BHARAT_QR_DESCRIPTION, cursor.getString(2).toString());
                        jsonObject.put(BHARAT_QR_DATE, cursor.getString(3).toString());
                        jsonObject.put(BHARAT_QR_REQ_TYPE, cursor.getString(4).toString());
                        jsonObject.put(BHARAT_QR_BILL_NO, cursor.getString(5).toString());

                    } catch (org.json.JSONException e) {
                        e.printStackTrace();
                    }
                    jsonArray.put(jsonObject);
                }
            }
        }
        // The cursor is closed after both passes; an empty table yields an empty array.
        cursor.close();
        return jsonArray;
    }

    /**
     * Scratch object shared by the JSON builders; each builder assigns a new JSONObject before
     * filling it, so objects already placed in an array or returned are not refilled by a later
     * call.
     */
    private JSONObject jsonObject;
    /**
     * Map returned by getUpdateTcData, getOfflineData and getOfflineRecordById; each of them
     * assigns a new HashMap first, so a map handed out earlier is not changed by a later call.
     */
    private HashMap<String, String> resultMap;


    public int getBharatQRTableRowCount(SQLiteDatabase db) {
        // Counts rows by running a full select and taking the cursor's row count, so every row is
        // counted whatever its contents.
        String countQuery = "SELECT  * FROM " + BHARAT_QR_TABLE;
        Cursor cursor = db.rawQuery(countQuery, null);
        int cnt = cursor.getCount();
        cursor.close();
        return cnt;
    }

    protected void deleteBharatQrRecord(SQLiteDatabase db, int recordId) {
        try {
            // The select only decides whether a delete is attempted: on an empty table it is
            // skipped. The queryNumEntries result on the next line is discarded.
            Cursor cursor = db.rawQuery("SELECT  * FROM " + BHARAT_QR_TABLE, null);
            DatabaseUtils.queryNumEntries(db, BHARAT_QR_TABLE);
            int deletedRows;
            if (cursor.getCount() > 0) {
                // recordId is an int, so concatenating it gives a numeric where clause such as
                // _id=7; deletedRows is 0 when no row has that id. Exceptions are caught below and
                // only logged, so callers get no signal of failure.
                deletedRows = db.delete(BHARAT_QR_TABLE, "_id" + "=" + recordId, null);
                TraceLogger.debug("_id:" + recordId + " deleteUpdateTcRecord: " + deletedRows);

            }
            cursor.close();
        } catch (Exception ex) {
            TraceLogger.debug("Exception Message: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Method to insert the details of the App Update. It inserts the URL, requestDetails,
     * Device Id and image in to the SQLite Database.
     *
     * @param db             Database Reference
     * @param url            URL of the Server
     * @param requestMessage Details of the Update
     * @param deviceId       Device ID
     */
    protected void insertUpdateTcData(SQLiteDatabase db, String url, String requestMessage,
                                      String deviceId, String image) {

        ContentValues cv = new ContentValues();
        cv.put(UPDATE_TC_URL, url);
        cv.put(UPDATE_TC_REQUEST_MESSAGE, requestMessage);
        cv.put(UPDATE_TC_DEVICE_ID, deviceId);
        cv.put(UPDATE_TC_IMAGE, image);
        // Each call adds a new row and nothing here removes older ones, so getUpdateTcData, which
        // reads only the first row returned, keeps returning that same row until
        // deleteUpdateTcRecord removes it.
        db.insert(UPDATE_TC_TABLE, null, cv);
    }

    /**
     * Method to retrieve Details regarding the App Update. The data is stored in a HashMap
     * and then returned.
     *
     * @param db Database Reference
     * @return HashMap of data regarding to URL, REQuest Details, Device Id and image
     */
    protected HashMap<String, String> getUpdateTcData(SQLiteDatabase db) {
        resultMap = new HashMap<String, String>();
        // Reads only the first row the query yields; values go into the map by position, id from
        // _id at 0 through image at 4.
        Cursor cursor = db.query(UPDATE_TC_TABLE, new String[]{"*"}, null, null, null, null, null);
        // With no rows the map stays empty, and every get on it returns null, including those in
        // the log line below.
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {

                resultMap.put("id", cursor.getString(0));
                resultMap.put(UPDATE_TC_URL, cursor.getString(1));
                resultMap.put(UPDATE_TC_REQUEST_MESSAGE, cursor.getString(2));
                resultMap.put(UPDATE_TC_DEVICE_ID, cursor.getString(3));
                resultMap.put(UPDATE_TC_IMAGE, cursor.getString(4));
            }
        }
        cursor.close();
        TraceLogger.debug("Reterived data: requestMessage: " + resultMap.get(UPDATE_TC_REQUEST_MESSAGE) + "deviceId: " + resultMap.get(UPDATE_TC_DEVICE_ID) + " image: " + resultMap.get(UPDATE_TC_IMAGE));
        return resultMap;
    }

    /**
     * Method to retrieve Details regarding the Offline Transaction. The data is stored in a HashMap
     * and then returned.
     *
     * @param db Database Reference
     * @return HashMap of data regarding to URL, REQuest Details, Counter and Device Id
     */
    protected HashMap<String, String> getOfflineData(SQLiteDatabase db, String position) {
        resultMap = new HashMap<String, String>();
        // This first cursor is closed without being read and has no effect on the result.
        db.query(OFFLINE_DATA_TABLE, new String[]{"*"}, null, null, null, null, null).close();
        Cursor cursor = db.query(OFFLINE_DATA_TABLE, new String[]{"*"}, null, null, null, null, null);
        if (cursor != null && cursor.getCount() > 0) {
            // position is a zero-based row index into the unordered result, given as text: "0"
            // reads the first row. A non-numeric value throws NumberFormatException to the caller,
            // and an index at or past the row count makes moveToPosition return false and leaves
            // the map empty.
            if (cursor.moveToPosition(Integer.parseInt(position))) {

                // Only indexes 0 to 14 are copied, so mid, tid, cardCategory and transactionData
                // are not in this map.
                resultMap.put("id", cursor.getString(0));
                resultMap.put(OFFLINE_USERNAME, cursor.getString(1));
                resultMap.put(OFFLINE_URL, cursor.getString(2));
                resultMap.put(OFFLINE_REQUEST_MESSAGE, cursor.getString(3));
                resultMap.put(OFFLINE_DEVICE_ID, cursor.getString(4));
                resultMap.put(OFFLINE_STATUS, cursor.getString(5));
                resultMap.put(OFFLINE_USER_ID, cursor.getString(6));
                resultMap.put(OFFLINE_TXN_COUNTER, cursor.getString(7));
                resultMap.put(OFFLINE_AMOUNT, cursor.getString(8));
                resultMap.put(OFFLINE_CARD_NUMBER, cursor.getString(9));
                resultMap.put(OFFLINE_DATE_TIME, cursor.getString(10));
                resultMap.put(OFFLINE_BATCH_NUMBER, cursor.getString(11));
                resultMap.put(OFFLINE_BILL_NUMBER, cursor.getString(12));
                resultMap.put(OFFLINE_TRANSACTION_TYPE, cursor.getString(13));
                resultMap.put(OFFLINE_CARD_TYPE, cursor.getString(14));
            }
        }
        cursor.close();
        TraceLogger.debug("Reterived data: requestMessage: " + resultMap.get(OFFLINE_REQUEST_MESSAGE) + "deviceId: " + resultMap.get(OFFLINE_DEVICE_ID) + " status: " + resultMap.get(OFFLINE_STATUS));
        return resultMap;
    }

    /**
     * Method to insert the details of the Offline Transaction. It inserts the Username, URL, requestDetails
     * and the transaction details in to the SQLite Database.
     *
     * @param db             Database Reference
     * @param username       Offline Username
     * @param url            URL of the Server
     * @param requestMessage Details of the Update
     * @param deviceId       Device ID
     * @param status         Status
     * @param userId         User Id of the USer
     * @param txnCounter     Counter of the transaction
     * @param amount         Amount
     * @param cardNumber     Card Number
     * @param dateTime       Date and Time
     * @param batchNumber    Batch Number
     * @param billNumber     Bill Number
     * @param transactionType Txn Type
     * @param cardType Card Type
     */
    protected long insertOfflineData(SQLiteDatabase db, String username, String url, String requestMessage, String deviceId, String status, String userId,
                                     String txnCounter, String amount, String cardNumber, String dateTime, String batchNumber, String billNumber,
                                     String transactionType, String cardType, String mId, String tId, String cardCategory, String transactionData) {
        long rowAffect;
        TraceLogger.debug("REQUEST MSG::::::::::" + requestMessage);

        ContentValues cv = new ContentValues();
        cv.put(OFFLINE_USERNAME, username);
        cv.put(OFFLINE_URL, url);
        cv.put(OFFLINE_REQUEST_MESSAGE, requestMessage);
        cv.put(OFFLINE_DEVICE_ID, deviceId);
        cv.put(OFFLINE_STATUS, status);
        cv.put(OFFLINE_USER_ID, userId);
        cv.put(OFFLINE_TXN_COUNTER, txnCounter);
        cv.put(OFFLINE_AMOUNT, amount);
        cv.put(OFFLINE_CARD_NUMBER, cardNumber);
        cv.put(OFFLINE_DATE_TIME, dateTime);
        cv.put(OFFLINE_BATCH_NUMBER, batchNumber);
        cv.put(OFFLINE_BILL_NUMBER, billNumber);
        cv.put(OFFLINE_TRANSACTION_TYPE, transactionType);
        cv.put(OFFLINE_CARD_TYPE, cardType);
        cv.put(OFFLINE_MID,mId);
        cv.put(OFFLINE_TID,tId);
        cv.put(OFFLINE_CARD_CATEGORY,cardCategory);
        cv.put(OFFLINE_TRANSACTION_DATA,transactionData);
        // Returns the new row id or -1 on failure. The status is stored as given, and the row is
        // counted by getOFFLINETableRowCount only when it is exactly OFFLINE.
        rowAffect = db.insert(OFFLINE_DATA_TABLE, null, cv);
        TraceLogger.debug("Insert Query for OFFLINE data ID: " + rowAffect);
        // getOFFLINETableRowCount runs another full query here only to log how many rows are in
        // OFFLINE status.
        TraceLogger.debug("Inserted Data: requestMessage: " + requestMessage + " deviceId: " + deviceId + "\n-----------" + getOFFLINETableRowCount(db));

        return rowAffect;
    }


    /**
     * Returns the Records of particular User
     *
     * @param db            : Database Reference
     * @param loggedInUser: LoggedIn User
     * @return JSONArray of Offline Transactions
     */
    protected JSONArray getUserOfflineRecords(SQLiteDatabase db, String loggedInUser) {
        TraceLogger.debug("LoggendIn User::::::::" + loggedInUser);
        JSONArray jsonArray = new JSONArray();
        // Filters on username through a bound argument and orders by txnCounter; the column is
        // VARCHAR, so the order is textual and counters 9 and 10 come out as 10 then 9.
        String selectQuery = "SELECT * FROM " + OFFLINE_DATA_TABLE + " WHERE "
                + OFFLINE_USERNAME + " = ? ORDER BY " + OFFLINE_TXN_COUNTER + " ASC;";

        TraceLogger.debug("Select Query Internal Database" + selectQuery);

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(loggedInUser)});
        TraceLogger.debug("Cursur Count" + cursor.getCount());
        assert cursor != null;
        // Loops getCount times, moving one row per iteration, and appends one object per row with
        // keys named after the columns. All 19 columns must be non-NULL, since toString is called
        // on every value.
        for (int i = 0; i < cursor.getCount(); i++) {
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    TraceLogger.debug("0::" + cursor.getString(0) + "\n1::"
                            + cursor.getString(1) + "2:::"
                            + cursor.getString(2) + " 3:::" + cursor.getString(3) + "4:::"
                            + cursor.getString(4)
                    );
                    try {
                        jsonObject = new JSONObject();
                        jsonObject.put("id", cursor.getString(0).toString());
                        jsonObject.put("username", cursor.getString(1).toString());
                        jsonObject.put("url", cursor.getString(2).toString());
                        jsonObject.put("requestMessage", cursor.getString(3).toString());
                        jsonObject.put("deviceId", cursor.getString(4).toString());
                        jsonObject.put("status", cursor.getString(5).toString());
                        jsonObject.put("userId", cursor.getString(6).toString());
                        jsonObject.put("txnCounter", cursor.getString(7).toString());
                        jsonObject.put("amount", cursor.getString(8).toString());
                        jsonObject.put("cardNumber", cursor.getString(9).toString());
                        jsonObject.put("dateTime", cursor.getString(10).toString());
                        jsonObject.put("batchNumber", cursor.getString(11).toString());
                        jsonObject.put("billNumber", cursor.getString(12).toString());
                        jsonObject.put("transactionType", cursor.getString(13).toString());
                        jsonObject.put("cardType", cursor.getString(14).toString());
                        jsonObject.put("mid",cursor.getString(15).toString());
                        jsonObject.put("tid",cursor.getString(16).toString());
                        jsonObject.put("cardCategory",cursor.getString(17).toString());
                        jsonObject.put("transactionData",cursor.getString(18).toString());

                    } catch (org.json.JSONException e) {
                        e.printStackTrace();
                    }
                }
                jsonArray.put(jsonObject);
            }
        }

        cursor.close();
        TraceLogger.debug("REquest Array::" + jsonArray);
        return jsonArray;
    }

    /**
     * Returns the Records of particular User
     *
     * @param db            : Database Reference
     * @param loggedInUser: LoggedIn User
     * @return JSONArray of Offline Transactions
     */
    protected JSONArray getUserOfflineRecordsForRequest(SQLiteDatabase db, String loggedInUser) {
        TraceLogger.debug("LoggendIn User::::::::" + loggedInUser);
        JSONArray jsonArray = new JSONArray();
        // Same filter and textual txnCounter order as getUserOfflineRecords; statuses are not
        // filtered, so posted and failed rows are included.
        String selectQuery = "SELECT * FROM " + OFFLINE_DATA_TABLE + " WHERE "
                + OFFLINE_USERNAME + " = ? ORDER BY " + OFFLINE_TXN_COUNTER + " ASC;";

        TraceLogger.debug("Select Query " + selectQuery);

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(loggedInUser)});
        TraceLogger.debug("Cursur Count" + cursor.getCount());
        assert cursor != null;
        for (int i = 0; i < cursor.getCount(); i++) {
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    TraceLogger.debug("0::" + cursor.getString(0) + "\n1::"
                            + cursor.getString(1) + "2:::"
                            + cursor.getString(2) + "3:::" + cursor.getString(3) + "4:::"
                            + cursor.getString(4));

                    try {
                        // Builds a narrower object than getUserOfflineRecords: no id, username,
                        // url, requestMessage, deviceId, status, userId, and the txnCounter value
                        // is sent under the key UniqueRefId.
                        jsonObject = new JSONObject();

                        jsonObject.put("UniqueRefId", cursor.getString(7).toString());/*Counter Number*/
                        jsonObject.put("amount", cursor.getString(8).toString());/*amount*/
                        jsonObject.put("cardNumber", cursor.getString(9).toString());/*Card Number*/
                        jsonObject.put("dateTime", cursor.getString(10).toString());/*Date time*/
                        jsonObject.put("batchNumber", cursor.getString(11).toString());/*Batch Number*/
                        jsonObject.put("billNumber", cursor.getString(12).toString());/*Bill Number*/
                        jsonObject.put("transactionType", cursor.getString(13).toString());/*Transcation Type*/
                        jsonObject.put("cardType", cursor.getString(14).toString()); /*Card Type*/
                        jsonObject.put("mid",cursor.getString(15).toString());
                        jsonObject.put("tid",cursor.getString(16).toString());
                        jsonObject.put("cardCategory",cursor.getString(17).toString());
                        jsonObject.put("transactionData",cursor.getString(18).toString());

                    } catch (org.json.JSONException e) {
                        e.printStackTrace();
                    }
                }

                jsonArray.put(jsonObject);
            }
        }

        cursor.close();
        TraceLogger.debug("REquest Array::" + jsonArray);
        return jsonArray;
    }

    /**
     * Returns All the Records of Offline Table
     *
     * @param db Database Reference
     * @return JSONArray of Offline Transactions
     */
    protected JSONArray getAllOfflineRecords(SQLiteDatabase db) {
        JSONArray jsonArray = new JSONArray();
        // Same per-row conversion as getUserOfflineRecords but with no username or status filter,
        // so rows of every user come back in text order of txnCounter.
        String selectQuery = "SELECT * FROM " + OFFLINE_DATA_TABLE + " ORDER BY " + OFFLINE_TXN_COUNTER + " ASC;";

        TraceLogger.debug("Select Query" + selectQuery);

        Cursor cursor = db.rawQuery(selectQuery, null);
        TraceLogger.debug("Cursur Count" + cursor.getCount());
        assert cursor != null;
        for (int i = 0; i < cursor.getCount(); i++) {
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    TraceLogger.debug("0::" + cursor.getString(0) + "\n1::"
                            + cursor.getString(1) + "2:::"
                            + cursor.getString(2) + "3:::" + cursor.getString(3) + "4:::"
                            + cursor.getString(4)
                    );
                    try {
                        jsonObject = new JSONObject();
                        jsonObject.put("id", cursor.getString(0).toString());
                        jsonObject.put("username", cursor.getString(1).toString());
                        jsonObject.put("url", cursor.getString(2).toString());
                        jsonObject.put("requestMessage", cursor.getString(3).toString());
                        jsonObject.put("deviceId", cursor.getString(4).toString());
                        jsonObject.put("status", cursor.getString(5).toString());
                        jsonObject.put("userId", cursor.getString(6).toString());
                        jsonObject.put("txnCounter", cursor.getString(7).toString());
                        jsonObject.put("amount", cursor.getString(8).toString());
                        jsonObject.put("cardNumber", cursor.getString(9).toString());
                        jsonObject.put("dateTime", cursor.getString(10).toString());
                        jsonObject.put("batchNumber", cursor.getString(11).toString());
                        jsonObject.put("billNumber", cursor.getString(12).toString());
                        jsonObject.put("transactionType", cursor.getString(13).toString());
                        jsonObject.put("cardType", cursor.getString(14).toString());
                        jsonObject.put("mid",cursor.getString(15).toString());
                        jsonObject.put("tid",cursor.getString(16).toString());
                        jsonObject.put("cardCategory",cursor.getString(17).toString());
                        jsonObject.put("transactionData",cursor.getString(18).toString());

                    } catch (org.json.JSONException e) {
                        e.printStackTrace();
                    }
                }


                jsonArray.put(jsonObject);
            }
        }

        cursor.close();
        return jsonArray;
    }

    public int getTotalLoggedInUsersCount(SQLiteDatabase db) {
        // SELECT DISTINCT yields one row per different username, so the count is the number of
        // users with any stored offline row; rows with a NULL username together count as one.
        String countQuery = "SELECT DISTINCT " + OFFLINE_USERNAME + " FROM " + OFFLINE_DATA_TABLE;
        Cursor cursor = db.rawQuery(countQuery, null);
        int cnt = cursor.getCount();
        cursor.close();
        return cnt;
    }

    public String getTotalLoggedInUsers(SQLiteDatabase db) {
        String countQuery = "SELECT DISTINCT " + OFFLINE_USERNAME + " FROM " + OFFLINE_DATA_TABLE;
        Cursor cursor = db.rawQuery(countQuery, null);
        String user = "";
        // Joins the distinct usernames, each followed by a space: users u1 and u2 give "u1 u2 "
        // with a trailing space, no rows give the empty string, and a NULL username appears as the
        // text null.
        for (int i = 0; i < cursor.getCount(); i++) {
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    user += cursor.getString(0) + " ";
                }
            }
        }
        cursor.close();
        return user;
    }

    public int getTableRowCount(SQLiteDatabase db, String tableName) {
        // tableName is concatenated into the SQL, so it must be one of the table name constants;
        // the count comes from loading every row.
        String countQuery = "SELECT  * FROM " + tableName;
        Cursor cursor = db.rawQuery(countQuery, null);
        int cnt = cursor.getCount();
        cursor.close();
        return cnt;
    }

    public int getOFFLINETableRowCount(SQLiteDatabase db) {
        // Counts rows whose status is exactly OFFLINE, across all users; OFFLINE_FAILED and POSTED
        // rows are left out until resetFailedOfflineStatus turns failed rows back to OFFLINE.
        String countQuery = "SELECT  * FROM " + OFFLINE_DATA_TABLE + " WHERE " + OFFLINE_STATUS + " = '" + "OFFLINE" + "';";
        Cursor cursor = db.rawQuery(countQuery, null);
        int cnt = cursor.getCount();
        TraceLogger.debug("Offline ROW Count" + cnt);
        cursor.close();
        return cnt;
    }

    /**
     * Returns the count of OFFLINE status Records of particular User
     *
     * @param db            : Database Reference
     * @param loggedInUser: LoggedIn User
     * @return Count of Offline Transactions
     */
    protected int getUserOfflineCount(SQLiteDatabase db, String loggedInUser) {
        // Same exact OFFLINE status filter as getOFFLINETableRowCount, restricted to one bound
        // username; the ORDER BY does not change the count.
        String countQuery = "SELECT * FROM " + OFFLINE_DATA_TABLE + " WHERE "
                + OFFLINE_USERNAME + " = ?"
                + " AND " + OFFLINE_STATUS + " = '" + "OFFLINE" + "' ORDER BY " + OFFLINE_TXN_COUNTER + " ASC;";
        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(loggedInUser)});
        int cnt = cursor.getCount();
        TraceLogger.debug("Offline ROW Count" + cnt);
        cursor.close();
        return cnt;
    }


    protected void deleteUpdateTcRecord(SQLiteDatabase db, int recordId) {
        try {

            // As in deleteBharatQrRecord, the select only skips the delete on an empty table, and
            // the queryNumEntries result is discarded.
            Cursor cursor = db.rawQuery("SELECT  * FROM " + UPDATE_TC_TABLE, null);
            DatabaseUtils.queryNumEntries(db, UPDATE_TC_TABLE);
            int deletedRows;
            if (cursor.getCount() > 0) {
                deletedRows = db.delete(UPDATE_TC_TABLE, "_id" + "=" + recordId, null);
                TraceLogger.debug("_id:" + recordId + " deleteUpdateTcRecord: " + deletedRows);
            }
            cursor.close();
        } catch (Exception ex) {
            TraceLogger.debug("Exception Message: " + ex.getMessage());
            ex.printStackTrace();
        }
    }


    /**
     * @param db
     * @param txnCounter
     */
    protected void deleteOfflineRecordByTxn(SQLiteDatabase db, String txnCounter) {
        try {
            Cursor cursor = db.rawQuery("SELECT  * FROM " + OFFLINE_DATA_TABLE, null);
            DatabaseUtils.queryNumEntries(db, OFFLINE_DATA_TABLE);

            int deletedRows;

            if (cursor.getCount() > 0) {

                // Deletes every row with this counter for all users, not just one; the counter is
                // bound as an argument, and nothing is deleted when the table is empty.
                deletedRows = db.delete(OFFLINE_DATA_TABLE, OFFLINE_TXN_COUNTER + " = ?", new String[]{String.valueOf(txnCounter)});
                TraceLogger.debug("txnCounter:" + txnCounter + " deleteUpdateTcRecord: " + deletedRows);
            }
            cursor.close();
        } catch (Exception ex) {
            TraceLogger.debug("Exception Message: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Method to retrieve Details regarding the Offline Transaction. The data is stored in a HashMap
     * and then returned.
     *
     * @param db Database Reference
     * @return HashMap of data regarding to URL, REQuest Details, Counter and Device Id
     */
    protected HashMap<String, String> getOfflineRecordById(SQLiteDatabase db) {
        resultMap = new HashMap<String, String>();
        // This cursor is closed unread; the result comes from the second query.
        Cursor cursor = db.query(OFFLINE_DATA_TABLE, new String[]{"*"}, null, null, null, null, null);
        cursor.close();
        // Selects the row with the highest _id, which with AUTOINCREMENT is the most recently
        // inserted offline row, and only five columns: _id, url, requestMessage, deviceId and
        // status. No rows leaves the map empty.
        cursor = db.rawQuery("SELECT _id, " + OFFLINE_URL + ", " + OFFLINE_REQUEST_MESSAGE + ", " + OFFLINE_DEVICE_ID + ", " + OFFLINE_STATUS
                + " FROM " + OFFLINE_DATA_TABLE + " WHERE _id = (SELECT MAX(_id) FROM " + OFFLINE_DATA_TABLE + ")", null);
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {

                resultMap.put("id", cursor.getString(0));
                resultMap.put(OFFLINE_URL, cursor.getString(1));
                resultMap.put(OFFLINE_REQUEST_MESSAGE, cursor.getString(2));
                resultMap.put(OFFLINE_DEVICE_ID, cursor.getString(3));
                resultMap.put(OFFLINE_STATUS, cursor.getString(4));
            }
        }
        cursor.close();
        TraceLogger.debug("Reterived data: requestMessage: " + resultMap.get(OFFLINE_REQUEST_MESSAGE) + "deviceId: " + resultMap.get(OFFLINE_DEVICE_ID) + " status: " + resultMap.get(OFFLINE_STATUS));
        return resultMap;
    }


    public boolean importDatabase(String dbPath) throws IOException {

        // Closes the helper's database so this helper is not using the file while it is
        // overwritten; the path of the current file then comes from getDatabasePath.
        close();
        TraceLogger.debug("Internal DB is currupt.......");

        File newDb = new File(dbPath);
        File oldDb = new File(getDatabasePath());
        newDb.setExecutable(true);
        oldDb.setExecutable(true);
        // When dbPath does not name an existing file nothing is copied and false is returned, and
        // the helper's database stays closed until open or another getWritableDatabase call
        // reopens it.
        if (newDb.exists()) {
            // Copy the given database over the current one and reopen it
            StreamUtil.copy(new FileInputStream(newDb), new FileOutputStream(oldDb));
            // Reopening after the copy runs the helper's version check on the copied file, so a
            // copy with an older schema version goes through onUpgrade and loses the tables it
            // drops; the new handle replaces the static reference.
            database = getWritableDatabase();
            return true;
        } else {
            return false;
        }


    }

    public String getDatabasePath() {
        // Reads the path from the static handle, so an instance must have been constructed before
        // this is called.
        return database.getPath();
    }



    /**
     * @param db
     * @param loggedInUser
     * @return
     */
    public int getSelectedOFFLINETableRowCount(SQLiteDatabase db, String loggedInUser) {
        // Counts every row for this username whatever its status, unlike getUserOfflineCount,
        // which counts only OFFLINE rows.
        String countQuery = "SELECT * FROM " + OFFLINE_DATA_TABLE + " WHERE " + OFFLINE_USERNAME + " = ?;";
        Cursor cursor = db.rawQuery(countQuery, new String[]{String.valueOf(loggedInUser)});
        int cnt = cursor.getCount();
        cursor.close();
        return cnt;
    }


    /**
     * @param db
     */
    protected void deleteAllOfflineRecords(SQLiteDatabase db) {
        try {
            Cursor cursor = db.rawQuery("DELETE FROM " + OFFLINE_DATA_TABLE, null);

            int deletedRows;
            // Removes every row of the offline table for all users and statuses; exceptions are
            // logged and swallowed, so the caller cannot tell whether rows were removed.
            deletedRows = db.delete(OFFLINE_DATA_TABLE, null, null);
            TraceLogger.debug("Present Rows After Deleting records from internal database: " + deletedRows);

            cursor.close();
        } catch (Exception ex) {
            TraceLogger.debug("Exception Message: " + ex.getMessage());
            ex.printStackTrace();
        }
    }


    public int getKeysTableRowCount(SQLiteDatabase db) {
        int cnt = 0;
        String countQuery = "SELECT  * FROM " + KEYS_TABLE;
        Cursor cursor = db.rawQuery(countQuery, null);
        cnt = cursor.getCount();
        cursor.close();
        return cnt;
    }

    public boolean isOfflineKeyAvailable(SQLiteDatabase db) {
        boolean keyPresent = false;
        try {

            // Looks for a row whose type is the literal offlineKey, the value of OFFLINE_KEY. The
            // result is true when such a row exists even if its value is empty or NULL, and false
            // when it is absent or on any exception.
            String query = "SELECT " + OFFLINE_KEY_DATA_VALUE + " FROM " + OFFLINE_KEY_TABLE + " WHERE " + OFFLINE_KEY_DATA_TYPE + " = 'offlineKey'" + ";";

            Cursor cursor = db.rawQuery(query, null);

            if (cursor != null && cursor.getCount() > 0) {
                keyPresent = true;
            }
            cursor.close();
        } catch (Exception ex) {
            TraceLogger.debug(" isOfflineKeyAvailable Exception Message: " + ex.getMessage());
            ex.printStackTrace();
        }
        return keyPresent;
    }


    public void updateTransactionValidationDetails(SQLiteDatabase db, String time, String amount, String cardNumber) {
        ContentValues cv = new ContentValues();
        cv.put(DETAILS_TIME, time);
        cv.put(DETAILS_AMOUNT, amount);
        cv.put(DETAILS_CARD_NO, cardNumber);
        // Keeps the details table at one row: the first call inserts and later calls update row
        // _id 1. For example, two calls on a fresh table insert row 1 and then overwrite its time,
        // amount and cardNo. The update relies on that row having _id 1, as it does after an
        // insert into a newly created table.
        if (getTableRowCount(db, DETAILS_TABLE) == 0)
            detailsRowId = db.insert(DETAILS_TABLE, null, cv);
        else
            detailsRowId = db.update(DETAILS_TABLE, cv, "_id=1", null);
        TraceLogger.debug(detailsRowId + "--Inserted Data: time: " + time + " amount: " + amount + " cardNumber: " + cardNumber);
        TraceLogger.debug("After data insert total values are::::::" + getTableRowCount(db, DETAILS_TABLE));
    }


    public ArrayList<String> fetchDetails() {
        ArrayList<String> recordsList = new ArrayList<String>();
        // Uses its own readable handle from the helper instead of a database parameter; the helper
        // hands back the already open database when there is one.
        SQLiteDatabase db = this.getReadableDatabase();

        // Select All Query
        String selectQuery = "SELECT  * FROM " + DETAILS_TABLE;

        Cursor cursor = db.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            // Builds a flat list with three entries per row in the order time, amount, card
            // number; with the single row kept by updateTransactionValidationDetails the list has
            // either no entries or exactly three. Column indexes are looked up by name.
            do {
                recordsList.add(cursor.getString(cursor.getColumnIndex(DETAILS_TIME)));
                recordsList.add(cursor.getString(cursor.getColumnIndex(DETAILS_AMOUNT)));
                recordsList.add(cursor.getString(cursor.getColumnIndex(DETAILS_CARD_NO)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return recordsList;
    }


    /**
     * Method to update the OFFLINE Transaction Status to OFFLINE_FAILED for Retry Button in case of
     * Failure
     *
     * @param db Database Reference
     */
    protected void markOfflineFailed(SQLiteDatabase db, String txnCounter) {
        TraceLogger.debug("Offline Failed Updated");

        // Sets OFFLINE_FAILED on every row with this counter, for any user, so those rows drop out
        // of the OFFLINE counts and of getOfflineRecordsSdCard until resetFailedOfflineStatus
        // runs.
        db.execSQL("UPDATE " + OFFLINE_DATA_TABLE + " SET " + OFFLINE_STATUS + " = 'OFFLINE_FAILED'" + " WHERE "
                + OFFLINE_TXN_COUNTER + " = ?", new Object[]{String.valueOf(txnCounter)});
    }


    /**
     * Marks the stored transaction with this counter as posted to the gateway.
     */
    protected void markSynced(SQLiteDatabase db, String txnCounter) {
        ContentValues cv = new ContentValues();
        cv.put(OFFLINE_STATUS, "POSTED");
        // Sets POSTED on the rows with this counter; resetFailedOfflineStatus never matches POSTED
        // rows, so they stay out of every query that filters on OFFLINE. A counter with no row
        // changes nothing.
        db.update(OFFLINE_DATA_TABLE, cv, OFFLINE_TXN_COUNTER + " = ?", new String[]{txnCounter});
    }

    /**
     * Method to reset the OFFLINE_FAILED Transaction Status back to OFFLINE
     *
     * @param db Database Reference
     */
    protected void resetFailedOfflineStatus(SQLiteDatabase db) {
        TraceLogger.debug("OFfline Status Updated");

        // Turns every OFFLINE_FAILED row, for all users, back to OFFLINE so it is counted and
        // exported again.
        db.execSQL("UPDATE " + OFFLINE_DATA_TABLE + " SET " + OFFLINE_STATUS + "='" + "OFFLINE" + "' WHERE " + OFFLINE_STATUS + " = 'OFFLINE_FAILED" + "'");
    }


    /**
     * Returns the Records of particular User
     *
     * @param db            : Database Reference
     * @param loggedInUser: LoggedIn User
     * @return JSONArray of Offline Transactions
     */
    protected JSONArray getOfflineRecordsSdCard(SQLiteDatabase db, String loggedInUser) {
        TraceLogger.debug("LoggendIn User::::::::" + loggedInUser);
        JSONArray jsonArray = new JSONArray();
        // Only this user's rows still in OFFLINE status, ordered by txnCounter as text.
        String selectQuery = "SELECT * FROM " + OFFLINE_DATA_TABLE + " WHERE "
                + OFFLINE_USERNAME + " = ? AND " + OFFLINE_STATUS + " = 'OFFLINE' ORDER BY " + OFFLINE_TXN_COUNTER + " ASC;";

        TraceLogger.debug("Select Query SD Card Database" + selectQuery);

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(loggedInUser)});
        TraceLogger.debug("Cursur Count" + cursor.getCount());
        if (cursor != null && cursor.getCount() > 0) {
            // Walks backwards from the last row, so the array comes out in descending counter
            // order: counters 1, 2 and 3 are returned as 3, 2, 1. moveToPrevious from the first
            // row leaves the cursor before the first row, which ends the loop.
            cursor.moveToLast();
            while (!cursor.isBeforeFirst()) {

                try {
                    TraceLogger.debug("0::" + cursor.getString(0) + "\n1::"
                            + cursor.getString(1) + "2:::"
                            + cursor.getString(2) + " 3:::" + cursor.getString(3) + "4:::"
                            + cursor.getString(4));

                    jsonObject = new JSONObject();
                    jsonObject.put("id", cursor.getString(0).toString());
                    jsonObject.put("username", cursor.getString(1).toString());
                    jsonObject.put("url", cursor.getString(2).toString());
                    jsonObject.put("requestMessage", cursor.getString(3).toString());
                    jsonObject.put("deviceId", cursor.getString(4).toString());
                    jsonObject.put("status", cursor.getString(5).toString());
                    jsonObject.put("userId", cursor.getString(6).toString());
                    jsonObject.put("txnCounter", cursor.getString(7).toString());
                    jsonObject.put("amount", cursor.getString(8).toString());
                    jsonObject.put("cardNumber", cursor.getString(9).toString());
                    jsonObject.put("dateTime", cursor.getString(10).toString());
                    jsonObject.put("batchNumber", cursor.getString(11).toString());
                    jsonObject.put("billNumber", cursor.getString(12).toString());
                    jsonObject.put("transactionType", cursor.getString(13).toString());
                    jsonObject.put("cardType", cursor.getString(14).toString());
                    jsonObject.put("mid",cursor.getString(15).toString());
                    jsonObject.put("tid",cursor.getString(16).toString());
                    jsonObject.put("cardCategory",cursor.getString(17).toString());
                    jsonObject.put("transactionData",cursor.getString(18).toString());

                } catch (org.json.JSONException e) {
                    e.printStackTrace();
                }
                jsonArray.put(jsonObject);
                cursor.moveToPrevious();
            }
        }

        cursor.close();
        return jsonArray;
    }


    /**
     * Returns the Record of particular User and transaction counter for retry
     *
     * @param db            : Database Reference
     * @param loggedInUser: LoggedIn User
     * @param txnCounter: Transaction counter
     * @return JSONObject of the Offline Transaction
     */
    protected JSONObject getOfflineRecordByTxn(SQLiteDatabase db, String loggedInUser, String txnCounter) {
        TraceLogger.debug("LoggendIn User::::::::" + loggedInUser);
        jsonObject = new JSONObject();
        // Username and counter are both bound arguments, so their values are matched literally.
        String selectQuery = "SELECT * FROM " + OFFLINE_DATA_TABLE + " WHERE "
                + OFFLINE_USERNAME + " = ? AND " + OFFLINE_TXN_COUNTER + " = ?;";

        TraceLogger.debug("Select Query Internal Database" + selectQuery);

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(loggedInUser), String.valueOf(txnCounter)});
        TraceLogger.debug("Cursur Count" + cursor.getCount());
        assert cursor != null;
        // The return inside the loop ends it after the first iteration, so only the first matching
        // row is converted; with no match the body never runs and an empty JSONObject is returned.
        for (int i = 0; i < cursor.getCount(); i++) {
            if (cursor != null) {
                if (cursor.moveToNext()) {
                    TraceLogger.debug("0::" + cursor.getString(0) + "\n1::"
                            + cursor.getString(1) + "2:::"
                            + cursor.getString(2) + " 3:::" + cursor.getString(3) + "4:::"
                            + cursor.getString(4)
                    );

                    try {
                        jsonObject.put("id", cursor.getString(0).toString());
                        jsonObject.put("username", cursor.getString(1).toString());
                        jsonObject.put("url", cursor.getString(2).toString());
                        jsonObject.put("requestMessage", cursor.getString(3).toString());
                        jsonObject.put("deviceId", cursor.getString(4).toString());
                        jsonObject.put("status", cursor.getString(5).toString());
                        jsonObject.put("userId", cursor.getString(6).toString());
                        jsonObject.put("txnCounter", cursor.getString(7).toString());
                        jsonObject.put("amount", cursor.getString(8).toString());
                        jsonObject.put("cardNumber", cursor.getString(9).toString());
                        jsonObject.put("dateTime", cursor.getString(10).toString());
                        jsonObject.put("batchNumber", cursor.getString(11).toString());
                        jsonObject.put("billNumber", cursor.getString(12).toString());
                        jsonObject.put("transactionType", cursor.getString(13).toString());
                        jsonObject.put("cardType", cursor.getString(14).toString());
                        jsonObject.put("mid",cursor.getString(15).toString());
                        jsonObject.put("tid",cursor.getString(16).toString());
                        jsonObject.put("cardCategory",cursor.getString(17).toString());
                        jsonObject.put("transactionData",cursor.getString(18).toString());

                    } catch (org.json.JSONException e) {
                        e.printStackTrace();
                    }
                }
                return jsonObject;
            }
        }
        cursor.close();
        return jsonObject;
    }

    /**
     * Method to delete Offline Batch Records except Previous BAtch and another current BAtch typed for VOID Transactions
     *
     * @param db           : Database Reference
     * @param batchNumber  : Current batch number
     * @param loggedInUser : LoggedIn User
     */
    protected void deleteOfflineBatch(SQLiteDatabase db, String batchNumber, String loggedInUser) {
        TraceLogger.debug("Delete Offline Batch data is called");
        try {
            // batchNumber must parse as an integer; otherwise the NumberFormatException is caught
            // below and nothing is deleted. previousBatch is one less, so batch 5 gives 4.
            int previousBatch = Integer.parseInt(batchNumber) - 1;
            Cursor cursor = db.rawQuery("SELECT  * FROM " + OFFLINE_DATA_TABLE, null);
            DatabaseUtils.queryNumEntries(db, OFFLINE_DATA_TABLE);

            int PreviousrRws;


            if (cursor.getCount() > 0) {

                // Deletes this user's VOID rows whose batch is neither the current nor the
                // previous one: with batch 5, VOID rows in batches 3 or 6 go, while batch 4 and 5
                // rows and all non-VOID rows stay. The batch numbers are concatenated into the
                // SQL, the username is bound.
                PreviousrRws = db.delete(OFFLINE_DATA_TABLE, OFFLINE_BATCH_NUMBER + " NOT IN (" + batchNumber + "," + previousBatch + ")" + " AND " + OFFLINE_TRANSACTION_TYPE + " = 'VOID'" + " AND " + OFFLINE_USERNAME + " = ?;", new String[]{String.valueOf(loggedInUser)});
                TraceLogger.debug("batchNumber:" + batchNumber + " PreviousRws: " + PreviousrRws);
            }
            cursor.close();
        } catch (Exception ex) {
            TraceLogger.debug("Exception Message: " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Returns the void data of particular User and transaction counter
     *
     * @param db            : Database Reference
     * @param txnCounter: Transaction counter
     * @param loggedInUser: LoggedIn User
     * @return JSONObject of the Offline Transaction
     */
    protected JSONObject getOfflineVoidData(SQLiteDatabase db, String txnCounter, String loggedInUser) {
        TraceLogger.debug("getOfflineVoidData txnCounter::::::::" + txnCounter);
        jsonObject = new JSONObject();
        // Same lookup as getOfflineRecordByTxn, with the bound arguments in counter-then-username
        // order to match the placeholders.
        String selectQuery = "SELECT * FROM " + OFFLINE_DATA_TABLE + " WHERE "
                + OFFLINE_TXN_COUNTER + " = ? AND " + OFFLINE_USERNAME + " = ?;";

        TraceLogger.debug("Select Query Internal Database" + selectQuery);

        Cursor cursor = db.rawQuery(selectQuery, new String[]{String.valueOf(txnCounter), String.valueOf(loggedInUser)});
        TraceLogger.debug("Cursur Count" + cursor.getCount());
        if (cursor != null) {
            // Converts only the first matching row into a subset of fields, leaving out id,
            // username, url, requestMessage, deviceId, status, userId, dateTime and billNumber;
            // with no match the object is returned empty.
            if (cursor.moveToNext()) {
                TraceLogger.debug("0::" + cursor.getString(0) + "\n1::"
                        + cursor.getString(1) + "2:::"
                        + cursor.getString(2) + " 3:::" + cursor.getString(3) + "4:::"
                        + cursor.getString(4)
                );

                try {
                    jsonObject.put("txnCounter", cursor.getString(7).toString());
                    jsonObject.put("amount", cursor.getString(8).toString());
                    jsonObject.put("cardNumber", cursor.getString(9).toString());
                    jsonObject.put("batchNumber", cursor.getString(11).toString());
                    jsonObject.put("transactionType", cursor.getString(13).toString());
                    jsonObject.put("cardType", cursor.getString(14).toString());
                    jsonObject.put("mid",cursor.getString(15).toString());
                    jsonObject.put("tid",cursor.getString(16).toString());
                    jsonObject.put("cardCategory",cursor.getString(17).toString());
                    jsonObject.put("transactionData",cursor.getString(18).toString());
                } catch (org.json.JSONException e) {
                    e.printStackTrace();
                }
            }
            return jsonObject;
        }

       return jsonObject;
    }

    /**
     * This method is used to get last stored BIN Version in the database.
     *
     * @param db Database reference
     * @return Bin Version Number
     */
    public int getOfflineBinVersion(SQLiteDatabase db) {
        int keyPresent = 0;
        try {

            // Reads the row whose type is the literal OfflineBinVersion, the value of
            // OFFLINE_BIN_VERSION.
            String query = "SELECT " + OFFLINE_KEY_DATA_VALUE + " FROM " + OFFLINE_KEY_TABLE + " WHERE " + OFFLINE_KEY_DATA_TYPE + " = 'OfflineBinVersion'" + ";";
            TraceLogger.debug("QUERY:::::::::::: " + query);

            Cursor cursor = db.rawQuery(query, null);
            TraceLogger.debug("Key Count:::::: " + cursor.getCount());


            if (cursor != null && cursor.moveToNext()) {
                int index = cursor.getColumnIndex(OFFLINE_KEY_DATA_VALUE);

                TraceLogger.debug("Column Index:::::::::::: " + index);
                String offlineKeyValue1 = cursor.getString(index).toString();

                String offlineKeyValue = cursor.getString(index).toString();


                TraceLogger.debug("Bin Version OFfline 1:::::::::" + offlineKeyValue1);
                TraceLogger.debug("Bin Version OFfline 2:::::::::" + offlineKeyValue);
                // Parses the stored text as an int: "12" gives 12 and an empty string gives 0. A
                // non-numeric value throws NumberFormatException, which the catch turns into 0
                // because keyPresent is still 0; a missing row, or a NULL value failing in
                // toString, also ends at 0.
                if (offlineKeyValue == null || offlineKeyValue.equals("")) {
                    keyPresent = 0;
                } else {
                    keyPresent = Integer.parseInt(offlineKeyValue);
                }
            } else {
                keyPresent = 0;
                TraceLogger.debug("Cursor value:::: " + cursor.toString());
            }
            cursor.close();
        } catch (Exception ex) {
            TraceLogger.debug("Exception Message: " + ex.getMessage());
            ex.printStackTrace();
        }
        return keyPresent;
    }


    public String getTableAsString() {
        TraceLogger.debug("getTableAsString called");
        // Dumps OFFLINE_KEY_TABLE through the static handle: a header line, then one "name: value"
        // line per column for each row and a blank line after each row, so a row (1, offlineKey,
        // v) adds the lines _id: 1, keyDataType: offlineKey and keyDataValue: v.
        String tableString = String.format("Table %s:\n", OFFLINE_KEY_TABLE);
        Cursor allRows = database.rawQuery("SELECT * FROM " + OFFLINE_KEY_TABLE, null);
        if (allRows.moveToFirst()) {
            String[] columnNames = allRows.getColumnNames();
            do {
                for (String name : columnNames) {
                    tableString += String.format("%s: %s\n", name,
                            allRows.getString(allRows.getColumnIndex(name)));
                }
                tableString += "\n";

            } while (allRows.moveToNext());
        }

        return tableString;
    }


    /**
     * @param db
     * @param keyType
     * @return
     */
    protected String getOfflineKeyValue(SQLiteDatabase db, String keyType) {
        String offlineKeyValue = "";
        try {
            // keyType is bound, so it is matched literally. Returns the stored text, or the empty
            // string when the type is absent, the value is empty, or an exception occurs; a NULL
            // value fails in toString before offlineKeyValue is assigned, so it also yields the
            // empty string.
            String query = "SELECT " + OFFLINE_KEY_DATA_VALUE + " FROM " + OFFLINE_KEY_TABLE + " WHERE " + OFFLINE_KEY_DATA_TYPE + " = ?;";
            TraceLogger.debug("Get Offline Key Query " + query);
            Cursor cursor = db.rawQuery(query, new String[]{String.valueOf(keyType)});

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToNext()) {
                offlineKeyValue = cursor.getString(0).toString();
                cursor.close();
                if (offlineKeyValue == null || offlineKeyValue.equals("")) {
                    return "";
                } else
                    return offlineKeyValue;
            }
            cursor.close();
            TraceLogger.debug("Offline Table key " + offlineKeyValue);
        } catch (Exception ex) {
            TraceLogger.debug("GET Offline Key Exception Message: " + ex.getMessage());
            ex.printStackTrace();
        }
        return offlineKeyValue;
    }

    /**
     * Command to update the Offline keys in the Database
     *
     * @param db       Database Reference
     * @param keyType  Type of the key to be updated
     * @param keyValue Value of the key to be updated
     */
    protected void updateOfflineKey(SQLiteDatabase db, String keyType, String keyValue) {
        ContentValues value = new ContentValues();
        value.put(OFFLINE_KEY_DATA_VALUE, keyValue);
        // Only updates an existing row; unlike upsertOfflineKey it never inserts, so a type
        // without a row stays absent and getOfflineKeyValue keeps returning the empty string for
        // it.
        db.update(OFFLINE_KEY_TABLE, value, OFFLINE_KEY_DATA_TYPE + "=?", new String[]{keyType});
    }


}
