/*
 * Keeps a local SQLite store of clipboard clips and of known devices, in two tables that onCreate
 * creates together and any version change drops and rebuilds together. StoreDevicesList writes
 * device rows, which are read back either as string maps or as DeviceItem objects. Clip rows go in
 * through addClipItem, which for sent clips first looks up an existing row by its cloud item id
 * and may update that row instead of inserting. The readers build each ClipItem by parsing numeric
 * columns from strings, and most of them return null rather than throw when any row fails. Every
 * method opens the database through the helper itself, so no connection is held between calls.
 */
package com.selmerex.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class DatabaseHandler extends SQLiteOpenHelper {

	// All Static variables
	// Database Version
	private static final int DATABASE_VERSION = 6;

	// Database Name
	private static final String DATABASE_NAME = "bethdb";

 	/**
 	 * Clip table; each row has a local autoincrement id plus an item_id from the cloud side, where
 	 * -1 marks a clip with no cloud id yet, as getSyncClipHistory reads it.
 	 */
 	private static final String TABLE_HISTORY_MANAGER = "clipboards";
    private static final String TABLE_DEVICES_LIST = "devicelist";

	/**
	 * Local primary key of the clip table, used by updateClipItem and deleteClipItemByLocalId.
	 */
	private static final String KEY_ID = "id";
	/**
	 * Cloud-side id, stored as TEXT; getClipItem compares it with an unquoted integer, and
	 * addClipItem binds it as a string.
	 */
	private static final String KEY_ITEM_ID = "item_id";
	private static final String KEY_DEVICE_ID = "device_id";
	private static final String KEY_TYPE = "type";
	private static final String KEY_CONTENT_TYPE = "content_type";
	private static final String KEY_CLIPTYPE = "clip_type";
	private static final String KEY_CREATEDAT = "created_at";
	private static final String KEY_URL = "url";
	private static final String KEY_TEXT = "text";
	private static final String KEY_FILE_STORAGE = "file_storage";
	private static final String KEY_IS_SENT = "is_sent";
	private static final String KEY_IS_RECEIVED = "is_received";

	/**
	 * Local autoincrement key of the device table, read into DeviceItem.setID.
	 */
	private static final String KEY_DEVICE_UID = "device_uid";
    /**
     * Same column name as KEY_DEVICE_ID; only the CREATE statement uses this constant, while every
     * device-table query uses KEY_DEVICE_ID, which names the same column.
     */
    private static final String KEY_DEVICE_ID_ = "device_id";
	private static final String KEY_DEVICE_NAME = "device_name";
	private static final String KEY_DEVICE_OS = "device_os";
	private static final String KEY_DEVICE_KIND = "device_kind";

	/**
	 * The helper opens nothing here; the first getWritableDatabase or getReadableDatabase call
	 * creates the file and runs onCreate, or runs onUpgrade when the stored version is older than
	 * DATABASE_VERSION.
	 */
	public DatabaseHandler(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	// Creating Tables
	@Override
	public void onCreate(SQLiteDatabase db) {
		// clip_type holds ClipType.getIntValue(), and the readers turn it back with
		// ClipType.valueOf(int); is_sent and is_received hold integers that the readers parse back
		// with Integer.parseInt.
		String CREATE_CLIP_ITEM_TABLE =
                "CREATE TABLE "
                        + TABLE_HISTORY_MANAGER
                        + "("
                        + KEY_ID + " INTEGER  PRIMARY  KEY AUTOINCREMENT NOT  NULL, "
                        + KEY_ITEM_ID + " TEXT, "
                        + KEY_DEVICE_ID + " TEXT, "
                        + KEY_TYPE + " TEXT, "
                        + KEY_CONTENT_TYPE + " TEXT, "
                        + KEY_CLIPTYPE + " INT, "
                        + KEY_CREATEDAT + " TEXT, "
                        + KEY_URL + " TEXT, "
                        + KEY_TEXT + " TEXT, "
                        + KEY_FILE_STORAGE + " TEXT, "
                        + KEY_IS_RECEIVED + " INTEGER, "
                        + KEY_IS_SENT + " INTEGER)";
		db.execSQL(CREATE_CLIP_ITEM_TABLE);

		// Device table; device_id is not declared unique, so several rows may share one id.
		String CREATE_CLIP_DEVICE_TABLE =
                "CREATE TABLE "
                        + TABLE_DEVICES_LIST
                        + "("
                        + KEY_DEVICE_UID + " INTEGER  PRIMARY  KEY AUTOINCREMENT NOT  NULL,"
                        + KEY_DEVICE_ID_ + " TEXT,"
                        + KEY_DEVICE_NAME + " TEXT,"
                        + KEY_DEVICE_OS + " TEXT,"
                        + KEY_DEVICE_KIND + " TEXT)";
		db.execSQL(CREATE_CLIP_DEVICE_TABLE);
	}

	// Upgrading database
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop older table if existed
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_HISTORY_MANAGER);
		// Because both tables are dropped, raising DATABASE_VERSION erases all stored clips and
		// devices, and onCreate then rebuilds the same empty schema.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_DEVICES_LIST);

		// Create table again
		onCreate(db);
	}

	/**
	 * Storing device details in database
	 * */
	public void StoreDevicesList(String deviceId, String deviceName, String deviceOS, String deviceKind) {
		// No duplicate check is made, so storing the same device_id twice gives two rows.
		// device_uid is assigned by SQLite, and insertOrThrow throws SQLException on failure
		// instead of returning -1.
		SQLiteDatabase db = this.getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(KEY_DEVICE_ID, deviceId); // device_id
		values.put(KEY_DEVICE_NAME, deviceName); // deviceName
		values.put(KEY_DEVICE_OS, deviceOS); // deviceOS
		values.put(KEY_DEVICE_KIND, deviceKind); // deviceKind

		// Inserting Row
		db.insertOrThrow(TABLE_DEVICES_LIST, null, values);
	}

	/**
	 * Getting device data from database
	 * */
	public ArrayList<HashMap<String, String>> getDevicesList() {
		// Returns an empty list when the table has no rows; each map is keyed by column name and
		// leaves out device_uid.
		ArrayList<HashMap<String, String>> devices = new ArrayList<HashMap<String, String>>();
		String Query = "SELECT  * FROM " + TABLE_DEVICES_LIST;
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(Query, null);
		if (cursor.moveToFirst()) {

			do {
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("device_id", cursor.getString(cursor.getColumnIndex(KEY_DEVICE_ID)));
				map.put("device_name", cursor.getString(cursor.getColumnIndex(KEY_DEVICE_NAME)));
                map.put("device_os", cursor.getString(cursor.getColumnIndex(KEY_DEVICE_OS)));
                map.put("device_kind", cursor.getString(cursor.getColumnIndex(KEY_DEVICE_KIND)));
				devices.add(map);
			} while (cursor.moveToNext());
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		return devices;
	}

    /**
     * Getting device data from database
     * */
    public ArrayList<DeviceItem> getDeviceItems() {
		// The list stays null only on the catch path, so callers tell failure (null) apart from no
		// devices (empty list).
		ArrayList<DeviceItem> devices = null;
		try {
            String Query = "SELECT  * FROM " + TABLE_DEVICES_LIST;
			devices=new ArrayList<DeviceItem>();
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(Query, null);
            if (cursor.moveToFirst()) {
                do {
                    DeviceItem deviceItem = new DeviceItem();
					// device_uid is read as text and parsed; it is an integer key, so it always
					// parses.
					deviceItem.setID(Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_DEVICE_UID))));
					deviceItem.set_deviceId(cursor.getString(cursor.getColumnIndex(KEY_DEVICE_ID)));
                    deviceItem.setDeviceName(cursor.getString(cursor.getColumnIndex(KEY_DEVICE_NAME)));
                    deviceItem.setDeviceOs(cursor.getString(cursor.getColumnIndex(KEY_DEVICE_OS)));
                    deviceItem.setDeviceKind(cursor.getString(cursor.getColumnIndex(KEY_DEVICE_KIND)));
                    devices.add(deviceItem);
                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
		}catch (Exception ex){
            devices = null;
		}

        return devices;
    }

    /**
     * Matches device_id against the number. When several rows match, each pass of the loop
     * replaces deviceItem, so the last row is returned; the result is null when nothing matches or
     * an exception occurs.
     */
    public DeviceItem getDeviceItem(int  device_id) {
		DeviceItem deviceItem = null;
		try {
            String strQuery = "SELECT  * FROM " + TABLE_DEVICES_LIST + " WHERE " + KEY_DEVICE_ID + " = " + String.valueOf(device_id);
            SQLiteDatabase db = this.getReadableDatabase();
            Cursor cursor = db.rawQuery(strQuery, null);
            if (cursor.moveToFirst()) {
                do {
                    deviceItem = new DeviceItem();
					deviceItem.setID(Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_DEVICE_UID))));
					deviceItem.set_deviceId(cursor.getString(cursor.getColumnIndex(KEY_DEVICE_ID)));
                    deviceItem.setDeviceName(cursor.getString(cursor.getColumnIndex(KEY_DEVICE_NAME)));
                    deviceItem.setDeviceOs(cursor.getString(cursor.getColumnIndex(KEY_DEVICE_OS)));
                    deviceItem.setDeviceKind(cursor.getString(cursor.getColumnIndex(KEY_DEVICE_KIND)));
                } while (cursor.moveToNext());
            }
            if (cursor != null && !cursor.isClosed()) {
                cursor.close();
            }
		}catch (Exception ex){
            deviceItem = null;
		}

        return deviceItem;
    }

	/**
	 * Delete all rows of the device list table
	 * */
	public void resetDevicesListTable() {
		SQLiteDatabase db = this.getWritableDatabase();
		// Delete All Rows
		db.delete(TABLE_DEVICES_LIST, null, null);
	}

	// Getting clip history, optionally only for one device
	public ArrayList<ClipItem> getClipHistory(String device_id) {
		ArrayList<ClipItem> lstClipItem = null;
		try {
			String query;
			String[] args = null;
			// An empty device_id selects every clip. A null one makes isEmpty throw, which the
			// catch turns into a null result.
			if (!device_id.isEmpty()) {
				// Newest first by created_at, compared as text; the device id is bound as a
				// parameter rather than concatenated.
				query = "SELECT * FROM " + TABLE_HISTORY_MANAGER + " WHERE " + KEY_DEVICE_ID + "= ? ORDER BY " + KEY_CREATEDAT + " DESC";
				args = new String[]{ device_id };
			} else {
				query = "SELECT * FROM " + TABLE_HISTORY_MANAGER + " ORDER BY " + KEY_CREATEDAT + " DESC";
			}
			lstClipItem=new ArrayList<ClipItem>();
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(query, args);
			if (cursor.moveToFirst()) {
				do {
					// The arguments follow ClipItem's constructor order, with is_sent before
					// is_received. A null or non-numeric device_id, clip_type, is_sent or
					// is_received makes parseInt throw, and the whole list becomes null.
					ClipItem clipItem = new ClipItem(
							Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_ID))),
							cursor.getString(cursor.getColumnIndex(KEY_ITEM_ID)),
							Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_DEVICE_ID))),
							cursor.getString(cursor.getColumnIndex(KEY_TYPE)),
							cursor.getString(cursor.getColumnIndex(KEY_CONTENT_TYPE)),
							ClipItem.ClipType.valueOf(Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_CLIPTYPE)))),
							cursor.getString(cursor.getColumnIndex(KEY_CREATEDAT)),
							cursor.getString(cursor.getColumnIndex(KEY_URL)),
							cursor.getString(cursor.getColumnIndex(KEY_TEXT)),
							cursor.getString(cursor.getColumnIndex(KEY_FILE_STORAGE)),
							Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_IS_SENT))),
							Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_IS_RECEIVED))));


					lstClipItem.add(clipItem);
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}catch (Exception ex){
			lstClipItem = null;
		}

		return lstClipItem;
    }

	// Getting clips that have no cloud id yet
	public ArrayList<ClipItem> getSyncClipHistory() {
		ArrayList<ClipItem> lstClipItem = null;
		try {
			// Selects the clips still marked -1 in item_id, newest local insert first by the
			// autoincrement id.
			String query = "SELECT  * FROM " + TABLE_HISTORY_MANAGER + " WHERE " + KEY_ITEM_ID + " = -1 ORDER BY " + KEY_ID + " desc";
			lstClipItem=new ArrayList<ClipItem>();
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(query, null);
			if (cursor.moveToFirst()) {
				do {
					ClipItem clipItem = new ClipItem(
							Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_ID))),
							cursor.getString(cursor.getColumnIndex(KEY_ITEM_ID)),
							Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_DEVICE_ID))),
							cursor.getString(cursor.getColumnIndex(KEY_TYPE)),
							cursor.getString(cursor.getColumnIndex(KEY_CONTENT_TYPE)),
							ClipItem.ClipType.valueOf(Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_CLIPTYPE)))),
							cursor.getString(cursor.getColumnIndex(KEY_CREATEDAT)),
							cursor.getString(cursor.getColumnIndex(KEY_URL)),
							cursor.getString(cursor.getColumnIndex(KEY_TEXT)),
							cursor.getString(cursor.getColumnIndex(KEY_FILE_STORAGE)),
							Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_IS_SENT))),
							Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_IS_RECEIVED))));


					lstClipItem.add(clipItem);
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
		}catch (Exception ex){
			lstClipItem = null;
		}

		return lstClipItem;
	}

	/**
	 * isLocalId chooses the key column. For example, getClipItem(42, true) selects WHERE id=42,
	 * and getClipItem(42, false) selects WHERE item_id=42.
	 */
	public ClipItem getClipItem(int Id, boolean isLocalId) {
		try {
			ClipItem clipItem = null;
			String query = "SELECT * FROM " + TABLE_HISTORY_MANAGER + " WHERE " + (isLocalId ? KEY_ID : KEY_ITEM_ID) + "=" + String.valueOf(Id);
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(query, null);
			if (cursor.moveToFirst()) {
				do {
					try {
						clipItem = new ClipItem(
								Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_ID))),
								cursor.getString(cursor.getColumnIndex(KEY_ITEM_ID)),
								Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_DEVICE_ID))),
								cursor.getString(cursor.getColumnIndex(KEY_TYPE)),
								cursor.getString(cursor.getColumnIndex(KEY_CONTENT_TYPE)),
								ClipItem.ClipType.valueOf(Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_CLIPTYPE)))),
								cursor.getString(cursor.getColumnIndex(KEY_CREATEDAT)),
								cursor.getString(cursor.getColumnIndex(KEY_URL)),
								cursor.getString(cursor.getColumnIndex(KEY_TEXT)),
								cursor.getString(cursor.getColumnIndex(KEY_FILE_STORAGE)),
								Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_IS_SENT))),
								Integer.parseInt(cursor.getString(cursor.getColumnIndex(KEY_IS_RECEIVED))));
					} catch (Exception ex) {
						// A row that fails to parse returns null at once, and rows read before it
						// are dropped.
						return null;
					}
				} while (cursor.moveToNext());
			}
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}

			return clipItem;
		}catch(Exception ex){
			return null;
		}
	}

	/**
	 * Returns the item_id of the first row in descending item_id order, or "" when the clip table
	 * is empty.
	 */
	public String getLastClipItemId() {
		String lastItemId = "";
		String Query = "SELECT  * FROM " + TABLE_HISTORY_MANAGER + " ORDER BY " + KEY_ITEM_ID + " DESC LIMIT 1";
		SQLiteDatabase db = this.getReadableDatabase();
		Cursor cursor = db.rawQuery(Query, null);
		if (cursor.moveToFirst()) {
			lastItemId = cursor.getString(cursor.getColumnIndex(KEY_ITEM_ID));
		}

		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}

		return lastItemId;
	}

	/**
	 * Sent clips (isSent > 0) are first looked up by item_id. For example, if item_id "42" is
	 * already stored at local id 7, a non-null deviceId makes it call updateClipItem(clip, "7"),
	 * and a null one leaves the row unchanged; both return -1. deviceId is only tested for null,
	 * since the stored device id comes from the clip itself.
	 */
	public long addClipItem(ClipItem clipItem, String deviceId) {
		if(clipItem.getIsSent()>0){
			String countQuery = "SELECT  id FROM " + TABLE_HISTORY_MANAGER + " WHERE " + KEY_ITEM_ID + " = ?";
			SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = db.rawQuery(countQuery, new String[]{ String.valueOf(clipItem.getItemId()) });
			// Counts every row with that item id, but only the first row's local id is used for
			// the update.
			int total=cursor.getCount();
			String ClipId="-1";
			if (cursor != null && cursor.moveToFirst()) {
				ClipId = cursor.getString(0);
			}

			cursor.close();
			// An already stored sent clip is updated when a device id is given, otherwise skipped
			if(total>0&&deviceId!=null){
				updateClipItem(clipItem,ClipId);
				return -1;
			}else if(total>0){
				return -1;
			}


		}
		SQLiteDatabase db = this.getReadableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_ITEM_ID, clipItem.getItemId());
		values.put(KEY_DEVICE_ID, clipItem.get_device_id());
		values.put(KEY_TYPE, clipItem.getType());
		values.put(KEY_CONTENT_TYPE, clipItem.getContetnType());
		values.put(KEY_CLIPTYPE, clipItem.getClipType().getIntValue());
		values.put(KEY_CREATEDAT, clipItem.getCreatedAt());
		values.put(KEY_URL, clipItem.getUrl());
		values.put(KEY_TEXT, clipItem.getText());
		values.put(KEY_FILE_STORAGE, clipItem.getFileStorage());
		values.put(KEY_IS_RECEIVED, clipItem.getIsReceived());
		values.put(KEY_IS_SENT, clipItem.getIsSent());
		// insert returns the new local id, or -1 on failure. A -1 result therefore comes from the
		// skip path, the update path or a failed insert.
		return db.insert(TABLE_HISTORY_MANAGER, null, values);
	}

    /**
     * Overwrites every column of the row whose local id is ClipId and returns the number of rows
     * changed, 0 or 1 because id is the primary key.
     */
    public int updateClipItem(ClipItem clipItem, String ClipId) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
		values.put(KEY_ITEM_ID, clipItem.getItemId());
		values.put(KEY_DEVICE_ID, clipItem.get_device_id());
		values.put(KEY_TYPE, clipItem.getType());
		values.put(KEY_CONTENT_TYPE, clipItem.getContetnType());
		values.put(KEY_CLIPTYPE, clipItem.getClipType().getIntValue());
		values.put(KEY_CREATEDAT, clipItem.getCreatedAt());
		values.put(KEY_URL, clipItem.getUrl());
		values.put(KEY_TEXT, clipItem.getText());
		values.put(KEY_FILE_STORAGE, clipItem.getFileStorage());
		values.put(KEY_IS_RECEIVED, clipItem.getIsReceived());
		values.put(KEY_IS_SENT, clipItem.getIsSent());

        // updating row
        return db.update(TABLE_HISTORY_MANAGER, values, KEY_ID + "=?", new String[]{ String.valueOf(ClipId) });
    }

	/**
	 * Deletes by the local autoincrement id.
	 */
	public void deleteClipItemByLocalId(String clipLocalId) {
		SQLiteDatabase db = this.getWritableDatabase();
		db.delete(TABLE_HISTORY_MANAGER, KEY_ID + " = ?", new String[]{ clipLocalId });       // delete clip from clipboard table
	}

    /**
     * Deletes by the cloud item_id; this removes every row sharing that id.
     */
    public void deleteClipItemByCloudId(String clipCloudId) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.delete(TABLE_HISTORY_MANAGER, KEY_ITEM_ID + " = ?", new String[]{ clipCloudId });       // delete clip from clipboard table
    }

	public void deleteDevice(String deviceID) {
		SQLiteDatabase db = this.getWritableDatabase();
        // Both deletes match the same device_id text, so the device's clips and every device row
        // with that id are removed.
        db.delete(TABLE_HISTORY_MANAGER, KEY_DEVICE_ID + " = ?", new String[]{ deviceID });       // delete clips which belong to delete devices
		db.delete(TABLE_DEVICES_LIST, KEY_DEVICE_ID + " = ?", new String[]{ deviceID });       // delete device from device list table
	}

    /**
     * Changes only the name and returns the number of rows changed, which can exceed one because
     * device_id is not unique.
     */
    public int updateDevice(String deviceID, String deviceName) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(KEY_DEVICE_NAME, deviceName);
        // updating row
        return db.update(TABLE_DEVICES_LIST, values, KEY_DEVICE_ID + "=?", new String[]{ String.valueOf(deviceID) });
    }

	/**
	 * Leaves device rows and the autoincrement counters as they are.
	 */
	public void clearClipBoard() {
		SQLiteDatabase db = this.getWritableDatabase();
		// Delete All Rows
		db.delete(TABLE_HISTORY_MANAGER, null, null);
	}

	public void clearDatabase() {
		SQLiteDatabase db = this.getWritableDatabase();
		// Delete All Rows
		db.delete(TABLE_HISTORY_MANAGER, null, null);
        db.delete(TABLE_DEVICES_LIST, null, null);
        // Emptying SQLite's internal sequence table resets the AUTOINCREMENT counters, so new clip
        // and device ids start again from 1.
        db.delete("SQLITE_SEQUENCE", null, null);
	}
}
