package com.rennemex.bmoji.encoder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.rennemex.bmimage.tensorflow.Emotion;
import com.rennemex.bmimage.tensorflow.EmotionRecognizer;
import com.rennemex.bmoji.effect.FaceProcessor;
import com.rennemex.bmoji.effect.StickerController;
import com.rennemex.bmoji.resource.AnimojiPosition;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.time.Duration;
import java.util.Collections;

/** Rules the recorder rests on: the model's place and size, the scene config. */
@RunWith(RobolectricTestRunner.class)
public class AnimojiRulesTest {

    @Test
    public void modelPlaceFollowsDragAndPinchUnlessTheScenePlacesIt() {
        FaceProcessor processor = new FaceProcessor(new AnimojiPosition());
        processor.onSurfaceChanged(null, 1000, 2000);
        // No scene: a centred square of the view's width.
        assertEquals(new Rect(0, 500, 1000, 1500), processor.getModelRect());

        // Drags give the way since the finger went down, y upward.
        processor.pointerDown();
        processor.moveBy(50, 10);
        processor.moveBy(100, 40);
        assertEquals(new Rect(100, 460, 1100, 1460), processor.getModelRect());
        processor.pointerDown();
        processor.moveBy(-100, 0);
        assertEquals(new Rect(0, 460, 1000, 1460), processor.getModelRect());

        // A pinch scales from its start, around the model's centre.
        processor.beginScale();
        processor.scale(1.5f);
        processor.scale(0.5f);
        processor.endScale();
        processor.beginScale();
        processor.scale(2f);
        assertEquals(new Rect(0, 460, 1000, 1460), processor.getModelRect());

        // A scene's place holds, and touches are not taken.
        processor.setEnabled(false);
        assertFalse(processor.handleTouch(null));
        assertEquals(new Rect(0, 500, 1000, 1500), processor.getModelRect());
    }

    @Test
    public void sceneConfigGivesNameLayersInZOrderAndTheModelPlace() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "scene");
        dir.mkdirs();
        FileWriter writer = new FileWriter(new File(dir, "conf.json"));
        writer.write("{\"name\":\"night\",\"animojiX\":0.1,\"animojiY\":0.2,\"animojiHeight\":0.25,"
                + "\"items\":[{\"path\":\"bg_%d.png\",\"frame\":3,\"frameRate\":6},"
                + "{\"type\":4,\"path\":\"fg.png\",\"zIndex\":5,\"emotion\":2}]}");
        writer.close();
        GLSurfaceView view = new GLSurfaceView(RuntimeEnvironment.getApplication());
        StickerController controller = StickerController.startSticker(dir.getPath(), view, false);

        assertEquals("night", StickerController.getCurrentName());
        // Only animated layers are played; the frame rate is the layer's.
        int[] ids = controller.getStickerIds();
        assertEquals(1, ids.length);
        assertEquals(6, controller.getStickerFrameRate(ids[0]));
        assertEquals(dir.getPath() + "/bg_%d.png", controller.findSticker(ids[0]).getPath());
        // The model takes the scene's place: x and y moved, width kept, height set.
        FaceProcessor processor = controller.getFaceProcessor();
        processor.onSurfaceChanged(null, 1000, 2000);
        assertFalse(processor.handleTouch(null));
        assertEquals(new Rect(100, 400, 1100, 900), processor.getModelRect());

        // A missing or broken config gives an empty scene that still plays.
        StickerController.startSticker(new File(dir, "none").getPath(), view, false);
        assertEquals(0, controller.getStickerIds().length);
    }

    @Test
    public void aConfidentSurprisePlaysTheEmotionStickerOnce() throws Exception {
        StickerController controller = StickerController.start(new GLSurfaceView(RuntimeEnvironment.getApplication()));
        // No emotion sticker within three seconds of the last switch.
        Thread.sleep(3100);
        controller.onResult(Collections.singletonList(new EmotionRecognizer.Recognition(5, Emotion.SURPRISE, 0.7f, null)));
        assertEquals(0, controller.getStickerIds().length);

        controller.onResult(Collections.singletonList(new EmotionRecognizer.Recognition(5, Emotion.SURPRISE, 0.9f, null)));
        int[] ids = controller.getStickerIds();
        assertEquals(1, ids.length);
        assertTrue(controller.findSticker(ids[0]).getPath().endsWith("emotion/surprise/surprise_%d.png"));
        // Its two frames play at 8 per second, then it is dropped.
        long end = System.currentTimeMillis() + 3000;
        while (controller.getStickerIds().length > 0 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
        assertEquals(0, controller.getStickerIds().length);
    }
}
