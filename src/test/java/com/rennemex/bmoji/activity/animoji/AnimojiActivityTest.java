package com.rennemex.bmoji.activity.animoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.rennemex.bmimage.live2d.Live2DManager;
import com.rennemex.bmimage.tensorflow.Emotion;
import com.rennemex.bmimage.tensorflow.EmotionRecognizer;
import com.rennemex.bmoji.BMojiApp;
import com.rennemex.bmoji.R;
import com.rennemex.bmoji.data.EmojiDataManager;
import com.rennemex.bmoji.display.SceneRenderer;
import com.rennemex.bmoji.display.TextureDrawer;
import com.rennemex.bmoji.effect.StickerController;
import com.rennemex.bmoji.facetrack.BehindLicence;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaMuxer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11ExtensionPack;

import jp.live2d.ModelContext;
import jp.live2d.gl.GLModel;
import jp.live2d.id.ParamKey;

/**
 * The animoji recorder, begun behind the face SDK's licence. The test plays the host: it calls the
 * GL surface's renderer, runs the events queued for its GL thread, feeds camera frames and plays
 * the microphone.
 */
@RunWith(RobolectricTestRunner.class)
public class AnimojiActivityTest {
    private ActivityController<AnimojiActivity> controller;
    private AnimojiActivity activity;
    private GLSurfaceView glView;
    private final AtomicInteger fanDraws = new AtomicInteger();
    /** Runs once when the camera window's overlay is next uploaded, after its bitmap was checked. */
    private Runnable beforeOverlayUpload;
    private final GL10 gl = fakeGl();

