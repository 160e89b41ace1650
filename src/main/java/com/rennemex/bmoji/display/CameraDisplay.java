/*
 * Shows the camera preview in a GLSurfaceView, runs face tracking on each frame on a background
 * thread, and draws the tracked key points as an overlay on top of the preview. Each preview frame
 * is copied into previewData and signalled with message 100. The processing thread then copies it
 * into frameData, tracks faces, stores the first face in FaceDataHolder, paints its points into
 * faceBitmap, publishes a copy as resultBitmap and requests a render. On the GL thread,
 * onDrawFrame first runs tasks queued with post. It then sets the viewport for the show or hide
 * animation state and draws the camera texture followed by the overlay. The camera texture and its
 * SurfaceTexture are created in openCamera and deleted in tasks handed to the GL thread by onPause
 * and switchCamera, so onSurfaceCreated must have stored gl before those tasks run.
 */
package com.rennemex.bmoji.display;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.rennemex.bmoji.facetrack.ComponentInitializer;
import com.rennemex.bmoji.facetrack.FaceDataHolder;
import com.rennemex.bmoji.util.Logger;
import com.rennemex.bmoji.utils.Accelerometer;
import com.sensetime.stmobile.STFaceTrackingNative;
import com.sensetime.stmobile.model.STMobileFaceAction;
import com.sensetime.stmobile.model.STPoint;
import com.sensetime.stmobile.utils.STUtils;

import java.util.LinkedList;
import java.util.Queue;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * 该展示类的功能有：
 * 1、打开摄像头，取得摄像头contextTexture并绘制出来；
 * 2、将预览数据发送给人脸算法处理；
 * 3、展示算法的人脸检测结果；
 * 4、获取算法的人脸跟踪结果，并在GPU中实时渲染；
 */

public class CameraDisplay {

    private static final String TAG = "GL10CameraDisplay";

    /**
     * Length of the show and hide animations in milliseconds; getAnimWidth and getAnimHeight reach
     * the full target size once this much time has passed.
     */
    private long duration = 300;
    /**
     * Full viewport size that the animation grows to, set from onSurfaceChanged; it is also the
     * size of the overlay bitmap.
     */
    private int targetHeight;
    private int targetWidth;
    /**
     * Viewport origin in view units; setViewport applies viewOffset and scale to it.
     */
    private int viewX;
    private int viewY;
    /**
     * Time the current show or hide animation began; onDrawFrame measures elapsed time against it.
     */
    private long startTime;
    /**
     * Starts hidden, so nothing is drawn until start is called; start sets 1 and stop sets 3, and
     * onDrawFrame turns 1 into 0 and 3 into 2 once duration has passed.
     */
    private int state = 2; // 0 完全显示 1 显示动画 2 隐藏 3 隐藏动画
    /**
     * -1 means no camera texture exists; openCamera creates one only in that case, and onPause and
     * switchCamera set it back to -1 after deleting the texture.
     */
    private int textureId = -1;

    private GLSurfaceView glView;
    // 摄像头帮助类。
    public CameraProxy camera;

    // 每个CameraDisplay持有一个Render实例，用于将摄像头contextTexture绘制出来
    private CameraRender cameraRender;

    //当前的摄像头
    private int cameraFacing = Camera.CameraInfo.CAMERA_FACING_FRONT;

    /**
     * True from switchCamera until its GL-thread task finishes; preview frames, drawing and
     * overlay points are all skipped meanwhile.
     */
    private boolean switching = false;
    /**
     * Set by onPause and cleared by onResume; the processing handler skips frames while it is
     * true.
     */
    private boolean paused = false;

    private DisplayListener displayListener;
    private FaceActionListener faceListener;

    // 处理预览图片的线程和Handler
    private HandlerThread processThread;
    /**
     * Bound to processThread's looper, so processFrame runs on neither the camera callback thread
     * nor the GL thread.
     */
    private Handler processHandler;
    /**
     * Canvas over faceBitmap; recycleBitmaps clears it to null together with that bitmap, so a new
     * canvas is made for the next bitmap.
     */
    private Canvas cv;
    private Paint paint;
    /**
     * Reused on each overlay pass to scale preview coordinates to the bitmap size.
     */
    private Matrix mat = new Matrix();

