package com.welletor.panoraman;

import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;

/**
 * Stand-in for the stitching renderer that exports a panorama folder as a flat (equirectangular)
 * JPEG; the renderer is not rebuilt. The folder's pano.jpg is copied as the flat JPEG to the
 * public Pictures folder as "extra_name".jpg, and the folder's link.txt records it as
 * LocalGalleryFragment.findExportedFile reads it: a serialized LinkedHashMap {folder + "/": JPEG path}.
 */
public class ExportActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (export(getIntent().getStringExtra("extra_path"), getIntent().getStringExtra("extra_name")))
            setResult(RESULT_OK);
        finish();
    }

    /** Writes the flat JPEG and link.txt of the folder; false when that fails. */
    static boolean export(String folderPath, String name) {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File jpeg = new File(dir, name + ".jpg");
        try {
            dir.mkdirs();
            InputStream in = new FileInputStream(folderPath + "/pano.jpg");
            OutputStream out = new FileOutputStream(jpeg);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
            out.close();

            LinkedHashMap<String, String> linkMap = new LinkedHashMap<String, String>();
            linkMap.put(folderPath + "/", jpeg.getPath());
            ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(folderPath + "/link.txt"));
            oos.writeObject(linkMap);
            oos.close();
            return true;
        } catch (IOException e) {
            Log.e("ExportActivity", e.getMessage() == null ? "null" : e.getMessage());
            return false;
        }
    }
}
