/*
 * Draws sticker effects over the camera view of a GLSurfaceView and passes each GL surface
 * callback on to a face processor, a renderer for the camera display, and the active sticker list.
 * A single shared controller is built or reused by create. start and startSticker then install a
 * sticker list, parsed from conf.json files for startSticker, point the StickerLoader at the
 * controller and attach the player. The changing flag stays true during that setup, and
 * onDrawFrame skips frames while it is set. Emotion results from FaceDataHolder can select one
 * preloaded emotion sticker when none is playing and the cooldown has passed. Work needed on the
 * GL thread after a reload is queued in pendingTasks and run at the start of the next drawn frame,
 * under the queue's lock.
 */
package com.rennemex.bmoji.effect;

import android.opengl.GLSurfaceView;
import android.text.TextUtils;

import com.rennemex.bmimage.tensorflow.Emotion;
import com.rennemex.bmimage.tensorflow.EmotionRecognizer;
import com.rennemex.bmoji.common.statistic.StatisticSender;
import com.rennemex.bmoji.display.CameraDisplay;
import com.rennemex.bmoji.resource.AnimojiPosition;
import com.rennemex.bmoji.resource.BmojiResource;
import com.rennemex.bmoji.resource.EmotionResource;
import com.rennemex.bmoji.resource.EmptyResource;
import com.rennemex.bmoji.facetrack.FaceDataHolder;
import com.rennemex.bmoji.utils.BitmapUtils;
import com.sensetime.stmobile.model.STMobileFaceAction;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.json.JSONArray;
import org.json.JSONObject;

public class StickerController implements FaceDataHolder.ResultListener, Comparator<BmojiResource> {
    /**
     * Set once by create and reused by every later start or startSticker; release leaves it in
     * place.
     */
    private static StickerController instance;
    private FaceProcessor faceProcessor;
    private StickerRenderer display;
    private Player player;
    /**
     * Start of the emotion cooldown: selectEmotionSticker acts only when more than 3000 ms have
     * passed since this time, which is set at construction and by resetCurrent.
     */
    private long lastSwitchTime = System.currentTimeMillis();
    private List<Sticker> stickers;
    /**
     * Emotion sticker being played, drawn after the face processor each frame; it must be null
     * before selectEmotionSticker picks another.
     */
    private Sticker currentSticker;
    /**
     * Loaded once in the constructor; neither reloadStickers nor release touches this list.
     */
    private List<Sticker> emotionStickers;
    private String name;
    private int viewWidth;
    private int viewHeight;
    /**
     * Final so it can serve as the lock that guards both the queued GL tasks and changes to the
     * sticker list.
     */
    private final Queue<Runnable> pendingTasks;
    private boolean trackingMode;
    /** Whether the loader decodes every sticker's frames from assets (plain mode) or from files. */
    private boolean fromAssets;
    /**
     * While true, onDrawFrame draws nothing and getCurrentName returns null; create sets it and
     * only start or startSticker clear it.
     */
    private boolean changing;
    /**
     * Kept from onSurfaceCreated so the task queued by reloadStickers can replay surface setup
     * later.
     */
    private GL10 glContext;
    private EGLConfig glConfig;

    /**
     * The emotion config is parsed as non-main, so parseConfig never reaches faceProcessor, which
     * initEffects has not built yet. Any exception while wrapping the resources leaves
     * emotionStickers empty, since addAll runs only after the whole loop.
     */
    private StickerController(GLSurfaceView view) {
        log("First create sticker");
        stickers = new ArrayList<>(1);
        emotionStickers = new ArrayList<>(1);
        pendingTasks = new LinkedList<>();
        try {
            List<BmojiResource> list = loadStickers(new String[]{"emotion/surprise"});
            List<Sticker> stickerList = new ArrayList<>(list.size());
            for (BmojiResource sticker : list) {
                stickerList.add(new EmotionSticker(sticker));
            }
            emotionStickers.addAll(stickerList);
        } catch (Exception e) {
            e.printStackTrace();
        }
        initEffects(view);
    }

    /**
     * Builds a new face processor over a fresh AnimojiPosition and a renderer over a placeholder
     * resource; run from the constructor and again by create after release has nulled both.
     */
    private void initEffects(GLSurfaceView view) {
        AnimojiPosition position = new AnimojiPosition();
        faceProcessor = new FaceProcessor(position);
        BmojiResource resource = new EmptyResource();
        resource.setType(3);
        display = new StickerRenderer(resource, view);
    }

    private List<BmojiResource> loadStickers(String[] paths) {
        List<BmojiResource> ret = new ArrayList<>();
        for (String path : paths) {
            ret.addAll(StickerController.loadStickerList(path, true, this));
        }
        return ret;
    }

