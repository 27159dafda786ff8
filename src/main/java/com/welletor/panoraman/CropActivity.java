/*
 * Decodes the picture at "image_path" and keeps its centred square in a field that both onCreate
 * and the upload task use. A tap writes the square as a JPEG into the cache dir and sends it
 * through MultipartUploader as the "picture" part, off the UI thread. Success ends the screen.
 * Failure re-enables the button and shows a toast.
 */
package com.welletor.panoraman;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.qj.ipai.camera.R;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;

/**
 * Shows the picture "image_path" cropped to a centred square; the button sends the square as the
 * profile picture, stores the picture id the server answers in AppSettings.profilePicId and
 * answers RESULT_OK.
 */
public class CropActivity extends AppCompatActivity {

    private Bitmap square;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);

        Bitmap bitmap = BitmapFactory.decodeFile(getIntent().getStringExtra("image_path"));
        // The square side is the shorter edge, and each offset halves the leftover; a 4000x3000
        // picture gives size 3000, x 500, y 0.
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - size) / 2, (bitmap.getHeight() - size) / 2, size, size);
        ((ImageView) findViewById(R.id.crop_image)).setImageBitmap(square);

        findViewById(R.id.crop_send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.setEnabled(false);
                new UploadPictureTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
    }

    private class UploadPictureTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... params) {
            try {
                // The same cache file is used on every attempt, and each new upload overwrites it.
                File file = new File(getCacheDir(), "picture.jpg");
                FileOutputStream fos = new FileOutputStream(file);
                square.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                fos.close();

                MultipartUploader uploader = new MultipartUploader(CropActivity.this,
                        "https://www.pano-service.example/php/setpicture.php", "UTF-8");
                uploader.addFilePart("picture", file);
                JSONObject json = new JSONObject(uploader.finish());
                // Only a status of "ok" yields the "ppeid" id; any other status, a missing key or
                // a failed request gives null.
                return json.getString("status").equals("ok") ? json.getString("ppeid") : null;
            } catch (Exception e) {
                Log.e("CropActivity", e.getMessage() == null ? "null" : e.getMessage());
                return null;
            }
        }

        @Override
        protected void onPostExecute(String pictureId) {
            if (pictureId != null) {
                AppSettings.profilePicId = pictureId;
                // Passing 0 also sets AppSettings.pendingUploads to 0, since saveSession stores
                // its argument there before writing the session.
                AppSettings.saveSession(CropActivity.this, 0);
                setResult(RESULT_OK);
                finish();
            } else {
                findViewById(R.id.crop_send).setEnabled(true);
                Toast.makeText(CropActivity.this, R.string.could_not_establish_a_connection, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
