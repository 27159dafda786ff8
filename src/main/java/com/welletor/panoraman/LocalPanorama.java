/*
 * Represents one capture folder. The constructor records only the folder and its modification
 * time. loadInfo and saveInfo both read info.json through readInfo, which falls back to an empty
 * object, so a missing file simply yields defaults. The class is Serializable so it can travel as
 * an intent extra, as EditInfoActivity receives it, and compareTo sorts on date alone.
 */
package com.welletor.panoraman;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * A panorama folder of the app (pano.jpg and the capture files). Its details are read from
 * info.json ({"dmd_details": {...}}) by loadInfo(); until then only the folder is known and the
 * date is the folder's last change. Ordered newest first.
 */
public class LocalPanorama implements Serializable, Comparable<LocalPanorama> {
    private String folderName;
    private String folderPath;
    private Date date;
    private String title;
    private String description;
    private String tags;
    private double latitude;
    private double longitude;
    private double altitude;
    /**
     * -1 means no direction, the same default that loadInfo applies.
     */
    private int direction = -1;
    private String deviceModel;
    private String deviceOsName;
    private String deviceOsVersion;
    private String deviceMachineName;
    private String deviceHardwareModel;
    private String appVersion;

    public LocalPanorama(String folderName, String folderPath) {
        this.folderName = folderName;
        this.folderPath = folderPath;
        // File.lastModified returns 0 for a missing folder, which gives a date at the epoch.
        date = new Date(new File(folderPath).lastModified());
    }

    public void loadInfo() {
        // A missing or non-object "dmd_details" becomes an empty object, so every field below
        // takes its default.
        JSONObject details = readInfo().optJSONObject("dmd_details");
        if (details == null)
            details = new JSONObject();
        // optString returns "" for an absent key, so after loadInfo these strings are empty rather
        // than null.
        title = details.optString("name");
        description = details.optString("description");
        tags = details.optString("tags");
        latitude = details.optDouble("latitude", 0);
        longitude = details.optDouble("longitude", 0);
        altitude = details.optDouble("altitude", 0);
        direction = details.optInt("direction", -1);
        long creationTime = details.optLong("creationTime");
        // A missing or zero creationTime keeps the folder's modification date.
        if (creationTime != 0)
            date = new Date(creationTime);
        deviceModel = details.optString("device_model");
        deviceOsName = details.optString("device_osname");
        deviceOsVersion = details.optString("device_osversion");
        deviceMachineName = details.optString("device_machname");
        deviceHardwareModel = details.optString("device_hwmodel");
        appVersion = details.optString("app_version");
    }

    /** Writes the new title, description and tags into info.json, keeping its other keys. */
    public void saveInfo(String title, String description, List<String> tags) {
        try {
            JSONObject info = readInfo();
            JSONObject details = info.optJSONObject("dmd_details");
            if (details == null)
                details = new JSONObject();
            // Only these three keys change; the other keys already in details are kept, and the
            // tags are stored as one comma-joined string.
            details.put("name", title).put("description", description).put("tags", AppSettings.joinTags(tags));
            // Needed when details was newly created; otherwise it puts back the same object.
            info.put("dmd_details", details);
            // FileOutputStream truncates the file, so the whole JSON is rewritten each time.
            OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(new File(folderPath, "info.json")), "UTF-8");
            writer.write(info.toString());
            writer.close();
            // The fields change only after the write succeeded; an exception leaves them as they
            // were.
            this.title = title;
            this.description = description;
            this.tags = AppSettings.joinTags(tags);
        } catch (Exception e) {
            Log.e("LocalPanorama", e.getMessage() == null ? "null" : e.getMessage());
        }
    }

    /** The content of info.json, an empty object when it is missing or unreadable. */
    private JSONObject readInfo() {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(folderPath, "info.json")), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            // readLine drops line endings, so "\n" is added back before parsing.
            while ((line = reader.readLine()) != null)
                sb.append(line).append("\n");
            reader.close();
            return new JSONObject(sb.toString());
        } catch (Exception e) {
            // A missing file or bad JSON both end here; saveInfo then writes a file that holds
            // only dmd_details.
            return new JSONObject();
        }
    }

    @Override
    public int compareTo(LocalPanorama other) {
        // The arguments are reversed to sort newest first: this at 2000 ms against other at 1000
        // ms gives a negative value, so this comes first.
        return other.date.compareTo(date);
    }

    public String getFolderPath() {
        return folderPath;
    }

    public String getFolderName() {
        return folderName;
    }

    public String getImagePath() {
        // The path is derived from the folder, and the file is not checked.
        return folderPath + "/pano.jpg";
    }

    public String getTitle() {
        return title;
    }

    public Date getDate() {
        return date;
    }

    public List<String> getTags() {
        // The tags are parsed again on every call, which returns a new list each time.
        return AppSettings.parseTags(tags);
    }

    public String getDescription() {
        return description;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public int getDirection() {
        return direction;
    }

    /** In milliseconds since the epoch. */
    public long getCreationTime() {
        // This is the loaded creationTime or, before that, the folder's modification time.
        return date.getTime();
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

    public String getDeviceMachineName() {
        return deviceMachineName;
    }

    public String getDeviceHardwareModel() {
        return deviceHardwareModel;
    }

    public String getAppVersion() {
        return appVersion;
    }
}