    /**
     * A later call marks the controller as changing, releases the current stickers and rebuilds
     * the processor and renderer only if release nulled them. Both paths leave changing true, so
     * the caller must clear it. The listener is registered again on every call, outside the class
     * lock.
     */
    private static void create(GLSurfaceView view) {
        synchronized (StickerController.class) {
            if (instance == null) {
                instance = new StickerController(view);
                instance.changing = true;
            } else {
                log("Changing sticker.");
                instance.changing = true;
                instance.reloadStickers();
                if (instance.faceProcessor == null || instance.display == null) {
                    instance.initEffects(view);
                }
            }
        }
        FaceDataHolder.getInstance().setResultListener(instance);
    }

    /**
     * Releases the current stickers and queues a GL-thread task that replays surface setup with
     * the last known context and size. Stickers installed later are not yet bound to the surface
     * when the queued task runs on the next drawn frame. It holds the queue's lock, so a frame
     * being drawn ends before its stickers are released, and the list is replaced rather than
     * cleared, so the player's thread never sees it change under it.
     */
    private void reloadStickers() {
        synchronized (pendingTasks) {
            for (Sticker sticker : stickers) {
                sticker.release();
            }
            pendingTasks.clear();
            stickers = new ArrayList<>(1);
            pendingTasks.add(new Runnable() {
                @Override
                public void run() {
                    for (Sticker sticker : stickers) {
                        sticker.onSurfaceCreated(glContext, glConfig);
                        sticker.onSurfaceChanged(glContext, viewWidth, viewHeight);
                    }
                }
            });
        }
    }

    /**
     * Returns null while no instance exists or a switch is still in progress.
     */
    public static String getCurrentName() {
        return instance != null && !instance.changing ? instance.getName() : null;
    }

    /**
     * Plain mode: no stickers, face processor enabled with its position reset, and no name.
     * changing is cleared last, so frames resume only after setup is done.
     */
    public static StickerController start(GLSurfaceView view) {
        create(view);
        instance.fromAssets = true;
        instance.setStickers(new ArrayList<Sticker>(0));
        instance.faceProcessor.setEnabled(true);
        instance.faceProcessor.getPosition().reset();
        StickerLoader.getInstance().setController(instance);
        instance.startPlayer();
        instance.name = null;
        instance.changing = false;

        return instance;
    }

    /**
     * fromAssets is kept for the loader, which passes it on to its decode calls. Parsing the main
     * config disables the face processor and sets name.
     */
    public static StickerController startSticker(String rootDirectory, GLSurfaceView view, boolean fromAssets) {
        create(view);
        StickerLoader.getInstance().clearCache();
        instance.fromAssets = fromAssets;
        List<BmojiResource> list = parseConfig(rootDirectory, fromAssets, true, instance);
        List<Sticker> stickers = new ArrayList<>(list.size());
        for (BmojiResource sticker : list) {
            stickers.add(new EmotionSticker(sticker));
        }
        instance.setStickers(stickers);
        StickerLoader.getInstance().setController(instance);
        instance.startPlayer();
        instance.changing = false;

        return instance;
    }

    private static List<BmojiResource> loadStickerList(String target, boolean fromAssets, StickerController controller) {
        return StickerController.parseConfig(target, fromAssets, false, controller);
    }

    /**
     * Reads filedir/conf.json and turns each entry of items into a resource, then sorts them with
     * the controller as comparator, so z-indexes 5, 1, 3 come out as 5, 3, 1. Any exception, such
     * as a missing items array, empties the list, so the result is all or nothing. The main-config
     * changes made before a failure (position extras, disabled processor, name) still remain.
     */
    private static List<BmojiResource> parseConfig(String filedir, boolean fromAssets, boolean isMainConf, StickerController controller) {
        List<BmojiResource> ret = new ArrayList<>(1);
        String content = BitmapUtils.readText(filedir + File.separator + "conf.json", fromAssets);
        if (content != null) {
            JSONObject obj;
            try {
                obj = new JSONObject(content);
                if (isMainConf) {
                    controller.faceProcessor.getPosition().parseExtra(filedir, obj);
                    controller.faceProcessor.setEnabled(false);
                    controller.name = obj.optString("name", null);
                }
                JSONArray ja = obj.getJSONArray("items");
                if (ja != null && ja.length() != 0) {
                    for (int i = 0; i < ja.length(); i++) {
                        // An item without a type counts as type 1; only type 4 becomes an
                        // EmotionResource.
                        ret.add(ja.getJSONObject(i).optInt("type", 1) == 4
                                ? new EmotionResource(filedir, ja.getJSONObject(i))
                                : new EmptyResource(filedir, ja.getJSONObject(i)));
                    }
                    Collections.sort(ret, controller);
                }
            } catch (Exception e) {
                ret.clear();
            }
        }
        return ret;
    }

