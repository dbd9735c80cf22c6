package com.zenlevio.im.ui.tool;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.zenlevio.im.R;
import com.zenlevio.im.ui.base.BaseActivity;

import java.io.File;

/**
 * Shows the one image of the extra "image_uri" (a URL or a local path) full screen; a tap closes it.
 */
public class SingleImagePreviewActivity extends BaseActivity {

    private static final String EXTRA_IMAGE_URI = "image_uri";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_image_preview);
        hideActionBar();

        ImageView imageView = findViewById(R.id.image_iv);
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(0, 0);
            }
        });
        displayImage(getIntent().getStringExtra(EXTRA_IMAGE_URI), imageView);
    }

    /**
     * Loads the image through Universal-Image-Loader; a plain file path is turned into a file:// URI first.
     */
    static void displayImage(String image, ImageView imageView) {
        if (TextUtils.isEmpty(image)) {
            imageView.setImageResource(R.drawable.default_icon);
            return;
        }
        if (image.startsWith("/")) {
            image = Uri.fromFile(new File(image)).toString();
        }
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.default_icon)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .build();
        ImageLoader.getInstance().displayImage(image, imageView, options);
    }
}
