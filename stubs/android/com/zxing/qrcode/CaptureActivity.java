// Stand-in for the copied scanner module's com.zxing.qrcode.CaptureActivity (camera QR scanner), not served by any registry.
package com.zxing.qrcode;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.GlobalHistogramBinarizer;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.zenlevio.im.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

/**
 * Instead of the camera, lets the user pick an image and reads the QR code in it with zxing core; answers
 * RESULT_OK with the text in the extra "resultString", or RESULT_CANCELED.
 */
public class CaptureActivity extends Activity {

    private static final int REQUEST_PICK_IMAGE = 1;
    /** Longest side, in pixels, the picked image is decoded at. */
    private static final int MAX_SIDE = 1024;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            try {
                startActivityForResult(Intent.createChooser(intent, getString(R.string.qr_pick_image)),
                        REQUEST_PICK_IMAGE);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.qr_no_picker, Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PICK_IMAGE) {
            return;
        }
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            new DecodeTask().execute(data.getData());
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    private class DecodeTask extends AsyncTask<Uri, Void, String> {
        @Override
        protected String doInBackground(Uri... uris) {
            return decode(uris[0]);
        }

        @Override
        protected void onPostExecute(String text) {
            if (text == null) {
                Toast.makeText(CaptureActivity.this, R.string.qr_not_found, Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
            } else {
                Intent result = new Intent();
                result.putExtra("resultString", text);
                setResult(RESULT_OK, result);
                // Opened without a result (the contacts "+" menu), the text is only shown.
                if (getCallingActivity() == null) {
                    Toast.makeText(CaptureActivity.this, getString(R.string.qr_result, text), Toast.LENGTH_LONG).show();
                }
            }
            finish();
        }
    }

    /** The text of the QR code in the image, or null when the image cannot be read or holds none. */
    private String decode(Uri uri) {
        Bitmap bitmap = loadBitmap(uri);
        if (bitmap == null) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        bitmap.recycle();

        LuminanceSource source = new RGBLuminanceSource(width, height, pixels);
        Map<DecodeHintType, Object> hints = new EnumMap<DecodeHintType, Object>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
        QRCodeReader reader = new QRCodeReader();
        try {
            return reader.decode(new BinaryBitmap(new HybridBinarizer(source)), hints).getText();
        } catch (ReaderException e) {
            reader.reset();
        }
        try {
            return reader.decode(new BinaryBitmap(new GlobalHistogramBinarizer(source)), hints).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    /** The image scaled down by a power of two to at most MAX_SIDE pixels a side; null when unreadable. */
    private Bitmap loadBitmap(Uri uri) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        decodeStream(uri, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (Math.max(options.outWidth, options.outHeight) / sample > MAX_SIDE) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        return decodeStream(uri, options);
    }

    private Bitmap decodeStream(Uri uri, BitmapFactory.Options options) {
        InputStream in = null;
        try {
            in = getContentResolver().openInputStream(uri);
            return BitmapFactory.decodeStream(in, null, options);
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
