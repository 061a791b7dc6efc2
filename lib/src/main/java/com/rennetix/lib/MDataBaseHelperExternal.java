/*
 * Keeps a device's keys, queued offline transactions, QR records, pending update requests and
 * stored JSON responses in one SQLite file, whose location is built from a directory the caller
 * passes in. One shared helper is created through getInstance and opens the file at once. Callers
 * read the SQLiteDatabase back from getDatabase or getDatabaseInstance and pass it into every
 * query and write method. Those methods use their parameter rather than the static field. The
 * offline table works as a queue: rows are inserted with a status, read per user in txnCounter
 * order, marked failed or posted, reset, and deleted by counter. A version change drops and
 * recreates every table, and importDatabase swaps in a copied file and reopens it.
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

/**
 * The constructor is private, so the only way to get an instance is getInstance, which hands out
 * one shared object.
 */
public class MDataBaseHelperExternal extends SQLiteOpenHelper {

	private static final String TAG = MDataBaseHelperExternal.class.getSimpleName();

	/**
	 * This is only the last segment of the path given to SQLiteOpenHelper; the directory part
	 * comes from the constructor argument.
	 */
	protected static final String DB_FILE_NAME = "exampleExternalStorage.db";
	/**
	 * SQLiteOpenHelper compares this with the version stored in the file. Raising it runs
	 * onUpgrade, which drops all six tables and discards their rows.
	 */
	protected static final int DB_VERSION = 9;
	/**
	 * keyType is declared unique in this table, so each type holds at most one value. insertKey
	 * and insertOrReplaceKey behave differently because of that constraint.
	 */
	protected static final String KEYS_TABLE = "Keys_Table";
	protected static final String KEY_TYPE_COLUMN = "keyType";
	protected static final String KEY_VALUE_COLUMN = "keyValue";
	/**
	 * These are values for the keyType column. The key methods take the type as a plain string and
	 * do not check it against this list.
	 */
	protected static final String KEY_TYPE_PRIVATE = "private";
	protected static final String KEY_TYPE_PUBLIC = "public";
	protected static final String KEY_TYPE_EXPONENT = "exponent";
	protected static final String KEY_TYPE_TEMP = "temp";
	protected static final String KEY_TYPE_DES = "des";
	protected static final String KEY_TYPE_DEVICE_ID = "deviceId";
	protected static final String KEY_TYPE_PIN_SHA1 = "pinsha1";
	protected static final String KEY_TYPE_JSON= "json";
	protected static final String KEY_TYPE_BIN = "bin";
	protected static final String TRANS_ID_KEY = "transId";
	protected static final String LAST_TRANS_ID_KEY = "last_transId";
	protected static final String LAST_OFFLINE_TXN_COUNT_KEY = "last_OFFLINEtransCount";
	protected static final String MODULAR_JSON_TABLE = "Modular_JSON_Table";
	protected static final String RESPONSE_MESSAGE_COLUMN = "responseMessage";
	protected static final String UPDATE_TC_DATA_TABLE = "UpdateTcDataTable";
	protected static final String URL_COLUMN = "url";
	protected static final String REQUEST_MESSAGE_COLUMN = "requestMessage";
	protected static final String DEVICE_ID_COLUMN = "deviceId";
	protected static final String IMAGE_COLUMN = "image";
	/**
	 * The readers below fetch this table's columns by position, so the creation order matters: _id
	 * 0, username 1, url 2, requestMessage 3, deviceId 4, status 5, userId 6, txnCounter 7, amount
	 * 8 up to transactionData 18.
	 */
	protected static final String OFFLINE_DATA_TABLE = "OFFLINEDataTable";
	protected static final String USERNAME_COLUMN = "username";
	/**
	 * These repeat the column names of the update table under separate constants; they are used
	 * only for the offline table.
	 */
	protected static final String OFFLINE_URL_COLUMN = "url";
	protected static final String OFFLINE_REQUEST_MESSAGE_COLUMN = "requestMessage";
	protected static final String OFFLINE_DEVICE_ID_COLUMN = "deviceId";
	/**
	 * This class writes and filters three status strings: 'OFFLINE' for rows waiting to be sent,
	 * 'OFFLINE_FAILED' and 'POSTED'.
	 */
	protected static final String STATUS_COLUMN = "status";
	protected static final String USER_ID_COLUMN = "userId";
	/**
	 * The column is VARCHAR and the values are bound as strings, so ORDER BY txnCounter compares
	 * text. For example "10" sorts before "9", and a delete by "7" does not match a row stored as
	 * "07".
	 */
	protected static final String TXN_COUNTER_COLUMN = "txnCounter";
	protected static final String AMOUNT_COLUMN = "amount";
	protected static final String CARD_NUMBER_COLUMN = "cardNumber";
	protected static final String DATE_TIME_COLUMN = "dateTime";
	protected static final String BATCH_NUMBER_COLUMN = "batchNumber";
	protected static final String BILL_NUMBER_COLUMN = "billNumber";
	protected static final String TRANSACTION_TYPE_COLUMN= "transactionType";
	protected static final String CARD_TYPE_COLUMN = "cardType";
	protected static final String MID_COLUMN = "mid";
	protected static final String TID_COLUMN = "tid";
	protected static final String CARD_CATEGORY_COLUMN = "cardCategory";
	protected static final String TRANSACTION_DATA_COLUMN = "transactionData";
	protected static final String BHARAT_QR_TABLE = "BharatQRTable";
	protected static final String BHARAT_QR_AMOUNT_COLUMN = "amount";
	protected static final String DESCRIPTION_COLUMN = "description";
	protected static final String DATE_COLUMN = "date";
	protected static final String REQ_TYPE_COLUMN = "reqType";
	/**
	 * Unlike the other column names this one is private, so only this class can build QR rows with
	 * it.
	 */
	private static final String BILL_NO_COLUMN = "billNo";
	/**
	 * keyDataType has no unique constraint here, so the table itself allows duplicate types.
	 * upsertOfflineKey stops duplicates by trying an update before it inserts.
	 */
	protected static final String OFFLINE_KEY_TABLE = "OfflineKEYTable";
	protected static final String KEY_DATA_TYPE_COLUMN = "keyDataType";
	protected static final String KEY_DATA_VALUE_COLUMN = "keyDataValue";
	protected static final String OFFLINE_BIN_VERSION_KEY = "OfflineBinVersion";

