/*
 * Counts calls to tick and, each time at least half a second has passed, turns the frames counted
 * since the last sample into a per-second rate passed to onFpsChanged.
 */
package com.rennemex.bmimage.timing;

public abstract class FpsCounter {

	private int frameCount;
	private int lastFrameCount;
	private long lastSampleNanos;

	public int fps;

	protected abstract void onFpsChanged(int fps);

	public void tick() {
		frameCount++;
		long now = System.nanoTime();
		long dt = now - lastSampleNanos;
		if (dt >= 500000000) {
			int elapsed = frameCount - lastFrameCount;
			// For example, 30 frames over 600000000 ns gives 1000000000 * 30 / 600000000 = 50.
			this.fps = (int) (1000000000L * elapsed / dt);
			this.onFpsChanged(this.fps);
			lastFrameCount = frameCount;
			lastSampleNanos = now;
		}
	}

}
