/*
 * Reads one part's model info, draw data list and base data list from a DataReader, then hands
 * both lists to a PartsData and drops its own references.
 */
package jp.live2d.reader;

import java.util.ArrayList;

import jp.live2d.id.ModelInfo;
import jp.live2d.io.DataReader;
import jp.live2d.io.V2Readable;
import jp.live2d.model.PartsData;

public class PartsDataLoader implements V2Readable {
	/**
	 * Counts how many loaders have been constructed.
	 */
	static int instanceCount = 0;
	ModelInfo info = null;
	ArrayList baseData = null;
	ArrayList drawData = null;

	public PartsDataLoader() {
		instanceCount++;
	}

	public ArrayList getBaseData() {
		return baseData;
	}

	public void applyTo(PartsData parts) {
		parts.setBaseData(baseData);
		parts.setDrawData(drawData);
		// After handing over, this loader no longer holds the lists and its getters return null.
		baseData = null;
		drawData = null;
	}

	public ArrayList getDrawData() {
		return drawData;
	}

	@Override
	public void readV2(DataReader buf) throws Exception {
		info = (ModelInfo) buf.readObject();

		// Read order is fixed: model info, then draw data, then base data.
		drawData = (ArrayList) buf.readObject();
		baseData = (ArrayList) buf.readObject();
	}

}
