/*
 * Builds image URLs for avatars and backgrounds from an id, shows them in ImageViews through the
 * shared Universal Image Loader singleton, and evicts them from its caches. getAvatarUrl and
 * getBgUrl choose a room or user prefix from Master's config by the shape of the id. Background
 * file names differ from avatar names only by a leading underscore. The display methods and the
 * cache-clearing methods recompute the same URL, so cache keys line up.
 */
package com.zenlevio.im.helper;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.zenlevio.im.Master;
import com.zenlevio.im.util.NSLog;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

public class ImgHelper {
	/**
	 * Clears only the disk cache. Memory-cached bitmaps stay until they are evicted per URL by the
	 * methods below.
	 */
	public static void clearCache(){
		ImageLoader.getInstance().clearDiskCache();
	}
	/**
	 * Rebuilds the exact URL that startNetWork loads. isThumb must match the flag used for
	 * display, otherwise a different key is removed and the stale image stays cached.
	 */
	public static void clearImageLoaderURLCache(String userid,boolean isThumb){
		String url=ImgHelper.getAvatarUrl(userid, isThumb);
		DiskCacheUtils.removeFromCache(url, ImageLoader.getInstance().getDiskCache());
		MemoryCacheUtils.removeFromCache(url, ImageLoader.getInstance().getMemoryCache());
	}

	/**
	 * Background counterpart of the avatar eviction, keyed by the URL that startBgNetWork loads.
	 */
	public static void clearBgImageLoaderURLCache(String userid,boolean isThumb){
		String url=ImgHelper.getBgUrl(userid, isThumb);
		DiskCacheUtils.removeFromCache(url, ImageLoader.getInstance().getDiskCache());
		MemoryCacheUtils.removeFromCache(url, ImageLoader.getInstance().getMemoryCache());
	}

	/**
	 * Returns null for a null or empty id, an unparseable id, or an id that parses to 0 or -1. For
	 * example, "12345" with isThumb gives AVATAR_THUMB_PREFIX/2345/_12345.jpg.
	 */
	public static String getBgUrl(String userId, boolean isThumb) {
		String url = null;
		NSLog.d(6,"getBgUrl1 userId = "+userId);
		// 24-character ids are rooms, grouped by their last 7 characters
		if(userId != null && userId.length()==24){
			if (TextUtils.isEmpty(userId)) {
				return null;
			}
			// For a 24-character id, the last 7 characters form the folder name.
			String cu = userId.substring(userId.length() - 7);
			if (isThumb) {
				url = Master.getInstance().getConfig().ROOM_THUMB_PREFIX + "/"
						+ cu + "/_" + userId + ".jpg";
			} else {
				url = Master.getInstance().getConfig().ROOM_ORIGINAL_PREFIX + "/"
						+ cu + "/_" + userId + ".jpg";
			}
		}else{
			if (TextUtils.isEmpty(userId)) {
				return null;
			}
			// -1 doubles as the parse-failure marker, so the literal id "-1" is rejected just like
			// a non-numeric one.
			int code=-1;
			try {
				NSLog.d(6,"getBgUrl2 userId = "+userId);
				code = Integer.parseInt(userId);
			} catch (final NumberFormatException e) {
				e.printStackTrace();
			}
			if (code == -1||code==0) {
				return null;
			}
			// numeric user ids are grouped by id modulo 10000
			int folder = code % 10000;
			if (isThumb) {
				url = Master.getInstance().getConfig().AVATAR_THUMB_PREFIX + "/" + folder + "/"
						+ "_" + userId + ".jpg";
				NSLog.d(6,"url ="+url);
			} else {
				url = Master.getInstance().getConfig().AVATAR_ORIGINAL_PREFIX + "/" + folder + "/"
						+ "_" + userId + ".jpg";
				NSLog.d(6,"url ="+url);
			}
		}

		if(url != null){
			NSLog.d(6,"url ="+url);
		}
		return url;
	}

