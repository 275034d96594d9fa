/*
 * Tracks successive screenshots of the same size and reports the bounding rectangle of the pixels
 * that changed between the latest two. getChangedRegion either resets both buffers from a bitmap
 * of new dimensions and reports its whole area, or copies the bitmap into the alternate buffer and
 * has findDiffBounds compare both byte by byte. currentBuffer flips after each copy, so every call
 * compares against the frame from the call before.
 */
package com.apptimize;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.nio.ByteBuffer;

/**
 * Buffers and compares bitmaps.
 * This class stores the current bitmap and the last bitmap, and returns the pixel area of their difference when asked for it.
 */
public class BitmapDiffer {

	private static final String TAG = BitmapDiffer.class.getSimpleName();

	/**
	 * Both buffers share one capacity; the one at index currentBuffer takes the next frame while
	 * the other still holds the previous frame.
	 */
	private ByteBuffer[] buffers = new ByteBuffer[2];
	private int currentBuffer = 1;
	/**
	 * Dimensions of the last stored bitmap, used by hasSameSize.
	 */
	private Rect lastRect = new Rect();

	private void storeBitmap(Bitmap bitmap) {
		int size = bitmap.getHeight() * bitmap.getRowBytes();
		buffers[0] = ByteBuffer.allocate(size);
		buffers[1] = ByteBuffer.allocate(size);
		bitmap.copyPixelsToBuffer(buffers[0]);
		buffers[0].rewind();
		currentBuffer = 1;
		lastRect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	}

	private boolean hasSameSize(Bitmap bitmap) {
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		return rect.width() == lastRect.width() && rect.height() == lastRect.height();
	}

	public Rect getChangedRegion(Bitmap bitmap) {
		int size = bitmap.getHeight() * bitmap.getRowBytes();
		// A matching byte count alone is not enough, because different shapes can share it, e.g.
		// 100x200 and 200x100 at the same depth.
		if (buffers[0] == null || size != buffers[0].capacity() || !hasSameSize(bitmap)) {
			storeBitmap(bitmap);
			return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		}

		bitmap.copyPixelsToBuffer(buffers[currentBuffer]);
		// copyPixelsToBuffer advances the position, and findDiffBounds reads with relative get(),
		// so the buffer must start again at zero.
		buffers[currentBuffer].rewind();
		currentBuffer = 1 - currentBuffer;

		// Bytes per pixel from the row stride, e.g. rowBytes 400 and width 100 give 4.
		int pixelSize = bitmap.getRowBytes() / bitmap.getWidth();
		Rect returnValue = findDiffBounds(bitmap.getWidth(), bitmap.getHeight(), bitmap.getRowBytes(), pixelSize);

		// Rewinding after the scan lets the next copy and scan start at index 0.
		buffers[0].rewind();
		buffers[1].rewind();

		if (ApptimizeLog.enabled) {
			Counters.screenshotComparisons++;
		}

		return returnValue;
	}

	private Rect findDiffBounds(int width, int height, int rowBytes, int pixelBytes) {
		int left = Integer.MAX_VALUE;
		int right = 0;
		int top = Integer.MAX_VALUE;
		int bottom = 0;

		// Each byte index maps to a column and a row, e.g. rowBytes 400, pixelBytes 4, i 1208
		// gives x = (1208 % 400) / 4 = 2 and y = 3.
		for (int i = 0; i < buffers[0].capacity(); i += 1) {
			if (buffers[0].get() != buffers[1].get()) {
				int x = (i % rowBytes) / pixelBytes;
				left = Math.min(x, left);
				right = Math.max(x, right);

				int y = i / rowBytes;
				top = Math.min(y, top);
				bottom = Math.max(y, bottom);
			}
		}

		// With no differing byte, left stays at MAX_VALUE above right, which signals no change;
		// otherwise right and bottom get +1 because Rect's right and bottom edges are exclusive.
		if (left > right || top > bottom) {
			return null; // No change
		} else {
			return new Rect(left, top, Math.min(width, right+1), Math.min(height, bottom+1));
		}
	}

}
