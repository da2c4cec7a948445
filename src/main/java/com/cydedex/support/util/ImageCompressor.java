/*
 * compressImage is the only public entry: it reads the bounds, decodes once with a sample size,
 * applies the EXIF rotation, and hands the bitmap to saveCompressed, which writes it under the
 * image cache directory with the source file name. Each step has its own fallback: a failed decode
 * or a failed write returns the input path, and only a null bitmap returns null. The bitmap passed
 * to saveCompressed is recycled there whether writing succeeds or not.
 */
package com.cydedex.support.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 基于Bitmap的图片压缩。
 * 1. 解码 -> 采样缩放
 * 2. 读取EXIF方向角度  -> 纠正图片方向
 * 3. 从质量100开始压缩，每次降低20。
 * 4. 压缩后大小大于200kb且质量不低于40时继续压缩。
 */
public final class ImageCompressor {

	/**
	 * 读取图片文件Exif方向信息。
	 * 
	 * @param filePath
	 *            文件路径
	 * @return 角度 0-360
	 */
	private static int readExifRotation(String filePath) {
		// Any IOException, a missing tag, or an orientation other than the three plain rotations
		// leaves the result at 0, which compressImage treats as no rotation.
		int degree = 0;

		try {
			ExifInterface exifInterface = new ExifInterface(filePath);

			final int orientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				degree = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				degree = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				degree = 270;
				break;
			default:
				degree = 0;
				break;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return degree;
	}

	/**
	 * 从图片文件的宽度和高度计算采样缩放倍数。两边均不小于440时才进行缩放。
	 * 
	 * @param opts
	 *            包含文件的宽度和高度
	 * @return 缩放倍数
	 */
	private static int calculateCompressSampleSize(BitmapFactory.Options opts) {
		// 原始图片的宽度和高度
		final int width = opts.outHeight;
		final int height = opts.outWidth;
		int inSampleSize = 1;

		// width holds outHeight and height holds outWidth, and the checks below use them as named;
		// if either is under 440, no sampling happens.
		if ((width < 440) || (height < 440)) {
			return inSampleSize;
		}
		//缩放比例大于5 只对长度进行缩放
		if (((float) height / width) >= 5f) {
			// For outWidth 4400 and outHeight 800, height/width is 5.5, so the sample size is
			// round(800 / 440) = 2, scaling by the shorter side.
			inSampleSize = Math.round((float) width / 440);
			return inSampleSize;
		} else if (((float) width / height) >= 5f) {
			inSampleSize = Math.round((float) height / 440);
			return inSampleSize;
		}

		//对图片进行等比例缩小，竖图高度上限960、宽度上限640，横图高度上限640、宽度上限960
		int reqWidth = 960;
		int reqHeight = 640;
		// When outWidth is at least outHeight, outHeight is compared against 640 and outWidth
		// against 960; otherwise the two limits swap.
		if (height >= width) {
			reqWidth = 640;
			reqHeight = 960;
		}
		// Example: outWidth 3000 and outHeight 2000 give round(2000 / 640) = 3 and round(3000 /
		// 960) = 3, so the sample size is 3.
		if ((width > reqWidth) || (height > reqHeight)) {

			// 计算出实际宽度和目标宽度的比率
			final int heightRatio = Math.round((float) width / (float) reqWidth);
			final int widthRatio = Math.round((float) height / (float) reqHeight);

			// 选择宽和高中最大的比率作为inSampleSize
			inSampleSize = heightRatio < widthRatio ? widthRatio : heightRatio;
		}

		return inSampleSize;
	}

	/**
	 * 使用矩阵转换来旋转图片。
	 * 
	 * @param bm
	 *            位图。
	 * @param angle
	 *            旋转角度 0-360
	 * @return 旋转后的Bitmap。
	 */
	private static Bitmap rotateBitmap(Bitmap bm, final int angle) {
		// 如果图片没有解码成功，则返回null
		if (bm == null) {
			return null;
		}

		int w = bm.getWidth(); // 旋转前的宽度
		int h = bm.getHeight();// 旋转前的高度
		Matrix matrix = new Matrix(); // 定义矩阵对象
		matrix.postRotate(angle); // 按指定角度旋转

		// A non-zero angle makes createBitmap return a new rotated bitmap, filtered for smoother
		// edges.
		bm = Bitmap.createBitmap(bm, 0, 0, w, h, matrix, true);
		return bm;
	}

	/**
	 * 压缩位图并保存到图片缓存目录。
	 * 
	 * @param localPath
	 *            原图片路径
	 * @param bm
	 *            需要保存的位图
	 * @return 保存后的路径，失败返回原路径，位图为null返回null
	 */
	private static final String saveCompressed(String localPath, Bitmap bm) {
		if (bm == null) {
			return null;
		}

		// The output keeps the source file name, and any file already at that path is deleted
		// before writing.
		String result = buildCachePath(localPath);

		int quality = 100; // 设置压缩率，不压缩
		FileOutputStream fos = null;
		File imageFile = new File(result);
		try {
			imageFile.delete();
			File parent = imageFile.getParentFile();
			if (!parent.exists()) {
				parent.mkdirs();
			}

			imageFile.createNewFile();

			fos = new FileOutputStream(imageFile);

			// 把压缩后的数据存放到baos中
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			Bitmap.CompressFormat compressFormat = getCompressFormat(localPath);
			// Tries quality 100, 80, 60 and 40 at most: quality drops after each pass, so the loop
			// ends once a pass is at most 200 KB or the next quality would be 20; PNG ignores
			// quality, so a large PNG goes through all four passes at the same size.
			do {
				baos.reset();
				bm.compress(compressFormat, quality, baos); // 按压缩率压缩
				quality -= 20;
			} while ((baos.toByteArray().length > 200 * 1024) && (quality >= 40));// 循环判断如果压缩后图片是否大于200kb,大于继续压缩
			// Only the last pass is written to the file.
			baos.writeTo(fos);

			baos.close();
			fos.close();

		} catch (Exception e) {
			e.printStackTrace();
			// 如果压缩失败则返回原路径。
			return localPath;
		} finally {
			// Recycled on success and failure alike, so callers must not use bm after this call.
			bm.recycle();
		}

		return result;
	}

	/**
	 * 压缩照片，并按Exif信息纠正旋转角度。
	 * 
	 * @param pathName
	 *            图片路径
	 * @return 压缩后的图片路径，解码失败返回原路径
	 */
	public static String compressImage(String pathName) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		// The bounds-only decode fills outWidth and outHeight without allocating pixels.
		BitmapFactory.decodeFile(pathName, options);

		options.inSampleSize = calculateCompressSampleSize(options);
		options.inJustDecodeBounds = false;

		Bitmap bitmap = BitmapFactory.decodeFile(pathName, options);
		if (bitmap == null) {
			return pathName;
		}

		int degree = readExifRotation(pathName);
		// Only 90, 180 or 270 trigger rotation, and the rotated bitmap is the one that gets saved.
		if (degree > 0) {
			bitmap = rotateBitmap(bitmap, degree);
		}

		return saveCompressed(pathName, bitmap);
	}

	private static String buildCachePath(String localPath) {
		String baseCacheDir = CacheFileUtils.getDirPath("/cydedex/image/");
		String cacheName = CacheFileUtils.getFileName(localPath);
		return baseCacheDir + cacheName;
	}

	private static Bitmap.CompressFormat getCompressFormat(String localPath) {
		String ext = CacheFileUtils.getExtension(localPath);
		// Any extension other than png in any letter case, or no extension, gives JPEG.
		if (ext != null && ext.equalsIgnoreCase("png")) {
			return Bitmap.CompressFormat.PNG;
		}
		return Bitmap.CompressFormat.JPEG;
	}
}
