/*
 * Reads, shrinks, encodes and writes bitmaps. The three file-based extractThumbnail overloads
 * follow the same steps. Each decodes the image and, when the file is over 512 KB, shrinks both
 * sides by the ratio of 512 KB to the file length. It then center-crops with ThumbnailUtils and
 * saves the result as JPEG through saveBitmapToSDCard into a file from CameraUtil. The overloads
 * differ only in taking and returning a File, Uri or path string. The Bitmap overload sizes from
 * memory bytes via getBitmapsize instead.
 */
package com.zenlevio.im.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.zenlevio.im.Master;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap工具类
 */
@SuppressLint("NewApi")
public class BitmapUtil {

    /**
     * 保存bitmap到指定路径
     *
     * @param path   保存路径
     */

    public static boolean saveBitmapToSDCard(Bitmap bitmap, String path) {
        // A null bitmap or empty path returns false before any file is touched.
        if (bitmap == null) {

            return false;
        }
        if (TextUtils.isEmpty(path)) {

            return false;
        }
        File file = null;
        FileOutputStream fileOutputStream = null;
        try {
            //若不存在该目录，则创建
            File dirFile = new File(path.substring(0, path.lastIndexOf("/")));
            // The directory is everything before the last '/' in path, so path must contain one,
            // and missing parent directories are created before the file is opened.
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
            file = new File(path);
            //压缩到指定文件中
            fileOutputStream = new FileOutputStream(file);
            // The file receives JPEG bytes from bitampToByteArray, whatever extension path
            // carries.
            fileOutputStream.write(bitampToByteArray(bitmap));
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing again here releases the stream when write throws before the close above
            // runs.
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }


    /**
     * bitmap转成byte[]
     */
    public static byte[] bitampToByteArray(Bitmap bitmap) {

        // Stays null when bitmap is null.
        byte[] result = null;
        try {

            if (bitmap != null) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Quality 100 keeps the most detail; JPEG has no alpha channel, so transparent
                // pixels are not kept.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                result = baos.toByteArray();
                baos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 压缩后大小如果大于512KB，则提取中间部分
     */
    public static File extractThumbnail(File file) {


        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        double w = bitmap.getWidth();
        double h = bitmap.getHeight();
        double fileSize = file.length();//原文件大小
        // Example: a 1048576-byte file gives scale 0.5, so 4000x3000 becomes 2000x1500; since both
        // sides shrink, the pixel count falls by scale squared. Files at or under 512 KB keep
        // their size.
        if (fileSize > 512 * 1024) {//如果大于512KB，则开始压缩
            double scale = 512 * 1024.0 / fileSize;
            w = w * scale;
            h = h * scale;
        }
        // 从中间提取
        Bitmap bitmapThumnail
                = ThumbnailUtils.extractThumbnail(bitmap, (int) w, (int) h, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

        // OPTIONS_RECYCLE_INPUT recycles the decoded bitmap, which is not used again; the result
        // is written to a new file from CameraUtil.
        File bitmapThumnailFile = CameraUtil.getOutputMediaFile(Master.getInstance(), 1);
        if (saveBitmapToSDCard(bitmapThumnail, bitmapThumnailFile.getAbsolutePath())) {


            return bitmapThumnailFile;
        }
        return null;
    }

    /**
     * 压缩后大小如果大于512KB，则提取中间部分
     */
    public static Uri extractThumbnail(Context context, Uri path) {
        // Only the Uri's path part is used, read as a filesystem path by both File and decodeFile.
        String uri = path.getPath();
        if (uri == null || TextUtils.isEmpty(uri))
            return null;
        File file = new File(uri);
        Bitmap bitmap = BitmapFactory.decodeFile(uri);
        double w = bitmap.getWidth();
        double h = bitmap.getHeight();
        double fileSize = file.length();//原文件大小
        if (fileSize > 512 * 1024) {//如果大于512KB，则开始压缩
            double scale = 512 * 1024.0 / fileSize;
            w = w * scale;
            h = h * scale;
        }
        // 从中间提取
        Bitmap bitmapThumnail
                = ThumbnailUtils.extractThumbnail(bitmap, (int) w, (int) h, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

        File bitmapThumnailFile = CameraUtil.getOutputMediaFile(Master.getInstance(), 1);
        if (saveBitmapToSDCard(bitmapThumnail, bitmapThumnailFile.getAbsolutePath())) {

            // Returns the Uri FileUtil.checkAndroidNUri builds for the saved file, or null when
            // saving reports false.
            return FileUtil.checkAndroidNUri(context, bitmapThumnailFile);
        }
        return null;
    }

    /**
     * 压缩后大小如果大于512KB，则提取中间部分
     *
     * @return 返回文件绝对路径
     */
    public static String extractThumbnail(String path) {

        // An empty string means no result, both here and when saving reports false.
        if (path == null || TextUtils.isEmpty(path))
            return "";
        File file = new File(path);
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        double w = bitmap.getWidth();
        double h = bitmap.getHeight();
        double fileSize = file.length();//原文件大小
        if (fileSize > 512 * 1024) {//如果大于512KB，则开始压缩
            double scale = 512 * 1024.0 / fileSize;
            w = w * scale;
            h = h * scale;
        }
        // 从中间提取
        Bitmap bitmapThumnail
                = ThumbnailUtils.extractThumbnail(bitmap, (int) w, (int) h, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

        File bitmapThumnailFile = CameraUtil.getOutputMediaFile(Master.getInstance(), 1);
        if (saveBitmapToSDCard(bitmapThumnail, bitmapThumnailFile.getAbsolutePath())) {

            return bitmapThumnailFile.getAbsolutePath();
        }
        return "";
    }


    /**
     * 提取并压缩图片
     */
    public static Bitmap extractThumbnail(Bitmap source) {


        // OPTIONS_RECYCLE_INPUT can recycle source, so callers should use only the returned bitmap
        // afterwards.
        int w = source.getWidth();
        int h = source.getHeight();

        // Scale comes from the bitmap's memory size, not a file size, and is at most 1, so a
        // bitmap under 512 KB keeps its size. Example: 1000x1000 at 4 bytes per pixel is
        // 4000000 bytes, scale about 0.131, giving 131x131.
        double scale = Math.min(1, 512 * 1024.0 / getBitmapsize(source));
        // 从中间提取
        Bitmap bitmapThumnail
                = ThumbnailUtils.extractThumbnail(source, (int) (w * scale), (int) (h * scale), ThumbnailUtils.OPTIONS_RECYCLE_INPUT);

        return bitmapThumnail;
    }


    /**
     * Returns the bytes a bitmap takes in memory, picking by API level: allocation size from 19,
     * byte count from 12, otherwise row bytes times height.
     */
    public static int getBitmapsize(Bitmap bitmap) {
        // 取得图片占用的内存
        if (Build.VERSION.SDK_INT >= 19) {
            return bitmap.getAllocationByteCount();//API 19
        } else if (Build.VERSION.SDK_INT >= 12) {
            return bitmap.getByteCount();//API 12
        } else {
            return bitmap.getRowBytes() * bitmap.getHeight();
        }
    }

    /**
     *  获取bitmap
     */

    public static Bitmap getBitmapFromUri(Context context,Uri uri){
        // Any exception from MediaStore is printed and null is returned.
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

}