	/**
	 * Same rules as getBgUrl, but without the underscore: "12345" with isThumb gives
	 * AVATAR_THUMB_PREFIX/2345/12345.jpg.
	 */
	public static String getAvatarUrl(String userId, boolean isThumb) {
		String url = null;
		if(userId != null && userId.length()==24){
			if (TextUtils.isEmpty(userId)) {
				return null;
			}
			String cu = userId.substring(userId.length() - 7);
			if (isThumb) {
				url = Master.getInstance().getConfig().ROOM_THUMB_PREFIX + "/"
						+ cu + "/" + userId + ".jpg";
			} else {
				url = Master.getInstance().getConfig().ROOM_ORIGINAL_PREFIX + "/"
						+ cu + "/" + userId + ".jpg";
			}
		}else{
			if (TextUtils.isEmpty(userId)) {
				return null;
			}
			int code=-1;
			try {
				code = Integer.parseInt(userId);
			} catch (final NumberFormatException e) {
				e.printStackTrace();
			}
			if (code == -1||code==0) {
				return null;
			}
			int folder = code % 10000;
			if (isThumb) {
				url = Master.getInstance().getConfig().AVATAR_THUMB_PREFIX + "/" + folder + "/"
						+  userId + ".jpg";
				NSLog.d(6,"url ="+url);
				url = Master.getInstance().getConfig().AVATAR_THUMB_PREFIX + "/" + folder + "/"
						+  userId + ".jpg";
				NSLog.d(6,"url ="+url);
			} else {
				url = Master.getInstance().getConfig().AVATAR_ORIGINAL_PREFIX + "/" + folder + "/"
						+ userId + ".jpg";
				NSLog.d(6,"url ="+url);
			}
		}

		if(url != null){
			NSLog.d(6,"url ="+url);
		}
		return url;
	}

	public static void startNetWork(String userId, boolean isThumb,
                                    int dfaultres, ImageView headImage, boolean cacheInMemory,
                                    boolean cacheOnDisk,boolean changjing) {
		// The URL is null when the id is empty or not a valid nonzero number. dfaultres serves as
		// both the loading and the failure image.
		String url=getAvatarUrl(userId,isThumb);
		DisplayImageOptions options;
		// rounded corners when set, otherwise a circular image
		if(changjing){
			// RoundedBitmapDisplayer(10) rounds corners by 10 pixels. RGB_565 uses two bytes per
			// pixel and drops alpha. considerExifParams applies the EXIF orientation when
			// decoding.
			options= new DisplayImageOptions.Builder()
					.showImageOnLoading(dfaultres)
					.showImageOnFail(dfaultres).cacheInMemory(cacheInMemory)
					.cacheOnDisk(cacheOnDisk).considerExifParams(true)
					.displayer(new RoundedBitmapDisplayer(10))
					.bitmapConfig(Bitmap.Config.RGB_565).build();
		}else{
			options= new DisplayImageOptions.Builder()
					.showImageOnLoading(dfaultres)
					.showImageOnFail(dfaultres).cacheInMemory(cacheInMemory)
					.cacheOnDisk(cacheOnDisk).considerExifParams(true)
					.displayer(new CircleBitmapDisplayer())
					.bitmapConfig(Bitmap.Config.RGB_565).build();
		}
		// Loading runs asynchronously. Any cached copy under this URL key is served first when the
		// caching flags allow it.
		ImageLoader.getInstance().displayImage(url, headImage, options);
	}

	public static void startBgNetWork(String userId, boolean isThumb,
                                      int dfaultres, ImageView headImage, boolean cacheInMemory,
                                      boolean cacheOnDisk,boolean changjing) {
		// Uses the same two option sets as startNetWork, but fetches the underscore-named
		// background file from getBgUrl.
		String url=getBgUrl(userId,isThumb);
		DisplayImageOptions options;
		if(changjing){
			options= new DisplayImageOptions.Builder()
					.showImageOnLoading(dfaultres)
					.showImageOnFail(dfaultres).cacheInMemory(cacheInMemory)
					.cacheOnDisk(cacheOnDisk).considerExifParams(true)
					.displayer(new RoundedBitmapDisplayer(10))
					.bitmapConfig(Bitmap.Config.RGB_565).build();
		}else{
			options= new DisplayImageOptions.Builder()
					.showImageOnLoading(dfaultres)
					.showImageOnFail(dfaultres).cacheInMemory(cacheInMemory)
					.cacheOnDisk(cacheOnDisk).considerExifParams(true)
					.displayer(new CircleBitmapDisplayer())
					.bitmapConfig(Bitmap.Config.RGB_565).build();
		}
		ImageLoader.getInstance().displayImage(url, headImage, options);
	}
}
