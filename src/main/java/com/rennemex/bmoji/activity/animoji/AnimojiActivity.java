/*
 * An activity that shows an animated character driven by camera face tracking, lets the user pick
 * a character or a scene sticker, records a clip, then replays it and offers sharing. After the
 * first layout pass, restartEncoder builds a Muxer with a video encoder and, unless sound is
 * muted, an audio encoder, and prepares it; EncoderEventHandler enables the record button once the
 * video encoder starts. RecordButton drives canStartRecording, onRecordStart, onRecordFinished and
 * onRecordReset. Stopping the video encoder triggers playback of the clip and a fresh session, and
 * updateLayoutForState switches the controls between preview (0), recording (1) and result (2).
 */
package com.rennemex.bmoji.activity.animoji;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.rennemex.bmoji.BMojiApp;
import com.rennemex.bmoji.R;
import com.rennemex.bmoji.adapter.RoundAppAdapter;
import com.rennemex.bmoji.adapter.EmojiAdapter;
import com.rennemex.bmoji.adapter.SceneAdapter;
import com.rennemex.bmoji.activity.feedback.FeedbackGuide;
import com.rennemex.bmoji.base.BaseActivity;
import com.rennemex.bmoji.common.statistic.StatisticSender;
import com.rennemex.bmoji.common.prefs.PreferenceHelper;
import com.rennemex.bmoji.data.EmojiDataManager;
import com.rennemex.bmoji.display.CameraDisplay;
import com.rennemex.bmoji.display.Live2dGLSurfaceView;
import com.rennemex.bmoji.display.SceneRenderer;
import com.rennemex.bmoji.effect.StickerController;
import com.rennemex.bmoji.encoder.AudioEncoder;
import com.rennemex.bmoji.encoder.Encoder;
import com.rennemex.bmoji.encoder.Muxer;
import com.rennemex.bmoji.encoder.VideoEncoder;
import com.rennemex.bmoji.entity.AppVo;
import com.rennemex.bmoji.entity.EmojiVo;
import com.rennemex.bmoji.entity.GroupVo;
import com.rennemex.bmoji.entity.SceneGroupVo;
import com.rennemex.bmoji.entity.SceneVo;
import com.rennemex.bmoji.listener.ItemClickListener;
import com.rennemex.bmoji.util.DisplayUtils;
import com.rennemex.bmoji.util.FileUtils;
import com.rennemex.bmoji.util.Logger;
import com.rennemex.bmoji.util.PermissionUtils;
import com.rennemex.bmoji.util.ProgressDialogHelper;
import com.rennemex.bmoji.utils.Accelerometer;
import com.rennemex.bmoji.utils.PackageUtils;
import com.rennemex.bmoji.utils.PreferencesUtils;
import com.rennemex.bmoji.utils.ShareUtils;
import com.rennemex.bmoji.utils.ToastUtils;
import com.rennemex.bmoji.view.CheckCircleView;
import com.rennemex.bmoji.view.RecordButton;
import com.rennemex.bmoji.view.SoundSettingView;
import com.rennemex.bmoji.view.SwitchImageView;
import com.sensetime.stmobile.model.STMobileFaceAction;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AnimojiActivity extends BaseActivity implements View.OnClickListener,
        CameraDisplay.DisplayListener,
        CameraDisplay.FaceActionListener,
        CheckCircleView.CheckChangeListener,
        RecordButton.Listener {
    protected static final String TAG = "AnimojiActivity";
    private RelativeLayout live2dContainer;
    private ImageView closeCameraButton;
    private ImageView openCameraButton;
    private Live2dGLSurfaceView glView;
    private RecyclerView emojiRecycler;
    private EmojiAdapter emojiAdapter;
    private List<EmojiVo> emojis;
    private List<GroupVo> emojiGroups;
    private RecordButton recordButton;
    private ImageButton cancelButton;
    private ImageView soundButton;
    private RelativeLayout resultContainer;
    private VideoView resultVideo;
    private LinearLayout sharePanel;
    private RecyclerView shareRecycler;
    private RoundAppAdapter shareAdapter;
    private List<AppVo> shareApps;
    private String videoPath;
    private ImageView backButton;
    private TextView doneButton;
    /**
     * The prepared or running recording session; null after releaseRecording or releaseSession
     * until the next restartEncoder replaces it.
     */
    private volatile Muxer recordSession;
    /**
     * Assigned only by EncoderEventHandler.onEncoderStarted, and attached to glView in
     * onRecordStart so frames reach the encoder.
     */
    private Encoder videoEncoder;
    /**
     * Set by the VideoView error listener and cleared at each playback attempt; while set,
     * onPrepared does not show the result panel.
     */
    private boolean playError;
    /**
     * Set to 5 at recording start and decremented per playback attempt, which bounds how often a
     * failing result video is retried.
     */
    private int retryCount;
    private ImageView switchCameraButton;
    /**
     * True after onRecordReset, so onEncoderStopped prepares a new session without playing the
     * discarded clip; cleared when a new recording starts.
     */
    private boolean userStopped;
    private ImageView noFaceImage;
    private Handler handler = new Handler();
    private int live2dWidth;
    private Accelerometer accelerometer = null;
    /**
     * Output paths of prepared sessions, deleted by clearTempFiles; a finished recording's path is
     * removed from the set so the clip survives while it is shown and shared.
     */
    private Set<String> tempFiles = new HashSet<>();
    /**
     * Set at the very start of onDestroy so a restartEncoder that completes afterwards releases
     * the session it just built.
     */
    private boolean destroyed = false;
    private SoundSettingView soundSettingView;
    /**
     * 0 selects the changed-voice icon and pitch table, 1 original sound (pitch 0), 2 mute, in
     * which case no audio encoder is created.
     */
    private int soundMode = 0;
    private View splitLine;
    private CheckCircleView modelCheck;
    private CheckCircleView sceneCheck;
    private SceneAdapter sceneAdapter;
    private List<SceneGroupVo> sceneGroups;
    private List<SceneVo> scenes;
    private TextView guideText;
    private SwitchImageView guideImage;

    /**
     * Holds the activity only weakly, so encoder callbacks arriving after destruction find nothing
     * and return.
     */
    private final Encoder.EncoderListener encoderListener = new EncoderEventHandler(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_animoji);
        initViews();
        StatisticSender.recordEvent(100065);
        live2dWidth = getResources().getDimensionPixelSize(R.dimen.live2d_width);
    }

    @Override
    public void onBackPressed() {
        // Three cases: during recording the session is stopped and dropped and the preview layout
        // restored; with the result showing the share panel slides away; otherwise the default
        // back handling runs.
        if (recordButton.isRecording()) {
            recordButton.reset();
            if (recordSession != null) {
                recordSession.stop();
                recordSession = null;
            }
            // The button stays untouchable until a newly prepared video encoder reports it has
            // started.
            recordButton.setTouchable(false);
            updateLayoutForState(0);
        } else if (resultContainer.getVisibility() == View.VISIBLE) {
            StatisticSender.recordEvent(200049, getCurrentEmojiName());
            hideResultPanel();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Returning false consumes the back key when the rating dialog was shown, so onBackPressed
        // does not run for that press.
        if (keyCode == KeyEvent.KEYCODE_BACK && FeedbackGuide.getInstance().maybeShowRatingDialog(this)) {
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Only the request issued by ensurePermissions is handled; recording starts only when both
        // entries equal 0 (granted), otherwise a dialog points to the app settings. Results of any
        // other length, such as an empty array, are ignored.
        switch (requestCode) {
            case 10004:
                if (grantResults.length == 2) {
                    if (grantResults[0] != 0 || grantResults[1] != 0) {
                        showOpenMediaDialog();
                    } else {
                        recordButton.startRecording();
                    }
                    break;
                }
        }
    }

    private boolean ensurePermissions() {
        // Runtime permission checks apply only from API 23; below that the method reports success
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!PermissionUtils.getInstance().hasPermission(getApplicationContext(),
                    Manifest.permission.RECORD_AUDIO)
                    || !PermissionUtils.getInstance().hasPermission(getApplicationContext(),
                    Manifest.permission.CAMERA)) {
                // Both permissions are requested even if only one is missing, and false stops the
                // current start; recording resumes from onRequestPermissionsResult.
                android.support.v4.app.ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                        10004);
                return false;
            }
        }
        return true;
    }

    private void showOpenMediaDialog() {
        showSettingsDialog(R.string.open_the_media, 10003);
    }

    private void showSettingsDialog(int message, final int requestCode) {
        int theme;

        // The alert theme depends on this manufacturer string and API level 22 or higher; all
        // other devices get the light dialog theme.
        if ("smartisan".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT >= 22) {
            theme = android.R.style.Theme_DeviceDefault_Dialog_Alert;
        } else {
            theme = android.R.style.Theme_DeviceDefault_Light_Dialog;
        }

        new AlertDialog.Builder(this, theme)
                .setMessage(message)
                .setPositiveButton(R.string.go, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        // Opens this package's application details page in system settings, where
                        // the user can grant the denied permissions.
                        Intent intent = new Intent();
                        intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivityForResult(intent, requestCode);
                    }
                }).create().show();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Resetting the button leaves the activity out of the recording state before temporary
        // files are deleted.
        if (recordButton.isRecording()) {
            recordButton.reset();
        }
        clearTempFiles();
    }

    private void clearTempFiles() {
        try {
            // An explicit iterator allows removing entries while looping; only paths whose
            // deletion succeeded are removed, so failed ones are retried on the next call and
            // empty paths stay in the set.
            Iterator<String> iterator = tempFiles.iterator();
            while (iterator.hasNext()) {
                String filePath = iterator.next();
                if (!TextUtils.isEmpty(filePath)) {
                    boolean result = FileUtils.deleteFile(filePath);
                    Log.d(TAG, "delete file: " + filePath);
                    if (result) {
                        iterator.remove();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean canStartRecording() {
        // False here both blocks the recording and triggers the permission request.
        return ensurePermissions();
    }

    @Override
    public void onRecordStart() {
        // Without a prepared session, for instance when restartEncoder failed or has not run yet,
        // the button is reset and nothing is recorded.
        if (recordSession == null) {
            recordButton.reset();
        } else {
            userStopped = false;
            emojiRecycler.setVisibility(View.INVISIBLE);
            splitLine.setVisibility(View.INVISIBLE);

            // Allows five playback attempts: playResultVideo lowers the count 5→4→3→2→1→0, and the
            // error listener retries only while it is above zero.
            retryCount = 5;
            updateLayoutForState(1);

            // Attaching the encoder to the GL view must precede start so rendered frames are fed
            // into the clip.
            glView.setVideoEncoder((VideoEncoder) videoEncoder);
            startRecording();
            // The path is kept in videoPath because recordSession is replaced by the next
            // restartEncoder while the clip is still played and shared.
            videoPath = recordSession.getOutputPath();

            StatisticSender.recordEvent(200043, getStatisticParams());
        }
    }

    @Override
    public void onRecordFinished(long duration) {
        StatisticSender.recordEvent(200053, String.valueOf(duration));

        // Stopping the session makes the video encoder stop, and its onEncoderStopped callback is
        // what starts playback of the result.
        releaseRecording();
        StatisticSender.recordEvent(200044, getStatisticParams());
        // Dropping the path from tempFiles keeps the finished clip from being deleted by
        // clearTempFiles.
        tempFiles.remove(videoPath);

        cancelButton.setVisibility(View.INVISIBLE);
        soundButton.setVisibility(View.INVISIBLE);
        // The progress dialog stays up until onPrepared shows the result or the error listener
        // gives up.
        ProgressDialogHelper.getInstance().showDialog(AnimojiActivity.this, false);
    }

    private void playResultVideo() {
        // Each attempt waits one second before loading the file and consumes one retry; playError
        // is cleared so a successful prepare can show the result.
        resultVideo.postDelayed(new Runnable() {
            @Override
            public void run() {
                playError = false;
                retryCount--;

                resultContainer.setVisibility(View.VISIBLE);
                live2dContainer.setVisibility(View.INVISIBLE);
                resultVideo.setVisibility(View.VISIBLE);
                resultVideo.setVideoPath(videoPath);

                Logger.info(TAG, "play path:" + videoPath);
            }
        }, 1000);
    }

    public void releaseRecording() {
        FeedbackGuide.incrementShareSaveTimes();
        // Undoes the keep-screen-on flag that startRecording adds.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (recordSession != null) {
            // The encoder is detached from the GL view before stopping so no frames are pushed
            // into a stopped encoder.
            glView.setVideoEncoder(null);
            recordSession.stop();
            recordSession = null;
            // Recording stays blocked until the next session's video encoder starts.
            recordButton.setTouchable(false);
        }
    }

    @Override
    public void onRecordReset() {
        // Setting the flag before releaseRecording ensures onEncoderStopped sees it and skips
        // playback of the cancelled clip.
        userStopped = true;
        updateLayoutForState(0);

        StatisticSender.recordEvent(200045, getStatisticParams());
        releaseRecording();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The accelerometer and GL view follow the activity's resume and pause, so sensing and
        // rendering stop while it is in the background.
        accelerometer.start();
        glView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        accelerometer.stop();
        glView.onPause();
    }

    @Override
    protected void onDestroy() {
        // Set before anything else so a concurrent restartEncoder sees it after preparing its
        // session.
        destroyed = true;
        super.onDestroy();
        glView.release();
        // Removes pending runnables, including the restartEncoder posted from the first layout
        // pass.
        handler.removeCallbacksAndMessages(null);
        clearTempFiles();
        releaseSession();
    }

    private void releaseSession() {
        if (recordSession != null) {
            recordSession.release();
            recordSession = null;
        }
    }

    public void startRecording() {
        if (recordSession != null) {
            // The screen is kept on while recording; releaseRecording clears the flag. With no
            // session nothing happens.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            recordSession.start();
        }
    }

    private void initViews() {
        // Only the first group of characters and of scenes is used.
        emojiGroups = EmojiDataManager.getInstance().getAnimojiGroups();
        if (emojiGroups != null && emojiGroups.size() > 0) {
            emojis = emojiGroups.get(0).getCompList();
        }

        sceneGroups = EmojiDataManager.getInstance().getSceneGroups();
        if (sceneGroups != null && sceneGroups.size() > 0) {
            scenes = sceneGroups.get(0).getCompList();
        }

        splitLine = findViewById(R.id.split_line);

        emojiRecycler = (RecyclerView) findViewById(R.id.live2d_emoji_rv);
        emojiRecycler.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        emojiRecycler.setLayoutManager(layoutManager);

        emojiAdapter = new EmojiAdapter(this, emojis);
        emojiAdapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.Adapter adapter, View v, final int position) {
                selectEmoji(position);
            }
        });
        emojiRecycler.setAdapter(emojiAdapter);

        accelerometer = new Accelerometer(getApplicationContext());

        live2dContainer = (RelativeLayout) findViewById(R.id.live2d_bg);

        closeCameraButton = (ImageView) findViewById(R.id.img_close_camera_win);
        closeCameraButton.setOnClickListener(this);

        openCameraButton = (ImageView) findViewById(R.id.img_open_camera_win);
        openCameraButton.setOnClickListener(this);

        // Restores the character last chosen, as stored by selectEmoji under the same key; the
        // index is used without a range check.
        final int firstSelectedIndex = PreferenceHelper.getInt(this, "key_animoji_emoji_last_position", 0);
        EmojiVo emoji = emojis.get(firstSelectedIndex);

        glView = (Live2dGLSurfaceView) findViewById(R.id.glview_live2d);

        // Each character's model is read from the model.json inside its folder.
        String resourcePath = emoji.getPath() + File.separator + "model.json";
        glView.loadModel(resourcePath, 0, 1, 1);
        glView.setSurfaceCreateCallback(new SceneRenderer.SurfaceCreatedListener() {
            @Override
            public void onSurfaceCreated() {
                // The GL view becomes fully opaque only 250 ms after its surface exists.
                live2dContainer.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        glView.setAlpha(1f);
                    }
                }, 250);
            }
        });
        glView.setFaceActionListener(this);
        glView.setCameraAnimationCallback(this);

        recordButton = (RecordButton) findViewById(R.id.btn_record);
        recordButton.setListener(this);

        cancelButton = (ImageButton) findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancelRecording();
            }
        });

        soundButton = (ImageView) findViewById(R.id.btn_switch_sound);
        // The initial icon and tint match soundMode 0.
        soundButton.setImageResource(R.drawable.ic_sound_changed);
        soundButton.setColorFilter(0xff444444);
        soundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The sound setting view is looked up and given its listener on the first tap
                // only; later taps just toggle it.
                if (soundSettingView == null) {
                    soundSettingView = (SoundSettingView) findViewById(R.id.sound_setting_view);
                    soundSettingView.setListener(new SoundSettingView.Listener() {
                        @Override
                        public void onSoundSelected(int mode) {
                            // Only a real change of mode acts; the new icon follows the mode, and
                            // the session is rebuilt because whether an audio encoder exists and
                            // which pitch applies both depend on soundMode.
                            if (soundMode != mode) {
                                soundMode = mode;

                                switch (mode) {
                                    case 0: {
                                        soundButton.setImageResource(R.drawable.ic_sound_changed);
                                        break;
                                    }
                                    case 1: {
                                        soundButton.setImageResource(R.drawable.ic_sound_original);
                                        break;
                                    }
                                    case 2: {
                                        soundButton.setImageResource(R.drawable.ic_sound_mute);
                                        break;
                                    }
                                }

                                restartEncoder();
                            }
                        }
                    });
                }

                if (soundSettingView.isShown()) {
                    soundSettingView.hide();
                } else {
                    soundSettingView.show();
                }
            }
        });

        backButton = (ImageView) findViewById(R.id.img_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        switchCameraButton = (ImageView) findViewById(R.id.btn_switch_camera);
        switchCameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                glView.switchCamera();
            }
        });

        noFaceImage = (ImageView) findViewById(R.id.img_no_face);

        resultContainer = (RelativeLayout) findViewById(R.id.result_bg);
        // Runs once after the first layout: both containers get the same params with screen
        // height, the result container is hidden, and the share panel is pushed below the bottom
        // by its own height so showResultPanel can slide it up by that amount. sharePanel is
        // assigned further down in initViews, before this listener fires.
        live2dContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) live2dContainer.getLayoutParams();
                params.height = DisplayUtils.getScreenHeight();
                live2dContainer.setLayoutParams(params);
                resultContainer.setLayoutParams(params);
                resultContainer.setVisibility(View.INVISIBLE);

                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) sharePanel.getLayoutParams();
                lp.bottomMargin = -sharePanel.getHeight();
                sharePanel.setLayoutParams(lp);
                live2dContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // The first session is built only after layout, because VideoEncoder takes
                // glView's measured width and height.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        restartEncoder();
                    }
                });
            }
        });

        resultVideo = (VideoView) findViewById(R.id.result_vv);

        sharePanel = (LinearLayout) findViewById(R.id.share_panel);

        shareRecycler = (RecyclerView) findViewById(R.id.share_rv);
        shareRecycler.setHasFixedSize(true);
        LinearLayoutManager shareLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        shareRecycler.setLayoutManager(shareLayoutManager);

        shareApps = EmojiDataManager.getInstance().getAppList();
        shareAdapter = new RoundAppAdapter(this, shareApps);
        shareRecycler.setAdapter(shareAdapter);

        shareAdapter.setListener(new ItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.Adapter adapter, View v, final int position) {
                // Position -1 means no item and is ignored.
                if (position != -1) {
                    FeedbackGuide.incrementShareSaveTimes();

                    AppVo item = shareAdapter.getItem(position);
                    String appName = item.getAppName();
                    String packageName = item.getPackageName();
                    StatisticSender.recordEvent(200047,
                            buildStatisticInfo(packageName));

                    // The "more" entry is passed to ShareUtils without an installation check; any
                    // other missing app produces a centered toast naming it.
                    if (PackageUtils.isPackageInstalled(BMojiApp.instance, packageName)
                            || packageName.equals("more")) {
                        ShareUtils.share(AnimojiActivity.this, packageName, videoPath, "");
                    } else {
                        String tips = String.format(getString(R.string.not_install_app_tips), appName);
                        ProgressDialogHelper.getInstance().showToast(AnimojiActivity.this, tips, Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                    }
                }
            }
        });

        resultVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // Returning true marks the error as handled, so VideoView neither shows its own
                // error dialog nor calls the completion listener. While retries remain another
                // delayed attempt is scheduled; otherwise the user is told and the preview layout
                // restored.
                playError = true;

                if (retryCount > 0) {
                    playResultVideo();
                    Logger.error(TAG, "Play the video error, it will retry.");
                } else {
                    Logger.info(TAG, "Play the video error." + what + "," + extra);
                    ToastUtils.showToast(R.string.create_animoji_failed);

                    ProgressDialogHelper.getInstance().dismiss();
                    updateLayoutForState(0);
                    StatisticSender.recordEvent(200046, getStatisticParams());
                }

                return true;
            }
        });

        resultVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Restarting on completion makes the result video loop.
                resultVideo.start();
            }
        });

        resultVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // A prepare that follows a reported error is ignored; otherwise the share panel
                // appears, playback starts and the layout switches to the result state.
                if (!playError) {
                    recordButton.setVisibility(View.INVISIBLE);
                    showResultPanel();
                    resultVideo.start();
                    updateLayoutForState(2);

                    ProgressDialogHelper.getInstance().dismiss();
                }
            }
        });

        doneButton = (TextView) findViewById(R.id.btn_done);
        doneButton.setOnClickListener(this);

        sharePanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.e(TAG, "event is" + motionEvent.toString());

                // Returning false only logs the event and lets it continue to other handlers.
                return false;
            }
        });

        // The stored character is selected only after the list is laid out; the listener removes
        // itself so this happens once.
        emojiRecycler.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                selectEmoji(firstSelectedIndex);
                emojiRecycler.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // The stored scene is started only if its index is in range; types 1 and TYPE_NONE both
        // pass true as the flag.
        final int firstSceneSelectedIndex = PreferenceHelper.getInt(this, "key_animoji_SCENE_last_position", 0);

        sceneAdapter = new SceneAdapter(this, scenes);

        if (firstSceneSelectedIndex < scenes.size()) {
            SceneVo item = scenes.get(firstSceneSelectedIndex);
            StickerController.startSticker(item.getPath(), glView, item.getType() == 1 || item.getType() == SceneVo.TYPE_NONE);
        }

        sceneAdapter.setSelectedPosition(firstSceneSelectedIndex);
        sceneAdapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.Adapter adapter, View v, int position) {
                if (position != -1) {
                    // Tapping the selected scene does nothing. TYPE_NONE starts the controller
                    // without a sticker path; other types start their sticker, with the flag true
                    // only for type 1, and the choice is stored.
                    if (position != sceneAdapter.getSelectedPosition()) {
                        SceneVo item = sceneAdapter.getScene(position);
                        if (item.getType() == SceneVo.TYPE_NONE) {
                            StickerController.start(glView);
                        } else {
                            StickerController.startSticker(item.getPath(), glView, item.getType() == 1);
                        }
                        PreferenceHelper.putInt(AnimojiActivity.this, "key_animoji_SCENE_last_position", position);
                        sceneAdapter.setSelectedPosition(position);

                        sceneAdapter.refresh();
                    }
                }
            }
        });

        sceneCheck = (CheckCircleView) findViewById(R.id.sence_img);
        modelCheck = (CheckCircleView) findViewById(R.id.model_img);

        // Both circles report to onCheckChanged, which keeps one of them checked and switches the
        // shared list between characters and scenes.
        modelCheck.setCheckChangeListener(this);
        sceneCheck.setCheckChangeListener(this);

        //引导相关
        guideText = (TextView) findViewById(R.id.user_guide_txt);
        guideImage = (SwitchImageView) findViewById(R.id.user_guide_img);

        // The guide shows on the first launch only, since the flag is cleared right away;
        // dispatchTouchEvent hides it at the first touch.
        boolean isFirstTime = PreferencesUtils.getBoolean("pref_firt_start_animoji", true);
        if (isFirstTime) {
            guideText.setVisibility(View.VISIBLE);
            guideImage.setVisibility(View.VISIBLE);
            PreferencesUtils.putBoolean("pref_firt_start_animoji", false);
        } else {
            guideText.setVisibility(View.INVISIBLE);
            guideImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only with a session and only in modes 0 and 1. Mode 0 picks the pitch by character index: 0
     * → 2.9, 2 → -3.6, any other index (say 1) → 5.3; mode 1 sets 0, and mode 2 leaves pitch unset
     * because no audio encoder exists.
     */
    private void applyVoicePitch(int index) {
        if (recordSession != null) {
            if (soundMode == 0) {
                if (index == 0) {
                    recordSession.setPitch(2.9f);
                    Logger.info(TAG, "setVoicePitch:2.9f");
                } else if (index == 2) {
                    recordSession.setPitch(-3.6f);
                    Logger.info(TAG, "setVoicePitch:-3.6f");
                } else {
                    recordSession.setPitch(5.3f);
                    Logger.info(TAG, "setVoicePitch:5.3f");
                }
            } else if (soundMode == 1) {
                recordSession.setPitch(0f);
                Logger.info(TAG, "setVoicePitch:0");
            }
        }
    }

    private void selectEmoji(final int position) {
        // Pitch is applied before the same-position check, so reselecting the current character
        // still sets it on the session.
        applyVoicePitch(position);

        // A new character is stored, its model swapped into the GL view, and the adapter's
        // selection updated only for a position within its item count.
        if (position != emojiAdapter.getSelectedPosition()) {
            EmojiVo item = emojiAdapter.getEmoji(position);
            if (item != null) {
                PreferenceHelper.putInt(AnimojiActivity.this, "key_animoji_emoji_last_position", position);

                String resourcePath = item.getPath() + File.separator + "model.json";
                glView.changeModel(resourcePath, 0, 1, 1);

                if (position != -1) {
                    if (position < emojiAdapter.getItemCount()) {
                        emojiAdapter.setSelectedPosition(position);
                        emojiAdapter.refresh();
                    }
                }
            }
        }
    }

    private void cancelRecording() {
        // Brings the character list back, which onRecordStart hid.
        emojiRecycler.setVisibility(View.VISIBLE);
        splitLine.setVisibility(View.VISIBLE);

        // The path is captured first: if resetting the button leads to onRecordReset,
        // releaseRecording sets recordSession to null.
        String path = null;
        if (recordSession != null) {
            path = recordSession.getOutputPath();
        }

        recordButton.reset();

        // The partial clip is deleted directly; its path stays in tempFiles.
        if (!TextUtils.isEmpty(path)) {
            FileUtils.deleteFile(path);
            Log.d(TAG, "delete file: " + path);
        }
    }

    /**
     * Recreates the muxer and encoders so that the next recording can start.
     */
    private void restartEncoder() {
        // Nothing is rebuilt once the activity is going away.
        if (isDestroyed() || isFinishing()) {
            return;
        }

        // Falls back to 30 frames per second if the GL view cannot report its preview rate.
        int previewFrameRate = 30;
        try {
            previewFrameRate = glView.getPreviewFrameRate();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // The old session is released before the new Muxer replaces it, so only one session
            // exists at a time.
            releaseSession();
            recordSession = new Muxer();
            // The encoders are created only for their effect on the Muxer they receive; the video
            // encoder reaches videoEncoder later through onEncoderStarted.
            new VideoEncoder(recordSession, encoderListener,
                    glView.getWidth(), glView.getHeight(), previewFrameRate);
            // In mode 2 no audio encoder is added, so the clip has no sound track, and pitch is
            // applied only when there is audio.
            if (soundMode != 2) {
                new AudioEncoder(recordSession, previewFrameRate, encoderListener);
                applyVoicePitch(emojiAdapter != null ? emojiAdapter.getSelectedPosition() : 0);
            }
            recordSession.prepare();
            // The prepared output path is tracked so an unused session's file is deleted later.
            tempFiles.add(recordSession.getOutputPath());
            // Covers onDestroy having run while this session was built: it is released and its
            // file removed at once.
            if (destroyed) {
                releaseSession();
                clearTempFiles();
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the prepared output file, if any, is deleted.
            if (recordSession != null) {
                FileUtils.deleteFile(recordSession.getOutputPath());
                Log.d(TAG, "delete file: " + recordSession.getOutputPath());
            }
        }
    }

    /**
     * A static nested listener with a weak reference, so encoder callbacks do not keep a destroyed
     * activity alive.
     */
    private static final class EncoderEventHandler implements Encoder.EncoderListener {
        private WeakReference<AnimojiActivity> activityRef;

        public EncoderEventHandler(AnimojiActivity activity) {
            activityRef = new WeakReference<AnimojiActivity>(activity);
        }

        @Override
        public void onEncoderStarted(Encoder encoder) {
            // Only the video encoder's start counts: it is stored for onRecordStart and unlocks
            // the record button.
            if (encoder instanceof VideoEncoder) {
                if (activityRef != null && activityRef.get() != null) {
                    AnimojiActivity activity = activityRef.get();
                    activity.videoEncoder = encoder;
                    activity.recordButton.setTouchable(true);
                }
            }
        }

        @Override
        public void onEncoderStopped(Encoder encoder) {
            // Only the video encoder's stop is handled. The GL view stops feeding frames, and
            // unless the user cancelled, the finished clip is played; a new session is then
            // prepared for the next recording.
            if (encoder instanceof VideoEncoder) {
                if (activityRef == null || activityRef.get() == null) {
                    return;
                }
                AnimojiActivity activity = activityRef.get();
                activity.glView.setVideoEncoder(null);

                // Playback and a new session are skipped once the activity is finishing or
                // destroyed.
                if (activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }

                if (!activity.userStopped) {
                    activity.playResultVideo();
                }

                activity.restartEncoder();
            }
        }

        @Override
        public void onEncoderError(Exception e) {
            Logger.info(TAG, "Play the video error."
                    + (e != null && e.getMessage() != null ? e.getMessage() : "unknow"));
            e.printStackTrace();

            if (activityRef != null && activityRef.get() != null) {
                final AnimojiActivity activity = activityRef.get();
                // Work is posted to the main looper because this callback can arrive off the UI
                // thread; the user is told and the partial recording discarded.
                new Handler(activity.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtils.showToast(R.string.create_animoji_failed);
                        activity.cancelRecording();
                    }
                });
            }
        }
    }

    /**
     * 0 is the preview with all controls, 1 recording with only cancel and the record button, 2 or
     * any other value the result, hiding everything including the record button. States 1 and 2
     * leave the visibility of views they do not touch unchanged.
     */
    private void updateLayoutForState(int state) {
        switch (state) {
            case 0:
                backButton.setVisibility(View.VISIBLE);
                switchCameraButton.setVisibility(View.VISIBLE);

                cancelButton.setVisibility(View.INVISIBLE);
                soundButton.setVisibility(View.VISIBLE);

                recordButton.setVisibility(View.VISIBLE);

                resultContainer.setVisibility(View.INVISIBLE);
                resultVideo.setVisibility(View.GONE);
                live2dContainer.setVisibility(View.VISIBLE);

                // Exactly one of the two camera window buttons is shown, depending on whether the
                // camera window is shown.
                if (glView.isCaptureShown()) {
                    closeCameraButton.setVisibility(View.VISIBLE);
                    openCameraButton.setVisibility(View.GONE);
                } else {
                    closeCameraButton.setVisibility(View.GONE);
                    openCameraButton.setVisibility(View.VISIBLE);
                }
                emojiRecycler.setVisibility(View.VISIBLE);

                sceneCheck.setVisibility(View.VISIBLE);
                modelCheck.setVisibility(View.VISIBLE);
                break;
            case 1:
                backButton.setVisibility(View.INVISIBLE);
                switchCameraButton.setVisibility(View.INVISIBLE);

                cancelButton.setVisibility(View.VISIBLE);
                soundButton.setVisibility(View.INVISIBLE);

                closeCameraButton.setVisibility(View.GONE);
                openCameraButton.setVisibility(View.GONE);

                sceneCheck.setVisibility(View.INVISIBLE);
                modelCheck.setVisibility(View.INVISIBLE);
                break;
            case 2:
            default:
                recordButton.setVisibility(View.INVISIBLE);

                backButton.setVisibility(View.INVISIBLE);
                switchCameraButton.setVisibility(View.INVISIBLE);

                closeCameraButton.setVisibility(View.GONE);
                openCameraButton.setVisibility(View.GONE);

                sceneCheck.setVisibility(View.INVISIBLE);
                modelCheck.setVisibility(View.INVISIBLE);
                break;
        }
    }

    private void showResultPanel() {
        // The panel slides up by its height, which cancels the negative bottom margin set after
        // layout; the visibility check stops a second prepare from animating it again.
        if (sharePanel.getVisibility() != View.VISIBLE) {
            ObjectAnimator ani = ObjectAnimator.ofFloat(sharePanel, "translationY", 0, -sharePanel.getHeight());
            ani.setDuration(500);
            ani.start();
            sharePanel.setVisibility(View.VISIBLE);
        }
    }

    private void hideResultPanel() {
        // The reverse slide; the preview layout and the character list come back only when the
        // animation ends.
        ObjectAnimator ani = ObjectAnimator.ofFloat(sharePanel, "translationY", -sharePanel.getHeight(), 0);
        ani.setDuration(500);
        ani.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                updateLayoutForState(0);
                sharePanel.setVisibility(View.INVISIBLE);
                emojiRecycler.setVisibility(View.VISIBLE);
                splitLine.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        ani.start();
    }

    @Override
    public void onFaceActions(final STMobileFaceAction[] faces) {
        glView.updateFaceActions(faces);

        // Face data may come from the rendering thread, so view changes are posted to the UI
        // thread; the no-face hint appears only while the camera window is shown.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (glView.isCaptureShown() && (faces == null || faces.length == 0)) {
                    noFaceImage.setVisibility(View.VISIBLE);
                } else {
                    noFaceImage.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Done acts like back, so on the result screen it hides the share panel.
        switch (v.getId()) {
            case R.id.img_close_camera_win:
                glView.stopCapture();
                break;
            case R.id.img_open_camera_win:
                glView.startCapture();
                break;
            case R.id.btn_done:
                onBackPressed();
                break;
        }
    }

    /**
     * Joins emoji name, camera id, sound mode, effect name and camera-window flag with " | " for
     * statistics events.
     */
    private String getStatisticParams() {
        // For example: the character name, camera facing, "0", "Empty" and "true", joined with " |
        // ".
        String params = TextUtils.join(" | ", new String[]{
                getCurrentEmojiName(),
                String.valueOf(glView.getCameraFacing()),
                String.valueOf(soundMode),
                getCurrentEffectName(),
                String.valueOf(glView.isCaptureShown())});
        Logger.info("Statistic", params);
        return params;
    }

    public String buildStatisticInfo(String packageName) {
        // For example, character "cat" shared to "more" gives "cat |more".
        return getCurrentEmojiName() + " |" + packageName;
    }

    @Override
    public void onStarted(final boolean showing) {
        // Runs on the UI thread because the camera window reports from outside it. Recording is
        // blocked while the window animates, and one of the two camera window buttons is hidden
        // depending on the flag.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recordButton.setTouchable(false);

                if (!showing) {
                    closeCameraButton.setVisibility(View.GONE);
                } else {
                    openCameraButton.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onFinished(final boolean shown) {
        // Re-enables recording when the animation ends and shows the close button if the window is
        // shown, the open button otherwise.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                recordButton.setTouchable(true);

                if (shown) {
                    closeCameraButton.setVisibility(View.VISIBLE);
                } else {
                    openCameraButton.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onCheckChanged(View view, boolean isCheck) {
        // Only checking acts: the other circle is unchecked and the shared list switches adapter.
        // Any view other than the scene circle counts as the model circle.
        if (isCheck) {
            switch (view.getId()) {
                case R.id.sence_img:
                    modelCheck.setChecked(false);

                    emojiRecycler.setAdapter(sceneAdapter);
                    sceneAdapter.refresh();
                    break;
                default:
                    sceneCheck.setChecked(false);

                    emojiRecycler.setAdapter(emojiAdapter);
                    emojiAdapter.refresh();
                    break;
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Any touch hides the first-launch guide.
        if (guideImage != null && guideImage.getVisibility() == View.VISIBLE) {
            guideImage.setVisibility(View.GONE);
            guideText.setVisibility(View.GONE);
        }
        // While the sound setting view is fully opaque, a touch above or below it closes it; the
        // event is still dispatched normally.
        if (soundSettingView != null && soundSettingView.isShown() && soundSettingView.getAlpha() == 1.0f) {
            if (ev.getRawY() < soundSettingView.getTop() || ev.getRawY() > soundSettingView.getBottom()) {
                soundSettingView.hide();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    public String getCurrentEmojiName() {
        // Returns the last path segment of the selected character's folder, such as "cat" for
        // ".../models/cat", or "" when no valid selection exists.
        int selectedPosition = emojiAdapter.getSelectedPosition();
        if (emojis.size() > 0 && selectedPosition >= 0 && selectedPosition < emojis.size()) {
            EmojiVo item = emojis.get(selectedPosition);
            if (item != null) {
                return item.getPath().substring(item.getPath().lastIndexOf(File.separator) + 1);
            }
        }
        return "";
    }

    private String getCurrentEffectName() {
        // "Empty" is reported when no effect name is set.
        return StickerController.getCurrentName() == null ? "Empty" : StickerController.getCurrentName();
    }
}
