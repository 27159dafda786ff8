package com.welletor.panoraman;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Prepares the upload of one device picture ("extra_image_path"): writes its data.txt into the
 * item's cache dir ("extra_cache_path") and answers RESULT_FIRST_USER, so DeviceGalleryFragment
 * uploads data.txt and the picture itself. "extra_data_path" (the multi-frame dir) is not used.
 */
public class GenerateLinkedActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File cacheDir = new File(getIntent().getStringExtra("extra_cache_path"));
        try {
            cacheDir.mkdirs();
            FileOutputStream fos = new FileOutputStream(new File(cacheDir, "data.txt"));
            // the first line ends in the frame count: one picture
            fos.write("frames 1\n".getBytes("UTF-8"));
            fos.close();
            setResult(RESULT_FIRST_USER);
        } catch (IOException e) {
            Log.e("GenerateLinkedActivity", e.getMessage() == null ? "null" : e.getMessage());
        }
        finish();
    }
}
