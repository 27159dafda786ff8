package com.welletor.panoraman;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.io.File;

/**
 * Stand-in for the photo/video renderer (used where ExportSupport says the device has a video
 * encoder); the renderer is not rebuilt and no video is made. The folder "pano_path" is exported
 * as a photo the same way ExportActivity does it.
 */
public class ExportPhotoVideoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String folderPath = getIntent().getStringExtra("pano_path");
        if (ExportActivity.export(folderPath, new File(folderPath).getName()))
            setResult(RESULT_OK);
        finish();
    }
}
