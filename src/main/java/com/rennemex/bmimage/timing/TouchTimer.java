/*
 * Measures wall-clock milliseconds since the last reset; before any reset the field is zero, so
 * the result counts from the epoch.
 */
package com.rennemex.bmimage.timing;

import com.rennemex.bmimage.util.Logger;

public class TouchTimer {
	private static boolean debugEnabled = false;

	private long lastTouchMillis;

	public void reset() {
		lastTouchMillis = System.currentTimeMillis();
	}

	public int elapsedSinceTouch() {
		long now = System.currentTimeMillis();
		if (debugEnabled) {
			Logger.logDebug("touch at:" + (now - lastTouchMillis));
		}
		return (int) (now - lastTouchMillis);
	}
}