    private boolean showActionInfo = true;
    // 相关算法结果
    private int detectTimeMs = 0; // 人脸算法耗时
    private String faceInfoText; // 人脸信息文本
    private String actionText; // 人脸动作文本

    // FPS相关
    private int fps; // 每秒帧数
    private int frameCount = 0; // 帧数统计
    private long fpsStartTime = 0; // 开始时间
    private boolean firstFrame = true; // 第一帧标志

    /**
     * Written by the preview callback and read by processFrame, both while holding its monitor;
     * sized for one YUV 4:2:0 frame.
     */
    private byte[] previewData; // 相机预览回调的数据
    /**
     * Separate copy for the tracker, so the callback can overwrite previewData while a frame is
     * still being processed.
     */
    private byte[] frameData; // 相机回调数据备份
    private int previewWidth; // 预览宽度
    private int previewHeight; // 预览高度

    /**
     * setViewport subtracts this from x and adds it to y before scaling.
     */
    private int viewOffset; // 视图偏移
    private float scale; // 缩放比例

    private GL10 gl; // OpenGL ES接口
    private SurfaceTexture surfaceTexture; // 表面纹理
    /**
     * Uploads resultBitmap as a texture and draws it over the camera image.
     */
    private TextureDrawer textureDrawer = new TextureDrawer(); // 用于将人脸信息绘制到纹理的画布

    private Bitmap faceBitmap; // 人脸信息图像
    /**
     * Copy of faceBitmap that is drawn on the GL thread; onDrawFrame reads it and recycleBitmaps
     * recycles it, each while holding this object's lock.
     */
    private Bitmap resultBitmap; // 最终渲染图像

    /**
     * Together with lastFaceId, this limits the overlay: it is drawn for a new face ID, and for
     * the same ID only within 1000 ms of when that ID was first recorded.
     */
    private long lastFaceTime = 0; // 上一次人脸被检测到的时间
    private int lastFaceId = -1; // 上一次检测到的人脸ID

    /**
     * Tasks that need the GL context; post adds them from any thread, and onDrawFrame runs all of
     * them at the start of the next frame.
     */
    private final Queue<Runnable> pendingTasks = new LinkedList<>();

