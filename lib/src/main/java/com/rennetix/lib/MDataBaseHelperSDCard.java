/*
 * Keeps one SQLite database file at a caller-given storage path and wraps reads and writes on its
 * six tables: a key/value table, an offline key/value table, a table of stored JSON responses, a
 * queue of pending requests, a table of QR payment records and a table of transactions saved while
 * offline. getInstance builds the single helper, and its constructor opens the database into a
 * static field. Callers fetch that database from getDatabaseInstance or getKeysDatabase and pass
 * it into every other method, since each one takes the SQLiteDatabase as an argument. Offline rows
 * move between the status strings OFFLINE, OFFLINE_FAILED and POSTED through the mark and reset
 * methods, and the JSON readers return them ordered by txnCounter. importDatabase copies another
 * file over the database file and reopens it.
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
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MDataBaseHelperSDCard extends SQLiteOpenHelper {
	public static final boolean debug = false;
	
	private static final String TAG = MDataBaseHelperSDCard.class.getSimpleName();

	/**
	 * database name
	 */
	protected final static String DATABASE_NAME = "rennetixSDCardStorage.db";

	/**
	 * database version
	 */

	protected final static int DATABASE_VERSION = 9;

	/**
	 * KEYS TABLE variables
	 */

	protected static final String KEYS_TABLE = "Keys_Table";
	protected static final String KEYS_TABLE_OFFLINE = "Keys_Table_Offline";
	/**
	 * These column constants are used in ContentValues and where clauses, while the CREATE TABLE
	 * strings below spell the same names out literally, so renaming a constant without editing the
	 * matching create string makes inserts and queries target a column that does not exist.
	 */
	protected static final String KEY_TYPE = "keyType";
	protected static final String KEY_VALUE = "keyValue";
	protected static final String KEY_TYPE_PRIVATE = "private";
	protected static final String KEY_TYPE_PUBLIC = "public";
	protected static final String KEY_EXPONENT = "exponent";
	protected static final String KEY_TYPE_TEMP = "temp";
	protected static final String KEY_TYPE_DES = "des"; // des key
	protected static final String DEVICE_ID = "deviceId"; // deviceId
	protected static final String KEY_TYPE_PIN_SHA1 = "pinsha1"; // pinsha1key
	protected static final String KEY_TYPE_JSON = "json"; // json key
	protected static final String KEY_TYPE_BIN = "bin";
	protected static final String TRANS_ID = "transId";
	protected static final String LAST_TRANS_ID = "last_transId"; // last
																	// transId
	protected static final String LAST_OFFLINE_TRANS_COUNT = "last_OFFLINEtransCount";
	/**
	 * Modular Json table variables;
	 */

	protected static final String MODULAR_JSON_TABLE = "Modular_JSON_Table";
	/**
	 * The JSON table's only column besides _id, so getModularJsonResponse reads it as cursor
	 * column 1.
	 */
	protected static final String RESPONSE_MESSAGE = "responseMessage";

	/**
	 * The update queue table and the offline table each have their own url, requestMessage and
	 * deviceId columns, which is why the same literal names appear under two sets of constants.
	 */
	protected static final String UPDATE_TC_DATA_TABLE = "UpdateTcDataTable";
	protected static final String UPDATE_TC_URL = "url";
	protected static final String UPDATE_TC_REQUEST_MESSAGE = "requestMessage";
	protected static final String UPDATE_TC_DEVICE_ID = "deviceId";
	protected static final String IMAGE = "image";

	/**
	 * In CREATE_OFFLINE_DATA_TABLE these eighteen columns follow _id in this order, and the
	 * readers below fetch them by position 0 to 18, so adding or reordering a column shifts every
	 * getString index in those methods.
	 */
	protected static final String OFFLINE_DATA_TABLE = "OFFLINEDataTable";
	protected static final String USERNAME = "username";
	protected static final String OFFLINE_URL = "url";
	protected static final String OFFLINE_REQUEST_MESSAGE = "requestMessage";
	protected static final String OFFLINE_DEVICE_ID = "deviceId";
	protected static final String STATUS = "status";
	protected static final String USER_ID = "userId";
	protected static final String TXN_COUNTER = "txnCounter";
	protected static final String AMOUNT = "amount";
	protected static final String CARD_NUMBER = "cardNumber";
	protected static final String DATE_TIME = "dateTime";
	protected static final String BATCH_NUMBER = "batchNumber";
	protected static final String BILL_NUMBER = "billNumber";
	protected static final String TRANSACTION_TYPE = "transactionType";
	protected static final String CARD_TYPE = "cardType";
	protected static final String MID = "mid";
	protected static final String TID = "tid";
	protected static final String CARD_CATEGORY = "cardCategory";
	protected static final String TRANSACTION_DATA = "transactionData";

	/**
	 * Bharat vqr code table variables;
	 */

	protected static final String BHARAT_QR_TABLE = "BharatQRTable";
	/**
	 * After _id the QR table holds amount, description, date, reqType and billNo in this order,
	 * matching cursor indexes 1 to 5 in getBharatQrRecordsAsJson.
	 */
	protected static final String BHARAT_AMOUNT = "amount";
	protected static final String BHARAT_DESCRIPTION = "description";
	protected static final String BHARAT_DATE = "date";
	protected static final String BHARAT_REQ_TYPE = "reqType";
	private static final String BHARAT_BILL_NO = "billNo";
	/**
	 * The offline key table has no unique constraint on keyDataType, so one row per type is kept
	 * only because upsertOfflineKey updates before it inserts.
	 */
	protected static final String OFFLINE_KEY_TABLE = "OfflineKEYTable";
	protected static final String OFFLINE_KEY_DATA_TYPE = "keyDataType";
	protected static final String OFFLINE_KEY_DATA_VALUE = "keyDataValue";
	protected static final String OFFLINE_BIN_VERSION = "OfflineBinVersion";
	protected static final String OFFLINE_KEY = "offlineKey";
	protected static final String OFFLINE_KEY_TEMP = "offlineKeyTemp";
	protected static final String OFFLINE_DES = "OfflineDes";
	protected static final String OFFLINE_DEVICE_ID_KEY = "OfflineDeviceId";
	protected static final String OFFLINE_LAST_TRANS_ID = "Offline_last_transId";

	/**
	 * STATIC singleton instance
	 */

	private static MDataBaseHelperSDCard INSTANCE = null;
	/**
	 * Static, so every instance shares it; the constructor, open and importDatabase reassign it,
	 * and getDatabaseInstance, getKeysDatabase and getDatabasePath all read it, which means they
	 * need the constructor to have run first.
	 */
	private static SQLiteDatabase writableDatabase;
	private static SQLiteDatabase secondaryDatabase;

	/**
	 * create table strings
	 */

	private static final String CREATE_KEYS_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ KEYS_TABLE
			+ " (_id INTEGER PRIMARY KEY autoincrement, keyType VARCHAR unique, keyValue VARCHAR);";

	/**
	 * The JSON table has no unique column besides _id, so the CONFLICT_REPLACE insert in
	 * insertModularJson adds a new row rather than replacing one, and stored responses accumulate.
	 */
	private static final String CREATE_MODULAR_JSON_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ MODULAR_JSON_TABLE
			+ " (_id INTEGER PRIMARY KEY autoincrement, responseMessage VARCHAR);";

	private static final String CREATE_UPDATE_TC_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ UPDATE_TC_DATA_TABLE
			+ " (_id INTEGER PRIMARY KEY autoincrement, url VARCHAR, requestMessage VARCHAR, deviceId VARCHAR, image VARCHAR);";
	/**
	 * All columns are VARCHAR, so txnCounter, amount and batchNumber hold text and ORDER BY
	 * txnCounter compares them as strings: "10" sorts before "9".
	 */
	private static final String CREATE_OFFLINE_DATA_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ OFFLINE_DATA_TABLE
			+ " (_id INTEGER PRIMARY KEY autoincrement, username VARCHAR, url VARCHAR, requestMessage VARCHAR, deviceId VARCHAR, status VARCHAR,userId VARCHAR,txnCounter VARCHAR,amount VARCHAR,cardNumber VARCHAR,dateTime VARCHAR,batchNumber VARCHAR,billNumber VARCHAR,transactionType VARCHAR,cardType VARCHAR,mid VARCHAR,tid VARCHAR,cardCategory VARCHAR,transactionData VARCHAR);";
	private static final String CREATE_BHARAT_QR_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ BHARAT_QR_TABLE
			+ " (_id INTEGER PRIMARY KEY autoincrement, amount VARCHAR, description VARCHAR, date VARCHAR, reqType VARCHAR, billNo VARCHAR);";
	/**
	 * keyDataType is not declared unique here, unlike keyType in the keys table, so a plain insert
	 * would add duplicates.
	 */
	private static final String CREATE_OFFLINE_KEY_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ OFFLINE_KEY_TABLE
			+ " (_id INTEGER PRIMARY KEY autoincrement, keyDataType VARCHAR, keyDataValue VARCHAR);";

	/**
	 * Each map-returning getter replaces this with a new map, so a map handed out earlier keeps
	 * its contents after a later call.
	 */
	private HashMap<String, String> resultMap;

	/**
	 * Rebuilt as a fresh JSONObject for each row by the JSON readers before being put into the
	 * array.
	 */
	private JSONObject jsonObject;

	/**
	 * The file path is dbPath, then the folder RennetixDatabaseSDCard, then DATABASE_NAME, joined
	 * with doubled separators. For example, "/sdcard" gives
	 * "/sdcard//RennetixDatabaseSDCard//rennetixSDCardStorage.db". The database is opened here, so
	 * onCreate or onUpgrade runs during construction.
	 */
	private MDataBaseHelperSDCard(Context context, String dbPath) {
		super(context, dbPath + File.separator
				+ "/RennetixDatabaseSDCard/" + File.separator + DATABASE_NAME,
				null, DATABASE_VERSION);
		// SQLiteOpenHelper compares the file's stored version with DATABASE_VERSION 9; a new file
		// runs onCreate and a lower version runs onUpgrade, which drops and recreates every table,
		// so a version bump erases stored data.
		writableDatabase = this.getWritableDatabase();
		TraceLogger.debug("SD Card Database Path"
				+ writableDatabase.getPath());

	}

	/**
	 * Get singleton instance of the database helper class.
	 *
	 * @param context The context to access the database.
	 * @return The singleton instance of the database helper class.
	 */

	protected static MDataBaseHelperSDCard getInstance(Context context,
			String dbPath) {
		// Only the first call's context and dbPath take effect; later calls return the existing
		// helper even when they pass a different path.
		if (INSTANCE == null) {
			INSTANCE = new MDataBaseHelperSDCard(context, dbPath);
		}
		return INSTANCE;
	}

	/**
	 * Open the database in writable mode.
	 *
	 * @return This instance of database helper class.
	 * @throws SQLException
	 */
	public MDataBaseHelperSDCard open() throws SQLException {
		// Re-fetches the writable database into the shared static field, which reopens it after
		// close() has run, for example after a failed importDatabase.
		writableDatabase = this.getWritableDatabase();
		return this;
	}

	/**
	 * get the writable database instance
	 *
	 * @return
	 */

	public SQLiteDatabase getDatabaseInstance() {
		return writableDatabase;
	}

	/**
	 * Get the writable database to store keys in the database.
	 *
	 * @return The writable SQLite database to store keys.
	 */
	protected SQLiteDatabase getKeysDatabase() {
		// Returns the same static database object as getDatabaseInstance; both names lead to one
		// connection.
		return writableDatabase;
	}

	/**
	 * Function to get the keyValue for a keyType.
	 *
	 * @param db      The readable database that contains the keys table.
	 * @param keyType The type of key.
	 * @return The keyValue for the specified keyType.
	 */

	/* Return Cursor pointer */
	protected Cursor queryKeyValue(SQLiteDatabase db, String keyType) {
		Cursor cursor = null;
		String where = KEY_TYPE + "=?";
		// Only keyValue is selected, so column 0 of the returned cursor is the value; the caller
		// owns the cursor and must close it.
		cursor = db.query(KEYS_TABLE, new String[] { KEY_VALUE }, where,
				new String[] { keyType }, null, null, null);
		// moveToFirst leaves the cursor on the first match, or past the end when nothing matched,
		// so getKeyValue can read column 0 without moving it.
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * Function to insert keytype and keyvalue to key table.
	 *
	 * @param db       The writable databases that contains the keys table.
	 * @param keyType  The type of the key.
	 * @param keyValue The value of the key
	 */
	protected void insertKey(SQLiteDatabase db, String keyType, String keyValue) {

		TraceLogger.debug("Database " + db);

		ContentValues values = new ContentValues();

		values.put(KEY_TYPE, keyType);
		values.put(KEY_VALUE, keyValue);

		// keyType is unique, so inserting a type that is already stored fails;
		// SQLiteDatabase.insert reports that as -1 instead of throwing, the old value stays, and
		// the result is discarded here.
		db.insert(KEYS_TABLE, null, values);
	}

	/**
	 * Function to replace or insert keytype and keyvalue to key table.
	 *
	 * @param db       The writable databases that contains the keys table.
	 * @param keyType  The type of the key.
	 * @param keyValue The value of the key
	 */
	protected void insertOrReplaceKey(SQLiteDatabase db, String keyType,
			String keyValue) {

		ContentValues values = new ContentValues();
		values.put(KEY_TYPE, keyType);
		values.put(KEY_VALUE, keyValue);
		// CONFLICT_REPLACE removes the row holding the same unique keyType and inserts a new one,
		// so the value is replaced and the row gets a new _id.
		db.insertWithOnConflict(KEYS_TABLE, null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
	}
	
	/**
	 * Function to Insert for OFFLINE the key Data in database 
	 *
	 * @param db       The writable databases that contains the keys table.
	 * @param keyType  The type of the key.
	 * @param keyValue The value of the key
	 */
    protected void upsertOfflineKey(SQLiteDatabase db, String keyType, String keyValue) {

        ContentValues values = new ContentValues();
        values.put(OFFLINE_KEY_DATA_TYPE, keyType);
        values.put(OFFLINE_KEY_DATA_VALUE, keyValue);

        // Every row whose keyDataType matches is rewritten, and the insert below runs only when
        // none matched, so two calls with the same type leave one row.
        int rowsAffected = db.update(OFFLINE_KEY_TABLE, values, OFFLINE_KEY_DATA_TYPE + "=?", new String[]{keyType});

        // Insert if update affected no rows
        if (rowsAffected == 0) {
            db.insert(OFFLINE_KEY_TABLE, null, values);
        }
        TraceLogger.debug("Key inserted::::::Key: " + keyType);
    }

	/**
	 * Function to update keyValue in database
	 *
	 * @param db       The writable databases that contains the keys table.
	 * @param keyType  The type of key to be updated.
	 * @param keyValue The value of keyType to be updated.
	 */
	protected void updateKeyValue(SQLiteDatabase db, String keyType,
			String keyValue) {

		ContentValues values = new ContentValues();
		values.put(KEY_VALUE, keyValue);

		String where = KEY_TYPE + "=?";

		// Changes existing rows only; for a keyType not yet stored nothing is written and the zero
		// returned by update is dropped.
		db.update(KEYS_TABLE, values, where, new String[] { keyType });
	}

	/**
	 * Function to 'get' keyValue from keyTable.
	 *
	 * @param db      The Readable database that contains the keys table.
	 * @param keyType The type of key of which keyValue is required.
	 * @return
	 */

	protected String getKeyValue(SQLiteDatabase db, String keyType) {

		String key;
		Cursor cursor = queryKeyValue(db, keyType);

		// A type with no stored row gives count 0 and null; otherwise the first row's value is
		// read from the cursor that queryKeyValue already positioned.
		if (cursor.getCount() < 1) {
			cursor.close();
			return null;
		}

		key = cursor.getString(0);

		cursor.close();
		return key;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// IF NOT EXISTS lets delete and onUpgrade call this after dropping some or all tables
		// without failing on tables that are still present.
		db.execSQL(CREATE_KEYS_TABLE);
		db.execSQL(CREATE_MODULAR_JSON_TABLE);
		db.execSQL(CREATE_UPDATE_TC_TABLE);
		db.execSQL(CREATE_OFFLINE_DATA_TABLE);
		db.execSQL(CREATE_BHARAT_QR_TABLE);
		db.execSQL(CREATE_OFFLINE_KEY_TABLE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drops every table whatever oldVersion and newVersion are, so any upgrade discards all
		// keys, queued requests and offline transactions before onCreate builds empty tables.
		db.execSQL("DROP TABLE IF EXISTS " + KEYS_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + UPDATE_TC_DATA_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + OFFLINE_DATA_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + BHARAT_QR_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + MODULAR_JSON_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + OFFLINE_KEY_TABLE);
		
		onCreate(db);
	}

	public void delete(SQLiteDatabase db) {
		// Only the keys table is emptied; the other tables keep their rows because onCreate skips
		// tables that already exist.
		db.execSQL("DROP TABLE IF EXISTS " + KEYS_TABLE);
		onCreate(db);
	}

	protected void insertModularJson(SQLiteDatabase db, String requestMessage) {

		ContentValues values = new ContentValues();
		// The argument named requestMessage is stored in the responseMessage column.
		values.put(RESPONSE_MESSAGE, requestMessage);
		try {
			// insertWithOnConflict reports a failure as rowId -1, and any exception is printed and
			// swallowed, so callers get no signal either way.
			long rowId = db.insertWithOnConflict(MODULAR_JSON_TABLE, null,
					values, SQLiteDatabase.CONFLICT_REPLACE);
			TraceLogger.debug("rowId=" + rowId);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// return records in cursor object.
	public Cursor retrieveRecords(SQLiteDatabase db) {
		Cursor c = null;
		// Returns every row and column with the cursor not yet positioned; the caller must close
		// it.
		c = db.rawQuery("select * from " + MODULAR_JSON_TABLE, null);
		return c;
	}

	protected String getModularJsonResponse(SQLiteDatabase db) {
		Cursor cursor = retrieveRecords(db);
		String key = "";
		// Walks all rows and overwrites key each time, so the result is the responseMessage of the
		// row the cursor yields last, with no ORDER BY given; an empty table returns the empty
		// string.
		if (cursor.getCount() != 0) {
			if (cursor.moveToFirst()) {
				do {
					key = cursor.getString(1);
				} while (cursor.moveToNext());
			}
		}
		cursor.close();
		return key;
	}

	protected long insertBharatQrRecord(SQLiteDatabase db, String amount,
			String description, String date, String reqType, String billNo) {
		long rowId = -1;
		ContentValues values = new ContentValues();
		values.put(BHARAT_AMOUNT, amount);
		values.put(BHARAT_DESCRIPTION, description);
		values.put(BHARAT_DATE, date);
		values.put(BHARAT_REQ_TYPE, reqType);
		values.put(BHARAT_BILL_NO, billNo);
		// Returns the new _id, or -1 when SQLiteDatabase.insert fails.
		rowId = db.insert(BHARAT_QR_TABLE, null, values);

		TraceLogger.debug("insert value : " + rowId + " == " + amount + " == "
				+ description + " == " + date + " == " + reqType + " == "
				+ billNo);

		return rowId;

	}

	protected JSONArray getBharatQrRecordsAsJson(SQLiteDatabase db) {

		JSONArray jsonArray = new JSONArray();
		// Selecting "*" returns _id, amount, description, date, reqType and billNo in schema
		// order, which the index numbers 0 to 5 below rely on.
		Cursor cursor = db.query(BHARAT_QR_TABLE, new String[] { "*" }, null,
				null, null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToNext()) {
				try {
					jsonObject = new JSONObject();

					jsonObject.put("id", cursor.getString(0).toString());
					jsonObject.put("amount", cursor.getString(1).toString());
					jsonObject.put("description", cursor.getString(2)
							.toString());
					jsonObject.put("date", cursor.getString(3).toString());
					jsonObject.put("reqType", cursor.getString(4).toString());
					jsonObject.put("billNo", cursor.getString(5).toString());

					jsonArray.put(jsonObject);

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		}
		for (int i = 0; i < cursor.getCount(); i++) {
			if (cursor != null) {
				if (cursor.moveToNext()) {
					try {
						TraceLogger.debug("0::" + cursor.getString(0)
								+ "\n1::" + cursor.getString(1) + "2:::"
								+ cursor.getString(2) + "3:::"
								+ cursor.getString(3) + "4:::"
								+ cursor.getString(4) + "5:::"
								+ cursor.getString(5));

						jsonObject = new JSONObject();

						jsonObject.put("id", cursor.getString(0).toString());
						jsonObject.put("amount", cursor.getString(1).toString());
						jsonObject.put("description", cursor.getString(2)
								.toString());
						jsonObject.put("date", cursor.getString(3).toString());
						jsonObject
								.put("reqType", cursor.getString(4).toString());
						jsonObject.put("billNo", cursor.getString(5).toString());

					} catch (JSONException e) {
						e.printStackTrace();
					}

					jsonArray.put(jsonObject);
				}
			}
		}
		cursor.close();

		return jsonArray;

	}

	public int getBharatQRTableRowCount(SQLiteDatabase db) {
		int cnt = 0;
		// Counts by loading every row and reading the cursor's count; an empty table gives 0.
		String countQuery = "SELECT  * FROM " + BHARAT_QR_TABLE;
		Cursor cursor = db.rawQuery(countQuery, null);
		cnt = cursor.getCount();
		cursor.close();
		return cnt;
	}

	protected void deleteBharatQrRecord(SQLiteDatabase db, int _id) {
		int rows = 0;

		try {

			String selectQuery = "SELECT  * FROM " + BHARAT_QR_TABLE;
			Cursor cursor = db.rawQuery(selectQuery, null);
			DatabaseUtils.queryNumEntries(db, BHARAT_QR_TABLE);

			if (cursor.getCount() > 0) {

				// _id is an int, so it is appended straight into the where clause; an id that is
				// not stored deletes nothing and rows stays 0.
				rows = db.delete(BHARAT_QR_TABLE, "_id=" + _id, null);
				TraceLogger.debug("_id:" + _id + " deleteUpdateTcRecord: "
						+ rows);

			}
			cursor.close();
		} catch (Exception ex) {

			// Exceptions are logged and swallowed, so a failed delete returns normally just like a
			// successful one.
			TraceLogger.debug("Exception Message: " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	protected void insertUpdateTcRecord(SQLiteDatabase db, String url,
			String requestMessage, String deviceId, String image) {
		ContentValues values = new ContentValues();
		values.put(UPDATE_TC_URL, url);
		values.put(UPDATE_TC_REQUEST_MESSAGE, requestMessage);
		values.put(UPDATE_TC_DEVICE_ID, deviceId);
		values.put(IMAGE, image);
		// The insert's result is dropped, so a failed insert is not reported to the caller.
		db.insert(UPDATE_TC_DATA_TABLE, null, values);

	}

	protected HashMap<String, String> getUpdateTcRecords(SQLiteDatabase db) {
		resultMap = new HashMap<String, String>();
		Cursor cursor = db.query(UPDATE_TC_DATA_TABLE, new String[] { "*" },
				null, null, null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			// Only the first row is returned, under the keys id, url, requestMessage, deviceId and
			// image; an empty table yields an empty map, and the log line then prints null for
			// each value.
			if (cursor.moveToFirst()) {
				resultMap.put("id", cursor.getString(0));
				resultMap.put("url", cursor.getString(1));
				resultMap.put("requestMessage", cursor.getString(2));
				resultMap.put("deviceId", cursor.getString(3));
				resultMap.put("image", cursor.getString(4));
			}
		}

		cursor.close();
		TraceLogger.debug("Reterived data: requestMessage: "
				+ resultMap.get("requestMessage") + "deviceId: "
				+ resultMap.get("deviceId") + " image: "
				+ resultMap.get("image"));

		return resultMap;
	}

	protected HashMap<String, String> getOfflineRecordAt(SQLiteDatabase db,
			String position) {
		// Builds the map from the row at the given position, columns 0 to 14 only. An empty table
		// returns an empty map.
		resultMap = new HashMap<String, String>();

		db.query(OFFLINE_DATA_TABLE, new String[] { "*" }, null, null, null,
				null, null).close();
		Cursor cursor = db.query(OFFLINE_DATA_TABLE, new String[] { "*" }, null,
				null, null, null, null);

		if (cursor != null && cursor.getCount() > 0) {
			// position must be a decimal string such as "2", meaning the third row in cursor
			// order; other text throws NumberFormatException, and a position past the last row
			// leaves the map empty because moveToPosition returns false.
			if (cursor.moveToPosition(Integer.parseInt(position))) {
				resultMap.put("id", cursor.getString(0));
				resultMap.put("username", cursor.getString(1));
				resultMap.put("url", cursor.getString(2));
				resultMap.put("requestMessage", cursor.getString(3));
				resultMap.put("deviceId", cursor.getString(4));
				resultMap.put("status", cursor.getString(5));
				resultMap.put("userId", cursor.getString(6));
				resultMap.put("txnCounter", cursor.getString(7));
				resultMap.put("amount", cursor.getString(8));
				resultMap.put("cardNumber", cursor.getString(9));
				resultMap.put("dateTime", cursor.getString(10));
				resultMap.put("batchNumber", cursor.getString(11));
				resultMap.put("billNumber", cursor.getString(12));
				resultMap.put("transactionType", cursor.getString(13));
				resultMap.put("cardType", cursor.getString(14));
			}
		}

		cursor.close();
		TraceLogger.debug("Reterived data: requestMessage: "
				+ resultMap.get("requestMessage") + "deviceId: "
				+ resultMap.get("deviceId") + " status: "
				+ resultMap.get("status"));
		return resultMap;
	}

	protected long insertOfflineRecord(SQLiteDatabase db, String username,
			String url, String requestMessage, String deviceId, String status,
			String userId, String txnCounter, String amount,
			String cardNumber, String dateTime, String batchNumber,
			String billNumber, String transactionType, String cardType,
			String mid, String tid, String cardCategory, String transactionData) {
		TraceLogger.debug("REQUEST MSG::::::::::" + requestMessage);
		long rowId = -1;
		ContentValues values = new ContentValues();
		values.put(USERNAME, username);
		values.put(OFFLINE_URL, url);
		values.put(OFFLINE_REQUEST_MESSAGE, requestMessage);
		values.put(OFFLINE_DEVICE_ID, deviceId);
		values.put(STATUS, status);
		values.put(USER_ID, userId);
		values.put(TXN_COUNTER, txnCounter);
		values.put(AMOUNT, amount);
		values.put(CARD_NUMBER, cardNumber);
		values.put(DATE_TIME, dateTime);
		values.put(BATCH_NUMBER, batchNumber);
		values.put(BILL_NUMBER, billNumber);
		values.put(TRANSACTION_TYPE, transactionType);
		values.put(CARD_TYPE, cardType);
		values.put(MID, mid);
		values.put(TID, tid);
		values.put(CARD_CATEGORY, cardCategory);
		values.put(TRANSACTION_DATA, transactionData);
		rowId = db.insert(OFFLINE_DATA_TABLE, null, values);
		TraceLogger.debug("Insert Query for OFFLINE data ID: " + rowId);
		// The count in this log line comes from getOFFLINETableRowCount, so it includes only rows
		// whose status is OFFLINE, not every stored row.
		TraceLogger.debug("Inserted Data: requestMessage: " + requestMessage
				+ " deviceId: " + deviceId + "\n-----------"
				+ getOFFLINETableRowCount(db));

		return rowId;
	}

	protected JSONArray getOfflineRecordsForUser(SQLiteDatabase db,
			String loggedInUser) {

		TraceLogger.debug("LoggendIn User::::::::" + loggedInUser);

		JSONArray jsonArray = new JSONArray();

		// The user is bound as a parameter rather than concatenated; rows come back in ascending
		// txnCounter order compared as text.
		String selectQuery = "SELECT * FROM " + OFFLINE_DATA_TABLE
				+ " WHERE username = ? ORDER BY "
				+ TXN_COUNTER + " ASC;";

		TraceLogger.debug("Select Query Internal Database" + selectQuery);
		Cursor cursor = db.rawQuery(selectQuery,
				new String[] { String.valueOf(loggedInUser) });

		TraceLogger.debug("Cursur Count" + cursor.getCount());

		assert cursor != null;
		// Loops exactly count times and advances one row per pass, so moveToNext succeeds on each
		// pass and each row adds one object to the array.
		for (int i = 0; i < cursor.getCount(); i++) {
			if (cursor != null) {
				if (cursor.moveToNext()) {
					try {

						TraceLogger.debug("0::" + cursor.getString(0)
								+ "\n1::" + cursor.getString(1) + "2:::"
								+ cursor.getString(2) + " 3:::"
								+ cursor.getString(3) + "4:::"
								+ cursor.getString(4));

						jsonObject = new JSONObject();

						// Indexes follow CREATE_OFFLINE_DATA_TABLE, with 0 being _id and 18 being
						// transactionData, and the JSON keys match the column names.
						jsonObject.put("id", cursor.getString(0).toString());
						jsonObject.put("username", cursor.getString(1)
								.toString());
						jsonObject.put("url", cursor.getString(2).toString());
						jsonObject.put("requestMessage", cursor.getString(3)
								.toString());
						jsonObject.put("deviceId", cursor.getString(4)
								.toString());
						jsonObject
								.put("status", cursor.getString(5).toString());
						jsonObject
								.put("userId", cursor.getString(6).toString());
						jsonObject.put("txnCounter", cursor.getString(7)
								.toString());
						jsonObject
								.put("amount", cursor.getString(8).toString());
						jsonObject.put("cardNumber", cursor.getString(9)
								.toString());
						jsonObject.put("dateTime", cursor.getString(10)
								.toString());
						jsonObject.put("batchNumber", cursor.getString(11)
								.toString());
						jsonObject.put("billNumber", cursor.getString(12)
								.toString());
						jsonObject.put("transactionType", cursor.getString(13)
								.toString());
						jsonObject.put("cardType", cursor.getString(14)
								.toString());
						jsonObject
								.put("mid", cursor.getString(15).toString());
						jsonObject
								.put("tid", cursor.getString(16).toString());
						jsonObject.put("cardCategory", cursor.getString(17)
								.toString());
						jsonObject.put("transactionData",
								cursor.getString(18).toString());
					} catch (JSONException e) {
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

	protected JSONArray getOfflineRecordsSummaryForUser(SQLiteDatabase db,
			String loggedInUser) {

		TraceLogger.debug("LoggendIn User::::::::" + loggedInUser);

		JSONArray jsonArray = new JSONArray();

		String selectQuery = "SELECT * FROM " + OFFLINE_DATA_TABLE
				+ " WHERE username = ? ORDER BY "
				+ TXN_COUNTER + " ASC;";

		TraceLogger.debug("Select Query " + selectQuery);
		Cursor cursor = db.rawQuery(selectQuery,
				new String[] { String.valueOf(loggedInUser) });

		TraceLogger.debug("Cursur Count" + cursor.getCount());

		assert cursor != null;
		for (int i = 0; i < cursor.getCount(); i++) {
			if (cursor != null) {
				if (cursor.moveToNext()) {
					try {

						TraceLogger.debug("0::" + cursor.getString(0)
								+ "\n1::" + cursor.getString(1) + "2:::"
								+ cursor.getString(2) + "3:::"
								+ cursor.getString(3) + "4:::"
								+ cursor.getString(4));

						jsonObject = new JSONObject();

						// The summary leaves out _id and columns 1 to 6 and exposes txnCounter
						// under the key UniqueRefId; the remaining keys match
						// getOfflineRecordsForUser.
						jsonObject.put("UniqueRefId", cursor.getString(7)
								.toString());
						jsonObject
								.put("amount", cursor.getString(8).toString());
						jsonObject.put("cardNumber", cursor.getString(9)
								.toString());
						jsonObject.put("dateTime", cursor.getString(10)
								.toString());
						jsonObject.put("batchNumber", cursor.getString(11)
								.toString());
						jsonObject.put("billNumber", cursor.getString(12)
								.toString());
						jsonObject.put("transactionType", cursor.getString(13)
								.toString());
						jsonObject.put("cardType", cursor.getString(14)
								.toString());
						jsonObject
								.put("mid", cursor.getString(15).toString());
						jsonObject
								.put("tid", cursor.getString(16).toString());
						jsonObject.put("cardCategory", cursor.getString(17)
								.toString());
						jsonObject.put("transactionData",
								cursor.getString(18).toString());

					} catch (JSONException e) {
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

	protected JSONArray getAllOfflineRecordsAsJson(SQLiteDatabase db) {
		JSONArray jsonArray = new JSONArray();
		// Same row-to-JSON mapping as getOfflineRecordsForUser but without a username filter, so
		// every user's rows come back in txnCounter order.
		String selectQuery = "SELECT * FROM " + OFFLINE_DATA_TABLE
				+ " ORDER BY " + TXN_COUNTER + " ASC;";

		TraceLogger.debug("Select Query" + selectQuery);
		Cursor cursor = db.rawQuery(selectQuery, null);

		TraceLogger.debug("Cursur Count" + cursor.getCount());

		assert cursor != null;
		for (int i = 0; i < cursor.getCount(); i++) {
			if (cursor != null) {
				if (cursor.moveToNext()) {
					try {

						TraceLogger.debug("0::" + cursor.getString(0)
								+ "\n1::" + cursor.getString(1) + "2:::"
								+ cursor.getString(2) + "3:::"
								+ cursor.getString(3) + "4:::"
								+ cursor.getString(4));

						jsonObject = new JSONObject();

						jsonObject.put("id", cursor.getString(0).toString());
						jsonObject.put("username", cursor.getString(1)
								.toString());
						jsonObject.put("url", cursor.getString(2).toString());
						jsonObject.put("requestMessage", cursor.getString(3)
								.toString());
						jsonObject.put("deviceId", cursor.getString(4)
								.toString());
						jsonObject
								.put("status", cursor.getString(5).toString());
						jsonObject
								.put("userId", cursor.getString(6).toString());
						jsonObject.put("txnCounter", cursor.getString(7)
								.toString());
						jsonObject
								.put("amount", cursor.getString(8).toString());
						jsonObject.put("cardNumber", cursor.getString(9)
								.toString());
						jsonObject.put("dateTime", cursor.getString(10)
								.toString());
						jsonObject.put("batchNumber", cursor.getString(11)
								.toString());
						jsonObject.put("billNumber", cursor.getString(12)
								.toString());
						jsonObject.put("transactionType", cursor.getString(13)
								.toString());
						jsonObject.put("cardType", cursor.getString(14)
								.toString());
						jsonObject
								.put("mid", cursor.getString(15).toString());
						jsonObject
								.put("tid", cursor.getString(16).toString());
						jsonObject.put("cardCategory", cursor.getString(17)
								.toString());
						jsonObject.put("transactionData",
								cursor.getString(18).toString());

					} catch (JSONException e) {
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

	public int getTableRowCount(SQLiteDatabase db) {
		int cnt = 0;
		// Counts rows of the update queue table, not the offline table.
		String countQuery = "SELECT  * FROM " + UPDATE_TC_DATA_TABLE;
		Cursor cursor = db.rawQuery(countQuery, null);
		cnt = cursor.getCount();
		cursor.close();
		return cnt;
	}

	public int getOFFLINETableRowCount(SQLiteDatabase db) {
		int cnt = 0;
		// Only status exactly OFFLINE is counted, so OFFLINE_FAILED and POSTED rows are left out;
		// getOfflineRowCount runs the same query.
		String countQuery = "SELECT  * FROM " + OFFLINE_DATA_TABLE
				+ " WHERE status = 'OFFLINE';";
		Cursor cursor = db.rawQuery(countQuery, null);
		cnt = cursor.getCount();
		TraceLogger.debug("Offline ROW Count" + cnt);
		cursor.close();
		return cnt;
	}

	protected void deleteUpdateTcRecord(SQLiteDatabase db, int _id) {
		int rows = 0;

		try {

			String selectQuery = "SELECT  * FROM " + UPDATE_TC_DATA_TABLE;
			Cursor cursor = db.rawQuery(selectQuery, null);
			DatabaseUtils.queryNumEntries(db, UPDATE_TC_DATA_TABLE);

			if (cursor.getCount() > 0) {

				// _id is the primary key, so rows is 1 when the id was stored and 0 otherwise.
				rows = db
						.delete(UPDATE_TC_DATA_TABLE, "_id=" + _id, null);
				TraceLogger.debug("_id:" + _id + " deleteUpdateTcRecord: "
						+ rows);

			}
			cursor.close();
		} catch (Exception ex) {

			TraceLogger.debug("Exception Message: " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	protected void deleteOfflineRecordByTxnCounter(SQLiteDatabase db,
			String txnCounter) {
		int rows = 0;

		try {

			String selectQuery = "SELECT  * FROM " + OFFLINE_DATA_TABLE;
			Cursor cursor = db.rawQuery(selectQuery, null);
			DatabaseUtils.queryNumEntries(db, OFFLINE_DATA_TABLE);

			if (cursor.getCount() > 0) {

				// txnCounter is not unique, so every row with this counter is removed, whatever
				// its user or status; two rows with counter "7" both go.
				rows = db.delete(OFFLINE_DATA_TABLE, TXN_COUNTER + " = ?",
						new String[] { String.valueOf(txnCounter) });
				TraceLogger.debug("txnCounter:" + txnCounter
						+ " deleteUpdateTcRecord: " + rows);

			}
			cursor.close();
		} catch (Exception ex) {

			TraceLogger.debug("Exception Message: " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	protected void deleteAllOfflineRecords(SQLiteDatabase db) {
		int rows = 0;
		try {

			String selectQuery = "DELETE FROM " + OFFLINE_DATA_TABLE;
			Cursor cursor = db.rawQuery(selectQuery, null);
			DatabaseUtils.queryNumEntries(db, OFFLINE_DATA_TABLE);

			if (cursor.getCount() > 0) {

				rows = db.delete(OFFLINE_DATA_TABLE, null, null);
				TraceLogger
						.debug("Present Rows After Deleting records from Sd Card database: "
								+ rows);

			}
			cursor.close();
		} catch (Exception ex) {

			TraceLogger.debug("Exception Message: " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	protected HashMap<String, String> getOfflineRecordByRowCount(
			SQLiteDatabase db) {
		resultMap = new HashMap<String, String>();

		db.query(OFFLINE_DATA_TABLE, new String[] { "*" }, null, null, null,
				null, null).close();
		// Picks the row with the largest _id, which with autoincrement is the most recently
		// inserted row still present, and returns only id, url, requestMessage, deviceId and
		// status; an empty table leaves the map empty.
		Cursor cursor = db.rawQuery("SELECT _id, " + OFFLINE_URL + ", " + OFFLINE_REQUEST_MESSAGE + ", " + OFFLINE_DEVICE_ID + ", " + STATUS
				+ " FROM " + OFFLINE_DATA_TABLE + " WHERE _id = (SELECT MAX(_id) FROM " + OFFLINE_DATA_TABLE + ")", null);

		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				resultMap.put("id", cursor.getString(0));
				resultMap.put("url", cursor.getString(1));
				resultMap.put("requestMessage", cursor.getString(2));
				resultMap.put("deviceId", cursor.getString(3));
				resultMap.put("status", cursor.getString(4));
			}
		}

		cursor.close();
		TraceLogger.debug("Reterived data: requestMessage: "
				+ resultMap.get("requestMessage") + "deviceId: "
				+ resultMap.get("deviceId") + " status: "
				+ resultMap.get("status"));
		return resultMap;
	}

	public boolean importDatabase(String dbPath) throws IOException {

		// Close the helper before the database file is overwritten.
		close();
		TraceLogger.debug("SD Card DB is currupt.......");
		// dbPath here is the full path of the source database file, unlike the folder passed to
		// getInstance.
		File newDb = new File(dbPath);
		File oldDb = new File(getDatabasePath());

		newDb.setExecutable(true);
		oldDb.setExecutable(true);

		// When the source file is missing nothing is copied and false is returned, and the helper
		// stays closed until open is called again.
		if (newDb.exists()) {
			// Opening the FileOutputStream truncates the current database file before the source
			// bytes are written into it.
			StreamUtil.copy(new FileInputStream(newDb), new FileOutputStream(
					oldDb));
			// Reopen the database from the copied file.
			writableDatabase = getWritableDatabase();

			return true;
		}
		return false;
	}

	public int getKeysTableRowCount(SQLiteDatabase db) {
		int cnt = 0;
		String countQuery = "SELECT  * FROM " + KEYS_TABLE;
		Cursor cursor = db.rawQuery(countQuery, null);
		cnt = cursor.getCount();
		cursor.close();
		return cnt;
	}

	public String getDatabasePath() {
		// Reads the path from the static database, so the constructor must have run; the value is
		// the full file path built there.
		return writableDatabase.getPath();
	}

	protected JSONArray getPendingOfflineRecordsForUser(SQLiteDatabase db,
			String loggedInUser) {
		TraceLogger.debug("LoggendIn User::::::::" + loggedInUser);
		JSONArray jsonArray = new JSONArray();
		// Selects only this user's rows with status OFFLINE, ascending by txnCounter as text;
		// reading them from last to first then gives descending order, so counters "3", "5", "8"
		// come out as 8, 5, 3.
		String selectQuery = "SELECT * FROM " + OFFLINE_DATA_TABLE
				+ " WHERE username = ? AND " + STATUS
				+ " = 'OFFLINE' ORDER BY " + TXN_COUNTER + " ASC;";

		TraceLogger.debug("Select Query SD Card Database" + selectQuery);
		Cursor cursor = db.rawQuery(selectQuery,
				new String[] { String.valueOf(loggedInUser) });

		TraceLogger.debug("Cursur Count" + cursor.getCount());
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToLast();

			// walk backwards so the record with the lowest counter comes last
			while (!cursor.isBeforeFirst()) {
				try {

					TraceLogger.debug("0::" + cursor.getString(0) + "\n1::"
							+ cursor.getString(1) + "2:::"
							+ cursor.getString(2) + " 3:::"
							+ cursor.getString(3) + "4:::"
							+ cursor.getString(4));

					jsonObject = new JSONObject();

					jsonObject.put("id", cursor.getString(0).toString());
					jsonObject.put("username", cursor.getString(1).toString());
					jsonObject.put("url", cursor.getString(2).toString());
					jsonObject.put("requestMessage", cursor.getString(3)
							.toString());
					jsonObject.put("deviceId", cursor.getString(4).toString());
					jsonObject.put("status", cursor.getString(5).toString());
					jsonObject.put("userId", cursor.getString(6).toString());
					jsonObject
							.put("txnCounter", cursor.getString(7).toString());
					jsonObject.put("amount", cursor.getString(8).toString());
					jsonObject.put("cardNumber", cursor.getString(9)
							.toString());
					jsonObject.put("dateTime", cursor.getString(10).toString());
					jsonObject.put("batchNumber", cursor.getString(11)
							.toString());
					jsonObject.put("billNumber", cursor.getString(12)
							.toString());
					jsonObject.put("transactionType", cursor.getString(13)
							.toString());
					jsonObject.put("cardType", cursor.getString(14).toString());
					jsonObject.put("mid", cursor.getString(15).toString());
					jsonObject.put("tid", cursor.getString(16).toString());
					jsonObject.put("cardCategory", cursor.getString(17)
							.toString());
					jsonObject.put("transactionData", cursor.getString(18)
							.toString());

				} catch (JSONException e) {
					e.printStackTrace();
				}
				jsonArray.put(jsonObject);

				// moveToPrevious on the first row moves the cursor before the first row, which
				// ends the while loop.
				cursor.moveToPrevious();
			}
		}
		cursor.close();
		TraceLogger.debug("REquest Array::" + jsonArray);
		return jsonArray;
	}

	protected void markOfflineFailed(SQLiteDatabase db, String txnCounter) {
		TraceLogger.debug("Offline Failed Updated");
		// Sets OFFLINE_FAILED on every row with this counter, for any user, so the pending query
		// and the OFFLINE counts skip those rows until resetOfflineFailedStatus runs.
		db.execSQL("UPDATE " + OFFLINE_DATA_TABLE + " SET " + STATUS
				+ " = 'OFFLINE_FAILED' WHERE " + TXN_COUNTER + " = ?",
				new Object[] { String.valueOf(txnCounter) });
	}
	
	/**
	 * Marks the stored transaction with this counter as posted to the gateway.
	 */
	protected void markSynced(SQLiteDatabase db, String txnCounter) {
		// POSTED rows drop out of the pending query and the OFFLINE counts but stay in the table
		// and still appear in getAllOfflineRecordsAsJson.
		db.execSQL("UPDATE " + OFFLINE_DATA_TABLE + " SET " + STATUS + " = 'POSTED' WHERE " + TXN_COUNTER + " = ?",
				new Object[] { txnCounter });
	}

	protected void resetOfflineFailedStatus(SQLiteDatabase db) {
		TraceLogger.debug("OFfline Status Updated");
		// Turns every OFFLINE_FAILED row, for all users, back into OFFLINE, so the next pending
		// read includes them again.
		db.execSQL("UPDATE " + OFFLINE_DATA_TABLE + " SET " + STATUS
				+ "='" + "OFFLINE'" + " WHERE " + STATUS
				+ " = 'OFFLINE_FAILED'");
	}

	protected void deleteOldOfflineBatches(SQLiteDatabase db,
			String batchNumber, String loggedInUser) {
		TraceLogger.debug("Delete Offline Batch data is called");
		int PreviousrRws = 0;
		try {
			// batchNumber must parse as an int, or NumberFormatException is caught below and
			// nothing is deleted; for "12" previousBatch is 11, the clause becomes NOT IN (12,11),
			// and only this user's VOID rows from other batches are removed.
			int previousBatch = Integer.parseInt(batchNumber) - 1;
			String selectQuery = "SELECT  * FROM " + OFFLINE_DATA_TABLE;
			Cursor cursor = db.rawQuery(selectQuery, null);
			DatabaseUtils.queryNumEntries(db, OFFLINE_DATA_TABLE);

			if (cursor.getCount() > 0) {

				// drop VOID records of this user outside the current and previous batch
				PreviousrRws = db.delete(OFFLINE_DATA_TABLE,
						BATCH_NUMBER+" NOT IN (" + batchNumber+","+previousBatch

								+ ") AND " + TRANSACTION_TYPE
								+ " = 'VOID' AND " + USERNAME + " = ?;",
						new String[] { String.valueOf(loggedInUser) });
				TraceLogger.debug("batchNumber:" + batchNumber
						+ " PreviousRws: " + PreviousrRws);

			}
			cursor.close();
		} catch (Exception ex) {

			TraceLogger.debug("Exception Message: " + ex.getMessage());
			ex.printStackTrace();
		}

	}

	protected int getOfflineRowCount(SQLiteDatabase db) {
		int cnt = 0;
		String countQuery = "SELECT  * FROM " + OFFLINE_DATA_TABLE
				+ " WHERE status = 'OFFLINE';";
		Cursor cursor = db.rawQuery(countQuery, null);
		cnt = cursor.getCount();
		TraceLogger.debug("Offline ROW Count" + cnt);
		cursor.close();
		return cnt;
	}

	protected Cursor queryOfflineKeyValue(SQLiteDatabase db, String keyType) {
		Cursor cursor = null;
		String where = OFFLINE_KEY_DATA_TYPE + "=?";
		// Mirrors queryKeyValue on the offline key table: column 0 is keyDataValue, the cursor is
		// left on the first match, and the caller must close it.
		cursor = db.query(OFFLINE_KEY_TABLE, new String[] { OFFLINE_KEY_DATA_VALUE },
				where, new String[] { keyType }, null, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	protected String getOfflineKeyValue(SQLiteDatabase db, String keyType) {
		// Returns the empty string rather than null when the type is not stored, when the stored
		// value is empty, or when an exception is caught.
		String offlineKeyValue = "";
		try {
			String selectQuery = "SELECT " + OFFLINE_KEY_DATA_VALUE + " FROM "+OFFLINE_KEY_TABLE +" WHERE " + OFFLINE_KEY_DATA_TYPE +" = ?;";
			TraceLogger.debug("Get Offline Key Query " + selectQuery );
			Cursor cursor = db.rawQuery(selectQuery,
					new String[] { String.valueOf(keyType) });
			
			if (cursor != null && cursor.getCount() > 0) {
				// Only the first matching row is read, so if duplicate types exist, the cursor's
				// first one decides the result.
				if (cursor.moveToNext()) {
					offlineKeyValue = cursor.getString(0).toString();
					cursor.close();
					if(offlineKeyValue!=null && !offlineKeyValue.equals("")) 
					{
						return offlineKeyValue;
					}
					else
					{
						return "";
					}
				}
			}
			cursor.close();
			TraceLogger.debug("Offline Table key " + offlineKeyValue);

			
		} catch (Exception ex) {

			TraceLogger.debug("GET Offline Key Exception Message: " + ex.getMessage());
			ex.printStackTrace();
		}
		return offlineKeyValue;
	}
}
