package com.sensetime.stmobile.model;

/**
 * Stand-in of the licensed native face SDK: a tracked face and its action flags (blink, mouth
 * open, ... as bits; the stand-in recognises none, so they stay 0).
 */
public class STMobileFaceAction {
    public STMobile106 face;
    public int face_action;

    public STMobileFaceAction(STMobile106 face) {
        this.face = face;
    }

    public STMobile106 getFace() {
        return face;
    }
}
