/*
 * Declares native methods implemented in the library named opencv. The static block loads that
 * library when the class is first initialised, so no method can be called if the load fails.
 */
package com.rennemex.bmimage.segment;

import android.graphics.Bitmap;

public class Segment {

	static {
		System.loadLibrary("opencv");
	}

	public native static String test();

	public native static String calcMotion(float[] x_array, float[] y_array,
			float yaw, float pitch, float roll);

	public native static Bitmap segmentWatershed(byte[] matAddrRgba, byte[] body, int width,
			int height, float[] x_array, float[] y_array, float yaw,
			float pitch, float roll, Bitmap.Config config);

	public native static Bitmap opencvScale(byte[] matAddrRgba, int width1,
											int height1, int channel1, int width2, int height2, Bitmap.Config config);

	public native static Bitmap compositionBackground(byte[] matAddrRgba,
                                                      byte[] faceMark, byte[] body, int width, int height,
                                                      Bitmap.Config config);
	/**
	 * FaceSegmenter passes pixel bytes copied from a bitmap, the point coordinates after
	 * PointScaler.scale, and the face's yaw, pitch and roll.
	 */
	public native static Bitmap segmentWatershedGetMarker(byte[] matAddrRgba, int width, int height, float[] x_array, float[] y_array, float yaw,
														  float pitch, float roll, Bitmap.Config config);

}
