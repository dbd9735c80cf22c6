/*
 * Drives TakePhoto capture and gallery requests, with or without a crop, through one lazily
 * created instance whose size fields are shared by every caller. Each crop method first stores the
 * requested width and height, then builds the call arguments: setCamera makes a timestamped file
 * URI under external storage /temp/ and applies compression and picker options, and getCropOptions
 * turns the same fields into crop settings. Because both helpers read the fields, the sizes must
 * be stored before the TakePhoto call is made. Chat variants skip cropping and never call
 * configCompress.
 */
package com.zenlevio.im.helper;

import android.net.Uri;
import android.os.Environment;

import com.jph.takephoto.app.TakePhoto;
import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.CropOptions;
import com.jph.takephoto.model.TakePhotoOptions;

import java.io.File;

public class CameraHelper {

    /**
     * Defaults of 300 apply only until the first crop method runs; after that the sizes from the
     * last call remain for later calls.
     */
    private int cropHeight = 300;
    private int cropWidth = 300;
    private int compressWidth = 300;
    private int compressHeight = 300;
    /**
     * 100 * 1024 = 102400, passed as the compression max size; no method changes it.
     */
    private int compressMaxSize = 100 * 1024;

    private static CameraHelper single;

    private CameraHelper() {
    }

    /**
     * Created on first use and then reused, so the size fields set by one caller are seen by the
     * next.
     */
    public static CameraHelper getInstance() {
        if (single == null) {
            single = new CameraHelper();
        }
        return single;
    }

    /**
     * Same steps as takePhoto. The sizes must be stored first because Java evaluates setCamera and
     * then getCropOptions while building the arguments, and both read the fields.
     */
    public void takeBgPhoto(TakePhoto takePhoto, int width, int height) {
        this.cropWidth = width;
        this.cropHeight = height;
        compressWidth = width;
        compressHeight = height;
        takePhoto.onPickFromCaptureWithCrop(setCamera(takePhoto), getCropOptions());
    }

    /**
     * Same as selectPhoto: a gallery pick followed by a crop to width x height, with compression
     * enabled.
     */
    public void selectBgPhoto(TakePhoto takePhoto, int width, int height) {
        this.cropWidth = width;
        this.cropHeight = height;
        compressWidth = width;
        compressHeight = height;
        takePhoto.onPickFromGalleryWithCrop(setCamera(takePhoto), getCropOptions());
    }

    public void takePhoto(TakePhoto takePhoto, int width, int height) {
        this.cropWidth = width;
        this.cropHeight = height;
        compressWidth = width;
        compressHeight = height;
        takePhoto.onPickFromCaptureWithCrop(setCamera(takePhoto), getCropOptions());
    }

    public void selectPhoto(TakePhoto takePhoto, int width, int height) {
        this.cropWidth = width;
        this.cropHeight = height;
        compressWidth = width;
        compressHeight = height;
        takePhoto.onPickFromGalleryWithCrop(setCamera(takePhoto), getCropOptions());
    }

    /**
     * Only the option-setting side effect of setChatCamera is used here; its URI is not passed on,
     * and no crop is requested.
     */
    public void selectChatPhoto(TakePhoto takePhoto) {
        setChatCamera(takePhoto);
        takePhoto.onPickFromGallery();
    }

    /**
     * Capture into a fresh temp file without a crop; this path does not call configCompress.
     */
    public void takeChatPhoto(TakePhoto takePhoto) {
        takePhoto.onPickFromCapture(setChatCamera(takePhoto));
    }

    /**
     * The aspect ratio and the output size both come from the stored fields, for example 600 by
     * 300 gives a 600:300 ratio and 600 by 300 pixel output.
     */
    private CropOptions getCropOptions() {
        CropOptions.Builder builder = new CropOptions.Builder();
        builder.setAspectX(cropWidth).setAspectY(cropHeight);
        builder.setOutputX(cropWidth).setOutputY(cropHeight);
        builder.setWithOwnCrop(false);
        return builder.create();
    }

    private Uri setChatCamera(TakePhoto takePhoto) {
        // The name comes from the current time in milliseconds, for example
        // /temp/1700000000000.jpg under external storage; the parent folder is created only when
        // it is missing.
        File file = new File(Environment.getExternalStorageDirectory(), "/temp/" + System.currentTimeMillis() + ".jpg");
        if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
        Uri imageUri = Uri.fromFile(file);
        configTakePhotoOption(takePhoto);
        return imageUri;
    }

    private Uri setCamera(TakePhoto takePhoto) {
        File file = new File(Environment.getExternalStorageDirectory(), "/temp/" + System.currentTimeMillis() + ".jpg");
        if (!file.getParentFile().exists()) file.getParentFile().mkdirs();
        Uri imageUri = Uri.fromFile(file);
        configCompress(takePhoto);
        configTakePhotoOption(takePhoto);
        return imageUri;
    }

    /**
     * The max pixel is the larger side, for example 600 by 300 gives 600; enableReserveRaw(true)
     * keeps the uncompressed original file.
     */
    private void configCompress(TakePhoto takePhoto) {

        CompressConfig config = new CompressConfig.Builder()
                .setMaxSize(compressMaxSize)
                .setMaxPixel(compressWidth >= compressHeight ? compressWidth : compressHeight)
                .enableReserveRaw(true)
                .create();
        takePhoto.onEnableCompress(config, true);
    }

    private void configTakePhotoOption(TakePhoto takePhoto) {
        TakePhotoOptions.Builder builder = new TakePhotoOptions.Builder();
        builder.setWithOwnGallery(true);
        builder.setCorrectImage(true);
        takePhoto.setTakePhotoOptions(builder.create());
    }

}
