/*
 * Decodes an image file in two passes: first only its bounds, then the pixels at a power-of-two
 * sample size chosen from those bounds.
 */
package dev.symebex.ze.screen

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

/**
 * Decodes a photo, sampled down by a power of two so that its longest side
 * stays at least [longestSide].
 */
fun readPhoto(file: File, longestSide: Int): Bitmap? {
	val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
	BitmapFactory.decodeFile(file.path, bounds)
	// Largest power of two that still leaves the longest side at the target.
	var sample = 1
	// For example, a 4000×3000 image with a target of 1000: 4000/2 = 2000 and 4000/4 = 1000 both
	// pass, but 4000/8 = 500 does not, so the sample is 4 and the longest decoded side is 1000.
	while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= longestSide) sample *= 2
	return BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample })
}
