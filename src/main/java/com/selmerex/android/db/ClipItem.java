/*
 * Holds one clipboard entry, either text or file, as exchanged with the server and kept in the
 * local database, together with a ClipType category. The ten-argument constructor derives the
 * category from the text, type and content type; the twelve-argument one takes it as given.
 * getClipItemFromBundle builds an item from string extras and returns null on any missing or
 * unparsable field. ClipType gives each category a fixed integer code, maps codes back through a
 * static table, and gives a localized label.
 */
package com.selmerex.android.db;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;

import com.selmerex.android.R;
import com.selmerex.android.utils.StaticMethods;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * This class will manage ClipBoard details object
 */
public class ClipItem implements Serializable {

	/**
	 * Clip item properties
	 */
	private int _id;
	/**
	 * Server id as text; LoadingService creates its rows with "-1" and replaces that with the id
	 * from the upload reply.
	 */
	private String _item_id;
	/**
	 * Callers parse this from strings with Integer.parseInt, so non-numeric server values throw
	 * before they reach it.
	 */
	private int _device_id;
	/**
	 * TextClipboard | ImageClipboard
	 */
	private String _type;
	private String _text;
	/**
	 * Local path of a file clip; text clips built from a bundle carry an empty string.
	 */
	private String _fileStorage;
	private String _created_at;
	private String _url;

	/**
	 * Check received or not
	 * 
	 * @value 1=received | 0=not
	 */
	private int _isReceived;

	/**
	 * check send or not
	 * 
	 * @value 1=send | 0=not
	 */
	private int _isSent;

	/**
	 * Content-type text from the server; it may be null or empty, and both constructors'
	 * categorization and LoadingService's reply handling branch on it.
	 */
	private String contentType;
	private ClipType clipType;

	// for tree view childe
	private ArrayList<Child> Items;

	/**
	 * Empty constructor
	 */
	public ClipItem() {
	}

	/**
	 * Constructor full data
	 * 
	 * @param id
	 * @param item_id
	 * @param type
	 * @param created_at
	 * @param url
	 * @param text
	 * @param isReceived
	 * @param isSent
	 */
	public ClipItem(int id, String item_id, int device_id, String type,
			String _contentType, ClipType _cliptType, String created_at,
			String url, String text, String fileStorage, int isReceived,
			int isSent) {
		// Copies every field as given, clipType included, so no category is derived here.
		this._id = id;
		this._item_id = item_id;
		this._device_id = device_id;
		this._type = type;

		this.contentType = _contentType;
		this.clipType = _cliptType;

		this._created_at = created_at;
		this._url = url;
		this._text = text;
		this._fileStorage = fileStorage;
		this._isReceived = isReceived;
		this._isSent = isSent;
	}

	/**
	 * Constructor without id because its auto increment number
	 * 
	 * @param item_id
	 * @param type
	 * @param created_at
	 * @param url
	 * @param text
	 * @param isReceived
	 * @param isSent
	 */
	public ClipItem(String item_id, int device_id, String type,
			String _contentType, String created_at, String url, String text,
			String fileStorage, int isReceived, int isSent) {
		// _id is left at 0 and clipType is derived below.
		this._item_id = item_id;
		this._device_id = device_id;
		this._type = type;

		this.contentType = _contentType;

		// The text checks come first, so a file clip whose text (its file name) passes a URL,
		// phone or email check gets that category rather than one from its content type. The text
		// is trimmed for the phone and email checks but not for the URL check, and it must not be
		// null once isURL returns false.
		if (StaticMethods.isURL(text)) {
			clipType = ClipItem.ClipType.URL;
		} else if (StaticMethods.isMobileNumber(text.trim())) {
			clipType = ClipItem.ClipType.MOBPHONE;
		} else if (StaticMethods.isValidEmail(text.trim())) {
			clipType = ClipItem.ClipType.EMAIL;
		} else if (type.equals("TextClipboard")) {
			clipType = ClipItem.ClipType.TEXT;
		} else if (StaticMethods.isImage(_contentType)) {
			clipType = ClipItem.ClipType.IMAGE;
		} else if (StaticMethods.isVideo(_contentType)) {
			clipType = ClipItem.ClipType.VIDEO;
		} else if (StaticMethods.isTextPlain(_contentType)) {
			clipType = ClipItem.ClipType.TEXT_PLAIN;
		} else if (_contentType != null && !_contentType.equals("")) {
			clipType = ClipItem.ClipType.OTHER_FILE_FORMAT;
		} else {
			clipType = ClipItem.ClipType.NONE;
		}

		this._created_at = created_at;
		this._url = url;
		this._text = text;
		this._fileStorage = fileStorage;
		this._isReceived = isReceived;
		this._isSent = isSent;
	}

	public int get_device_id() {
		return _device_id;
	}

	public void set_device_id(int _device_id) {
		this._device_id = _device_id;
	}

	public int getIsReceived() {
		return _isReceived;
	}

	public int getIsSent() {
		return _isSent;
	}

	public String getText() {
		return _text;
	}

	public void setText(String _text) {
		this._text = _text;
	}

	public String getFileStorage() {
		return _fileStorage;
	}

	public void setFileStorage(String fileStorage) {
		this._fileStorage = fileStorage;
	}

	public int getID() {
		return this._id;
	}

	public void setID(int id) {
		this._id = id;
	}

	/**
	 * Get clioItem Id
	 * 
	 * @return
	 */
	public String getItemId() {
		return this._item_id;
	}

