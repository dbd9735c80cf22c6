// Stand-in for the TakePhoto library (com.jph.takephoto, not served by any registry): the working TakePhoto.
package com.jph.takephoto.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;

import com.jph.takephoto.compress.CompressConfig;
import com.jph.takephoto.model.CropOptions;
import com.jph.takephoto.model.TImage;
import com.jph.takephoto.model.TResult;
import com.jph.takephoto.model.TakePhotoOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the platform camera (ACTION_IMAGE_CAPTURE) or gallery (ACTION_PICK) for an Activity or a
 * support Fragment. The crop is done in-process (centre crop to the ratio, scaled to the output
 * size) into outPutUri; compression writes a JPEG within the configured limits. Camera files are
 * handed over through the FileProvider "&lt;package&gt;.fileprovider" on Android 7 and later.
 */
public class TakePhotoImpl implements TakePhoto {
    private static final int RC_CAPTURE_CROP = 1002;
    private static final int RC_CAPTURE = 1003;
    private static final int RC_GALLERY = 1005;
    private static final int RC_GALLERY_CROP = 1006;
    private static final int RC_PERMISSION = 1010;

    private static final String KEY_OUT_URI = "takephoto_out_uri";
    private static final String KEY_CAPTURE_PATH = "takephoto_capture_path";
    private static final String KEY_CROP = "takephoto_crop";
    private static final String KEY_COMPRESS = "takephoto_compress";
    private static final String KEY_OPTIONS = "takephoto_options";

    private final Activity activity;
    private final Fragment fragment;
    private final TakeResultListener listener;

    private Uri outPutUri;
    private String capturePath;
    private CropOptions cropOptions;
    private CompressConfig compressConfig;
    private TakePhotoOptions takePhotoOptions;

    public TakePhotoImpl(Activity activity, TakeResultListener listener) {
        this.activity = activity;
        this.fragment = null;
        this.listener = listener;
    }

    public TakePhotoImpl(Fragment fragment, TakeResultListener listener) {
        this.activity = null;
        this.fragment = fragment;
        this.listener = listener;
    }

    private Activity getActivity() {
        return fragment != null ? fragment.getActivity() : activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        outPutUri = savedInstanceState.getParcelable(KEY_OUT_URI);
        capturePath = savedInstanceState.getString(KEY_CAPTURE_PATH);
        cropOptions = (CropOptions) savedInstanceState.getSerializable(KEY_CROP);
        compressConfig = (CompressConfig) savedInstanceState.getSerializable(KEY_COMPRESS);
        takePhotoOptions = (TakePhotoOptions) savedInstanceState.getSerializable(KEY_OPTIONS);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putParcelable(KEY_OUT_URI, outPutUri);
        outState.putString(KEY_CAPTURE_PATH, capturePath);
        outState.putSerializable(KEY_CROP, cropOptions);
        outState.putSerializable(KEY_COMPRESS, compressConfig);
        outState.putSerializable(KEY_OPTIONS, takePhotoOptions);
    }

    @Override
    public void onPickFromCapture(Uri outPutUri) {
        this.outPutUri = outPutUri;
        this.cropOptions = null;
        if (checkPermissions(true)) {
            startCapture(new File(outPutUri.getPath()), RC_CAPTURE);
        }
    }

    @Override
    public void onPickFromCaptureWithCrop(Uri outPutUri, CropOptions options) {
        this.outPutUri = outPutUri;
        this.cropOptions = options;
        if (checkPermissions(true)) {
            File out = new File(outPutUri.getPath());
            File capture = new File(out.getParentFile(), "capture_" + out.getName());
            capturePath = capture.getPath();
            startCapture(capture, RC_CAPTURE_CROP);
        }
    }

    @Override
    public void onPickFromGallery() {
        this.outPutUri = null;
        this.cropOptions = null;
        startForResult(pickIntent(), RC_GALLERY);
    }

    @Override
    public void onPickFromGalleryWithCrop(Uri outPutUri, CropOptions options) {
        this.outPutUri = outPutUri;
        this.cropOptions = options;
        if (checkPermissions(false)) {
            startForResult(pickIntent(), RC_GALLERY_CROP);
        }
    }