    /**
     * 相机预览回调，在打开摄像头开始预览时注册
     */
    private Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        /**
         * 每收到一帧预览数据就复制下来，并通知处理线程处理此帧。
         *
         * 这是典型生产者和消费者模型
         *
         * @param data 预览帧数据
         * @param camera 产生此帧的摄像头
         */
        @Override
        public void onPreviewFrame(byte[] data, Camera camera) {
            // 确保摄像头状态有效
            if (!switching && CameraDisplay.this.camera.getCamera() != null) {
                // 初始化或确保previewData数组大小正确
                if (previewData == null || previewData.length == 0) {
                    // Size of one frame at 12 bits per pixel, so 640×480 gives 460800 bytes; the
                    // array is allocated only on the first frame.
                    previewData = new byte[previewHeight * previewWidth * 3 / 2];
                }

                // 同步复制图像数据
                synchronized (previewData) {
                    // Holding the lock on previewData keeps processFrame from copying a
                    // half-written frame.
                    System.arraycopy(data, 0, previewData, 0, data.length);
                }

                // 移除之前的处理消息并发送新消息
                processHandler.removeMessages(100);
                // Removing any queued message first leaves at most one pending, so when tracking
                // is slower than the camera, older frames are skipped and only the latest copy is
                // processed.
                processHandler.sendEmptyMessage(100);
            }
        }
    };

    /**
     * 构造方法
     *
     * 在此初始化一些工具类对象：
     * HandlerThread: 用于处理摄像头传输过来的视频帧
     * Render: 用于展示摄像头视频帧
     * Camera: 用于处理封装了摄像头逻辑
     */
    public CameraDisplay(GLSurfaceView glView) {
        // The processing thread starts here and keeps running until release quits it.
        this.glView = glView;

        // 开启GL错误检查
        glView.setDebugFlags(GLSurfaceView.DEBUG_CHECK_GL_ERROR);

        // 创建Camera实例
        camera = new CameraProxy();

        cameraRender = new CameraRender();

        // 创建HandlerThread实例
        processThread = new HandlerThread("ProcessImageThread");

        // 启动Thread
        processThread.start();

        // 创建Handler与线程进行绑定，该Handler用于处理预览帧并将人脸信息绘制到画布上
        processHandler = new Handler(processThread.getLooper()) {
            // Message 100 is sent only by the preview callback; requestRender after processing
            // makes the GL thread draw the new overlay.
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 100) {
                    // 如果不是暂停模式
                    if (!paused) {
                        // 处理帧
                        processFrame();
                        // 请求渲染
                        CameraDisplay.this.glView.requestRender();
                    }
                }
            }
        };

        // 绘制人脸信息画笔
        paint = new Paint();
        // Paint used for the key-point dots drawn by drawFacePoints.
        paint.setColor(Color.parseColor("#00fffc"));
        paint.setStrokeWidth(6);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
    }

    public void setFaceListener(FaceActionListener listener) {
        faceListener = listener;
    }

    public void setDisplayListener(DisplayListener listener) {
        this.displayListener = listener;
    }

    /**
     * GL surface创建或重新创建时，会调用此接口
     */
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Stored for the tasks run later through post and queueEvent, which need the GL interface;
        // openCamera does nothing while it is null.
        this.gl = gl;
        // 通过OpenGL ES接口开启抖动和深度测试
        if (!paused) {
            gl.glEnable(GL10.GL_DITHER);
            gl.glEnable(GL10.GL_DEPTH_TEST);
        }
    }

    /**
     * Begins the show animation; the listener gets onStarted(true) at once, and onFinished(true)
     * comes from onDrawFrame when the animation ends.
     */
    public void start() {
        notifyStateChanged(true);
        startTime = System.currentTimeMillis();
        state = 1; // 启动过渡动画
    }

    /**
     * True in every state except hidden, including while the hide animation is still running.
     */
    public boolean isActive() {
        return state != 2;
    }

    public boolean isFullyShown() {
        return state == 0;
    }

    /**
     * Begins the hide animation; onFinished(false) follows from onDrawFrame once duration has
     * passed.
     */
    public void stop() {
        notifyStateChanged(false);
        startTime = System.currentTimeMillis();
        state = 3; // 启动反向过渡
    }

    private void notifyStateChanged(boolean active) {
        if (displayListener != null) {
            displayListener.onStarted(active);
        }
    }

    /**
     * Grows linearly with elapsed time: 150 ms of 300 with a targetWidth of 1080 gives 540, and
     * the full targetWidth is returned from 300 ms on.
     */
    public int getAnimWidth(long costTime) {
        if (costTime >= duration) {
            return targetWidth;
        }
        return (int) (costTime * 1f / duration * targetWidth);
    }

    public int getAnimHeight(long costTime) {
        if (costTime >= duration) {
            return targetHeight;
        }
        return (int) (costTime * 1f / duration * targetHeight);
    }

    /**
     * 在surface创建后和大小尺寸发生变化时会自动调用此接口
     */
    public void onSurfaceChanged(GL10 gl, int x, int y, int width, int height, int offset, float scale) {
        // While paused, the new geometry is ignored and the previous values stay in use.
        Logger.info(TAG, "onSurfaceChanged");
        if(!paused) {
            viewX = x;
            viewY = y;
            viewOffset = offset;
            this.scale = scale;
            setTargetSize(gl, x, y, width, height);
        }
    }

    /**
     * Must be called on the GL thread, where the OES texture behind surfaceTexture lives; errors
     * are printed rather than thrown.
     */
    public void updateTexture() {
        if (surfaceTexture != null) {
            try {
                // 从SurfaceTexture取出最新一帧并更新到contextTexture
                surfaceTexture.updateTexImage();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 每帧绘制时调用此接口，按当前状态设置视口并绘制摄像头画面和人脸信息
     */
    public void onDrawFrame(GL10 gl) {
        // Posted tasks, such as openCamera from onResume, run first so the texture exists before
        // anything is drawn.
        synchronized (pendingTasks) {
            while (!pendingTasks.isEmpty()) {
                pendingTasks.poll().run();
            }
        }
        // 如果当前没有切换摄像头，且摄像头信息不为空
        if (!switching && camera.getCamera() != null && surfaceTexture != null) {
            // Nothing is drawn while switching, or before the camera and its SurfaceTexture exist.
            switch (state) {
                case 0:
                    setViewport(gl, viewX, viewY, targetWidth, targetHeight);
                    break;

                case 1:
                case 3:
                    long costTime = System.currentTimeMillis() - startTime;
                    int animW = getAnimWidth(costTime);
                    int animH = getAnimHeight(costTime);
                    // 状态1时视口逐渐变大，状态3时逐渐变小
                    if (state == 1) {
                        // Showing grows the viewport leftward from the right edge: with a
                        // targetWidth of 1000 and animW of 400, it starts at viewX+600 and is 400
                        // wide.
                        setViewport(gl, viewX + (targetWidth - animW), viewY, animW, animH);
                    } else {
                        // Hiding shrinks the viewport toward the right edge: with animW of 400, it
                        // starts at viewX+400 and is 600 wide.
                        setViewport(gl, viewX + animW, viewY, targetWidth - animW,
                                targetHeight - animH);
                    }
                    // The final state is set here on the GL thread, so onFinished is called on
                    // that thread.
                    if (costTime >= duration) {
                        state = state == 1 ? 0 : 2;
                        if (displayListener != null) {
                            displayListener.onFinished(state == 0);
                        }
                    }
                    break;

                case 2:
                    // While hidden, the viewport has zero size and sits at the right edge.
                    setViewport(gl, viewX + targetWidth, viewY, 0, 0);
                    break;
            }
            if (state != 2) {
                // The camera image is drawn first, then the overlay is blended on top of it.
                cameraRender.draw(gl, textureId);
                // The processing thread recycles the overlay under the same lock.
                synchronized (this) {
                    // A bitmap recycled by the processing thread between frames is skipped.
                    if (resultBitmap != null && !resultBitmap.isRecycled()) {
                        textureDrawer.draw(gl, resultBitmap);
                    }
                }
            }
        }
    }

    //设置出现动画时最终大小
    private void setTargetSize(GL10 gl, int x, int y, int width, int height) {
        targetHeight = height;
        targetWidth = width;
    }

    /**
     * Converts view coordinates to GL pixels: x=100, y=0, viewOffset=20 and scale=2 give an origin
     * of (160, 40).
     */
    private void setViewport(GL10 gl, int x, int y, int width, int height) {
        gl.glViewport((int) ((x - viewOffset) * scale), (int) ((viewOffset + y) * scale),
                (int) (width * scale), (int) (height * scale));
    }

    /**
     * Tasks run only when onDrawFrame next runs, so a render request is needed for them to happen
     * promptly.
     */
    public void post(Runnable task) {
        synchronized (pendingTasks) {
            pendingTasks.add(task);
        }
    }

    /**
     * Runs on the GL thread. An existing texture and SurfaceTexture are reused, so new ones are
     * made only after onPause or switchCamera has reset textureId.
     */
    private void openCamera(GL10 gl) {
        if (gl != null) {
            // 如果当前没有contextTexture，就创建一个，并用textureId来标识
            if (textureId == -1) {
                textureId = createTexture(gl);
                // 用textureId来创建一个SurfaceTexture，来负责管理cameraTexture
                surfaceTexture = new SurfaceTexture(textureId);
            }
            // 获取摄像头预览尺寸
            Camera.Size size = camera.getPreviewSize();
            // This size also sets the buffer sizes in the callback and in processFrame, and the
            // tracker's input size.
            previewWidth = size.width;
            previewHeight = size.height;
            // 保存摄像头方向
            FaceDataHolder.getInstance().setRotation(camera.getOrientation());
            // 设置是否是前置摄像头
            FaceDataHolder.getInstance().setMirrored(camera.isFrontCamera());
            boolean flip = camera.isFrontFacing();

            // 更新CameraRender纹理坐标
            cameraRender.updateTexCoords(camera.getOrientation(), flip);
            // 开始预览并注册预览回调
            camera.startPreview(surfaceTexture, previewCallback);
        }
    }

    /**
     * Camera frames reach GL only through the external OES target, so the texture is bound there
     * and not to GL_TEXTURE_2D.
     */
    public static int createTexture(GL10 gl) {
        int[] texture = new int[1];
        gl.glGenTextures(1, texture, 0);
        gl.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture[0]);
        gl.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterf(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
        return texture[0];
    }

    /**
     * Reopens the camera if onPause released it and defers openCamera to the GL thread. The
     * setViewSize call gets height and width swapped, and a changed size marks CameraRender dirty,
     * which its draw requires.
     */
    public void onResume() {
        Logger.info(TAG, "onResume");
        paused = false;
        // 如果摄像头为空，则确保摄像头初始化完成；在onPause的时候，摄像头被关闭了
        if (camera.getCamera() == null) {
            ensureCamera();
        }

        // 如果摄像头可用，将开启摄像头处理添加到GL线程中异步执行
        if (camera.getCamera() != null) {
            // 摄像头打开后，可以获取预览尺寸，设置画布尺寸
            post(new Runnable() {
                @Override
                public void run() {
                    openCamera(gl);
                    cameraRender.setViewSize(previewHeight, previewWidth);
                }
            });
        }

        // 通知View调整大小和重新测量
        glView.forceLayout();
        // 请求渲染
        glView.requestRender();

    }

    /**
     * The camera is released at once on the caller's thread, while the GL objects are freed later
     * on the GL thread; cameraRender.reset stops camera drawing until onResume sets a size again.
     */
    public void onPause() {
        Logger.info(TAG, "onPause");
        paused = true;
        // 释放摄像头资源
        camera.release();
        // 在GLSurfaceView的渲染线程（OpenGL线程）中排队执行一些操作：

        // 1.删除纹理：使用GlHelper删除之前创建的纹理。

        // 2.释放SurfaceTexture：如果存在SurfaceTexture，释放相关资源并设为null。

        // 3.重置Render：重置渲染器的状态，清除之前的尺寸信息。
        glView.queueEvent(new Runnable() {
            @Override
            public void run() {
                GlHelper.deleteTexture(gl, textureId);
                // Resetting to -1 makes the next openCamera create a fresh texture and
                // SurfaceTexture.
                textureId = -1;
                if (surfaceTexture != null) {
                    surfaceTexture.release();
                    surfaceTexture = null;
                }
                cameraRender.reset();
            }
        });
    }

    /**
     * If the requested camera fails to open, cameraFacing becomes back, so later switches toggle
     * from the back camera.
     */
    private void ensureCamera() {
        // 打开当前摄像头
        if (!camera.openCamera(cameraFacing)) {
            // 如果打开失败，则尝试打开后置摄像头
            cameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
            camera.openCamera(cameraFacing);
        }
    }

    /**
     * Quits the processing thread, so no frames are processed after this call.
     */
    public void release() {
        // 重置Render中的所有变量
        cameraRender.reset();
        // 释放与渲染相关的资源
        textureDrawer.release(gl);
        // 回收和处理图像数据，防止内存泄漏
        recycleBitmaps();
        processThread.quit();
    }

    //切换摄像头
    public void switchCamera() {
        if (!switching) {
            // Android uses 0 for back and 1 for front, so 1 - cameraFacing toggles between the
            // two.
            cameraFacing = 1 - cameraFacing;
            // Set before reopening, so the preview callback and onDrawFrame stop using the camera
            // during the swap.
            switching = true;
            ensureCamera();

            // 重置和设置contextTexture资源
            /*
            1.删除先前的contextTexture。
            2.设置切换标志为false，表示摄像头切换完成。
             */
            glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    GlHelper.deleteTexture(gl, textureId);
                    textureId = -1;
                    if (surfaceTexture != null) {
                        surfaceTexture.release();
                        surfaceTexture = null;
                    }
                    // 确保摄像头初始化完成
                    if (camera.getCamera() != null) {
                        // 设置摄像头的contextTexture
                        openCamera(gl);
                    }
                    // Cleared only after the new texture and preview are set up on the GL thread.
                    switching = false;
                }
            });
            // 请求渲染
            glView.requestRender();
        }
    }

    // 获取当前摄像头
    public int getCameraFacing() {
        return cameraFacing;
    }

    /**
     * 处理预览的数据，预览数据来自于previewCallback的回调
     * <p>
     * 功能：
     * 对预览帧做人脸跟踪，保存人脸数据
     * 将人脸关键点绘制到本地画面
     */
    private void processFrame() {
        // 确保frameData已分配且大小正确
        if (frameData == null || frameData.length == 0) {
            // Runs on the processing thread; the array is allocated from the preview size on first
            // use.
            frameData = new byte[previewHeight * previewWidth * 3 / 2]; // YUV格式的尺寸
        }

        // 同步复制图像数据
        synchronized (previewData) {
            System.arraycopy(previewData, 0, frameData, 0, previewData.length);
        }

        int frameOrientation;
        boolean isFrontCamera = cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Accelerometer direction; for the back camera, 0 and 2 are swapped below.
        int orientation = Accelerometer.getDirection();

        // 后置摄像头时方向0和2互换
        if (!isFrontCamera && orientation == 0)
            orientation = 2;
        else if (!isFrontCamera && orientation == 2)
            orientation = 0;

        // XOR 2 swaps 0 with 2 and 1 with 3: with a camera orientation of 90 and a direction of 0,
        // (0 & 1) is 0, so frameOrientation becomes 2.
        if ((camera.getOrientation() == 270 && (orientation & 1) == 1)
                || (camera.getOrientation() == 90 && (orientation & 1) == 0))
            frameOrientation = orientation ^ 0x02;
        else
            frameOrientation = orientation;

        // 开始时间，用于计算人脸追踪耗时
        long start = System.currentTimeMillis();
        // 使用算法进行人脸数据检测
        STFaceTrackingNative mTracker = ComponentInitializer.getInstance().getTrackingEngine();
        if (mTracker != null) {
            // Only faces[0] is used below; the tracker gets the full preview size and the
            // orientation worked out above.
            STMobileFaceAction[] faces = mTracker.trackFaceAction(frameData, 3, previewWidth, previewHeight, frameOrientation);
            detectTimeMs = (int) (System.currentTimeMillis() - start);
            // 如果人脸信息存在，转换并保存
            if (faces != null && faces.length > 0) {
                STMobileFaceAction mFace = faces[0];
                PointF[] facePointsArray = mFace.getFace().getFacePointsArray();
                // 计算屏幕坐标系下的人脸数据
                for (int i = 0; i < facePointsArray.length; ++i) {
                    // Turns points from preview coordinates into screen coordinates; only the
                    // front camera at 90 uses the 90-degree helper, and every other case uses the
                    // 270-degree one.
                    if ((cameraFacing == Camera.CameraInfo.CAMERA_FACING_FRONT)
                            && (camera.getOrientation() == 90)) {
                        facePointsArray[i] = STUtils.RotateDeg90AndMirrow(facePointsArray[i], previewWidth, previewHeight);
                    } else {
                        facePointsArray[i] = STUtils.RotateDeg270AndMirrow(facePointsArray[i], previewWidth, previewHeight);
                    }
                }

                // 调整偏航朝向
                if (cameraFacing != Camera.CameraInfo.CAMERA_FACING_FRONT)
                    mFace.getFace().setYaw(-mFace.getFace().getYaw());

                // 获取人脸数据
                STPoint[] points = new STPoint[facePointsArray.length];
                // The converted points are also stored as STPoint, so FaceDataHolder gets them
                // together with the face.
                for (int i = 0; i < facePointsArray.length; ++i) {
                    points[i] = new STPoint(facePointsArray[i].x, facePointsArray[i].y);
                }
                mFace.getFace().setPoints_array(points);

                // 保存人脸数据
                FaceDataHolder.getInstance().submitFrame(previewHeight, previewWidth, frameData, mFace);
            }
            // 新的人脸或同一人脸出现未超过1秒时绘制人脸信息，否则回收图像
            if (faces != null && faces.length > 0 && (faces[0].getFace().getID() != lastFaceId ||
                    System.currentTimeMillis() - lastFaceTime <= 1000)) {
                // Trace: face ID 5 first seen at t=0 is drawn and sets lastFaceTime; still ID 5 at
                // 800 ms is drawn, but at 1200 ms the bitmaps are recycled until a different ID
                // appears.
                updateFaceOverlay(faces, mat, previewHeight, previewWidth);
            } else {
                recycleBitmaps();
            }
            // Called after every tracked frame, with null or an empty array when no face was
            // found.
            if (faceListener != null) {
                faceListener.onFaceActions(faces);
            }
        }
        // 处理FPS（帧率）相关的计算
        long fpsEnd = System.currentTimeMillis();
        // 增加帧计数
        frameCount++;
        // 初始化或更新FPS计时器
        if (firstFrame) {
            // The first frame only starts the clock.
            fpsStartTime = fpsEnd;
            firstFrame = false;
        } else {
            // 计算从fpsStartTime到当前时间fpsEnd的持续时间
            int duration = (int) (fpsEnd - fpsStartTime);
            // 如果时长超过1秒，计算并更新FPS值
            if (duration >= 1000) {
                // The rate is taken over the window: 31 frames in 1033 ms gives 31000 / 1033 = 30.
                fpsStartTime = fpsEnd;
                // 计算FPS
                fps = frameCount * 1000 / duration;
                frameCount = 0;
            }
        }
    }

    // 回收位图资源，释放内存
    private synchronized void recycleBitmaps() {
        // 回收faceBitmap
        if (faceBitmap != null && !faceBitmap.isRecycled()) {
            faceBitmap.recycle();
            faceBitmap = null;
            // This canvas drew into the recycled bitmap, so it is dropped and recreated along with
            // the next bitmap.
            cv = null;
        }
        // 回收resultBitmap
        if (resultBitmap != null && !resultBitmap.isRecycled()) {
            resultBitmap.recycle();
            resultBitmap = null;
        }
    }

    /**
     * Runs on the processing thread; paints the key points of faces[0] into faceBitmap and
     * publishes a copy as resultBitmap, leaving the previous resultBitmap in place while
     * switching.
     */
    private void updateFaceOverlay(STMobileFaceAction[] faces, Matrix mat, int previewHeight, int previewWidth) {
        // 判断是否存在人脸数据
        if (faces != null && faces.length > 0) {
            // 生成人脸信息文本
            faceInfoText = "FaceId:" + faces[0].getFace().getID() + " Picth:" + (float) Math.round(faces[0].face.getPitch() * 100) / 100 + " Roll:" + (float) Math.round(faces[0].face.getRoll() * 100) / 100 + "\n" + "Yaw:" + (float) Math.round(faces[0].face.getYaw() * 100) / 100 + " EyeDist:" + (float) Math.round(faces[0].face.getEye_dist() * 100) / 100 + "";
            // Values are rounded to two decimals: 12.3456 becomes 1235 / 100 = 12.35.
            Log.d(TAG, faceInfoText);
            // Each flag is 1 when its bit is set in face_action.
            if (showActionInfo) {
                // 生成动作文本
                actionText = "EyeBlink:" + getFlagValue(faces[0].face_action, 2) + " MouthAh:" + getFlagValue(faces[0].face_action, 4) + " HeadYaw:" + getFlagValue(faces[0].face_action, 8) + "\n" + "HeadPatch:" + getFlagValue(faces[0].face_action, 16) + " BrowJump:" + getFlagValue(faces[0].face_action, 32) + "";
            } else {
                actionText = null;
            }
            // 在canvas上画出关键点
            STMobileFaceAction mFace = faces[0];
            PointF[] facePointsArray = mFace.getFace().getFacePointsArray();

            // 如果faceBitmap为空或已被回收，重新创建
            if (faceBitmap == null || faceBitmap.isRecycled()) {
                // The bitmap has the target view size; it is created once and reused until
                // recycleBitmaps drops it.
                faceBitmap = Bitmap.createBitmap(targetWidth, targetHeight, Bitmap.Config.ARGB_8888);
                cv = new Canvas(faceBitmap);
            }
            // 清空画布并设置矩阵
            cv.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            // The points are in rotated coordinates where width and height trade places, so the
            // canvas width is divided by previewHeight: a 1080×1920 bitmap over a 1280×720 preview
            // scales both axes by 1.5.
            mat.setScale((float) cv.getWidth() / previewHeight, (float) cv.getHeight() / previewWidth);
            cv.setMatrix(mat);

            float[] visibilityArray = mFace.getFace().getVisibilityArray();

            // 如果切换状态，不绘制人脸点
            if (!switching) {
                // 绘制人脸关键点到画布
                drawFacePoints(cv, paint, facePointsArray, visibilityArray, previewWidth, previewHeight, cameraFacing != Camera.CameraInfo.CAMERA_FACING_FRONT);
                // 更新resultBitmap为faceBitmap的副本
                resultBitmap = faceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                // 更新人脸追踪时间和ID
                if (lastFaceId != mFace.getFace().getID()) {
                    // lastFaceTime changes only when the ID changes, so it marks when the current
                    // face was first drawn.
                    lastFaceTime = System.currentTimeMillis();
                    lastFaceId = mFace.getFace().getID();
                }
            }
        } else {
            // 清空画布
            if (cv != null)
                cv.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        }
    }

    /**
     * Mirrors back-camera points in place, which changes the PointF objects of the passed array,
     * then draws each as a radius-1 circle that the canvas matrix maps to bitmap pixels; one named
     * device model flips x against height, all others flip y against width.
     */
    private static void drawFacePoints(Canvas cv, Paint mPaint, PointF[] facePointsArray, float[] visibilityArray, int width, int height, boolean mirror) {

        if (cv != null) {
            // The canvas matrix takes the points to the screen.
            PointF[] adjustedPoints = facePointsArray;

            // 遍历所有调整后的点
            for (int i = 0; i < adjustedPoints.length; ++i) {
                // 获取当前点
                PointF pf = adjustedPoints[i];
                if (mirror) {
                    // 对后置相机做镜像
                    if (Build.MODEL.equalsIgnoreCase("Nexus 5X"))
                        pf.x = height - pf.x;
                    else
                        pf.y = width - pf.y;
                }
                // 在画布上绘制当前点
                cv.drawCircle(pf.x, pf.y, 1, mPaint);
            }
        }
    }

    /**
     * For example, val 6 with pos 4 gives 1, and with pos 8 gives 0.
     */
    private int getFlagValue(int val, int pos) {
        return (val & pos) == 0 ? 0 : 1;
    }

    /**
     * 启动和结束的回调
     */
    public interface DisplayListener {
        /**
         * showing is true for start and false for stop.
         */
        void onStarted(boolean showing);

        /**
         * shown is true when the show animation has finished and false when the hide animation has
         * finished.
         */
        void onFinished(boolean shown);
    }

    /**
     * FaceActionListener
     * 功能：每处理完一帧预览数据都会被调用
     * 参数：faces 当前帧的人脸数据，可能为null
     */
    public interface FaceActionListener {
        /**
         * Called on the processing thread.
         */
        void onFaceActions(STMobileFaceAction[] faces);
    }
}