	/**
	 * Set clipItem Id
	 * 
	 * @param item_id
	 */
	public void setItemId(String item_id) {
		this._item_id = item_id;
	}

	/**
	 * Change item state
	 * 
	 * @param isReceived
	 *            1 change to state 1 | 0 to state 0
	 */
	public void setIsReceived(int isReceived) {
		this._isReceived = isReceived;
	}

	/**
	 * Change Item state
	 * 
	 * @param isSent
	 */
	public void setIsSent(int isSent) {
		this._isSent = isSent;
	}

	public String getCreatedAt() {
		return _created_at;
	}

	public void setCreatedAt(String _created_at) {
		this._created_at = _created_at;
	}

	public String getUrl() {
		return _url;
	}

	public void setUrl(String _url) {
		this._url = _url;
	}

	public String getType() {
		return _type;
	}

	public void setType(String type) {
		this._type = type;
	}

	public ArrayList<Child> getItems() {
		return Items;
	}

	public void setItems(ArrayList<Child> Items) {
		this.Items = Items;
	}

	public ClipType getClipType() {
		return clipType;
	}

	public void setClipType(ClipType _clipType) {
		this.clipType = _clipType;
	}

	public String getContetnType() {
		return contentType;
	}

	public void setContetnType(String _contentType) {
		this.contentType = _contentType;
	}

	/**
	 * Convert bundle extras to ClipItem object
	 * 
	 * @param data
	 * @return
	 */
	public static ClipItem getClipItemFromBundle(Bundle data) {
		try {

			String id, device_id, type, created_at, url, content_type;

			if (data == null || data.keySet() == null
					|| data.keySet().size() == 0)
				return null;

			// Boolean.valueOf gives true only for "true" in any letter case; a missing or
			// different value makes the method return null.
			Boolean success = Boolean.valueOf(data
					.getString("success"));
			if (!success)
				return null;

			// get return values from bundle.
			id = data.getString("id");
			device_id = data.getString("device_id");
			type = data.getString("type");
			content_type = data.getString("content_type");
			created_at = data.getString("created_at");
			url = data.getString("url");

			// for image clip items some of properties are differents
			if (type.equals("ImageClipboard")) {
				String file_url = data.getString("file_url");
				String fileName = StaticMethods.getFileName(file_url);

				// File clips are stored under SelmeRex/Image on external storage, keyed by the
				// file name taken from file_url.
				File mediaPath = new File(
						Environment.getExternalStorageDirectory()
								+ "/SelmeRex/Image");

				String filePath = "";
				try {
					// The local path is this folder plus the file name; nothing checks that the
					// file exists.
					filePath = mediaPath.getPath() + "/" + fileName;
				} catch (Exception e) {
					return null;
				}

				// For file clips the server file_url becomes url, the file name becomes text and
				// the local path becomes fileStorage; both the received and sent flags are 1.
				return new ClipItem(id, Integer.parseInt(device_id), type,
						content_type, created_at, file_url, fileName,
						filePath,
						1,
						1);
			}

			String text = data
					.getString("text");

			// Other clips take url and text directly with no local file; a non-numeric device_id
			// throws, and the catch returns null.
			return new ClipItem(id, Integer.parseInt(device_id), type,
					content_type, created_at, url, text, "",
					1,
					1);
		} catch (Exception err) {

		}
		return null;
	}

	/**
	 * Codes are looked up through the static map, so each must stay unique: a duplicate code would
	 * make valueOf(int) return only the constant declared later.
	 */
	public static enum ClipType implements Serializable {
		NONE(0), URL(1), MOBPHONE(2), EMAIL(3), TEXT(4), IMAGE(5), VIDEO(6), TEXT_PLAIN(
				7), OTHER_FILE_FORMAT(9999);

		/**
		 * Filled in the static block below, which runs after every constant has been built.
		 */
		private static Map<Integer, ClipType> map = new HashMap<Integer, ClipItem.ClipType>();
		static {
			for (ClipType clipType : ClipType.values()) {
				map.put(clipType.intValue, clipType);
			}
		}

		private int intValue;

		ClipType(int value) {
			this.intValue = value;
		}

		public int getIntValue() {
			return intValue;
		}

		/**
		 * Returns null for a code with no category; for example, 8 lies between TEXT_PLAIN's 7 and
		 * OTHER_FILE_FORMAT's 9999 and finds nothing.
		 */
		public static ClipType valueOf(int value) {
			return map.get(value);
		}

		/**
		 * Reads the label through the given activity's resources; NONE falls to the default and
		 * yields an empty string.
		 */
		public String toString(Activity act) {
			switch (this) {
			case URL:
				return act.getResources().getString(R.string.clipTypeUrl);
			case MOBPHONE:
				return act.getResources()
						.getString(R.string.clipTypeMobPhone);
			case EMAIL:
				return act.getResources().getString(R.string.clipTypeEmail);
			case TEXT:
				return act.getResources().getString(R.string.clipTypeText);
			case IMAGE:
				return act.getResources().getString(R.string.clipTypeImage);
			case VIDEO:
				return act.getResources().getString(R.string.clipTypeVideo);
			case TEXT_PLAIN:
				return act.getResources()
						.getString(R.string.clipTypeTextPlain);
			case OTHER_FILE_FORMAT:
				return act.getResources().getString(
						R.string.clipTypeOtherFileFormat);
			default:
				return "";
			}
		}
	}
}
