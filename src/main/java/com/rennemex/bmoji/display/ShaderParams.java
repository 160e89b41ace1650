/*
 * Declares a list of per-program maps. Its constructor always adds two entries, each starting with
 * program 0 and with the position, inputImageTexture and inputTextureCoordinate locations at -1.
 */
package com.rennemex.bmoji.display;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds ProgramHandles: for each of two shader programs, its id and the locations of its inputs.
 */
public class ShaderParams {

    static class ProgramHandles extends ArrayList<HashMap<String, Integer>> {
        final ShaderParams outer;

        ProgramHandles(ShaderParams outerInstance, int initialCapacity) {
            // initialCapacity only sizes the backing array; the loop below still adds exactly two
            // maps.
            super(initialCapacity);
            this.outer = outerInstance;
            for (int i = 0; i < 2; ++i) {
                HashMap<String, Integer> ele = new HashMap<>();
                ele.put("program", Integer.valueOf(0));
                ele.put("position", Integer.valueOf(-1));
                ele.put("inputImageTexture", Integer.valueOf(-1));
                ele.put("inputTextureCoordinate", Integer.valueOf(-1));
                this.add(ele);
            }
        }
    }
}
