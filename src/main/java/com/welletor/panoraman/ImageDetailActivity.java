package com.welletor.panoraman;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

import com.qj.ipai.camera.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.Serializable;

/**
 * Stands in for the 3D panorama viewer, which is not rebuilt: shows the flat picture and the title
 * of the item in "panorama_item", a Panorama from the server, a LocalPanorama ("is_local") or a
 * LinkedPanoramaItem from the device ("is_linked").
 */
public class ImageDetailActivity extends AppCompatActivity {
    /** Set by LocalGalleryFragment before it opens its newest panorama here. */
    public static boolean sReloadPending;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_detail);
        ImageView image = (ImageView) findViewById(R.id.image_detail_image);
        TextView title = (TextView) findViewById(R.id.image_detail_title);

        Serializable item = getIntent().getSerializableExtra("panorama_item");
        if (getIntent().getBooleanExtra("is_linked", false)) {
            LinkedPanoramaItem linked = (LinkedPanoramaItem) item;
            Picasso.with(this).load(new File(linked.getFilePath())).into(image);
            title.setText(AppSettings.isEmpty(linked.getName()) ? linked.getItemId() : linked.getName());
        } else if (getIntent().getBooleanExtra("is_local", false)) {
            LocalPanorama local = (LocalPanorama) item;
            Picasso.with(this).load(new File(local.getImagePath())).into(image);
            title.setText(AppSettings.isEmpty(local.getTitle()) ? local.getFolderName() : local.getTitle());
        } else {
            Panorama panorama = (Panorama) item;
            int width = getResources().getDisplayMetrics().widthPixels;
            Picasso.with(this).load(panorama.getImageUrl(width, (int) Math.round(width / 2.5))).into(image);
            title.setText(panorama.getTitle());
        }
    }
}
