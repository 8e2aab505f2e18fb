package com.quatelin.mobile.graphics;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import com.quatelin.gui.Dimension;

import java.io.ByteArrayOutputStream;

/**
 * Bitmap helpers: camera frame conversion, aspect calculation, flipping and rotating.
 */
public class GraphicsUtils {

	/**
	 * How a device image is fitted to the screen. The order is that of the aspectMode XML attribute.
	 */
	public static enum AspectMode {
		ACTUAL_SIZE, MATCH_SCREEN_WIDTH, MATCH_SCREEN_HEIGHT
	}

	public static enum Direction {
		HORIZONTAL, VERTICAL
	}

	/**
	 * Computes the size to show a device image at, keeping the device's aspect ratio. For example a
	 * 640x480 device image on a 1080 wide screen with MATCH_SCREEN_WIDTH gives 1080x810.
	 * 
	 * @return a new Dimension
	 */
	public static Dimension calculateBestAspect(AspectMode mode, Dimension screen, Dimension device) {
		switch (mode) {
		case MATCH_SCREEN_WIDTH:
			return new Dimension(screen.width, (int) ((long) device.height * screen.width / device.width));
		case MATCH_SCREEN_HEIGHT:
			return new Dimension((int) ((long) device.width * screen.height / device.height), screen.height);
		default:
			return new Dimension(device.width, device.height);
		}
	}

	/**
	 * Converts an NV21 frame (a camera preview frame) to ARGB pixels: a full-resolution Y plane
	 * followed by interleaved V and U samples for each 2x2 block.
	 */
	private static int[] nv21ToArgb(byte[] nv21, int width, int height) {
		int[] argb = new int[width * height];
		int frameSize = width * height;
		for (int j = 0; j < height; j++) {
			int uvp = frameSize + (j >> 1) * width;
			int u = 0;
			int v = 0;
			for (int i = 0; i < width; i++) {
				int y = (0xff & nv21[j * width + i]) - 16;
				if (y < 0)
					y = 0;
				if ((i & 1) == 0) {
					v = (0xff & nv21[uvp++]) - 128;
					u = (0xff & nv21[uvp++]) - 128;
				}
				int y1192 = 1192 * y;
				int r = clamp(y1192 + 1634 * v);
				int g = clamp(y1192 - 833 * v - 400 * u);
				int b = clamp(y1192 + 2066 * u);
				argb[j * width + i] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
			}
		}
		return argb;
	}

	private static int clamp(int value) {
		return value < 0 ? 0 : (value > 262143 ? 262143 : value);
	}

	/**
	 * Converts an NV21 frame to a JPEG.
	 * 
	 * @param quality 0 to 100
	 * @return the JPEG bytes
	 */
	public static byte[] getJpegFromYUV(byte[] nv21, int width, int height, int quality) {
		Bitmap bmp = getBitmapImageFromYUV(nv21, width, height, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.JPEG, quality, out);
		bmp.recycle();
		return out.toByteArray();
	}

	/**
	 * Converts an NV21 frame to a Bitmap of the given config.
	 */
	public static Bitmap getBitmapImageFromYUV(byte[] nv21, int width, int height, Bitmap.Config config) {
		Bitmap bmp = Bitmap.createBitmap(nv21ToArgb(nv21, width, height), width, height, Bitmap.Config.ARGB_8888);
		if (config == null || config == Bitmap.Config.ARGB_8888) {
			return bmp;
		}
		Bitmap converted = bmp.copy(config, false);
		bmp.recycle();
		return converted;
	}

	/**
	 * Mirrors a Bitmap: HORIZONTAL swaps left and right, VERTICAL top and bottom.
	 * 
	 * @return a new Bitmap
	 */
	public static Bitmap flipBitmap(Bitmap src, Direction direction) {
		Matrix matrix = new Matrix();
		if (direction == Direction.HORIZONTAL) {
			matrix.preScale(-1.0F, 1.0F);
		} else {
			matrix.preScale(1.0F, -1.0F);
		}
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
	}

	/**
	 * Rotates a Bitmap clockwise by degrees.
	 * 
	 * @return a new Bitmap
	 */
	public static Bitmap rotateBitmap(Bitmap src, int degrees) {
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		return Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
	}

	/**
	 * Makes a mutable copy of a Bitmap, in its own config (ARGB_8888 when it has none).
	 * 
	 * @return a new, mutable Bitmap; src is left as it is
	 */
	public static Bitmap createMutableBitmap(Bitmap src) {
		Bitmap.Config config = src.getConfig();
		return src.copy(config != null ? config : Bitmap.Config.ARGB_8888, true);
	}
}