	protected static final String OFFLINE_KEY_TYPE = "offlineKey";
	protected static final String OFFLINE_KEY_TEMP_TYPE = "offlineKeyTemp";
	protected static final String OFFLINE_DES_TYPE = "OfflineDes";
	protected static final String OFFLINE_DEVICE_ID_TYPE = "OfflineDeviceId";
	protected static final String OFFLINE_LAST_TRANS_ID_KEY = "Offline_last_transId";

	/**
	 * Created lazily by the first getInstance call and then reused for the life of the process.
	 * The databaseName given in any later call is ignored.
	 */
	private static MDataBaseHelperExternal INSTANCE = null;
	/**
	 * This is the shared handle that getDatabase returns. The constructor, open and importDatabase
	 * each reassign it from getWritableDatabase.
	 */
	private static SQLiteDatabase database;
	/**
	 * Assigned only by openExternalDatabase, from the same helper and therefore the same file as
	 * database.
	 */
	private static SQLiteDatabase externalDatabase;

	/**
	 * IF NOT EXISTS lets delete and onUpgrade call onCreate again while other tables still exist
	 * without failing.
	 */
	private static final String CREATE_KEYS_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + KEYS_TABLE + " ("
			+ "_id"
			+ " INTEGER PRIMARY KEY autoincrement, " + KEY_TYPE_COLUMN + " VARCHAR unique, " + KEY_VALUE_COLUMN
			+ " VARCHAR);";

	private static final String CREATE_MODULAR_JSON_TABLE_SQL
			= "CREATE TABLE IF NOT EXISTS " + MODULAR_JSON_TABLE + " ("
			+ "_id" + " INTEGER PRIMARY KEY autoincrement, "
			+ RESPONSE_MESSAGE_COLUMN + " VARCHAR" + ");";

	/**
	 * The column order gives the positions getUpdateTcRecord reads: _id 0, url 1, requestMessage
	 * 2, deviceId 3, image 4.
	 */
	private static final String CREATE_UPDATE_TC_DATA_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + UPDATE_TC_DATA_TABLE + " ("
			+ "_id" + " INTEGER PRIMARY KEY autoincrement, " + URL_COLUMN + " VARCHAR, "
			+ REQUEST_MESSAGE_COLUMN + " VARCHAR, " + DEVICE_ID_COLUMN + " VARCHAR, " + IMAGE_COLUMN + " VARCHAR);";

	private static final String CREATE_OFFLINE_DATA_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + OFFLINE_DATA_TABLE+ " ("
			+ "_id" + " INTEGER PRIMARY KEY autoincrement, " + USERNAME_COLUMN + " VARCHAR, "
			+ OFFLINE_URL_COLUMN + " VARCHAR, " + OFFLINE_REQUEST_MESSAGE_COLUMN + " VARCHAR, " + OFFLINE_DEVICE_ID_COLUMN + " VARCHAR, " + STATUS_COLUMN + " VARCHAR,"+ USER_ID_COLUMN + " VARCHAR,"+ TXN_COUNTER_COLUMN + " VARCHAR,"
			+ AMOUNT_COLUMN + " VARCHAR,"+ CARD_NUMBER_COLUMN + " VARCHAR,"+ DATE_TIME_COLUMN + " VARCHAR,"+ BATCH_NUMBER_COLUMN + " VARCHAR,"
			+ BILL_NUMBER_COLUMN + " VARCHAR,"+ TRANSACTION_TYPE_COLUMN + " VARCHAR,"+ CARD_TYPE_COLUMN + " VARCHAR,"+ MID_COLUMN + " VARCHAR,"+ TID_COLUMN + " VARCHAR,"
			+ CARD_CATEGORY_COLUMN + " VARCHAR," + TRANSACTION_DATA_COLUMN + " VARCHAR);";

	/**
	 * The column order gives the positions getBharatQrRecordsAsJson reads: _id 0, amount 1,
	 * description 2, date 3, reqType 4, billNo 5.
	 */
	private static final String CREATE_BHARAT_QR_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + BHARAT_QR_TABLE + " ("
			+ "_id" + " INTEGER PRIMARY KEY autoincrement, " + BHARAT_QR_AMOUNT_COLUMN + " VARCHAR, "
			+ DESCRIPTION_COLUMN + " VARCHAR, " + DATE_COLUMN + " VARCHAR, " + REQ_TYPE_COLUMN + " VARCHAR, " + BILL_NO_COLUMN
			+ " VARCHAR);";

	private static final String CREATE_OFFLINE_KEY_TABLE_SQL = "CREATE TABLE IF NOT EXISTS " + OFFLINE_KEY_TABLE + " ("
			+ "_id" + " INTEGER PRIMARY KEY autoincrement, " + KEY_DATA_TYPE_COLUMN + " VARCHAR, "
			+ KEY_DATA_VALUE_COLUMN + " VARCHAR);";

	public static final boolean debug = false;

	public String database_name="";

	/**
	 * The path is databaseName, then a separator, then "/ExampleExternalDatabase/", then a
	 * separator, then the file name. With "/sdcard" on a platform whose separator is "/", this
	 * gives "/sdcard//ExampleExternalDatabase//exampleExternalStorage.db". A null name becomes
	 * "null" through String.valueOf.
	 */
	private MDataBaseHelperExternal(Context context, String databaseName) {
		super(context, String.valueOf(databaseName).concat(File.separator)
						.concat("/ExampleExternalDatabase/")
						.concat(File.separator)
						.concat(DB_FILE_NAME),
				null,
				DB_VERSION);
		// Opening here makes SQLiteOpenHelper run onCreate or onUpgrade straight away, so the
		// schema exists before getInstance returns.
		database = getWritableDatabase();

		TraceLogger.debug("External Database Path"+database.getPath());
	}

