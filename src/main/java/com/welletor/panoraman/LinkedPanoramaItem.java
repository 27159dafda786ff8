/*
 * Builds a panorama record from an image file. After construction with an id and a path,
 * loadExifData fills the fields from a JSON document stored in the EXIF user comment, or, when
 * that cannot be read or parsed, from the standard EXIF date and GPS tags. A native EXIF handle
 * stays open for that whole call and is released in its finally block. Items order and compare by
 * date alone, newest first.
 */
package com.welletor.panoraman;

import android.media.ExifInterface;
import android.os.Environment;
import android.util.Log;

import com.welletor.exif.NativeExif;
import com.welletor.panoraman.util.base64.Base64Util;
import com.welletor.panoraman.util.base64.PayloadDecodeException;

import java.io.IOException;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkedPanoramaItem implements Serializable, Comparable {
	private String label;
	private double altitude;
	private double latitude;
	private double longitude;
	private double direction;
	private String filePath;
	private String itemId;
	public Date date;
	/**
	 * Stays -1 until set; loadExifData puts 0 here when dmd_datatxt exists without a fovx key.
	 */
	private int fovx = -1;
	private String type = "";
	private String deviceModel;
	private String deviceOsName;
	private String deviceOsVersion;
	private String deviceMachName;
	private String deviceHwModel;
	private String appVersion;
	private String name;
	private String description;
	private String rawTags;
	private boolean uploaded;
	private boolean pub;
	private String webPublicId;
	private double gpsTimestamp;
	private boolean rotated;
	private String gpsLatitudeRef;
	private String gpsLongitudeRef;
	private String gpsAltitudeRef;
	private double verticalAccuracy;
	private boolean selected;

	@Override
	public int compareTo(Object other) {
		return compareDate(((LinkedPanoramaItem) other));
	}

	public LinkedPanoramaItem(String itemId, String filePath) {
		this.itemId = itemId;
		this.filePath = filePath;

	}

	/**
	 * If ExifInterface cannot open the file, the error is only logged; exDat stays null, and the
	 * fallback branches then skip its tags and use the current time as the date.
	 */
	public void loadExifData() {
		long creationTime = 0;
		ExifInterface exDat = null;
		try {
			exDat = new ExifInterface(filePath);
		} catch (IOException e) {
			Log.e("LinkedPanoramaItem", "Error: " + e.getMessage());
		}

		// Every NativeExif read below must happen before dealloc runs in the finally block.
		NativeExif.allocInit(filePath);

		try {
			if (!NativeExif.isValid())
				throw new IOException("Exif is null");
			// Reads the comment again while its length reaches the current limit, which grows by
			// 1024 each pass; a 1500-character result passes the 1024 check, is read again, and
			// stops because 1500 is below 2048.
			int counter_to_prevent_max_length_of_one_char = 0;
			String userComment;
			do {
				counter_to_prevent_max_length_of_one_char += 1024;
				userComment = NativeExif.readUserComment();
			} while (userComment != null && userComment.length() >= counter_to_prevent_max_length_of_one_char);

			if(userComment!=null && !userComment.isEmpty()) {
				JSONObject jsonExif = new JSONObject(userComment);
				// A decoded payload replaces the whole object; if decoding fails, the outer object
				// is kept and must hold dmd_details itself.
				if(jsonExif.has("data_base64")){
					try {
						jsonExif = new JSONObject(new String(Base64Util.decode(jsonExif.getString("data_base64"))));
					} catch (PayloadDecodeException e) {
						e.printStackTrace();
					}
				}
				// org.json throws JSONException for a missing key or a wrongly typed value, which
				// sends control to the EXIF-tag fallback; fields set before the failing read keep
				// their values.
				JSONObject jsonDmdDetails = jsonExif.getJSONObject("dmd_details");
				if (jsonDmdDetails == null)
					throw new JSONException("DMD Details is null");

				uploaded = jsonDmdDetails.has("is_uploaded") ? jsonDmdDetails.getBoolean("is_uploaded") : false;
				rawTags = jsonDmdDetails.has("tags") ? jsonDmdDetails.getString("tags") : "";
				altitude = jsonDmdDetails.has("altitude") ? jsonDmdDetails.getDouble("altitude") : 0;
				description = jsonDmdDetails.has("description") ? jsonDmdDetails.getString("description") : "";
				// getInt drops any fraction; -1 marks a missing direction, unlike the 0 defaults
				// of the coordinates.
				direction = jsonDmdDetails.has("direction") ? jsonDmdDetails.getInt("direction") : -1;
				longitude = jsonDmdDetails.has("longitude") ? jsonDmdDetails.getDouble("longitude") : 0;
				latitude = jsonDmdDetails.has("latitude") ? jsonDmdDetails.getDouble("latitude") : 0;
				verticalAccuracy = jsonDmdDetails.has("vertical_accuracy") ? jsonDmdDetails.getDouble("vertical_accuracy") : 0;
				name = jsonDmdDetails.has("name") ? jsonDmdDetails.getString("name") : "";
				creationTime = jsonDmdDetails.has("creationTime") ? jsonDmdDetails.getLong("creationTime") : 0;
				// A missing or zero creationTime, in milliseconds since the epoch, gives the
				// moment of loading instead.
				if (creationTime != 0)
					date = new Date(creationTime);
				else
					date = new Date();
				pub = jsonDmdDetails.has("pub") ? jsonDmdDetails.getBoolean("pub") : false;
				gpsTimestamp = jsonDmdDetails.has("gps_timestamp") ? jsonDmdDetails.getDouble("gps_timestamp") : 0;
				webPublicId = jsonDmdDetails.has("web_public_id") ? jsonDmdDetails.getString("web_public_id") : "";
				deviceModel = jsonDmdDetails.has("device_model") ? jsonDmdDetails.getString("device_model") : "";
				deviceOsName = jsonDmdDetails.has("device_osname") ? jsonDmdDetails.getString("device_osname") : "";
				deviceOsVersion = jsonDmdDetails.has("device_osversion") ? jsonDmdDetails.getString("device_osversion") : "";
				deviceMachName = jsonDmdDetails.has("device_machname") ? jsonDmdDetails.getString("device_machname") : "";
				deviceHwModel = jsonDmdDetails.has("device_hwmodel") ? jsonDmdDetails.getString("device_hwmodel") : "";
				appVersion = jsonDmdDetails.has("app_version") ? jsonDmdDetails.getString("app_version") : "";

				// Without this section, fovx and type keep their earlier values.
				JSONObject jsonDmdDataTxt = jsonExif.has("dmd_datatxt") ? jsonExif.getJSONObject("dmd_datatxt") : null;
				if (jsonDmdDataTxt != null) {
					fovx = jsonDmdDataTxt.has("fovx") ? jsonDmdDataTxt.getInt("fovx") : 0;
					type = jsonDmdDataTxt.has("type") ? jsonDmdDataTxt.getString("type") : "";
				}
			} else {
				throw new JSONException("User Comment is null");
			}
		}catch (IOException e) {
			// Reached when the native EXIF check fails: only the date is recovered, from the EXIF
			// DateTime text, and a null or malformed value gives the current time; location fields
			// keep their defaults.
			String dateString = exDat != null ? exDat.getAttribute(ExifInterface.TAG_DATETIME) : null;
			SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");

			try {
				date = format.parse(dateString);
			} catch (Exception e1) {
				date = new Date();
			}
		} catch(JSONException e) {
			// no usable JSON user comment: fall back to the standard EXIF tags, when they could be read
			String dateString = exDat != null ? exDat.getAttribute(ExifInterface.TAG_DATETIME) : null;
			SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");

			try {
				date = format.parse(dateString);
			} catch (Exception e1) {
				date = new Date();
			}

			if (exDat != null) {
				// getLatLong gives signed degrees; the altitude reference is stored apart and not applied.
				float[] latLong = new float[2];
				latitude=exDat.getLatLong(latLong) ? latLong[0] : 0;
				gpsLatitudeRef=exDat.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
				// When getLatLong returns false the array is still all zeros, so longitude becomes
				// 0 like latitude.
				longitude=latLong[1];
				gpsLongitudeRef=exDat.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
				altitude=exDat.getAttributeDouble(ExifInterface.TAG_GPS_ALTITUDE,0);
				gpsAltitudeRef=exDat.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF);
			}
			// The native handle is still open here because dealloc runs only afterwards.
			direction = NativeExif.readGPSImageDirectionRaw();
		} finally {
			// Pairs with allocInit above and runs after either catch path, or any other exception.
			NativeExif.dealloc();
		}
	}
	/**
	 * The MD5 digest is read as a signed number, made non-negative and written in base 31, so one
	 * path always gives one folder name.
	 */
	private String getHashName() {
		byte[] digest = md5(filePath.getBytes());
		return new BigInteger(digest).abs().toString(31);
	}

	private byte[] md5(byte[] b) {
		byte[] out = null;
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(b);
			out = md.digest();
		} catch (NoSuchAlgorithmException e) {
		}
		return out;
	}

	public void setRotated(boolean rotated) {
        this.rotated = rotated;
    }

    public boolean isRotated() {
        return rotated;
    }

    public String getDeviceModel() {
		return deviceModel;
	}

	public String getDeviceOsName() {
		return deviceOsName;
	}

	public String getDeviceOsVersion() {
		return deviceOsVersion;
	}

	public String getDeviceMachName() {
		return deviceMachName;
	}

	public String getDeviceHwModel() {
		return deviceHwModel;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getItemId() {
		return itemId;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * Tags are kept as the raw JSON string and parsed again by AppSettings.parseTags on each call.
	 */
	public List<String> getTags() {
		return AppSettings.parseTags(rawTags);
	}

	public double getAltitude() {
		return altitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getDirection() {
		return direction;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getLabel() {
		return label;
	}

	/**
	 * Each item gets its own hidden folder under external storage, named by getHashName and ending
	 * in a slash so file names can be appended.
	 */
	public String getStorageDir() {
		return Environment.getExternalStorageDirectory().getPath() + "/.DMD_Pano/.linked/" + getHashName() + "/";
	}

	public int getFovx() {
		return fovx;
	}

	public String getType() {
		return type;
	}

	public Date getDate() {
		return date;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * Compares the other date with this one, which reverses the natural order: when this item is
	 * newer the result is negative, so sorted lists run from newest to oldest.
	 */
	public int compareDate(LinkedPanoramaItem other) {
		return other.getDate().compareTo(this.date);
	}

	@Override
	public boolean equals(Object object) {
		// Two different files whose dates share the same millisecond are equal.
		return object != null && object instanceof LinkedPanoramaItem && compareDate((LinkedPanoramaItem) object) == 0;
	}

	public void setFovx(int fovx) {
		this.fovx = fovx;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
