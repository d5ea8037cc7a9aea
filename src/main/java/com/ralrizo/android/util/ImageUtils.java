package com.ralrizo.android.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Utility methods for images.
 *
 */
public class ImageUtils {

	/**
	 * Merges the size and content of the passed in <tt>Bitmap</tt> instances together and returns the result.
	 * <p>
	 * <b>Note that this method draws every <tt>Bitmap</tt> instance at the top left corner.</b> For more control
	 * over the merge operation call the {@link ImageUtils#merge(android.graphics.Bitmap[], int[], int[])} version.
	 *
	 * @param	bitmaps the <tt>Bitmap</tt> instances to merge together.
	 * @return	a new <tt>Bitmap</tt> instance that merges all the passed in <tt>Bitmap</tt> instances together.
	 * @throws IllegalArgumentException when the <tt>bitmaps</tt> array contains one or less
	 * 		   <tt>Bitmap</tt> instances.
	 */
	public static Bitmap merge(final Bitmap[] bitmaps) {
		// Each slot must hold 0 so every bitmap lands at the top left corner. The array length
		// matches bitmaps, so the length checks in the other overload pass.
		int[] xOffsets = new int[bitmaps.length];
		for (int i = 0; i < xOffsets.length; i++) {
			xOffsets[i] = 0;
		}

		// The one zero array serves as both the x and the y offsets. Fewer than two bitmaps still
		// throws, from the called overload.
		return ImageUtils.merge(bitmaps, xOffsets, xOffsets);
	}

	/**
	 * Merges the size and content of the passed in <tt>Bitmap</tt> instances together and returns the result.
	 *
	 * @param	bitmaps the <tt>Bitmap</tt> instances to merge together.
	 * @param	xOffsets an array with corresponding values to <tt>bitmap</tt> that indicates the x offset
	 * 			from the left edge that each <tt>Bitmap</tt> instance should be drawn.
	 * @param	yOffsets an array with corresponding values to <tt>bitmap</tt> that indicates the y offset
	 * 			from the top edge that each <tt>Bitmap</tt> instance should be drawn.
	 * @return	a new <tt>Bitmap</tt> instance that merges all the passed in <tt>Bitmap</tt> instances together.
	 * @throws IllegalArgumentException when the <tt>bitmaps</tt> array contains one or less
	 * 		   <tt>Bitmap</tt> instances.
	 * @throws IllegalArgumentException when the <tt>xOffsets</tt> array is not of the same length as the
	 * 		   <tt>bitmaps</tt> array.
	 * @throws IllegalArgumentException when the <tt>yOffsets</tt> array is not of the same length as the
	 * 		   <tt>bitmaps</tt> array.
	 * @throws IllegalArgumentException when the individual Bitmap instances are not of the same bitmap config
	 * 		   as each other.
	 */
	public static Bitmap merge(final Bitmap[] bitmaps, final int[] xOffsets, final int[] yOffsets) {
		// The count and length checks run before any bitmap is read, so a bad call fails before
		// the output is allocated.
		if (bitmaps.length < 2) {
			throw new IllegalArgumentException(
					"Merge requires an array containing two or more Bitmap instances."
			);
		}

		if (xOffsets.length != bitmaps.length) {
			throw new IllegalArgumentException(
					"Merge requires that the xOffsets array is of equal length to the bitmaps array."
			);
		}

		if (yOffsets.length != bitmaps.length) {
			throw new IllegalArgumentException(
					"Merge requires that the yOffsets array is of equal length to the bitmaps array."
			);
		}

		int maxWidth = 0;
		int maxHeight = 0;
		// The first bitmap's config is the one all others must share and the one the output is
		// created with.
		Bitmap.Config cfg = bitmaps[0].getConfig();

		for (Bitmap bitmap : bitmaps) {
			if (bitmap.getConfig() != cfg) {
				throw new IllegalArgumentException(
						"Merge requires that all Bitmap instances have identical configs."
				);
			}
			if (bitmap.getWidth() > maxWidth) {
				maxWidth = bitmap.getWidth();
			}
			if (bitmap.getHeight() > maxHeight) {
				maxHeight = bitmap.getHeight();
			}
		}

		// The output is as wide as the widest bitmap and as tall as the tallest, with offsets not
		// counted. For example, 100x50 and 80x120 give 100x120, and anything drawn past those
		// bounds is cut off.
		Bitmap bitmapOut = Bitmap.createBitmap(maxWidth, maxHeight, cfg);
		Canvas canvas = new Canvas(bitmapOut);

		// Bitmaps are drawn in array order, so a later one covers an earlier one where they
		// overlap. A null paint draws with default settings.
		for (int i = 0; i < bitmaps.length; i++) {
			canvas.drawBitmap(bitmaps[i], xOffsets[i], yOffsets[i], null);
		}

		return bitmapOut;
	}

}