	/**
	 * Whichever call comes first fixes the file location. A later call with a different
	 * databaseName still gets the first instance.
	 */
	protected static MDataBaseHelperExternal getInstance(Context context, String databaseName) {
		if (INSTANCE == null) {
			INSTANCE = new MDataBaseHelperExternal(context, databaseName);
		}
		return INSTANCE;
	}

	/**
	 * Reassigns the shared handle from the helper. This is needed after close(), for example after
	 * a failed importDatabase left it closed.
	 */
	public MDataBaseHelperExternal open() throws SQLException {
		database = getWritableDatabase();
		return this;
	}

	public MDataBaseHelperExternal openExternalDatabase() throws SQLException {
		externalDatabase = getWritableDatabase();
		return this;
	}

	/**
	 * Returns the same static handle as getDatabase. The constructor assigns it, so it is set once
	 * an instance exists.
	 */
	public SQLiteDatabase getDatabaseInstance() {
		return database;
	}

	protected SQLiteDatabase getDatabase(){
		return database;
	}
	/**
	 * The cursor is returned already moved to the first row. On an empty result moveToFirst leaves
	 * it unpositioned, so callers must check getCount before reading. The caller owns the cursor
	 * and must close it.
	 */
	protected Cursor queryKeyValue(SQLiteDatabase database, String key) {
		Cursor cursor = database.query(KEYS_TABLE, new String[] { KEY_VALUE_COLUMN }, KEY_TYPE_COLUMN
				+ "=?", new String[] { key }, null, null, null);
		if(cursor != null){
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * This is the same pattern as queryKeyValue but for the offline key table, which can hold
	 * several rows per type. In that case only the first row is positioned.
	 */
	protected Cursor queryOfflineKeyValue(SQLiteDatabase database, String key) {
		Cursor cursor = database.query(OFFLINE_KEY_TABLE, new String[] { KEY_DATA_VALUE_COLUMN }, KEY_DATA_TYPE_COLUMN
				+ "=?", new String[] { key }, null, null, null);
		if(cursor != null){
			cursor.moveToFirst();
		}
		return cursor;
	}

	/**
	 * This is a plain insert against the unique keyType column. Inserting an existing type fails,
	 * SQLiteDatabase.insert returns -1, and the stored value stays as it was.
	 */
	protected void insertKey(SQLiteDatabase database, String key, String value) {
		TraceLogger.debug("Database "+database);
		ContentValues values = new ContentValues();
		values.put(KEY_TYPE_COLUMN, key);
		values.put(KEY_VALUE_COLUMN, value);
		database.insert(KEYS_TABLE, null, values);
	}

	/**
	 * CONFLICT_REPLACE deletes the row holding the same keyType and inserts a new one. The value
	 * is overwritten and the row gets a new _id.
	 */
	protected void insertOrReplaceKey(SQLiteDatabase database, String key, String value) {
		ContentValues values = new ContentValues();
		values.put(KEY_TYPE_COLUMN, key);
		values.put(KEY_VALUE_COLUMN, value);

		database.insertWithOnConflict(KEYS_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/**
	 * update returns the number of rows changed, not a row id. Zero means the type is absent, so a
	 * row is inserted. If duplicates already exist, every one of them gets the new value.
	 */
	protected void upsertOfflineKey(SQLiteDatabase database, String key, String value) {
		ContentValues values = new ContentValues();
		values.put(KEY_DATA_TYPE_COLUMN, key);
		values.put(KEY_DATA_VALUE_COLUMN, value);
		int rowId= database.update(OFFLINE_KEY_TABLE, values, KEY_DATA_TYPE_COLUMN + "=?", new String[] { key });
		if(rowId == 0){
			database.insert(OFFLINE_KEY_TABLE, null, values);
		}
		TraceLogger.debug("Key inserted::::::"+"Key: "+key);
	}

	/**
	 * This only changes an existing row. For a missing keyType nothing is written and nothing is
	 * reported.
	 */
	protected void updateKey(SQLiteDatabase database, String key, String value) {
		ContentValues values = new ContentValues();
		values.put(KEY_VALUE_COLUMN, value);
		database.update(KEYS_TABLE, values, KEY_TYPE_COLUMN + "=?", new String[] { key });
	}

	/**
	 * Returns null when no row has this type. Otherwise it returns column 0 of the row
	 * queryKeyValue positioned, and it closes the cursor on both paths.
	 */
	protected String getKeyValue(SQLiteDatabase database, String keyType) {
		Cursor cursor = queryKeyValue(database, keyType);
		if (cursor.getCount() < 1) {
			cursor.close();
			return null;
		}
		String key = cursor.getString(0);
		cursor.close();
		return key;
	}

	/**
	 * Returns "" when the type is absent or any exception is thrown. Exceptions are logged and
	 * swallowed, so callers cannot tell a missing key from a failed query.
	 */
	protected String getOfflineKeyValue(SQLiteDatabase database, String keyType) {
		String offlineKeyValue = "";
		try
		{
			String query = "SELECT " + KEY_DATA_VALUE_COLUMN+ " FROM " + OFFLINE_KEY_TABLE +" WHERE "+KEY_DATA_TYPE_COLUMN+" = ?;";
			Cursor cursor;
			TraceLogger.debug("Get Offline Key Query "+query);
			cursor = database.rawQuery(query, new String[] { String.valueOf(keyType) });
			// A fresh cursor starts before the first row, so moveToNext lands on the first match.
			// Only that row's value is used.
			if(cursor != null && cursor.getCount() > 0 && cursor.moveToNext()){
				offlineKeyValue = cursor.getString(0).toString();
				cursor.close();
				if(offlineKeyValue == null && offlineKeyValue.equals("")){
					return "";
				}
			}else{
			cursor.close();
				TraceLogger.debug("Offline Table key "+offlineKeyValue);
			}
		}catch (Exception ex){
			TraceLogger.debug("GET Offline Key Exception Message: " + ex.getMessage());
			ex.printStackTrace();
		}
		return offlineKeyValue;
	}


	/**
	 * SQLiteOpenHelper calls this on the first open of a new file. onUpgrade and delete also call
	 * it to recreate what they dropped.
	 */
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_KEYS_TABLE_SQL);
		db.execSQL(CREATE_MODULAR_JSON_TABLE_SQL);
		db.execSQL(CREATE_UPDATE_TC_DATA_TABLE_SQL);
		db.execSQL(CREATE_OFFLINE_DATA_TABLE_SQL);
		db.execSQL(CREATE_BHARAT_QR_TABLE_SQL);
		db.execSQL(CREATE_OFFLINE_KEY_TABLE_SQL);
	}

	/**
	 * oldVersion and newVersion are not consulted. Any change, for example 8 to 9, empties every
	 * table, including offline transactions not yet posted.
	 */
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("DROP TABLE IF EXISTS " + KEYS_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + UPDATE_TC_DATA_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + OFFLINE_DATA_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + BHARAT_QR_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + MODULAR_JSON_TABLE);
		db.execSQL("DROP TABLE IF EXISTS " + OFFLINE_KEY_TABLE);
		// Recreating right after the drops leaves the full schema in place before the helper
		// finishes opening.
		onCreate(db);
	}

	/**
	 * Only the keys table is dropped, so this clears every stored key. The other tables keep their
	 * rows because onCreate skips tables that already exist.
	 */
	public void delete(SQLiteDatabase db) {
		db.execSQL("DROP TABLE IF EXISTS " + KEYS_TABLE);
		onCreate(db);
	}

	/**
	 * The value goes into the responseMessage column. The only unique column is the autoincrement
	 * _id, so each call adds a new row. Failures are printed and not passed on, and the logged
	 * rowId is -1 when the insert fails.
	 */
	protected void insertModularJson(SQLiteDatabase database, String requestMessage) {
		ContentValues values = new ContentValues();

		values.put(RESPONSE_MESSAGE_COLUMN, requestMessage);
		try {
			long rowId = database.insertWithOnConflict(MODULAR_JSON_TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
			TraceLogger.debug("rowId=" + rowId);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns every row of the JSON table with no ordering. The caller must close the cursor.
	 */
	public Cursor retrieveRecords(SQLiteDatabase db) {
		Cursor c = null;
		c = db.rawQuery("select * from " + MODULAR_JSON_TABLE, null);
		return c;
	}

	/**
	 * Walks every row and keeps column 1 of the last one the cursor yields, or "" when the table
	 * is empty. No ORDER BY is given, so "last" means the cursor's own order.
	 */
	protected String getLastResponseMessage(SQLiteDatabase database) {
		Cursor cursor = retrieveRecords(database);
		String key = "";
		if (cursor.getCount() != 0 && cursor.moveToFirst()) {
			do {
				key = cursor.getString(1);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return key;
	}

	/**
	 * Returns the new _id, or -1 if SQLiteDatabase.insert fails.
	 */
	protected long insertBharatQrRecord(SQLiteDatabase database, String amount, String description, String date,
										String reqType, String billNo) {
		ContentValues values = new ContentValues();
		values.put(BHARAT_QR_AMOUNT_COLUMN, amount);
		values.put(DESCRIPTION_COLUMN, description);
		values.put(DATE_COLUMN, date);
		values.put(REQ_TYPE_COLUMN, reqType);
		values.put(BILL_NO_COLUMN, billNo);
		long rowId = database.insert(BHARAT_QR_TABLE, null, values);
		TraceLogger.debug("insert value : " + rowId + " == " + amount + " == " + description + " == " + date + " == " + reqType
				+ " == " + billNo);
		return rowId;
	}

	/**
	 * This field is shared by all the JSON builders. Each row assigns a fresh object before it is
	 * added, so entries already in an array are not changed later.
	 */
	private JSONObject rowJson;

	/**
	 * Selecting "*" on this table yields six columns in creation order, and the JSON keys are
	 * filled from those positions.
	 */
	protected JSONArray getBharatQrRecordsAsJson(SQLiteDatabase database) {
		JSONArray jsonArray = new JSONArray();
		Cursor cursor = database.query(BHARAT_QR_TABLE, new String[] { "*" }, null, null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			if(cursor.moveToNext()) {
				try {
					rowJson = new JSONObject();
					rowJson.put("id", cursor.getString(0).toString());
					rowJson.put("amount", cursor.getString(1).toString());
					rowJson.put("description", cursor.getString(2).toString());
					rowJson.put("date", cursor.getString(3).toString());
					rowJson.put("reqType", cursor.getString(4).toString());
					rowJson.put("billNo", cursor.getString(5).toString());
					jsonArray.put(rowJson);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		// The first row was already read above
		for (int i = 1; i < cursor.getCount(); i++) {
			// For three rows, the block above reads row 0 and this loop runs for i = 1 and 2,
			// moving to rows 1 and 2. That gives three array entries in cursor order.
			if (cursor != null && cursor.moveToNext()) {
				try {
					TraceLogger.debug("0::" + cursor.getString(0) + "\n1::" + cursor.getString(1) + "2:::" + cursor.getString(2)
							+ "3:::" + cursor.getString(3) + "4:::" + cursor.getString(4) + "5:::" + cursor.getString(5));

					rowJson = new JSONObject();
					rowJson.put("id", cursor.getString(0).toString());
					rowJson.put("amount", cursor.getString(1).toString());
					rowJson.put("description", cursor.getString(2).toString());
					rowJson.put("date", cursor.getString(3).toString());
					rowJson.put("reqType", cursor.getString(4).toString());
					rowJson.put("billNo", cursor.getString(5).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			jsonArray.put(rowJson);
		}
		cursor.close();
		return jsonArray;
	}

	/**
	 * The count comes from loading every row and reading the cursor's size. It reflects the table
	 * at the moment of the query.
	 */
	public int getBharatQRTableRowCount(SQLiteDatabase database) {
		int cnt = 0;
		String countQuery = "SELECT " + " * FROM " + BHARAT_QR_TABLE;
		Cursor cursor = database.rawQuery(countQuery, null);
		cnt = cursor.getCount();
		cursor.close();
		return cnt;
	}

	/**
	 * Deletes only when the table has at least one row. _id is an int, so putting it straight into
	 * the where clause needs no quoting. Errors are logged and swallowed.
	 */
	protected void deleteBharatQrRecord(SQLiteDatabase database, int _id){
		try
		{
			Cursor c = database.rawQuery("SELECT " + " * FROM " + BHARAT_QR_TABLE,null);
			DatabaseUtils.queryNumEntries(database, BHARAT_QR_TABLE);
			if(c.getCount() > 0) {
				int rows = database.delete(BHARAT_QR_TABLE, "_id" + "=" + _id , null);
				TraceLogger.debug("_id:" + _id + " deleteUpdateTcRecord: " + rows);
			}
			c.close();
		} catch (Exception ex) {
			TraceLogger.debug("Exception Message: " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Each map getter assigns a new HashMap here before filling it, so a map returned earlier is
	 * not changed by later calls.
	 */
	private HashMap<String, String> resultMap;

	protected void insertUpdateTcData(SQLiteDatabase database, String url, String requestMessage, String deviceId,
			String image) {
		ContentValues values = new ContentValues();
		values.put(URL_COLUMN, url);
		values.put(REQUEST_MESSAGE_COLUMN, requestMessage);
		values.put(DEVICE_ID_COLUMN, deviceId);
		values.put(IMAGE_COLUMN, image);
		database.insert(UPDATE_TC_DATA_TABLE, null, values);
	}

	/**
	 * Returns only the first row the query yields, keyed by column name. An empty table gives an
	 * empty map, so callers should check for "id" before using the values.
	 */
	protected HashMap<String, String> getUpdateTcRecord(SQLiteDatabase database) {
		resultMap = new HashMap<String, String>();
		Cursor cursor = database.query(UPDATE_TC_DATA_TABLE, new String[] { "*" }, null, null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				resultMap.put("id", cursor.getString(0));
				resultMap.put("url", cursor.getString(1));
				resultMap.put("requestMessage", cursor.getString(2));
				resultMap.put("deviceId", cursor.getString(3));
				resultMap.put("image", cursor.getString(4));
			}
		}
		cursor.close();
		TraceLogger.debug(
				"Reterived data: requestMessage: " + resultMap.get("requestMessage") + "deviceId: " +
						resultMap.get("deviceId") + " image: " + resultMap.get("image"));
		return resultMap;
	}

	/**
	 * position is a zero-based row index given as text. Integer.parseInt throws
	 * NumberFormatException for non-numeric input, and an index past the end leaves the map empty.
	 * Only columns 0 to 14 are copied, so mid, tid, cardCategory and transactionData are absent.
	 */
	protected HashMap<String, String> getOfflineRecord(SQLiteDatabase database, String position) {
		resultMap = new HashMap<String, String>();
		database.query(OFFLINE_DATA_TABLE, new String[] { "*" }, null, null, null, null, null).close();
		Cursor cursor = database.query(OFFLINE_DATA_TABLE, new String[] { "*" }, null, null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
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
		TraceLogger.debug(
				"Reterived data: requestMessage: " + resultMap.get("requestMessage") + "deviceId: " +
						resultMap.get("deviceId") + " status: " + resultMap.get("status"));
		return resultMap;
	}

	/**
	 * All values are strings passed by position, so swapping two arguments stores them in the
	 * wrong columns without any error. Returns the new _id, or -1 on failure.
	 */
	protected long insertOfflineData(SQLiteDatabase database, String username, String url, String requestMessage, String deviceId,
			String status, String userId, String txnCounter, String amount, String cardNumber, String dateTime,
			String batchNumber, String billNumber, String transactionType, String cardType, String mid,String tid,String cardCategory,String transactionData) {
		TraceLogger.debug("REQUEST MSG::::::::::"+requestMessage);
		ContentValues values = new ContentValues();

		values.put(USERNAME_COLUMN, username);
		values.put(OFFLINE_URL_COLUMN, url);
		values.put(OFFLINE_REQUEST_MESSAGE_COLUMN, requestMessage);
		values.put(OFFLINE_DEVICE_ID_COLUMN, deviceId);
		values.put(STATUS_COLUMN, status);
		values.put(USER_ID_COLUMN, userId);
		values.put(TXN_COUNTER_COLUMN, txnCounter);
		values.put(AMOUNT_COLUMN, amount);
		values.put(CARD_NUMBER_COLUMN, cardNumber);
		values.put(DATE_TIME_COLUMN, dateTime);
		values.put(BATCH_NUMBER_COLUMN, batchNumber);
		values.put(BILL_NUMBER_COLUMN, billNumber);
		values.put(TRANSACTION_TYPE_COLUMN, transactionType);
		values.put(CARD_TYPE_COLUMN, cardType);
		values.put(MID_COLUMN, mid);
		values.put(TID_COLUMN, tid);
		values.put(CARD_CATEGORY_COLUMN, cardCategory);
		values.put(TRANSACTION_DATA_COLUMN, transactionData);
		long rowId = database.insert(OFFLINE_DATA_TABLE, null, values);
		TraceLogger.debug("Insert Query for OFFLINE data ID: " + rowId);
		TraceLogger.debug(
				"Inserted Data: requestMessage: " + requestMessage + " deviceId: " +
						deviceId + "\n-----------" + getOFFLINETableRowCount(database));
		return rowId;
	}

	/**
	 * Returns all 19 columns for one username, ordered by txnCounter as text, whatever the status.
	 */
	protected JSONArray getOfflineRecordsForUser(SQLiteDatabase database, String loggedInUser) {
		TraceLogger.debug("LoggendIn User::::::::"+loggedInUser);
		JSONArray jsonArray = new JSONArray();
		String selectQuery = "SELECT * FROM " + OFFLINE_DATA_TABLE+" WHERE "+USERNAME_COLUMN+" = ? ORDER BY "+TXN_COUNTER_COLUMN+" ASC;";
		TraceLogger.debug("Select Query Internal Database"+selectQuery);
		Cursor cursor = database.rawQuery(selectQuery, new String[] { String.valueOf(loggedInUser) });
		TraceLogger.debug("Cursur Count"+cursor.getCount());
		assert cursor != null;
		for (int i = 0; i < cursor.getCount(); i++) {
			if (cursor != null && cursor.moveToNext()) {
				try {
					TraceLogger.debug("0::" + cursor.getString(0) + "\n1::" + cursor.getString(1) + "2:::" + cursor.getString(2)
							+ " 3:::" + cursor.getString(3) + "4:::" + cursor.getString(4));
					rowJson = new JSONObject();
					rowJson.put("id", cursor.getString(0).toString());
					rowJson.put("username", cursor.getString(1).toString());
					rowJson.put("url", cursor.getString(2).toString());
					rowJson.put("requestMessage", cursor.getString(3).toString());
					rowJson.put("deviceId", cursor.getString(4).toString());
					rowJson.put("status", cursor.getString(5).toString());
					rowJson.put("userId", cursor.getString(6).toString());
					rowJson.put("txnCounter", cursor.getString(7).toString());
					rowJson.put("amount", cursor.getString(8).toString());
					rowJson.put("cardNumber", cursor.getString(9).toString());
					rowJson.put("dateTime", cursor.getString(10).toString());
					rowJson.put("batchNumber", cursor.getString(11).toString());
					rowJson.put("billNumber", cursor.getString(12).toString());
					rowJson.put("transactionType", cursor.getString(13).toString());
					rowJson.put("cardType", cursor.getString(14).toString());
					// These four columns skip toString(), so a NULL stored in them does not throw
					// here.
					rowJson.put("mid", cursor.getString(15));
					rowJson.put("tid", cursor.getString(16));
					rowJson.put("cardCategory", cursor.getString(17));
					rowJson.put("transactionData", cursor.getString(18));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			jsonArray.put(rowJson);
		}
		cursor.close();
		TraceLogger.debug("REquest Array::"+jsonArray);
		return jsonArray;
	}

	/**
	 * Builds a reduced shape for one user. txnCounter is exported under the key "UniqueRefId", and
	 * the id, username, url, requestMessage, deviceId, status and userId columns are left out.
	 */
	protected JSONArray getOfflineRequestsForUser(SQLiteDatabase database, String loggedInUser) {
		TraceLogger.debug("LoggendIn User::::::::"+loggedInUser);
		JSONArray jsonArray = new JSONArray();
		String selectQuery = "SELECT * FROM " + OFFLINE_DATA_TABLE+" WHERE "+USERNAME_COLUMN+" = ? ORDER BY "+TXN_COUNTER_COLUMN+" ASC;";
		TraceLogger.debug("Select Query "+selectQuery);
		Cursor cursor = database.rawQuery(selectQuery, new String[] { String.valueOf(loggedInUser) });
		TraceLogger.debug("Cursur Count"+cursor.getCount());
		assert cursor != null;
		for (int i = 0; i < cursor.getCount(); i++) {
			if (cursor != null && cursor.moveToNext()) {
				try {
					TraceLogger.debug("0::" + cursor.getString(0) + "\n1::" + cursor.getString(1) + "2:::" + cursor.getString(2)
							+ "3:::" + cursor.getString(3) + "4:::" + cursor.getString(4));

					rowJson = new JSONObject();
					// Column 7 is txnCounter, so a row stored with counter "12" appears as
					// "UniqueRefId":"12".
					rowJson.put("UniqueRefId",cursor.getString(7).toString());
					rowJson.put("amount", cursor.getString(8).toString());
					rowJson.put("cardNumber", cursor.getString(9).toString());
					rowJson.put("dateTime", cursor.getString(10).toString());
					rowJson.put("batchNumber", cursor.getString(11).toString());
					rowJson.put("billNumber", cursor.getString(12).toString());
					rowJson.put("transactionType", cursor.getString(13).toString());
					rowJson.put("cardType", cursor.getString(14).toString());

					rowJson.put("mid", cursor.getString(15).toString());
					rowJson.put("tid", cursor.getString(16).toString());
					rowJson.put("cardCategory", cursor.getString(17).toString());
					rowJson.put("transactionData", cursor.getString(18).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			jsonArray.put(rowJson);
		}
		cursor.close();
		TraceLogger.debug("REquest Array::"+jsonArray);
		return jsonArray;
	}

	/**
	 * Does the same as getOfflineRecordsForUser but for every username, still ordered by
	 * txnCounter as text.
	 */
	protected JSONArray getAllOfflineRecordsAsJson(SQLiteDatabase database) {
		JSONArray jsonArray = new JSONArray();
		String selectQuery = "SELECT * FROM " + OFFLINE_DATA_TABLE+" ORDER BY "+TXN_COUNTER_COLUMN+" ASC;";
		TraceLogger.debug("Select Query"+selectQuery);
		Cursor cursor = database.rawQuery(selectQuery, null);
		TraceLogger.debug("Cursur Count"+cursor.getCount());
		assert cursor != null;
		for (int i = 0; i < cursor.getCount(); i++) {
			if (cursor != null && cursor.moveToNext()) {
				try {
					TraceLogger.debug("0::" + cursor.getString(0) + "\n1::" + cursor.getString(1) + "2:::"
							+ cursor.getString(2) + "3:::" + cursor.getString(3) + "4:::" + cursor.getString(4));
					rowJson = new JSONObject();
					rowJson.put("id", cursor.getString(0).toString());
					rowJson.put("username", cursor.getString(1).toString());
					rowJson.put("url", cursor.getString(2).toString());
					rowJson.put("requestMessage", cursor.getString(3).toString());
					rowJson.put("deviceId", cursor.getString(4).toString());
					rowJson.put("status", cursor.getString(5).toString());
					rowJson.put("userId", cursor.getString(6).toString());
					rowJson.put("txnCounter", cursor.getString(7).toString());
					rowJson.put("amount", cursor.getString(8).toString());
					rowJson.put("cardNumber", cursor.getString(9).toString());
					rowJson.put("dateTime", cursor.getString(10).toString());
					rowJson.put("batchNumber", cursor.getString(11).toString());
					rowJson.put("billNumber", cursor.getString(12).toString());
					rowJson.put("transactionType", cursor.getString(13).toString());
					rowJson.put("cardType", cursor.getString(14).toString());
					rowJson.put("mid", cursor.getString(15).toString());
					rowJson.put("tid", cursor.getString(16).toString());
					rowJson.put("cardCategory", cursor.getString(17).toString());
					rowJson.put("transactionData", cursor.getString(18).toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			jsonArray.put(rowJson);
		}
		cursor.close();
		TraceLogger.debug("REquest Array::"+jsonArray);
		return jsonArray;
	}

	/**
	 * Counts rows in the update table only, not the keys or offline tables.
	 */
	public int getTableRowCount(SQLiteDatabase database) {
		int cnt = 0;
		String countQuery = "SELECT " + " * FROM " + UPDATE_TC_DATA_TABLE;
		Cursor cursor = database.rawQuery(countQuery, null);
		cnt = cursor.getCount();
		cursor.close();
		return cnt;
	}

	/**
	 * Counts only 'OFFLINE' rows, so failed and posted rows are left out. It runs the same query
	 * as countOfflineRows.
	 */
	public int getOFFLINETableRowCount(SQLiteDatabase database) {
		int cnt = 0;
		String countQuery = "SELECT" + " " + " * FROM " + OFFLINE_DATA_TABLE + " WHERE " + STATUS_COLUMN + " = 'OFFLINE';";
		Cursor cursor = database.rawQuery(countQuery, null);
		cnt = cursor.getCount();
		TraceLogger.debug("Offline ROW Count "+cnt);
		cursor.close();
		return cnt;
	}

	/**
	 * Same pattern as deleteBharatQrRecord: it deletes by _id only when the table has rows and
	 * swallows any exception.
	 */
	protected void deleteUpdateTcRecord(SQLiteDatabase database, int _id){
		try
		{
			Cursor c = database.rawQuery("SELECT " + " * FROM " + UPDATE_TC_DATA_TABLE,null);
			DatabaseUtils.queryNumEntries(database, UPDATE_TC_DATA_TABLE);
			if(c.getCount() > 0) {
				int rows = database.delete(UPDATE_TC_DATA_TABLE, "_id" + "=" + _id , null);
				TraceLogger.debug("_id:" + _id + " deleteUpdateTcRecord: " + rows);
			}
			c.close();
		} catch (Exception ex) {
			TraceLogger.debug("Exception Message: " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Removes every row whose txnCounter text equals the argument, across all users and statuses.
	 */
	protected void deleteOfflineRecordByTxnCounter(SQLiteDatabase database, String txnCounter){
		try
		{
			Cursor c = database.rawQuery("SELECT " + " * FROM " + OFFLINE_DATA_TABLE,null);
			DatabaseUtils.queryNumEntries(database, OFFLINE_DATA_TABLE);
			if(c.getCount() > 0) {
				int rows = database.delete(OFFLINE_DATA_TABLE, TXN_COUNTER_COLUMN+" = ?" , new String[] { String.valueOf(txnCounter) });
				TraceLogger.debug("txnCounter:" + txnCounter + " deleteUpdateTcRecord: " + rows);
			}
			c.close();
		} catch (Exception ex) {
			TraceLogger.debug("Exception Message: " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * MAX(_id) on an autoincrement key picks the row inserted most recently. Only _id, url,
	 * requestMessage, deviceId and status are returned, and the map stays empty when the table is
	 * empty.
	 */
	protected HashMap<String, String> getLastOfflineRecord(SQLiteDatabase database) {
		resultMap = new HashMap<String, String>();
		database.query(OFFLINE_DATA_TABLE, new String[] { "*" }, null, null, null, null, null).close();
		Cursor cursor = database.rawQuery("SELECT _id, " + OFFLINE_URL_COLUMN + ", " + OFFLINE_REQUEST_MESSAGE_COLUMN + ", "
				+ OFFLINE_DEVICE_ID_COLUMN + ", " + STATUS_COLUMN + " FROM " + OFFLINE_DATA_TABLE
				+ " WHERE _id = (SELECT MAX(_id) FROM " + OFFLINE_DATA_TABLE + ")", null);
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
		TraceLogger.debug(
				"Reterived data: requestMessage: " + resultMap.get("requestMessage") + "deviceId: " +
						resultMap.get("deviceId") + " status: " + resultMap.get("status"));
		return resultMap;
	}

	/**
	 * The helper is closed before the file is overwritten, so no open connection is using it
	 * during the copy. Returns false without touching the current file when dbPath does not exist.
	 */
	public boolean importDatabase(String dbPath) throws IOException {

		close();
		TraceLogger.debug("External DB is currupt.......");
		File newDb =	new File(dbPath);
		File oldDb = new File(getDatabasePath());
		newDb.setExecutable(true);
		oldDb.setExecutable(true);
		if (newDb.exists()) {
			StreamUtil.copy(new FileInputStream(newDb), new FileOutputStream(oldDb));
			// Reopening checks the copied file's stored version. A version below 9 runs onUpgrade,
			// which drops every table. A higher one goes to SQLiteOpenHelper's default
			// onDowngrade, which throws.
			database = getWritableDatabase();
			return true;
		}
		return false;
	}

	/**
	 * Returns the file path of the current shared handle, which is the file importDatabase
	 * overwrites.
	 */
	public String getDatabasePath(){
		return database.getPath();
	}

	/**
	 * Removes every offline row for all users and statuses. Errors are logged and swallowed.
	 */
	protected void clearOfflineRecords(SQLiteDatabase database){
		try{
			Cursor c = database.rawQuery("DELETE FROM " + OFFLINE_DATA_TABLE,null);
				int rows = database.delete(OFFLINE_DATA_TABLE, null , null);
				TraceLogger.debug("Present Rows After Deleting records from external database: " + rows);
			c.close();
		} catch (Exception ex) {
			TraceLogger.debug("Exception Message: " + ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * Counts all stored keys by loading every row of the keys table.
	 */
	public int getKeysTableRowCount(SQLiteDatabase database) {
		int cnt = 0;
		String countQuery = "SELECT " + " * FROM " + KEYS_TABLE;
		Cursor cursor = database.rawQuery(countQuery, null);
		cnt = cursor.getCount();
		cursor.close();
		return cnt;
	}

	/**
	 * Selects one user's rows that are still 'OFFLINE', leaving out failed and posted ones.
	 */
	protected JSONArray getPendingOfflineRecordsForUser(SQLiteDatabase database, String loggedInUser) {
		TraceLogger.debug("LoggendIn User::::::::"+loggedInUser);
		JSONArray jsonArray = new JSONArray();
		String selectQuery = "SELECT * FROM " + OFFLINE_DATA_TABLE+" WHERE "+USERNAME_COLUMN+" = ? AND "+STATUS_COLUMN+" = 'OFFLINE' ORDER BY "+TXN_COUNTER_COLUMN+" ASC;";
		TraceLogger.debug("Select Query SD Card Database"+selectQuery);
		Cursor cursor = database.rawQuery(selectQuery, new String[] { String.valueOf(loggedInUser) });
		TraceLogger.debug("Cursur Count"+cursor.getCount());
		if (cursor != null && cursor.getCount() > 0) {
			// Walks the rows backwards, so the lowest counter comes last
			if (cursor.moveToLast()) {
				// moveToPrevious on the first row moves the cursor before it, which ends the loop.
				// For counters "1", "2", "3" the array comes out as 3, 2, 1.
				while (cursor.isBeforeFirst()==false) {
					try {
						TraceLogger.debug("0::" + cursor.getString(0) + "\n1::" + cursor.getString(1) + "2:::" + cursor.getString(2)
								+ " 3:::" + cursor.getString(3) + "4:::" + cursor.getString(4));
						rowJson = new JSONObject();
						rowJson.put("id", cursor.getString(0).toString());
						rowJson.put("username", cursor.getString(1).toString());
						rowJson.put("url", cursor.getString(2).toString());
						rowJson.put("requestMessage", cursor.getString(3).toString());
						rowJson.put("deviceId", cursor.getString(4).toString());
						rowJson.put("status", cursor.getString(5).toString());
						rowJson.put("userId", cursor.getString(6).toString());
						rowJson.put("txnCounter", cursor.getString(7).toString());
						rowJson.put("amount", cursor.getString(8).toString());
						rowJson.put("cardNumber", cursor.getString(9).toString());
						rowJson.put("dateTime", cursor.getString(10).toString());
						rowJson.put("batchNumber", cursor.getString(11).toString());
						rowJson.put("billNumber", cursor.getString(12).toString());
						rowJson.put("transactionType", cursor.getString(13).toString());
						rowJson.put("cardType", cursor.getString(14).toString());
						rowJson.put("mid", cursor.getString(15).toString());
						rowJson.put("tid", cursor.getString(16).toString());
						rowJson.put("cardCategory", cursor.getString(17).toString());
						rowJson.put("transactionData", cursor.getString(18).toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					jsonArray.put(rowJson);
					cursor.moveToPrevious();
				}
			}
		}
		cursor.close();
		TraceLogger.debug("REquest Array::"+jsonArray);
		return jsonArray;
	}

	/**
	 * Failed rows drop out of getPendingOfflineRecordsForUser and the counts until
	 * resetFailedOfflineRecords sets them back to 'OFFLINE'.
	 */
	protected void markOfflineFailed(SQLiteDatabase database, String txnCounter) {
		TraceLogger.debug("Offline Failed Updated");
		database.execSQL("UPDATE " + OFFLINE_DATA_TABLE + " SET " + STATUS_COLUMN + " = 'OFFLINE_FAILED' WHERE "
				+ TXN_COUNTER_COLUMN + " = ?", new Object[] { String.valueOf(txnCounter) });
	}

	/**
	 * Marks the stored transaction with this counter as posted to the gateway.
	 */
	protected void markSynced(SQLiteDatabase database, String txnCounter) {
		// Posted rows leave the pending queue and the counts but stay in the table until
		// deleteOfflineRecordByTxnCounter or clearOfflineRecords removes them.
		database.execSQL("UPDATE " + OFFLINE_DATA_TABLE + " SET " + STATUS_COLUMN + " = 'POSTED' WHERE "
				+ TXN_COUNTER_COLUMN + " = ?", new Object[] { txnCounter });
	}

	/**
	 * Requeues every failed row for every user at once, with no filter on txnCounter or username.
	 */
	protected void resetFailedOfflineRecords(SQLiteDatabase database) {
		TraceLogger.debug("OFfline Status Updated");
		database.execSQL(
				"UPDATE " + OFFLINE_DATA_TABLE + " SET " + STATUS_COLUMN + "=" + "'OFFLINE'" + " WHERE " + STATUS_COLUMN
						+ " = 'OFFLINE_FAILED'");
	}

	/**
	 * This gives the same result as getOFFLINETableRowCount and runs the same query.
	 */
	protected int countOfflineRows(SQLiteDatabase database) {
		int cnt = 0;
		String countQuery = "SELECT" + " " + " * FROM " + OFFLINE_DATA_TABLE + " WHERE " + STATUS_COLUMN + " = 'OFFLINE';";
		Cursor cursor = database.rawQuery(countQuery, null);
		cnt = cursor.getCount();
		TraceLogger.debug("Offline ROW Count"+cnt);
		cursor.close();
		return cnt;
	}

	/**
	 * Unlike upsertOfflineKey, this never inserts: a missing type is left absent, and every
	 * duplicate row of the type is changed.
	 */
	protected void updateOfflineKey(SQLiteDatabase database, String key, String value) {
		ContentValues values = new ContentValues();
		values.put(KEY_DATA_VALUE_COLUMN, value);
		database.update(OFFLINE_KEY_TABLE, values, KEY_DATA_TYPE_COLUMN + "=?", new String[] { key });
	}

}
