/*
 * Checks or requests the camera permission, then launches the camera app with a new
 * timestamp-named .mp4 file as its output, keeping that path across recreation. When the result
 * comes back, the file is used if the camera wrote to it; otherwise the content of the Uri it
 * returned is copied in. Only a non-empty file is broadcast. Every path ends by finishing the
 * activity: denied permission, no camera app, cancel, failure or success.
 */
package com.zenlevio.im.video;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.zenlevio.im.Master;
import com.zenlevio.im.R;
import com.zenlevio.im.helper.DataHelper;
import com.zenlevio.im.ui.base.BaseActivity;
import com.zenlevio.im.util.FileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records a video with the device's camera app (MediaStore.ACTION_VIDEO_CAPTURE) into the app's
 * video folder and sends its path with DataHelper.broadVedio (the chat screens' ACTION_SELECT_VIDEO
 * receiver); the screen then closes.
 */
public class VideoRecordActivity extends BaseActivity {
    private static final int REQUEST_VIDEO = 1;
    private static final int REQUEST_CAMERA_PERMISSION = 2;
    private static final String KEY_VIDEO_PATH = "video_path";

    private String mVideoPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hideActionBar();
        if (savedInstanceState != null) {
            // Recreated while the camera app was open: its result is still to come.
            mVideoPath = savedInstanceState.getString(KEY_VIDEO_PATH);
            return;
        }
        // Without CAMERA granted, recording waits for onRequestPermissionsResult, which either
        // starts it or closes the screen.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            startRecord();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The target path has to survive recreation while the camera app is open; otherwise
        // onActivityResult would find mVideoPath null and send nothing.
        outState.putString(KEY_VIDEO_PATH, mVideoPath);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA_PERMISSION) {
            return;
        }
        // An empty grantResults, as when the request is interrupted, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startRecord();
        } else {
            showMsg(R.string.tool_permission_denied);
            finish();
        }
    }

    private void startRecord() {
        String videosDir = Master.getInstance().mVideosDir;
        // Falls back to the app's internal files folder when Master holds no video folder.
        File dir = videosDir != null ? new File(videosDir) : getFilesDir();
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, System.currentTimeMillis() + ".mp4");
        // The path is stored before the launch so that the result handler knows which file to
        // check.
        mVideoPath = file.getAbsolutePath();
        try {
            Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // On Android N and later this is a FileProvider content Uri; the grant flags let the
            // camera app write to it.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtil.checkAndroidNUri(this, file));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_VIDEO);
        } catch (ActivityNotFoundException | IllegalArgumentException e) {
            showMsg(R.string.video_no_camera);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_VIDEO) {
            return;
        }
        // A cancelled capture, or a missing path, skips straight to finish.
        if (resultCode == RESULT_OK && mVideoPath != null) {
            File file = new File(mVideoPath);
            // A camera app that ignores EXTRA_OUTPUT hands back its own uri instead.
            if (file.length() == 0 && data != null && data.getData() != null) {
                copy(data.getData(), file);
            }
            // An empty file means the camera wrote nothing and no copy filled it, so a failure is
            // reported instead of broadcasting.
            if (file.length() > 0) {
                DataHelper.broadVedio(this, file.getAbsolutePath());
            } else {
                showMsg(R.string.video_record_failed);
            }
        }
        // The screen closes in every case once the capture result has arrived.
        finish();
    }

    /**
     * Streams the returned content into target in 8 KB chunks. On a read, write or permission
     * failure the partial file is deleted, so the length check afterwards sees 0 and reports
     * failure.
     */
    private void copy(Uri uri, File target) {
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            if (in == null) {
                return;
            }
            OutputStream out = null;
            try {
                out = new FileOutputStream(target);
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
                if (out != null) {
                    out.close();
                }
            }
        } catch (IOException | SecurityException e) {
            target.delete();
        }
    }
}
