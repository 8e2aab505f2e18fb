/*
 * Tests bitmap filters and YUV helpers under Robolectric. solid() builds a 5x3 one-colour bitmap.
 * The boost filters are chained with doBefore and doAfter and run both with filterCopy and with
 * filter. A filter that throws on one slice shows how per-thread slices fail independently. NV21
 * frames are converted to a bitmap and to JPEG, then rotated.
 */
package com.quatelin.mobile.graphics;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.quatelin.mobile.graphics.filters.BitmapFilter;
import com.quatelin.mobile.graphics.filters.ColorChannel;
import com.quatelin.mobile.graphics.filters.base.ColorBoostFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GraphicsTest {

	private static Bitmap solid(int color) {
		int[] pixels = new int[5 * 3];
		Arrays.fill(pixels, color);
		// Bitmap.createBitmap from a colour array returns an immutable bitmap, which matters for
		// the in-place filter below.
		return Bitmap.createBitmap(pixels, 5, 3, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void boostFiltersChainOnCopiesAndInPlace() throws Exception {
		Bitmap src = solid(Color.argb(255, 100, 50, 200));
		// Each boost is worked as value × (1 + factor), clamped to 255. Red 100 × 1.5 = 150, green
		// 50 × 2 = 100, and blue 200 × 1.5 = 300, clamped to 255.
		BitmapFilter chain = new ColorBoostFilter(ColorChannel.RED, 0.5F)
				.doBefore(new ColorBoostFilter(ColorChannel.GREEN, 1.0F))
				.doAfter(new ColorBoostFilter(ColorChannel.BLUE, 0.5F));

		Bitmap copy = chain.filterCopy(src);
		assertEquals(Color.argb(255, 150, 100, 255), copy.getPixel(4, 2));
		// filterCopy leaves the source pixels as they were.
		assertEquals(Color.argb(255, 100, 50, 200), src.getPixel(4, 2));

		// src is immutable, so filter must return a mutable bitmap that still carries the boost.
		Bitmap filtered = chain.filter(src);
		assertTrue(filtered.isMutable());
		assertEquals(Color.argb(255, 150, 100, 255), filtered.getPixel(0, 0));
	}

	@Test
	public void aFailingSliceKeepsItsPixels() throws Exception {
		// The slice starting at pixel 0 throws; every other slice is boosted by 1.0, so red goes
		// from 100 to 200.
		BitmapFilter failing = new ColorBoostFilter(ColorChannel.RED, 1.0F) {
			@Override
			public void filterPixels(int[] pixels, int start, int count, int width, int height) {
				if (start == 0)
					throw new IllegalStateException("unsupported");
				super.filterPixels(pixels, start, count, width, height);
			}
		};
		// With three threads over 15 pixels, the test expects pixel (0,0) in the failing first
		// slice to keep red 100. Pixel (4,2), index 14, is in another slice and becomes 200.
		failing.setProcessingThreadCount(3);
		Bitmap out = failing.filterCopy(solid(Color.rgb(100, 0, 0)));
		assertEquals(100, Color.red(out.getPixel(0, 0)));
		assertEquals(200, Color.red(out.getPixel(4, 2)));
	}

	@Test
	public void convertsNv21Frames() {
		// NV21 for 4x2 has 8 luma bytes and 4 interleaved chroma bytes, 12 in all, which is 4 × 2
		// × 3 / 2.
		byte[] nv21 = new byte[4 * 2 * 3 / 2];
		// The top row's luma is 235 and the bottom row's is 16, the video-range white and black of
		// BT.601. Chroma 128 is neutral, so row 0 is near white and row 1 is exactly black.
		Arrays.fill(nv21, 0, 4, (byte) 235);
		Arrays.fill(nv21, 4, 8, (byte) 16);
		Arrays.fill(nv21, 8, nv21.length, (byte) 128);
		Bitmap bmp = GraphicsUtils.getBitmapImageFromYUV(nv21, 4, 2, Bitmap.Config.ARGB_8888);
		assertTrue(Color.red(bmp.getPixel(0, 0)) > 250 && Color.blue(bmp.getPixel(3, 0)) > 250);
		assertEquals(Color.BLACK, bmp.getPixel(0, 1));

		// Quality 75. The decoded JPEG keeps width 4, and turning it by 90 degrees swaps the
		// sides, so the height becomes 4.
		byte[] jpeg = GraphicsUtils.getJpegFromYUV(nv21, 4, 2, 75);
		Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		assertEquals(4, decoded.getWidth());
		assertEquals(4, GraphicsUtils.rotateBitmap(decoded, 90).getHeight());
	}
}