    /**
     * A GL that accepts every call, names ids in turn, has framebuffer objects and counts the
     * triangle fans drawn (a bitmap drawn over the view or the camera window).
     */
    private GL10 fakeGl() {
        final AtomicInteger ids = new AtomicInteger(1);
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
                new Class<?>[]{GL10.class, GL11ExtensionPack.class}, (proxy, method, args) -> {
                    // Only the glGenTextures calls made from inside TextureDrawer fire the hook.
                    // It is cleared before it runs, so GL calls made by the hook itself cannot
                    // fire it again.
                    if (beforeOverlayUpload != null && method.getName().equals("glGenTextures")
                            && StackWalker.getInstance().walk(s -> s.anyMatch(f -> f.getClassName().equals(TextureDrawer.class.getName())))) {
                        Runnable hook = beforeOverlayUpload;
                        beforeOverlayUpload = null;
                        hook.run();
                    }
                    switch (method.getName()) {
                        case "glGetString":
                            // Reporting the framebuffer extension lets the app take its
                            // framebuffer-object path.
                            return "GL_OES_framebuffer_object";
                        case "glCheckFramebufferStatusOES":
                            return 36053;
                        case "glGenTextures":
                        case "glGenFramebuffersOES":
                            ((int[]) args[1])[(int) args[2]] = ids.getAndIncrement();
                            return null;
                        case "glDrawArrays":
                            // Only triangle fans are counted; other primitives are ignored.
                            fanDraws.addAndGet((int) args[0] == GL10.GL_TRIANGLE_FAN ? 1 : 0);
                            return null;
                        default:
                            Class<?> type = method.getReturnType();
                            // Any other primitive return type would fail when null is unboxed;
                            // void methods return null.
                            return type == int.class ? 0 : type == boolean.class ? false : null;
                    }
                });
    }

    @Before
    public void setUp() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // The front camera's 270 degrees is what skinFrame's mapping from frame to screen assumes.
        back.orientation = 90;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        front.orientation = 270;
        ShadowCamera.addCameraInfo(1, front);
        for (int id = 0; id < 2; id++) {
            // Robolectric's cameras report no focus modes; a device's always have one.
            Camera camera = Camera.open(id);
            shadowOf(camera.getParameters()).setSupportedFocusModes(Camera.Parameters.FOCUS_MODE_AUTO);
            camera.release();
        }
        // An app that takes shared videos.
        ComponentName sharer = new ComponentName("com.example.player", "com.example.player.Share");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(sharer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        try {
            filter.addDataType("video/*");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new AssertionError(e);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(sharer, filter);
        // The microphone: a 300 Hz tone at its real pace.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            private int t;

            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                // For example, 4410 shorts take 100 ms. t carries over between reads, so the tone
                // stays continuous across buffers.
                sleep(size * 1000L / 44100);
                for (int i = 0; i < size; i++, t++) {
                    data[offset + i] = (short) (5000 * Math.sin(2 * Math.PI * 300 * t / 44100));
                }
                return size;
            }
        });
        // The state the licensed path leaves.
        BehindLicence.enter();
        EmojiDataManager.getInstance().loadCache(BMojiApp.getInstance());
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        BehindLicence.reset();
    }

    /** Real time passes (the app times the camera window and the microphone by the wall clock). */
    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** A device's media store: deleting a video's row deletes its file. */
    public static class DeviceMediaStore extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            // The app must pass the file path as the first selection argument; a null or empty
            // array throws here.
            return new File(selectionArgs[0]).delete() ? 1 : 0;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    private void open() {
        controller = Robolectric.buildActivity(AnimojiActivity.class).setup();
        activity = controller.get();
        idle();
        glView = activity.findViewById(R.id.glview_live2d);
        // Robolectric runs no GL thread, so the test calls the renderer itself on a 720 x 1280
        // surface.
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(glView, "mRenderer");
        renderer.onSurfaceCreated(gl, null);
        renderer.onSurfaceChanged(gl, 720, 1280);
        frame();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One frame on the "GL thread": its queued events, then the renderer. */
    private void frame() {
        Object glThread = ReflectionHelpers.getField(glView, "mGLThread");
        ArrayList<Runnable> events = ReflectionHelpers.getField(glThread, "mEventQueue");
        while (!events.isEmpty()) {
            // Events are taken from the front in order. Events queued while one runs are run too,
            // before the frame is drawn.
            events.remove(0).run();
        }
        GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(glView, "mRenderer");
        renderer.onDrawFrame(gl);
        // Runs whatever the frame posted to the main thread.
        idle();
    }

    /**
     * An NV21 frame as the front camera (at 270 degrees) gives it: a skin-coloured oval standing
     * upright in the middle of the screen, turned clockwise on screen by tilt degrees. The app
     * shows frame point (x, y) at screen point (height - y, width - x).
     */
    private static byte[] skinFrame(int width, int height, double tilt) {
        // NV21 is a width x height Y plane followed by interleaved V,U pairs at half resolution. A
        // 640 x 480 frame is 460800 bytes. Skin has Y 150, V 150, U 110; the background is dark
        // with neutral chroma 128.
        byte[] frame = new byte[width * height * 3 / 2];
        double cos = Math.cos(Math.toRadians(tilt)), sin = Math.sin(Math.toRadians(tilt));
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double px = height / 2.0 - y, py = width / 2.0 - x;
                // On screen the oval's half axes are width / 5 across and height / 3 down. At 640
                // x 480 that is an oval 256 wide by 320 tall, centred on the 480 x 640 screen.
                double dx = (px * cos + py * sin) / (width / 5.0), dy = (py * cos - px * sin) / (height / 3.0);
                boolean skin = dx * dx + dy * dy < 1;
                frame[y * width + x] = (byte) (skin ? 150 : 30);
                int uv = width * height + (y / 2) * width + (x & ~1);
                frame[uv] = (byte) (skin ? 150 : 128);
                frame[uv + 1] = (byte) (skin ? 110 : 128);
            }
        }
        return frame;
    }

    /** The camera gives a frame, the app tracks it on its thread, then a frame is drawn. */
    private void track(byte[] nv21) {
        SceneRenderer renderer = ReflectionHelpers.getField(glView, "mRenderer");
        // The preview callback hands the frame to the processing thread. Idling that thread's
        // looper finishes the tracking before the frame is drawn.
        shadowOf(renderer.getCameraProxy().getCamera()).invokePreviewCallback(nv21);
        HandlerThread thread = ReflectionHelpers.getField(renderer.getCameraDisplay(), "processThread");
        shadowOf(thread.getLooper()).idle();
        frame();
    }

    private void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same time make a tap at the view's point (1, 1).
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    private void clickItem(int recyclerId, int position) {
        android.support.v7.widget.RecyclerView recycler = activity.findViewById(recyclerId);
        // The recycler is not laid out by Robolectric. A 720 x 200 layout creates its first rows,
        // so position must be one of them.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 720, 200);
        recycler.getChildAt(position).performClick();
        idle();
    }

    @Test
    public void opensWithTheSavedModelAndLoadsThePickedModelAndScene() {
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        open();
        // The first model (cat, a 128 px texture) is drawn.
        assertEquals(128, Live2DManager.getInstance().getCanvasWidth());

        clickItem(R.id.live2d_emoji_rv, 1);
        frame();
        // The bear (96 px) replaces it, and the choice is kept.
        assertEquals(96, Live2DManager.getInstance().getCanvasWidth());

        activity.findViewById(R.id.sence_img).performClick();
        idle();
        clickItem(R.id.live2d_emoji_rv, 1);
        frame();
        assertEquals("stars", StickerController.getCurrentName());

        // "None" puts the model back in the centred square of the view's width.
        clickItem(R.id.live2d_emoji_rv, 0);
        frame();
        StickerController controller = ReflectionHelpers.getStaticField(StickerController.class, "instance");
        // A 720 square centred in a height of 1280 starts at (1280 - 720) / 2 = 280 and ends at
        // 1000.
        assertEquals(new Rect(0, 280, 720, 1000), controller.getFaceProcessor().getModelRect());
    }

    @Test
    public void anUprightFaceHoldsTheModelUprightAndATiltedOneTurnsIt() {
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        open();
        GLModel model = ReflectionHelpers.getField(Live2DManager.getInstance(), "model");
        ModelContext context = ReflectionHelpers.getField(model, "modelContext");
        int angle = context.indexOfParam(ParamKey.get(Live2DManager.PARAM_ANGLE_Z));
        track(skinFrame(640, 480, 0));
        // The angle is allowed within one degree.
        assertEquals(0, context.getParamValue(angle), 1);
        // The model turns counter-clockwise on screen by a positive angle (GL's y grows upward),
        // so a face turned clockwise on screen turns it by a negative one.
        track(skinFrame(640, 480, 20));
        assertEquals(-20, context.getParamValue(angle), 1);
    }

    @Test
    public void aRecognisedSurpriseDrawsItsSticker() {
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        open();
        assertEquals(0, fanDraws.get());
        StickerController controller = ReflectionHelpers.getStaticField(StickerController.class, "instance");
        // The three seconds after the last switch, in which no emotion sticker comes, are over.
        ReflectionHelpers.setField(controller, "lastSwitchTime", 0L);
        controller.onResult(Collections.singletonList(new EmotionRecognizer.Recognition(5, Emotion.SURPRISE, 0.9f, null)));
        frame();
        // The one fan drawn is the surprise sticker.
        assertEquals(1, fanDraws.get());
    }

    @Test
    public void aScenePickedWhileTheGlThreadDrawsItsStickerWaitsForThatFrame() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        open();
        activity.findViewById(R.id.sence_img).performClick();
        idle();
        clickItem(R.id.live2d_emoji_rv, 1);
        frame();
        // The GL thread draws a frame and is inside the stars sticker's draw when the user picks
        // "None" (it goes on once the pick is done, or after a second).
        CountDownLatch drawing = new CountDownLatch(1);
        CountDownLatch picked = new CountDownLatch(1);
        GL10 glThreadGl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
                new Class<?>[]{GL10.class, GL11ExtensionPack.class}, (proxy, method, args) -> {
                    // Only the first glDrawArrays blocks, until the pick is done or a second
                    // passes. Every call then goes on to the counting GL.
                    if (method.getName().equals("glDrawArrays") && drawing.getCount() > 0) {
                        drawing.countDown();
                        picked.await(1, TimeUnit.SECONDS);
                    }
                    return method.invoke(gl, args);
                });
        StickerController controller = ReflectionHelpers.getStaticField(StickerController.class, "instance");
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread glThread = new Thread(() -> {
            try {
                controller.onDrawFrame(glThreadGl);
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        glThread.start();
        // Fails if the GL thread never reaches the sticker's draw within ten seconds.
        assertTrue(drawing.await(10, TimeUnit.SECONDS));
        // If the pick waits for the frame, the one-second timeout releases the frame, because
        // picked is counted down only after clickItem returns.
        clickItem(R.id.live2d_emoji_rv, 0);
        picked.countDown();
        glThread.join();
        // An exception thrown on the GL thread during the draw is carried here and fails the test.
        assertNull(failure.get());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void cameraWindowShowsAndHidesAndItsLandmarksLieOverTheFace() {
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        open();
        View openButton = activity.findViewById(R.id.img_open_camera_win);
        View closeButton = activity.findViewById(R.id.img_close_camera_win);
        assertEquals(View.VISIBLE, openButton.getVisibility());

        openButton.performClick();
        frame();
        assertEquals(View.GONE, openButton.getVisibility());
        // The window's show and hide are timed by the wall clock, so real time has to pass.
        sleep(350);
        frame();
        assertEquals(View.VISIBLE, closeButton.getVisibility());
        // The landmarks of the first tracked face are drawn over it in the 240 x 320 window: the
        // oval of the 640 x 480 front camera frame, turned into the portrait window at half size.
        track(skinFrame(640, 480, 0));
        Bitmap overlay = ReflectionHelpers.getField(
                ((SceneRenderer) ReflectionHelpers.getField(glView, "mRenderer")).getCameraDisplay(), "resultBitmap");
        // The 256 x 320 oval at half size is 128 x 160, centred in 240 x 320: x from 56 to 184, y
        // from 80 to 240.
        Rect face = new Rect(56, 80, 184, 240), dots = new Rect();
        for (int y = 0; y < overlay.getHeight(); y++) {
            for (int x = 0; x < overlay.getWidth(); x++) {
                if (overlay.getPixel(x, y) != 0) {
                    // dots grows to the bounding box of every non-transparent overlay pixel.
                    dots.union(x, y, x + 1, y + 1);
                }
            }
        }
        // Upright as the face is: the brows lie a fifth of the face below its top, the chin on its
        // bottom.
        assertTrue(dots.toString(), dots.top - face.top > 30 && face.bottom - dots.bottom < 6);
        // Three pixels of slack on every side.
        face.inset(-3, -3);
        assertTrue(dots.toString(), !dots.isEmpty() && face.contains(dots));
        // The face goes while the overlay is being drawn: the frame thread leaves it be until then.
        byte[] noFace = new byte[640 * 480 * 3 / 2];
        // A dark Y plane with neutral chroma has no skin, so no face is found.
        Arrays.fill(noFace, 640 * 480, noFace.length, (byte) 128);
        Boolean[] recycledWhileDrawn = {null};
        // Runs inside the frame, just before the overlay texture is made. It hands the frame
        // thread a faceless frame and waits up to 500 ms to see whether that thread recycles the
        // bitmap the frame is about to upload.
        beforeOverlayUpload = () -> {
            SceneRenderer renderer = ReflectionHelpers.getField(glView, "mRenderer");
            shadowOf(renderer.getCameraProxy().getCamera()).invokePreviewCallback(noFace);
            long end = System.currentTimeMillis() + 500;
            while (!overlay.isRecycled() && System.currentTimeMillis() < end) {
                sleep(10);
            }
            recycledWhileDrawn[0] = overlay.isRecycled();
        };
        frame();
        // FALSE rather than null proves the hook actually ran.
        assertEquals(Boolean.FALSE, recycledWhileDrawn[0]);

        closeButton.performClick();
        frame();
        sleep(350);
        frame();
        assertEquals(View.VISIBLE, openButton.getVisibility());
        assertEquals(View.GONE, closeButton.getVisibility());
    }

    /** Records the cameras the app opens. */
    @Implements(Camera.class)
    public static class RecordingCamera extends ShadowCamera {
        /**
         * Static, so it outlives a test; it is cleared before use.
         */
        static final List<Camera> opened = new ArrayList<>();

        @Implementation
        protected static Camera open(int id) {
            Camera camera = ShadowCamera.open(id);
            opened.add(camera);
            return camera;
        }
    }

    @Test
    @Config(shadows = RecordingCamera.class)
    public void aFrontCameraThatFailsToSetUpIsLetGoAndClosingEndsTheFrameThread() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // The front camera reports no focus modes, so its parameters cannot be applied.
        Camera front = Camera.open(1);
        front.getParameters().remove("focus-mode-values");
        front.release();
        RecordingCamera.opened.clear();
        open();
        SceneRenderer renderer = ReflectionHelpers.getField(glView, "mRenderer");
        assertEquals(Camera.CameraInfo.CAMERA_FACING_BACK, renderer.getCameraDisplay().getCameraFacing());
        // The first camera the app opened was released before it fell back to the back camera.
        assertTrue(shadowOf(RecordingCamera.opened.get(0)).isReleased());

        HandlerThread thread = ReflectionHelpers.getField(renderer.getCameraDisplay(), "processThread");
        controller.pause().stop().destroy();
        // Cleared so that tearDown does not destroy the activity a second time.
        controller = null;
        thread.join(2000);
        assertFalse(thread.isAlive());
    }

    @Test
    public void soundModesSwitch() {
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        open();
        ImageView soundButton = activity.findViewById(R.id.btn_switch_sound);
        soundButton.performClick();
        View settings = activity.findViewById(R.id.sound_setting_view);
        assertEquals(View.VISIBLE, settings.getVisibility());

        settings.findViewById(R.id.btn_sound_mute).performClick();
        idle();
        assertEquals(R.drawable.ic_sound_mute, shadowOf(soundButton.getDrawable()).getCreatedFromResId());
        // Mute records without a microphone track.
        Object session = ReflectionHelpers.getField(activity, "recordSession");
        // The session's encoder list holds one encoder when muted and two with the microphone.
        assertEquals(1, ((java.util.List<?>) ReflectionHelpers.getField(session, "encoders")).size());

        settings.findViewById(R.id.btn_sound_original).performClick();
        idle();
        assertEquals(R.drawable.ic_sound_original, shadowOf(soundButton.getDrawable()).getCreatedFromResId());
        session = ReflectionHelpers.getField(activity, "recordSession");
        assertEquals(2, ((java.util.List<?>) ReflectionHelpers.getField(session, "encoders")).size());
    }

    @Test
    public void recordingEndsInAnMp4WithVideoAndAudioThatPlaysAndIsShared() throws Exception {
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Robolectric.setupContentProvider(DeviceMediaStore.class, MediaStore.AUTHORITY);
        open();
        View record = activity.findViewById(R.id.btn_record);
        tap(record);
        String path = ReflectionHelpers.getField(activity, "videoPath");
        assertNotNull(path);
        Camera camera = ((SceneRenderer) ReflectionHelpers.getField(glView, "mRenderer")).getCameraProxy().getCamera();
        byte[] nv21 = skinFrame(640, 480, 0);
        // About 20 camera frames over 600 ms, followed by 1.6 s more of microphone audio before
        // the stop.
        long end = System.currentTimeMillis() + 600;
        while (System.currentTimeMillis() < end) {
            shadowOf(camera).invokePreviewCallback(nv21);
            frame();
            sleep(30);
        }
        sleep(1600);
        tap(record);
        // The file is finished off the main thread; then the result plays after a second.
        end = System.currentTimeMillis() + 5000;
        VideoView result = activity.findViewById(R.id.result_vv);
        while (shadowOf(result).getVideoPath() == null && System.currentTimeMillis() < end) {
            sleep(50);
            // Each pass advances the main clock 500 ms, so playback, posted one second after the
            // file is done, comes due within two passes.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        }
        assertEquals(path, shadowOf(result).getVideoPath());
        File file = new File(path);
        assertTrue(file.length() > 0);
        // Robolectric's muxer writes the samples it is given, one after another; a video and an
        // audio track were added to it.
        Map<Long, AtomicInteger> tracks = ReflectionHelpers.getStaticField(ShadowMediaMuxer.class, "nextTrackIndices");
        boolean twoTracks = false;
        for (AtomicInteger count : tracks.values()) {
            // Some muxer got two track indices, one for video and one for audio.
            twoTracks |= count.get() == 2;
        }
        assertTrue(twoTracks);
        // Its codec hands the input on unchanged, and only the microphone track gets samples (the
        // video frames go to a surface it does not read): the file is the recorded tone, shifted
        // by the first model's 2.9 semitones.
        byte[] pcm = java.nio.file.Files.readAllBytes(file.toPath());
        int crossings = 0;
        for (int i = 4; i + 1 < pcm.length; i += 2) {
            // Samples are 16-bit little-endian.
            short previous = (short) ((pcm[i - 2] & 0xff) | (pcm[i - 1] << 8));
            short current = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            crossings += (previous < 0) != (current < 0) ? 1 : 0;
        }
        // Two zero crossings per cycle and two bytes per sample make frequency = crossings * 44100
        // / bytes. 300 Hz raised 2.9 semitones is about 354.7 Hz, allowed within 20 Hz.
        assertEquals(300 * Math.pow(2, 2.9 / 12), crossings * 44100.0 / pcm.length, 20);

        // Robolectric's VideoView never prepares, so the test reports preparation itself.
        shadowOf(result).getOnPreparedListener().onPrepared(null);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.share_panel).getVisibility());

        clickItem(R.id.share_rv, 1);
        Intent sent = null;
        end = System.currentTimeMillis() + 5000;
        while (sent == null && System.currentTimeMillis() < end) {
            sleep(50);
            idle();
            sent = shadowOf(activity).getNextStartedActivity();
        }
        assertNotNull(sent);
        // The started intent carries the ACTION_SEND intent in EXTRA_INTENT.
        Intent shared = sent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, shared.getAction());
        assertEquals(Uri.fromFile(file), shared.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void theFirstLaunchGuideAlternatesItsTwoPicturesAndDoesSoWhenShownAgain() {
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        open();
        ImageView guide = activity.findViewById(R.id.user_guide_img);
        assertEquals(View.VISIBLE, guide.getVisibility());
        Drawable first = guide.getDrawable();
        // The pictures swap every 350 ms: changed after 350 ms, back to the first after 700 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertNotSame(first, guide.getDrawable());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertSame(first, guide.getDrawable());

        // A touch hides it; shown again, it alternates its two pictures again.
        tap(activity.getWindow().getDecorView());
        assertEquals(View.GONE, guide.getVisibility());
        guide.setVisibility(View.VISIBLE);
        idle();
        Drawable shown = guide.getDrawable();
        assertNotNull(shown);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertNotNull(guide.getDrawable());
        assertNotSame(shown, guide.getDrawable());
    }

    @Test
    public void cancelDeletesTheRecording() {
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        open();
        tap(activity.findViewById(R.id.btn_record));
        String path = ReflectionHelpers.getField(activity, "videoPath");
        frame();
        // One frame after the record tap, the output file already exists.
        assertTrue(new File(path).exists());
        activity.findViewById(R.id.btn_cancel).performClick();
        idle();
        assertFalse(new File(path).exists());
    }

    @Test
    public void missingCameraOrMicrophonePermissionIsAskedFor() {
        grant(Manifest.permission.CAMERA);
        open();
        tap(activity.findViewById(R.id.btn_record));
        org.robolectric.shadows.ShadowActivity.PermissionsRequest request =
                shadowOf(activity).getLastRequestedPermission();
        assertEquals(10004, request.requestCode);
        // The request lists at least two permissions, microphone second, even though the camera
        // was granted.
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[1]);
    }
}