    /** showCompressDialog is accepted but no dialog is shown: compression runs at once. */
    @Override
    public void onEnableCompress(CompressConfig config, boolean showCompressDialog) {
        this.compressConfig = config;
    }

    @Override
    public void setTakePhotoOptions(TakePhotoOptions options) {
        this.takePhotoOptions = options;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != RC_CAPTURE && requestCode != RC_CAPTURE_CROP
                && requestCode != RC_GALLERY && requestCode != RC_GALLERY_CROP) {
            return;
        }
        if (resultCode != Activity.RESULT_OK) {
            listener.takeCancel();
            return;
        }
        String path = null;
        try {
            switch (requestCode) {
                case RC_CAPTURE:
                    path = outPutUri.getPath();
                    checkImage(path);
                    if (takePhotoOptions != null && takePhotoOptions.isCorrectImage()) {
                        correctOrientation(path);
                    }
                    break;
                case RC_CAPTURE_CROP:
                    checkImage(capturePath);
                    path = outPutUri.getPath();
                    crop(capturePath, path, cropOptions);
                    new File(capturePath).delete();
                    break;
                case RC_GALLERY:
                    path = pickedPath(data);
                    break;
                case RC_GALLERY_CROP:
                    String picked = pickedPath(data);
                    path = outPutUri.getPath();
                    crop(picked, path, cropOptions);
                    break;
            }
            TImage image = new TImage(path);
            // Compression runs here, on the thread that delivered onActivityResult (the main
            // thread), and finishes before takeSuccess is called. The TakePhoto library instead
            // compresses on a worker thread and reports the result afterwards.
            if (compressConfig != null) {
                image.setCompressPath(compress(path, compressConfig));
            }
            listener.takeSuccess(TResult.of(image));
        } catch (IOException | RuntimeException e) {
            listener.takeFail(path == null ? null : TResult.of(new TImage(path)), String.valueOf(e.getMessage()));
        }
    }

    private Intent pickIntent() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        return intent;
    }

    private void startCapture(File file, int requestCode) {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        Uri uri;
        try {
            uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", file)
                    : Uri.fromFile(file);
        } catch (IllegalArgumentException e) {
            listener.takeFail(null, "no FileProvider for " + file.getPath());
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startForResult(intent, requestCode);
    }

    private void startForResult(Intent intent, int requestCode) {
        try {
            if (fragment != null) {
                fragment.startActivityForResult(intent, requestCode);
            } else {
                activity.startActivityForResult(intent, requestCode);
            }
        } catch (ActivityNotFoundException | SecurityException e) {
            listener.takeFail(null, "cannot open " + intent.getAction() + ": " + e.getMessage());
        }
    }

    /**
     * Asks for the camera (when taking) and storage permissions that are still missing; the
     * current take fails with a hint, and the user tries again once they are granted.
     */
    private boolean checkPermissions(boolean camera) {
        Activity host = getActivity();
        List<String> missing = new ArrayList<>();
        if (camera && ContextCompat.checkSelfPermission(host, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.CAMERA);
        }
        if (ContextCompat.checkSelfPermission(host, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            missing.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (missing.isEmpty()) {
            return true;
        }
        String[] permissions = missing.toArray(new String[missing.size()]);
        if (fragment != null) {
            fragment.requestPermissions(permissions, RC_PERMISSION);
        } else {
            ActivityCompat.requestPermissions(host, permissions, RC_PERMISSION);
        }
        listener.takeFail(null, "permission needed, try again after granting it");
        return false;
    }

    private static void checkImage(String path) throws IOException {
        if (path == null || new File(path).length() == 0) {
            throw new IOException("no image at " + path);
        }
    }

    /** The file path of the picked image; a content without a readable path is copied to the cache. */
    private String pickedPath(Intent data) throws IOException {
        Uri uri = data == null ? null : data.getData();
        if (uri == null) {
            throw new IOException("no image picked");
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        ContentResolver resolver = getActivity().getContentResolver();
        String path = null;
        Cursor cursor = null;
        try {
            cursor = resolver.query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(0);
            }
        } catch (RuntimeException e) {
            path = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (path != null && new File(path).canRead()) {
            return path;
        }
        InputStream in = resolver.openInputStream(uri);
        if (in == null) {
            throw new IOException("cannot read " + uri);
        }
        File out = new File(cacheDir(), System.currentTimeMillis() + ".jpg");
        OutputStream os = new FileOutputStream(out);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                os.write(buffer, 0, n);
            }
        } finally {
            in.close();
            os.close();
        }
        return out.getPath();
    }

    private File cacheDir() {
        File base = getActivity().getExternalCacheDir();
        if (base == null) {
            base = getActivity().getCacheDir();
        }
        File dir = new File(base, "takephoto_cache");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /** Centre crop to aspectX:aspectY, then scale to outputX by outputY (each when above 0). */
    private static void crop(String src, String dst, CropOptions options) throws IOException {
        int outX = options == null ? 0 : options.getOutputX();
        int outY = options == null ? 0 : options.getOutputY();
        // Sampled to keep the larger output side on both axes, so a rotated photo still has enough pixels.
        int need = Math.max(outX, outY) > 0 ? Math.max(outX, outY) : Integer.MAX_VALUE;
        Bitmap bitmap = rotate(decode(src, need, need), readDegree(src));
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int cw = w;
        int ch = h;
        if (options != null && options.getAspectX() > 0 && options.getAspectY() > 0) {
            if ((long) w * options.getAspectY() > (long) h * options.getAspectX()) {
                cw = Math.max(1, (int) ((long) h * options.getAspectX() / options.getAspectY()));
            } else {
                ch = Math.max(1, (int) ((long) w * options.getAspectY() / options.getAspectX()));
            }
        }
        Bitmap cropped = Bitmap.createBitmap(bitmap, (w - cw) / 2, (h - ch) / 2, cw, ch);
        int ox = outX > 0 ? outX : cw;
        int oy = outY > 0 ? outY : ch;
        if (ox != cw || oy != ch) {
            cropped = Bitmap.createScaledBitmap(cropped, ox, oy, true);
        }
        write(cropped, new File(dst), 90);
    }

    /** Turns a camera photo upright from its EXIF orientation, rewriting the file. */
    private static void correctOrientation(String path) throws IOException {
        int degree = readDegree(path);
        if (degree != 0) {
            write(rotate(decode(path, Integer.MAX_VALUE, Integer.MAX_VALUE), degree), new File(path), 90);
        }
    }

    /**
     * A JPEG of at most maxPixel on the longer side and, lowering the quality down to 10, at most
     * maxSize bytes. With reserveRaw it goes to a new cache file, otherwise over the original.
     * An image already within both limits is its own compressed copy.
     */
    private String compress(String path, CompressConfig config) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int longer = Math.max(bounds.outWidth, bounds.outHeight);
        int maxPixel = config.getMaxPixel() > 0 ? config.getMaxPixel() : longer;
        if (new File(path).length() <= config.getMaxSize() && longer <= maxPixel) {
            return path;
        }
        boolean landscape = bounds.outWidth >= bounds.outHeight;
        Bitmap bitmap = decode(path, landscape ? maxPixel : 1, landscape ? 1 : maxPixel);
        int bigger = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (bigger > maxPixel) {
            float scale = (float) maxPixel / bigger;
            bitmap = Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                    Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int quality = 90;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        while (bytes.size() > config.getMaxSize() && quality > 10) {
            quality -= 10;
            bytes.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bytes);
        }
        File out = config.isEnableReserveRaw()
                ? new File(cacheDir(), System.currentTimeMillis() + "_" + new File(path).getName())
                : new File(path);
        FileOutputStream os = new FileOutputStream(out);
        try {
            bytes.writeTo(os);
        } finally {
            os.close();
        }
        return out.getPath();
    }

    /**
     * Decodes with the largest power-of-two sampling that keeps at least reqW by reqH pixels
     * (Integer.MAX_VALUE: full size).
     */
    private static Bitmap decode(String path, int reqW, int reqH) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= reqW && options.outHeight / (sample * 2) >= reqH) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            throw new IOException("cannot decode " + path);
        }
        return bitmap;
    }

    private static int readDegree(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    private static Bitmap rotate(Bitmap bitmap, int degree) {
        if (degree == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static void write(Bitmap bitmap, File file, int quality) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream os = new FileOutputStream(file);
        try {
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, os);
        } finally {
            os.close();
        }
    }
}
