/*
 * Forwards model loading, face updates and drawing to the Live2DManager obtained in the
 * constructor, and catches and prints any exception so none reaches the caller. Only the first
 * tracked face drives the model. Drawing falls back to default parameters when the face array is
 * null or empty. The two scale getters return the canvas size, or 1 when it is 0.
 */
package com.rennemex.bmoji.display;

import com.rennemex.bmimage.live2d.Live2DManager;
import com.sensetime.stmobile.model.STMobileFaceAction;

import javax.microedition.khronos.opengles.GL10;

/**
 * 绘制类
 */

public class Live2dHelper {
    private Live2DManager live2dModel;
    public Live2dHelper(){
        live2dModel = Live2DManager.getInstance();
    }

    public void loadModel(GL10 gl,String path,int num){
        try {
            live2dModel.loadModel(gl,path,num);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    public void updateFace(STMobileFaceAction [] faces){
        try {
            if(faces!=null&&faces.length>0){
                // Any further faces in the array are ignored.
                STMobileFaceAction face = faces[0];
                live2dModel.updateFace(face.getFace());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    public void drawModel(GL10 gl,STMobileFaceAction [] faces){
        try {
            if(faces!=null&&faces.length>0){
                live2dModel.drawWithFace(gl);
            }else{
                live2dModel.drawWithDefaults(gl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public float getScaleX(){
        if(live2dModel.getCanvasWidth()==0){
            return 1;
        }else{
            return live2dModel.getCanvasWidth();
        }
    }

    public float getScaleY(){

        if(live2dModel.getCanvasHeight()==0){
            return 1;
        }else{
            return live2dModel.getCanvasHeight();
        }
    }

}