    /**
     * The renderer is reset before the switch; the mode only decides which statistics event
     * reportStat records.
     */
    public void setTrackingMode(boolean trackingMode) {
        display.reset();
        this.trackingMode = trackingMode;
    }

    /**
     * Reports no face when the renderer has no camera display.
     */
    public boolean hasFace() {
        return display.getCameraDisplay() != null ? display.getCameraDisplay().isActive() : false;
    }

    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        this.glContext = gl;
        this.glConfig = config;
        faceProcessor.onSurfaceCreated(gl, config);
        display.onSurfaceCreated(gl, config);
        for (Sticker sticker : stickers) {
            sticker.onSurfaceCreated(gl, config);
        }
    }

    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        faceProcessor.onSurfaceChanged(gl, width, height);
        display.onSurfaceChanged(gl, width, height);
        for (Sticker sticker : stickers) {
            sticker.onSurfaceChanged(gl, width, height);
        }
    }

    /**
     * Order each frame: queued tasks, then the listed stickers under the lock, then the face
     * processor, told whether a face is present, then the emotion sticker, and last the camera
     * display renderer. An exception from the emotion sticker is caught so the renderer still
     * draws.
     */
    public void onDrawFrame(GL10 gl) {
        if (!changing) {
            synchronized (pendingTasks) {
                // Tasks run before drawing, so after a reload the replayed surface setup reaches
                // the stickers before their first draw.
                runPending(pendingTasks);
                gl.glViewport(0, 0, viewWidth, viewHeight);
                for (Sticker sticker : stickers) {
                    sticker.onDrawFrame(gl);
                }
            }
            faceProcessor.setHasFace(hasFace());
            faceProcessor.onDrawFrame(gl);
            try {
                if (currentSticker != null) {
                    currentSticker.onDrawFrame(gl);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            display.onDrawFrame(gl);
        }
    }

    /**
     * Locks on the queue itself, as reloadStickers() and release() do when they clear it.
     */
    private void runPending(Queue<Runnable> task) {
        // Java monitors are reentrant, so taking this lock again inside onDrawFrame's block does
        // not block. Tasks run in FIFO order until the queue is empty.
        synchronized (task) {
            while (!task.isEmpty()) {
                task.poll().run();
            }
        }
    }

    public String getName() {
        return name;
    }

    /**
     * Besides clearing the sticker, this restarts the cooldown, so the next emotion sticker can
     * come only after 3000 ms.
     */
    public void resetCurrent() {
        currentSticker = null;
        lastSwitchTime = System.currentTimeMillis();
    }

    public void startPlayer() {
        if (player == null) {
            player = new Player();
        }
        player.attach(this);
    }

    /**
     * The current emotion sticker is replayed by id, so playback resumes on the same sticker.
     */
    public void resume() {
        if (player != null) {
            player.resume();
            if (currentSticker != null) {
                player.playSticker(currentSticker.getResource().getId());
            }
        }
        if (display != null && display.getCameraDisplay() != null) {
            display.getCameraDisplay().onResume();
        }
    }

    public void pause() {
        if (player != null) {
            player.pause();
        }
        if (display != null) {
            display.pause();
        }
        for (Sticker sticker : stickers) {
            sticker.pause();
        }
    }

    /**
     * The listener is cleared first so no emotion result arrives midway. With the player nulled,
     * selectEmotionSticker selects nothing. display and faceProcessor end up null, so create must
     * run, through start or startSticker, before any call that uses them.
     */
    public void release() {
        FaceDataHolder.getInstance().setResultListener(null);
        if (player != null) {
            player.release();
            player = null;
        }
        synchronized (pendingTasks) {
            for (Sticker sticker : stickers) {
                sticker.release();
            }
            pendingTasks.clear();
            stickers.clear();
        }
        display.release();
        faceProcessor.release();
        StickerLoader.getInstance().clearCache();
        display = null;
        faceProcessor = null;
        currentSticker = null;
        glContext = null;
        glConfig = null;
    }

    public FaceProcessor getFaceProcessor() {
        return faceProcessor;
    }

    public void setEffectParam(String key, int value) {
        faceProcessor.setParam(key, value);
    }

    public void setEffectFlag(String key, int flag) {
        faceProcessor.setFlag(key, flag);
    }

    public void onFaceActions(STMobileFaceAction[] actions) {
        faceProcessor.update(actions);
    }

    // Higher z-index sorts first
    public int compareStickers(BmojiResource a, BmojiResource b) {
        // For a=2 and b=5 this gives 3, so b, with the higher z-index, sorts first.
        return b.getZIndex() - a.getZIndex();
    }

    @Override
    public int compare(BmojiResource a, BmojiResource b) {
        return compareStickers(a, b);
    }

    public CameraDisplay getDisplay() {
        return display.getCameraDisplay();
    }

    public void setStickers(List<Sticker> stickers) {
        this.stickers = stickers;
    }

    public boolean isFromAssets() {
        return fromAssets;
    }

    public int getStickerFrameRate(int id) {
        BmojiResource ret = findSticker(id);
        // 24 is the rate used when no sticker matches the id.
        return ret != null ? ret.getFrameRate() : 24;
    }

    /**
     * Searches the installed list first; when no entry matches, it returns the current emotion
     * sticker's resource whatever its id, or null if none is playing.
     */
    public BmojiResource findSticker(int id) {
        for (Sticker sticker : stickers) {
            if (sticker.getResource().getId() == id) {
                return sticker.getResource();
            }
        }
        try {
            return currentSticker != null ? currentSticker.getResource() : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Ids of listed stickers with more than one frame, in list order, with the current emotion
     * sticker's id appended last. For example, stickers 3 (10 frames) and 4 (1 frame) with current
     * sticker 9 give [3, 9]; no animated stickers and no current one give an empty array.
     */
    public int[] getStickerIds() {
        List<Sticker> effects = stickers;
        int currentId = this.currentSticker == null ? -1 : this.currentSticker.getResource().getId();
        StringBuilder joiner = new StringBuilder();
        for (Sticker sticker : effects) {
            if (sticker.getResource().getFrame() > 1) {
                joiner.append(sticker.getResource().getId()).append(",");
            }
        }
        // The trailing comma is removed before the string is split back into numbers.
        if (joiner.toString().endsWith(",")) {
            joiner.deleteCharAt(joiner.length() - 1);
        }
        int[] ids;
        if (TextUtils.isEmpty(joiner.toString())) {
            ids = currentId == -1 ? new int[0] : new int[]{currentId};
        } else {
            String[] strings = joiner.toString().split(",");
            ids = new int[strings.length];
            for (int i = 0; i < ids.length; i++) {
                ids[i] = Integer.parseInt(strings[i]);
            }
            if (currentId != -1) {
                int[] tmps = new int[ids.length + 1];
                System.arraycopy(ids, 0, tmps, 0, ids.length);
                tmps[ids.length] = currentId;
                ids = tmps;
            }
        }
        return ids;
    }

    private static void log(String msg) {
    }

    /**
     * Only the first recognition counts, and only above 0.8 confidence; surprise maps to code 1,
     * anger to 2, and any other emotion is ignored.
     */
    @Override
    public void onResult( List<EmotionRecognizer.Recognition> list) {
        if (list != null && !list.isEmpty()) {
            Emotion result = list.get(0).getEmotion();
            float confidence = list.get(0).getConfidence();
            log("catch emotion confidence: " + list.toString());
            if (confidence > 0.8f) {
                int emotionCode = -1;
                if (result == Emotion.SURPRISE) {
                    emotionCode = 1;
                    log("catch emotion: surprise");
                } else if (result == Emotion.ANGRY) {
                    emotionCode = 2;
                    log("catch emotion: anger");
                }
                if (emotionCode != -1) {
                    selectEmotionSticker(emotionCode);
                }
            }
        }

    }

    /**
     * Acts only with no sticker playing, a player present and more than 3000 ms since
     * lastSwitchTime; the first emotion sticker whose code matches is chosen. lastSwitchTime is
     * not updated here, only in resetCurrent.
     */
    public void selectEmotionSticker(int emotion) {
        long current = System.currentTimeMillis();
        if (currentSticker == null && this.player != null && current - lastSwitchTime > 3000) {
            for (Sticker sticker : emotionStickers) {
                if (((EmotionResource) sticker.getResource()).getEmotion() == emotion) {
                    currentSticker = sticker;

                    reportStat(((EmotionResource) sticker.getResource()).getEmotionName());
                    try {
                        this.player.playSticker(currentSticker.getResource().getId());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
    }

    /**
     * The event code depends on the tracking mode set by setTrackingMode.
     */
    private void reportStat(String type) {
        if (trackingMode) {
            StatisticSender.recordEvent(200055, type);
        } else {
            StatisticSender.recordEvent(200054, type);
        }
    }
}
