/*
 * Decodes, scales and saves bitmaps. Decoding always uses RGB_565, and a thumbnail decode first
 * reads only the image bounds to pick a sample size that keeps the pixel count near a budget. The
 * scaling helpers fit or cover a box with the aspect ratio kept and recycle their input. The save
 * helpers delete the target when writing fails, so no partial file is left. Errors are logged or
 * swallowed and show up as a null result.
 */
package com.cn.teltario.vibe.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.cn.teltario.vibe.net.BaseInfo;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class BitmapOption {

	/**
	 * Pixel budgets for thumbnails: 108 × 108 = 11,664 by default and 330 × 330 = 108,900 for
	 * large images; UNCONSTRAINED (-1) means no limit.
	 */
	public static final int DEFAULT_IMAGE_MAX_PIXELS = 108 * 108;
	public static final int DEFAULT_IMAGE_MAX_WIDTH_OR_HEIGHT = 108;
	public static final int DEFAULT_IMAGE_BIG_MAX_PIXELS = 330 * 330;
	public static final int UNCONSTRAINED = -1;

	/**
	 * @param bmp 保存申明周期由用户管理
	 */
	public static final void saveBmp2Png(Bitmap bmp, String target) {
		saveBmp2Png(bmp, new File(target));
	}

	/**
	 * @param bmp 保存申明周期由用户管理
	 */
	public static final void saveBmp2Png(Bitmap bmp, File target) {
		// On an exception or a failed compression the target is deleted so no partial PNG remains.
		// PNG is lossless, so the quality of 80 has no effect.
		boolean isOk = false;
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(target);
			if (bmp.compress(Bitmap.CompressFormat.PNG, 80, fos)) {
				fos.flush();
				fos.close();
				isOk = true;
			}
		} catch (FileNotFoundException e) {
			BaseInfo.log(e);
		} catch (IOException e) {
			BaseInfo.log(e);
		} catch (Exception e) {

		} finally {
			if (!isOk) {
				try {
					if (fos != null) {
						fos.close();
					}
					target.delete();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Returns bmp itself when both sides are at most 108; otherwise it returns a fitted copy,
	 * possibly null, and bmp is recycled.
	 */
	public static final Bitmap match2Default(Bitmap bmp) {
		Bitmap out = bmp;
		if (out.getWidth() > DEFAULT_IMAGE_MAX_WIDTH_OR_HEIGHT
				|| out.getHeight() > DEFAULT_IMAGE_MAX_WIDTH_OR_HEIGHT) {
			out = matchNoStretchFitMinPic(out, DEFAULT_IMAGE_MAX_WIDTH_OR_HEIGHT, DEFAULT_IMAGE_MAX_WIDTH_OR_HEIGHT);
		}
		return out;
	}

	/**
	 * 图片以原比例缩小,以最小边定
	 */
	public static final Bitmap matchNoStretchFitMinPic(Bitmap bitmap, int newWidth, int newHeight) {
		// The smaller scale makes the whole image fit inside the box with its aspect ratio kept.
		// For example, 216×108 into 108×108 scales by 0.5 to give 108×54. The input is recycled,
		// even when null is returned, unless it is returned itself (a scale of 1 on an immutable
		// bitmap), so callers must not reuse it.
		Bitmap bitmaptemp = null;
		try {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			Matrix matrixS = new Matrix();
			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = ((float) newHeight) / height;

			if (scaleWidth < scaleHeight) {
				matrixS.postScale(scaleWidth, scaleWidth);
			} else {
				matrixS.postScale(scaleHeight, scaleHeight);
			}

			bitmaptemp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrixS, true);
		} catch (Exception exception) {
			bitmaptemp = null;
		} finally {
			if (bitmaptemp != bitmap) {
				recycle(bitmap);
			}
		}
		return bitmaptemp;
	}

	public static final Bitmap matchNoStretchFitMaxPic(Bitmap bitmap, int newWidth, int newHeight) {
		// The larger scale makes the image cover the box. For example, 216×108 into 108×108 keeps
		// a scale of 1.0, giving 216×108. The input is recycled unless it is returned itself.
		Bitmap bitmaptemp = null;
		try {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			Matrix matrixS = new Matrix();
			float scaleWidth = ((float) newWidth) / width;
			float scaleHeight = ((float) newHeight) / height;

			if (scaleWidth > scaleHeight) {
				matrixS.postScale(scaleWidth, scaleWidth);
			} else {
				matrixS.postScale(scaleHeight, scaleHeight);
			}

			bitmaptemp = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrixS, true);
		} catch (Exception exception) {
			bitmaptemp = null;
		} finally {
			if (bitmaptemp != bitmap) {
				recycle(bitmap);
			}
		}
		return bitmaptemp;
	}

	/**
	 * Tolerates null and ignores any error from recycling.
	 */
	private static final void recycle(Bitmap bitmap) {
		try {
			if (bitmap != null) {
				bitmap.recycle();
			}
		} catch (Exception e) {
		} finally {
		}
	}

	public static final void save2File(InputStream in, String filepath) {
		save2File(in, new File(filepath));
	}

	/**
	 * Copies in 4 KB chunks through a 16 KB buffer and closes both streams, including in. isOk is
	 * set only after the flush, so any failure while writing, IOException or not, leaves it false
	 * and the target is deleted.
	 */
	public static final void save2File(InputStream in, File target) {
		boolean isOk = false;
		FileOutputStream fos = null;
		BufferedInputStream bis = null;
		try {
			byte[] buffer = new byte[4096];
			fos = new FileOutputStream(target);
			bis = new BufferedInputStream(in, 16384);
			for (int len = 0; (len = bis.read(buffer)) != -1;) {
				fos.write(buffer, 0, len);
			}
			fos.flush();
			isOk = true;
		} catch (FileNotFoundException e) {
			BaseInfo.log(e);
		} catch (IOException e) {
			BaseInfo.log(e);
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
				if (bis != null) {
					bis.close();
				}
				if (!isOk) {
					target.delete();
				}
			} catch (Exception e) {
			}
		}
	}

	public static final Bitmap createImageThumbnail(String filepath) {
		return createImageThumbnail(filepath, DEFAULT_IMAGE_MAX_PIXELS);
	}

	/**
	 * pixels * pixels <br>
	 * 宽高等比例缩放,满足图片焦点不变形
	 */
	public static final Bitmap createImageThumbnail(String filepath, int maxNumOfPixels) {
		// Decodes twice: a bounds-only pass picks inSampleSize, then the full decode uses it.
		BitmapFactory.Options opt = initThumbnailOptions(filepath, maxNumOfPixels);
		return createImage(filepath, opt);
	}

	public static final Bitmap createImage(String pathName) {
		return (pathName != null) ? createImage(pathName, null) : null;
	}

	private static final Bitmap createImage(String pathName, BitmapFactory.Options opt) {
		Bitmap bmp = null;
		try {
			if (opt == null) {
				opt = new BitmapFactory.Options();
			}
			// RGB_565 takes 2 bytes per pixel and has no alpha channel, half the memory of
			// ARGB_8888.
			opt.inPreferredConfig = Bitmap.Config.RGB_565;
			bmp = (pathName == null) ? null : BitmapFactory.decodeFile(pathName, opt);
		} catch (OutOfMemoryError e) {
			// Running out of memory yields null instead of an error.
			BaseInfo.log("TAG", "OutOfMemoryError --- " + e.getLocalizedMessage());
		}
		return bmp;
	}

	private static final BitmapFactory.Options initThumbnailOptions(String pathName, int maxNumOfPixels) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(pathName, options);
		options.inSampleSize = computeSampleSize(options, BitmapOption.UNCONSTRAINED, maxNumOfPixels);
		options.inJustDecodeBounds = false;
		return options;
	}

	/**
	 * With minSideLength UNCONSTRAINED, as initThumbnailOptions passes, the result is lowerBound,
	 * or 1 when both limits are unconstrained. lowerBound is floor(sqrt(w × h / maxNumOfPixels)):
	 * 1080 × 1080 with a budget of 11,664 gives sqrt(100) = 10. The floor can overshoot the
	 * budget, since 500 × 500 gives 4, keeping about 125 × 125 = 15,625 pixels. An image already
	 * under budget gives 0, which the decoder treats as 1.
	 */
	private static final int computeSampleSize(BitmapFactory.Options options, int minSideLength,
			int maxNumOfPixels) {
		double w = options.outWidth;
		double h = options.outHeight;
		int lowerBound = (maxNumOfPixels == BitmapOption.UNCONSTRAINED) ? 1 : (int) Math
				.sqrt(w * h / maxNumOfPixels);
		int upperBound = (minSideLength == BitmapOption.UNCONSTRAINED) ? 128
				: (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));

		if (upperBound < lowerBound) {
			// return the larger one when there is no overlapping zone.
			return lowerBound;
		}

		if ((maxNumOfPixels == BitmapOption.UNCONSTRAINED)
				&& (minSideLength == BitmapOption.UNCONSTRAINED)) {
			return 1;
		} else if (minSideLength == BitmapOption.UNCONSTRAINED) {
			return lowerBound;
		} else {
			return upperBound;
		}
	}

}
