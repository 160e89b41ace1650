/*
 * Holds one keyed 2D transform: origin, per-axis scale, rotation in degrees (AffineDeformer
 * converts it to radians) and two flip flags, with field copying, a debug print and reading from
 * the data stream.
 */
package jp.live2d.base;

import java.io.IOException;

import jp.live2d.io.DataReader;
import jp.live2d.io.V2Readable;

public class Transform2D implements V2Readable
{
	float originX = 0;
	float originY = 0;
    float scaleX = 1;
	float scaleY = 1;
	float rotation = 0;
	boolean flipX = false;
	boolean flipY = false;


	void printTransform() {
		System.out.printf("原点(%7.2f,%7.2f) 拡大(%7.2f,%7.2f) 回転(%5.1f度)\n",
					originX,originY,scaleX,scaleY,rotation);
	}

	void copyFrom(Transform2D from) {
		originX = from.originX;
		originY = from.originY;
		scaleX  = from.scaleX;
		scaleY  = from.scaleY;
		rotation = from.rotation;
		flipX = from.flipX;
		flipY = from.flipY;
	}


	@Override
	public void readV2(DataReader reader) throws IOException
	{
		originX		 = reader.readFloat();
		originY		 = reader.readFloat();
		scaleX		 = reader.readFloat();
		scaleY		 = reader.readFloat();
		rotation	 = reader.readFloat();

	    // Flip flags are stored only from format version 10; for older data they keep their false
	    // defaults.
	    if(reader.getFormatVersion() >= 10)
		{
			flipX		= reader.readBoolean();
			flipY		= reader.readBoolean();
	    }

	}

}
