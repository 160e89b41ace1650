/*
 * Shows a photo with an animated face sticker chosen from emoji groups or from the user's DIY
 * list, lets the user lay a text sticker over it, and encodes the result as a GIF to share or to
 * save. onCreate runs initViews, initData, bindListeners and readCallerExtra in that order,
 * because each step uses views or adapters that the step before it created. A tap on an item goes
 * through itemClickListener and selectChild to showCutout or showPreview, then to loadSticker,
 * which installs a StickerFilterGroup on the preview view. Save and share may first pass through
 * an access dialog, then reach makeGif and generateGif, and end in showResult or copyGifToGallery.
 * currentEmoji, currentGroupName (the literal "diy" while the DIY list is shown),
 * selectedEmojiByGroup and the two pending loader callbacks are the state that these paths share.
 */
package com.rennemex.bmoji.activity.gif;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.rennemex.bmimage.sticker.PackageListener;
import com.rennemex.bmimage.sticker.StickerLoader;
import com.rennemex.bmimage.sticker.StickerPackage;
import com.rennemex.bmimage.sticker.StickerPackageReader;
import com.rennemex.bmimage.stickerfilter.StickerFilterGroup;
import com.rennemex.bmimage.widget.FaceFilterImageView;
import com.rennemex.bmoji.BMojiApp;
import com.rennemex.bmoji.R;
import com.rennemex.bmoji.activity.feedback.FeedbackGuide;
import com.rennemex.bmoji.adapter.ColorAdapter;
import com.rennemex.bmoji.adapter.ChildEmojiAdapter;
import com.rennemex.bmoji.adapter.GroupEmojiAdapter;
import com.rennemex.bmoji.base.BaseActivity;
import com.rennemex.bmoji.common.prefs.PreferenceHelper;
import com.rennemex.bmoji.common.statistic.StatisticSender;
import com.rennemex.bmoji.dao.DiyComposePartsManager;
import com.rennemex.bmoji.data.EmojiDataManager;
import com.rennemex.bmoji.dialog.AgreeDialog;
import com.rennemex.bmoji.dialog.ShareDialog;
import com.rennemex.bmoji.entity.EmojiVo;
import com.rennemex.bmoji.entity.GroupVo;
import com.rennemex.bmoji.encoder.GifMaker;
import com.rennemex.bmoji.listener.ItemClickListener;
import com.rennemex.bmoji.listener.OnGroupUpdateListener;
import com.rennemex.bmoji.facetrack.ComponentInitializer;
import com.rennemex.bmoji.facetrack.DownloadManager;
import com.rennemex.bmoji.matting.MattingCallback;
import com.rennemex.bmoji.matting.MattingTask;
import com.rennemex.bmoji.util.DisplayUtils;
import com.rennemex.bmoji.util.FileUtils;
import com.rennemex.bmoji.util.Logger;
import com.rennemex.bmoji.util.ProgressDialogHelper;
import com.rennemex.bmoji.util.StorageUtils;
import com.rennemex.bmoji.util.ViewUtils;
import com.rennemex.bmoji.utils.AppUtils;
import com.rennemex.bmoji.utils.BitmapUtils;
import com.rennemex.bmoji.utils.EmojiPathUtils;
import com.rennemex.bmoji.utils.PackageUtils;
import com.rennemex.bmoji.utils.ResourceUtils;
import com.rennemex.bmoji.view.EMEditText;
import com.rennemex.bmoji.view.GifProgressDialog;
import com.rennemex.bmoji.view.LightTextView;
import com.rennemex.bmoji.view.stickerview.Sticker;
import com.rennemex.bmoji.view.stickerview.StickerView;
import com.rennemex.bmoji.view.stickerview.TextSticker;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Both data-manager callbacks re-post their adapter and view work through runOnUiThread, so they
 * do not depend on which thread delivers them.
 */
public class EmojiActivity extends BaseActivity implements EmojiDataManager.DataListener, OnGroupUpdateListener {

    /**
     * The context is cast to Activity so the slide transition can be set, so a non-Activity
     * context throws ClassCastException. readIntent later closes the screen if the image path
     * extra is empty.
     */
    public static void start(Context context, String imagePath, String caller) {
        Intent intent = new Intent(context, EmojiActivity.class);
        intent.putExtra("extra_key_image_path", imagePath);
        intent.putExtra("caller", caller);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }
    private static final String TAG = EmojiActivity.class.getSimpleName();

    private ImageButton backButton;
    private ImageButton saveButton;
    private ImageButton shareButton;

    /**
     * Renders the chosen background with the current sticker filter. Its start and stop calls
     * bracket every dialog and every GIF encode, so the live preview pauses while they are up.
     */
    private FaceFilterImageView emojiView;

    private RecyclerView groupRecycler;
    private RecyclerView childRecycler;

    private GroupEmojiAdapter groupAdapter;
    private ChildEmojiAdapter childAdapter;

    /**
     * groups holds the merged group list and emojis holds the items of the group shown in
     * childRecycler. emojis is replaced on a group tap and in onGroupChanged, and onActivityResult
     * searches it.
     */
    private List<GroupVo> groups;
    private List<EmojiVo> emojis;

    private StickerView stickerView;
    private LightTextView createDiyEmoji;
    /**
     * The DIY list. Its adapter's item 0 is always the synthetic add tile from buildEmojiList, so
     * stored DIY emojis start at index 1.
     */
    RecyclerView recommendRecycler;
    ChildEmojiAdapter recommendAdapter;
    /**
     * Either the name of the shown group or the literal "diy". It keys selectedEmojiByGroup, the
     * group names in logged keys, the add-tile handling in itemClickListener, and whether onResume
     * restarts the preview.
     */
    private String currentGroupName;
    /**
     * The group position to highlight again when the user leaves DIY mode through
     * restoreGroupBackground.
     */
    private int lastGroupPosition;

    /**
     * The last emoji shown for each group name, so returning to a group reselects it instead of
     * its first item. refreshChildList drops the "diy" entry when its index no longer exists.
     */
    private Map<String, EmojiVo> selectedEmojiByGroup = new HashMap<>();
    private String imagePath;
    private File imageFile;
    /**
     * The image file name with its extension removed. It becomes part of every GIF file name built
     * in saveGif and saveGifWithDialog.
     */
    private String imageName;
    private EmojiVo currentEmoji;
    private StickerFilterGroup stickerFilter;
    /**
     * The reader serves LOCAL and NET emojis from a single package path. The loader serves DIY
     * emojis, whose path DiyComposePartsManager.split breaks into several part paths.
     */
    private StickerPackageReader stickerReader;
    private StickerLoader stickerLoader;

    private ImageView diyIcon;

    private ShareDialog previewDialog;
    private AgreeDialog accessDialog;

    /**
     * Progress dialog for the save path only. It is created lazily and set back to null three
     * seconds after copyGifToGallery, so the next save builds a fresh one.
     */
    private GifProgressDialog progressDialog;
    private DiyComposePartsManager emojiDao;
    /**
     * The most recent listeners handed to the reader and the loader. Package callbacks compare
     * themselves to these fields, so results from requests that a newer selection replaced are
     * ignored.
     */
    private StickerPackageReader.ReadListener stickerReadCallback;

    private PackageListener stickerLoadCallback;
    /**
     * Fixed when the activity is created. It prefixes every GIF name, so a repeat save with the
     * same emoji, seed and text in this session finds the existing file and does not encode again.
     */
    private final long startTime = System.currentTimeMillis();
    /**
     * Face landmarks from ComponentInitializer. They are passed to every StickerFilterGroup, for
     * both the preview and the GIF.
     */
    private PointF[] points;
    /**
     * previewBitmap is the default GIF frame and must be non-null and not recycled for encoding to
     * start. backgroundBitmap is what the view shows for emojis without a cutout, and showCutout
     * reloads it.
     */
    private Bitmap previewBitmap;
    private Bitmap backgroundBitmap;
    private View userInputLayout;
    private Vibrator vibrator;
    /**
     * Created in initStickerView, which runs only after the first layout pass. Until then it is
     * null, which is why the font listener and observeKeyboard check it.
     */
    private TextSticker textSticker;
    private EMEditText emojiText;
    private RecyclerView colorRecycler;
    /**
     * 0 for thin, 1 for the default and 2 for bold, as FontChangeListener maps the radio buttons.
     */
    private int fontStyle = 1;
    private int textColor = Color.WHITE;
    private RadioGroup fontRadioGroup;
    private Bitmap cutoutBitmap;
    /**
     * Matting results cached per emoji, so each emoji with a cutout background is matted once.
     * Lookups rely on EmojiVo's equals and hashCode.
     */
    private Map<EmojiVo, Bitmap> cutoutBitmaps = new HashMap<>();
    private Map<EmojiVo, Bitmap> cutoutMaskBitmaps = new HashMap<>();
    private int textFlag = -1;
    /**
     * Created while the activity is constructed, so it posts to that thread's looper.
     * copyGifToGallery uses it for its delayed dialog dismissal.
     */
    private Handler handler = new Handler();
    private ImageView textInputImage;
    /**
     * Only looks up views and wires listeners that touch views alone. Work that needs measured
     * sizes waits for the first global layout pass.
     */
    private void initViews() {
        MattingTask.cachedMask = null;  // 清除静态缓存
        backButton = (ImageButton) findViewById(R.id.header_bar_btn_back);
        saveButton = (ImageButton) findViewById(R.id.header_bar_btn_save);
        shareButton = (ImageButton) findViewById(R.id.header_bar_btn_share);

        emojiView = (FaceFilterImageView) findViewById(R.id.emoji_giv);
        childRecycler = (RecyclerView) findViewById(R.id.emoji_child_rv);
        groupRecycler = (RecyclerView) findViewById(R.id.emoji_group_rv);
        stickerView = (StickerView) findViewById(R.id.txt_sticker_view);
        diyIcon = (ImageView) findViewById(R.id.diy_icon);
        createDiyEmoji = (LightTextView) findViewById(R.id.create_diy_emoji);
        recommendRecycler = (RecyclerView) findViewById(R.id.recommend_diy_child_rv);
        // Makes the emoji view a square as wide as the screen and centres it in the height left
        // over. Example: screen 1080x1920, title 144, emoji panel 600 gives 1920 - 1080 - 600 -
        // 144 = 96, so the top margin is 48.
        emojiView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) emojiView.getLayoutParams();
                int screenWidth = DisplayUtils.getScreenWidth();
                int screenHeight = DisplayUtils.getScreenHeight();
                params.height = screenWidth;
                int titleHeight = findViewById(R.id.title_bar).getHeight();
                int emojiHeight = findViewById(R.id.emoji_layout).getHeight();
                int remainingHeight = screenHeight - params.height - emojiHeight - titleHeight;
                int yOffset = remainingHeight / 2;
                // On screens too short for the square the leftover height is negative, so the
                // margin is clamped to 0 and never pulls the view up under the title.
                if (yOffset < 0) {
                    yOffset = 0;
                }
                if (DisplayUtils.isFullScreen()) {
                    params.topMargin = 0;
                } else {
                    params.topMargin = yOffset;
                }
                emojiView.setLayoutParams(params);
                // The divide line takes the screen width, the same value as the square's side.
                stickerView.setDivideLine(screenWidth);
                // The text sticker is created here, after layout. Until this runs textSticker
                // stays null.
                initStickerView();
                // Removing the listener makes this block run once. Without it every later layout
                // pass would resize again and replace textSticker with a fresh, empty one.
                emojiView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        userInputLayout = findViewById(R.id.user_input_layout);
        textInputImage = (ImageView) findViewById(R.id.text_input_img);
        emojiText = (EMEditText) findViewById(R.id.emoji_text);
        textInputImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                StatisticSender.recordEvent(100039);
                showTextInput();

            }
        });
        // A tap on the input panel's background hides the keyboard. observeKeyboard then sees the
        // keyboard close and copies the typed text into the sticker.
        userInputLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                View view = getCurrentFocus();
                if (view != null) {
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
                    // hideSoftInputFromWindow needs the window token of the focused view, so
                    // nothing is done while that view is not attached.
                    if (view.getWindowToken() != null) {
                        inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }

            }
        });
        colorRecycler = (RecyclerView) findViewById(R.id.color_rv);
        ColorAdapter colorAdapter = new ColorAdapter(this);
        colorRecycler.setAdapter(colorAdapter);
        // The colour is shown in the edit text at once and kept in textColor. observeKeyboard
        // applies it to the sticker when the keyboard closes, and generateGif tints the text
        // bitmap with it.
        colorAdapter.setColorListener(new ColorAdapter.OnColorSelectedListener() {

            @Override
            public void onColorSelected(int color) {
                emojiText.setTextColor(color);
                textColor = color;
                StatisticSender.recordEvent(100067);
            }
        });

        colorRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        FontChangeListener changedListener = new FontChangeListener();
        fontRadioGroup = (RadioGroup) findViewById(R.id.font_list);
        fontRadioGroup.setOnCheckedChangeListener(changedListener);
    }

    /**
     * Maps the checked radio id to fontStyle; any id other than the thin and bold buttons means
     * the default style 1. The sticker and edit text get the style at once only when the sticker
     * exists; otherwise observeKeyboard applies fontStyle later.
     */
    private class FontChangeListener implements RadioGroup.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch (checkedId) {
                case R.id.thin_font:
                    fontStyle = 0;
                    break;
                case R.id.bold_font:
                    fontStyle = 2;
                    break;
                default:
                    fontStyle = 1;
                    break;
            }
            StatisticSender.recordEvent(100066);
            if (textSticker != null) {
                textSticker.setFontStyle(fontStyle);
                emojiText.setFontFamily(fontStyle);
            }

        }

    }

    /**
     * Must run after initViews, since it configures the recyclers. It creates the group and child
     * adapters that bindListeners depends on, and restores the group and emoji the user last
     * chose.
     */
    private void initData() {
        readIntent();
        emojiDao = new DiyComposePartsManager((BMojiApp) getApplication());
        stickerReader = StickerPackageReader.getInstance();
        stickerLoader = new StickerLoader(getApplicationContext());

        // Reads the source image, the preview frame and the face points that ComponentInitializer
        // already holds; this activity does not compute them.
        backgroundBitmap = ComponentInitializer.getInstance().getSourceBitmap();
        previewBitmap = ComponentInitializer.getInstance().getPreviewBitmap();
        points = ComponentInitializer.getInstance().getFacePoints();
        imageFile = new File(imagePath);
        imageName = imageFile.getName();
        // Cuts at the last dot, so "face.v2.jpg" becomes "face.v2". A name without a dot is kept
        // whole.
        if (!TextUtils.isEmpty(imageName)) {
            if (imageName.contains(".")) {
                imageName = imageName.substring(0, imageName.lastIndexOf("."));
            }
        }
        childRecycler.setHasFixedSize(true);
        LinearLayoutManager childLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        childRecycler.setLayoutManager(childLayoutManager);
        childRecycler.setItemAnimator(null);
        groupRecycler.setHasFixedSize(true);
        groups = EmojiDataManager.getInstance().getMergedEmojiGroups();
        // If the merged groups are not ready yet, the cache is loaded and the list read again. If
        // it is still empty, no group or child adapter is created, and later code checks for null.
        if (groups == null || groups.isEmpty()) {
            EmojiDataManager.getInstance().loadCache(BMojiApp.getInstance());
            groups = EmojiDataManager.getInstance().getMergedEmojiGroups();
        }
        if (groups != null && !groups.isEmpty()) {
            LinearLayoutManager groupLayoutManager = new LinearLayoutManager(this);
            groupLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            groupRecycler.setLayoutManager(groupLayoutManager);
            groupRecycler.setItemAnimator(null);
            groupAdapter = new GroupEmojiAdapter(this, groups);
            groupRecycler.setAdapter(groupAdapter);

            // Restores the saved group position, 0 by default. A stored -1 or a position past the
            // end is ignored, and the adapter keeps its own selection.
            int lastTimeSelectedGroupPosition = PreferenceHelper.getInt(EmojiActivity.this, "key_last_selected_emoji_group_position", 0);
            int itemCount = groupAdapter.getItemCount();
            if (lastTimeSelectedGroupPosition != -1 && lastTimeSelectedGroupPosition < itemCount) {
                groupAdapter.setSelectedPosition(lastTimeSelectedGroupPosition);
                groupRecycler.scrollToPosition(lastTimeSelectedGroupPosition);
            }
            int groupPosition = groupAdapter.getSelectedPosition();
            groupAdapter.selectGroup(groupPosition);
            // groupPosition comes from the adapter's selection, which the check above keeps inside
            // the list.
            GroupVo groupVo = groups.get(groupPosition);
            currentGroupName = groupVo.getGroupName();
            emojis = EmojiDataManager.getInstance().getEmojis(groupVo);
            childAdapter = new ChildEmojiAdapter(EmojiActivity.this, emojis, null);
            if (lastTimeSelectedGroupPosition != -1 && lastTimeSelectedGroupPosition < itemCount) {
                childAdapter.setLastPosition(lastTimeSelectedGroupPosition);
            }

            childAdapter.setRecyclerView(childRecycler);
            childRecycler.setAdapter(childAdapter);
            // The refreshed items arrive later through onGroupChanged. That callback applies them
            // only while currentGroupName still names this group.
            EmojiDataManager.getInstance().refreshGroupEmojis(groupVo);
        }
        // No sticker filter exists yet, so this only stores the points. applySticker passes them
        // to each new filter.
        setPoints(points);
        if (childAdapter != null) {
            // Restores the saved emoji position with the same rule as the group: default 0, and -1
            // or out-of-range values are ignored.
            int lastTimeSelectedEmojiPosition = PreferenceHelper.getInt(EmojiActivity.this, "key_last_selected_emoji_child_position", 0);
            int childItemCount = childAdapter.getItemCount();
            if (lastTimeSelectedEmojiPosition != -1 && lastTimeSelectedEmojiPosition < childItemCount) {
                childAdapter.setSelectedPosition(lastTimeSelectedEmojiPosition);
                childRecycler.scrollToPosition(lastTimeSelectedEmojiPosition);
            }
            int emojiPosition = childAdapter.getSelectedPosition();
            childAdapter.selectPosition(emojiPosition);
            currentEmoji = childAdapter.getItem(emojiPosition);
            if (currentEmoji != null) {
                selectedEmojiByGroup.put(currentGroupName, currentEmoji);
                // An emoji with an empty path shows nothing. One with a cutout background is
                // matted first; any other shows the plain background with its sticker.
                if (!TextUtils.isEmpty(currentEmoji.getPath())) {
                    if (currentEmoji.getCutoutBackground() != null) {
                        showCutout(currentEmoji);
                    } else {
                        emojiView.setImage(backgroundBitmap);
                        showPreview();
                    }
                }
            }
        }
        // Pressing home closes the preview and access dialogs and turns save and share back on,
        // since starting either action turned them off.
        BaseActivity.OnHomeKeyListener listener = new BaseActivity.OnHomeKeyListener() {

            @Override
            public void onHomeKey(Context context, Intent intent) {
                dismissPreview();
                dismissAccessDialog();
                setButtonsEnabled(true);
            }
        };
        setHomeKeyListener(listener);
        registerHomeKeyReceiver();
        vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        // layoutSizes leaves the sizes alone when no groups loaded and groupAdapter is null.
        layoutSizes();
        //初始化推荐图标
        recommendRecycler.setHasFixedSize(true);
        LinearLayoutManager recommendLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recommendRecycler.setLayoutManager(recommendLayoutManager);
        recommendRecycler.setItemAnimator(null);
        // The activity itself is the adapter's third argument, so long presses on DIY items reach
        // onItemLongClick, which offers deletion.
        recommendAdapter = new ChildEmojiAdapter(this, buildEmojiList(), this);
        recommendAdapter.setRecyclerView(recommendRecycler);
        recommendRecycler.setAdapter(recommendAdapter);
    }


    /**
     * Sets up the single TextSticker that carries the typed text. Its minimum size equals its
     * starting size of 30, so the text is never drawn smaller than that.
     */
    private void initStickerView() {
        textSticker = new TextSticker(this);
        textSticker.setTextSize(30.0F);
        textSticker.setMinTextSize(30.0F);
        textSticker.setTextColor(Color.WHITE);
        stickerView.setLocked(false);
        stickerView.setHandlingEnabled(true);
        stickerView.setStickerListener(new StickerView.StickerListener() {
            // Guards the hover vibration so that it fires once each time the sticker enters the
            // hover state, not on every hover event.
            boolean emitted = true;

            @Override
            public void onStickerAdded(Sticker s) {

            }

            @Override
            public void onStickerClicked(Sticker s) {
                showTextInput();
            }

            @Override
            @Deprecated
            public void onStickerDeprecatedEvent(Sticker sticker) {

            }

            @Override
            public void onStickerDeleted(Sticker s) {
                // After a delete the text button comes back and the edit text is emptied.
                // Resetting the matrix makes the next text start without the old move, scale or
                // rotation.
                textInputImage.setVisibility(View.VISIBLE);
                emojiText.setText("");
                textSticker.getMatrix().reset();
            }

            @Override
            public void onStickerTouchUp(Sticker s, boolean isOut) {
                // Releasing the sticker outside the allowed area removes it and clears both the
                // edit text and the sticker's text.
                if (isOut) {
                    stickerView.removeSticker(s);
                    StatisticSender.recordEvent(100040);
                    textInputImage.setVisibility(View.VISIBLE);
                    emojiText.setText("");
                    textSticker.setText("");
                }
                emitted = true;
            }

            @Override
            public void onStickerHover(Sticker s, boolean current) {
                // Example: hover events true, true, false, true give two vibrations. The second
                // true is skipped because emitted is false, and the false event re-arms it.
                if (emitted && current) {
                    vibrator.vibrate(50L);
                    emitted = false;

                }
                if (!current) {
                    emitted = true;
                }
            }

            @Override
            public void onStickerZoomed(Sticker s) {

            }

            @Override
            public void onStickerFlipped(Sticker s) {

            }
        });
    }


    /**
     * Opens the text editor with the cursor after any existing text. The keyboard is requested
     * with SHOW_IMPLICIT, and observeKeyboard positions the colour and font pickers once it
     * appears.
     */
    private void showTextInput() {
        userInputLayout.setVisibility(View.VISIBLE);
        emojiText.requestFocus();
        textInputImage.setVisibility(View.INVISIBLE);
        emojiText.setSelection(emojiText.getText().length());
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(emojiText, InputMethodManager.SHOW_IMPLICIT);
    }


    // 刷新子列表，由于删除或者添加Emoji引起
    private void refreshChildList() {
        List<EmojiVo> emojiVoList = buildEmojiList();
        // buildEmojiList always includes the add tile, so this size is at least 1.
        if (emojiVoList.size() > 0) {
            recommendAdapter.setEmojis(emojiVoList);
            if (emojiVoList.size() > pendingChildPosition) {
                recommendAdapter.setSelectedPosition(pendingChildPosition);
                recommendRecycler.scrollToPosition(pendingChildPosition);
                recommendAdapter.selectPosition(pendingChildPosition);
                currentEmoji = recommendAdapter.getItem(pendingChildPosition);
                selectedEmojiByGroup.put(currentGroupName, currentEmoji);
                loadSticker(currentEmoji);
                setButtonsEnabled(true);
            } else {
                //把之前删掉的item的状态删除
                selectedEmojiByGroup.remove(currentGroupName);
                resetPreview();
            }
        }
    }

    /**
     * Turns save and share off and lets the view restore its image, for states where nothing valid
     * is selected.
     */
    private void resetPreview() {
        setButtonsEnabled(false);
        emojiView.restoreImage();
    }


    /**
     * Built fresh from the DAO on each call. Index 0 is always a synthetic LOCAL item named
     * ic_add, which itemClickListener treats as "open the DIY editor" while in DIY mode.
     */
    private List<EmojiVo> buildEmojiList() {
        List<EmojiVo> recommendEmojis = new ArrayList<>();
        EmojiVo addVo = new EmojiVo();
        addVo.setType(EmojiVo.TYPE_LOCAL);
        addVo.setResName("ic_add");
        recommendEmojis.add(addVo);
        recommendEmojis.addAll(emojiDao.loadAllEmojis());
        return recommendEmojis;
    }


    /**
     * currentEmoji may be null here, when no emoji is selected.
     */
    private void checkEmptyList() {
        // A size of 1 means only the add tile, so no DIY emoji exists. A cutout image is swapped
        // back to the plain background so that no matted image stays on screen.
        if (buildEmojiList().size() == 1) {
            if (currentEmoji != null && currentEmoji.getCutoutBackground() != null) {
                emojiView.setImage(backgroundBitmap);
            }
            resetPreview();
        }
    }


    /**
     * Switches to DIY mode. It sets currentGroupName to "diy", removes the group highlight, hides
     * the group items and sets the group selection to -1, which the scroll listener and group
     * click handler use to detect DIY mode. Then it selects a DIY item as though it were tapped,
     * or shows the create button when there is none.
     */
    private void selectDiy() {
        currentGroupName = "diy";
        diyIcon.setBackgroundResource(R.color.diy_selected);
        checkEmptyList();
        if (groupAdapter != null && groupAdapter.getSelectedPosition() != -1) {
            // The selected group is remembered before the selection is cleared, so
            // restoreGroupBackground can highlight it again.
            lastGroupPosition = groupAdapter.getSelectedPosition();
            GroupEmojiAdapter.GroupEmojiViewHolder holder = (GroupEmojiAdapter.GroupEmojiViewHolder) groupRecycler.findViewHolderForAdapterPosition(lastGroupPosition);
            if (holder != null && holder.root != null) {
                holder.root.setBackgroundColor(Color.WHITE);
            }

        }
        childRecycler.setVisibility(View.INVISIBLE);
        if (groupAdapter != null) {
            groupAdapter.setSelectedPosition(-1);
        }

        if (emojiDao.loadAllEmojis().size() > 0) {
            recommendRecycler.setVisibility(View.VISIBLE);
            int recommendPosition = recommendAdapter.getSelectedPosition();
            // If the saved DIY selection is the add tile, index 1 is used instead, so entering DIY
            // mode does not open the editor. The size check above ensures index 1 exists.
            if (recommendPosition == 0 && recommendAdapter.getItemCount() > 0) {
                recommendPosition = recommendPosition + 1;

            }
            // The view is null. The listener finds the view holder by position itself.
            itemClickListener.onItemClick(recommendAdapter, null, recommendPosition);
        } else {
            createDiyEmoji.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The reverse of selectDiy. It clears the DIY highlight, highlights lastGroupPosition again,
     * and shows the group items instead of the DIY list and create button. A holder that is not on
     * screen is not recoloured.
     */
    private void restoreGroupBackground(){
        diyIcon.setBackgroundColor(Color.WHITE);
        GroupEmojiAdapter.GroupEmojiViewHolder holder = (GroupEmojiAdapter.GroupEmojiViewHolder) groupRecycler.findViewHolderForAdapterPosition(lastGroupPosition);
        if (holder != null && holder.root != null) {
            holder.root.setBackgroundResource(R.color.diy_selected);
        }
        childRecycler.setVisibility(View.VISIBLE);
        recommendRecycler.setVisibility(View.INVISIBLE);
        createDiyEmoji.setVisibility(View.INVISIBLE);
    }

    // 绑定所有的监听器
    private void bindListeners() {
        diyIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectDiy();
            }
        });

        // Shown only when there are no DIY emojis. pendingChildPosition is set to 1 so the first
        // item after the add tile is selected when the editor returns and refreshChildList runs.
        createDiyEmoji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!TextUtils.isEmpty(imagePath)) {
                    pendingChildPosition = 1;
                    DIYActivity.start(EmojiActivity.this, imagePath);
                    StatisticSender.recordEvent(100027);
                }

            }
        });
        recommendAdapter.setListener(itemClickListener);

        // Uses the reverse of the slide pair that start sets.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
            }
        });

        // Share. Buttons are turned off first, so a second tap cannot start another encode, and
        // every path below turns them back on. The access check runs only when both preference
        // flags are set and the named package is installed at version code 199 or higher. It then
        // looks for an agreement row in the provider; a missing row or is_agree 0 shows the
        // dialog, which later continues with saveGif.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 文本推荐插桩
                logEvent(currentEmoji, 100044, 200029, getTextFlag(), null);
                FeedbackGuide.incrementShareSaveTimes();
                if (emojiText != null && !TextUtils.isEmpty(emojiText.getText().toString().trim())) {
                    // Records the trimmed text, the font style and the colour joined by "|", only
                    // when some text was typed.
                    StatisticSender.recordEvent(200038, emojiText.getText().toString().trim() + "|" + textSticker.getFontStyle() + "|" + textSticker.getTextColor());
                }
                setButtonsEnabled(false);
                boolean isAccessHaHaMoji = PreferenceHelper.getBoolean(EmojiActivity.this, "key_facemoji_access_hahamoji_switch", false);
                // showAccessDialog writes this flag back to false, so after the dialog is shown it
                // is not shown again until the flag is set to true.
                boolean accessDialogDue = PreferenceHelper.getBoolean(EmojiActivity.this, "key_is_agree_access_dialog_show", false);
                if (isAccessHaHaMoji && accessDialogDue && PackageUtils.isPackageInstalled(EmojiActivity.this, "com.simejikeyboard")
                        && PackageUtils.getVersionCode(EmojiActivity.this, "com.simejikeyboard") >= 199) {
                    Uri uri = Uri.parse("content://com.rennemex.bmoji.provider/gif");
                    Cursor query = EmojiActivity.this.getContentResolver().query(uri, null, " package_name = ? ", new String[]{"com.simejikeyboard"}, null);
                    if (query != null && query.moveToNext()) {
                        //非0授权，0未授权
                        int isAgree = query.getInt(query.getColumnIndex("is_agree"));
                        if (isAgree == 0) {
                            showAccessDialog(false);
                        } else {
                            saveGif();
                        }
                    } else {
                        showAccessDialog(false);
                    }
                } else {
                    saveGif();
                }
            }

        });

        // Save. The same gate as share, but the dialog path passes true so that agreeing continues
        // with saveGifWithDialog, which copies into the gallery folders instead of opening the
        // share preview.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 文本推荐插桩
                logEvent(currentEmoji, 100042, 200027, getTextFlag(), null);
                FeedbackGuide.incrementShareSaveTimes();
                if (emojiText != null && !TextUtils.isEmpty(emojiText.getText().toString().trim())) {
                    StatisticSender.recordEvent(200037, emojiText.getText().toString().trim() + "|" + textSticker.getFontStyle() + "|" + textSticker.getTextColor());
                }
                setButtonsEnabled(false);
                boolean isAccessHaHaMoji = PreferenceHelper.getBoolean(EmojiActivity.this, "key_facemoji_access_hahamoji_switch", false);
                boolean accessDialogDue = PreferenceHelper.getBoolean(EmojiActivity.this, "key_is_agree_access_dialog_show", false);
                if (isAccessHaHaMoji && accessDialogDue && PackageUtils.isPackageInstalled(EmojiActivity.this, "com.simejikeyboard")
                        && PackageUtils.getVersionCode(EmojiActivity.this, "com.simejikeyboard") >= 199) {
                    Uri uri = Uri.parse("content://com.rennemex.bmoji.provider/gif");
                    Cursor query = EmojiActivity.this.getContentResolver().query(uri, null, " package_name = ? ", new String[]{"com.simejikeyboard"}, null);
                    if (query != null && query.moveToNext()) {
                        //非0授权，0未授权
                        int isAgree = query.getInt(query.getColumnIndex("is_agree"));
                        if (isAgree == 0) {
                            showAccessDialog(true);
                        } else {
                            saveGifWithDialog();
                        }
                    } else {
                        showAccessDialog(true);
                    }
                } else {
                    saveGifWithDialog();
                }
            }
        });

        // While in DIY mode (group selection -1), each scroll whitens every group cell that has a
        // holder, so cells that scroll into view are not highlighted.
        groupRecycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (currentGroupName.equals("diy") && groupAdapter.getSelectedPosition() == -1) {
                    for (int i = 0; i < groupAdapter.getItemCount(); i++) {
                        GroupEmojiAdapter.GroupEmojiViewHolder holder = (GroupEmojiAdapter.GroupEmojiViewHolder) groupRecycler.findViewHolderForAdapterPosition(i);
                        if (holder != null && holder.root != null) {
                            holder.root.setBackgroundColor(Color.WHITE);
                        }
                    }
                }
            }
        });

        // Handles a group tap. Backgrounds are restored on every tap, but the list is reloaded
        // only when the tapped position differs from the adapter's selection. In DIY mode that
        // selection is -1, so any group tap reloads.
        if (groupAdapter != null) groupAdapter.setListener(new ItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.Adapter a, View view, int position) {
                // Updated before restoreGroupBackground so the tapped group is the one
                // highlighted.
                lastGroupPosition = position;
                restoreGroupBackground();
                if (position >= 0) {
                    GroupVo emojiGroup = groupAdapter.getItem(position);
                    currentGroupName = emojiGroup.getGroupName();
                    int lastSelectedGroupPosition = groupAdapter.getSelectedPosition();
                    if (lastSelectedGroupPosition != position) {
                        // Saved only when the group really changes. initData restores it on the
                        // next launch.
                        PreferenceHelper.putInt(EmojiActivity.this, "key_last_selected_emoji_group_position", position);
                        emojis = EmojiDataManager.getInstance().getEmojis(emojiGroup);
                        childAdapter.setEmojis(emojis);
                        EmojiDataManager.getInstance().refreshGroupEmojis(emojiGroup);
                        childAdapter.setLastPosition(position);
                        if (emojis != null && !emojis.isEmpty()) {
                            // Picks the emoji in this order: the one last shown for this group,
                            // else the first item. For the group at position 0 it is item 1
                            // instead, or none when that group has a single item.
                            if (selectedEmojiByGroup.containsKey(currentGroupName)) {
                                currentEmoji = selectedEmojiByGroup.get(currentGroupName);
                            } else if (position != 0) {
                                currentEmoji = emojis.get(0);
                            } else {
                                if (emojis.size() > 1) {
                                    currentEmoji = emojis.get(1);
                                } else {
                                    currentEmoji = null;
                                }
                            }
                            // An emoji that is null or a NET emoji not yet downloaded cannot be
                            // shown, so the preview is reset.
                            if (isEmojiValid(currentEmoji)) {
                                // indexOfEmoji returns 0 when no item matches, so a remembered
                                // emoji that has left the list ends up selecting item 0.
                                int emojiPosition = indexOfEmoji(currentEmoji, emojis);
                                int lastPosition = childAdapter.getSelectedPosition();
                                // The adapter's selection is moved first, then selectPosition is
                                // called for the new position and, when it differs, for the
                                // previous one, the same calls selectChild makes.
                                childAdapter.setSelectedPosition(emojiPosition);
                                childAdapter.selectPosition(emojiPosition);
                                if (lastPosition != emojiPosition) {
                                    childAdapter.selectPosition(lastPosition);
                                }
                                childRecycler.scrollToPosition(emojiPosition);
                                if (isEmojiValid(currentEmoji)) {
                                    if (!TextUtils.isEmpty(currentEmoji.getPath())) {
                                        if (currentEmoji.getCutoutBackground() != null) {
                                            showCutout(currentEmoji);
                                        } else {
                                            emojiView.setImage(backgroundBitmap);
                                            showPreview();
                                        }
                                    } else {
                                        resetPreview();
                                    }
                                } else {
                                    resetPreview();
                                }

                            } else {
                                resetPreview();
                            }

                        } else {
                            resetPreview();
                        }
                        // The group selection changes after the list has been reloaded.
                        // selectGroup is called for the new position and, unless it was -1, for
                        // the previous one.
                        groupAdapter.setSelectedPosition(position);
                        groupAdapter.selectGroup(position);
                        if (lastSelectedGroupPosition != -1) {
                            groupAdapter.selectGroup(lastSelectedGroupPosition);
                        }
                        if (0 == lastSelectedGroupPosition) {
                            StatisticSender.recordEvent(100026);
                            StatisticSender.recordEvent(100025);
                        }
                    }


                }
            }
        });

        if (childAdapter != null) {
            childAdapter.setListener(itemClickListener);
        }
        observeKeyboard();//monitor keyboard
    }

    /**
     * The DIY index refreshChildList selects after the list changes. 1, the first item after the
     * add tile, is used after the editor is opened; confirmDelete sets it to one before a deleted
     * selected item.
     */
    private int pendingChildPosition = 1;
    /**
     * Shared by the group item list and the DIY list. In DIY mode item 0 opens the editor when an
     * image path exists. For any other item the adapter may start a download; only when no
     * download starts is the position saved and the item selected.
     */
    ItemClickListener itemClickListener = new ItemClickListener() {
        @Override
        public void onItemClick(RecyclerView.Adapter a, View view, int position) {
            if (position >= 0 && a instanceof ChildEmojiAdapter) {
                ChildEmojiAdapter adapter = (ChildEmojiAdapter) a;
                if (currentGroupName.equals("diy") && position == 0) {
                    adapter.getRecyclerView().scrollToPosition(position);
                    if (!TextUtils.isEmpty(imagePath)) {
                        pendingChildPosition = 1;
                        DIYActivity.start(EmojiActivity.this, imagePath);
                        StatisticSender.recordEvent(100027);
                        return;
                    }
                }
                boolean downloadStarted = adapter.startDownload(position, (ChildEmojiAdapter.EmojiViewHolder) adapter.getRecyclerView().findViewHolderForAdapterPosition(position));
                if (!downloadStarted) {
                    // Both lists save into the same key, so the position restored at launch is
                    // whichever list was tapped last.
                    PreferenceHelper.putInt(EmojiActivity.this, "key_last_selected_emoji_child_position", position);
                    selectChild(adapter.getRecyclerView(), adapter, position);
                }
            }
        }
    };


    /**
     * Example: a null emoji gives false, a LOCAL emoji gives true, and a NET emoji gives true only
     * when its status is STATUS_DOWNLOADED.
     */
    private boolean isEmojiValid(EmojiVo emoji) {
        return emoji != null && (emoji.getType() != EmojiVo.TYPE_NET || emoji.getType() == EmojiVo.TYPE_NET && emoji.getDownloadStatus() == EmojiVo.STATUS_DOWNLOADED);
    }


    /**
     * Moves the selection to position and shows that item. selectPosition is called for the old
     * position first (skipped when it is -1) and then for the new one. No download check is made
     * here; callers handle that.
     */
    private void selectChild(RecyclerView parent, ChildEmojiAdapter adapter, int position) {
        int lastSelectedEmojiPosition = adapter.getSelectedPosition();
        if (lastSelectedEmojiPosition != -1) {
            adapter.selectPosition(lastSelectedEmojiPosition);
        }
        adapter.setSelectedPosition(position);
        adapter.selectPosition(position);
        parent.scrollToPosition(position);
        currentEmoji = adapter.getItem(position);
        // A null item changes nothing on screen, though currentEmoji is now null.
        if (currentEmoji != null) {
            if (currentEmoji.getCutoutBackground() != null) {
                showCutout(currentEmoji);
            } else {
                emojiView.setImage(backgroundBitmap);
                showPreview();
            }
        }

    }

    private void showCutout(final EmojiVo emoji) {
        // A cached matting result is shown at once. Otherwise the source bitmap is read again and
        // a MattingTask runs with the 106-point landmarks and the emoji's cutout background.
        if (cutoutBitmaps.containsKey(emoji)) {
            emojiView.setImage(cutoutBitmaps.get(emoji));
            showPreview();

        } else {
            //这里需要重新读取，要不然换背景时，获取到的是上一个设置的背景。
            backgroundBitmap = ComponentInitializer.getInstance().getSourceBitmap();
            if (backgroundBitmap == null) {
                // With no source bitmap no matting is possible, so the sticker is shown over
                // whatever the view already holds.
                showPreview();
            } else {
                MattingTask mattingTask = new MattingTask(this, ComponentInitializer.getInstance().getLandmarks106(), backgroundBitmap, emoji.getCutoutBackground());
                mattingTask.setCallback(new MattingCallback() {
                    @Override
                    public void onResult(Bitmap cutoutBitmap, Bitmap cutoutMaskBitmap) {
                        // Both results are cached under the emoji, so reselecting it and
                        // generateGif can use them without matting again.
                        cutoutBitmaps.put(emoji, cutoutBitmap);
                        emojiView.setImage(cutoutBitmap);
                        // The last mask to arrive is stored in the shared field. generateGif uses
                        // the one kept for its emoji as the frame.
                        EmojiActivity.this.cutoutBitmap = cutoutMaskBitmap;
                        cutoutMaskBitmaps.put(emoji, cutoutMaskBitmap);
                        showPreview();
                    }
                });
                mattingTask.execute();
            }
        }
    }

    /**
     * Stores the selection for the current group and starts loading its sticker. currentEmoji is
     * dereferenced without a check, so callers must have set it to a non-null emoji.
     */
    private void showPreview() {
        selectedEmojiByGroup.put(currentGroupName, currentEmoji);
        String resPath = currentEmoji.getPath();
        int emojiType = currentEmoji.getType();
        if (!TextUtils.isEmpty(resPath)) {
            StatisticSender.recordEvent(200003, resPath);
            // User-DIY, LOCAL and NET emojis record only the first event; the DIY_APP type records
            // a second one as well.
            if (emojiType == EmojiVo.TYPE_DIY_APP) {
                StatisticSender.recordEvent(200019, resPath);
            }
            loadSticker(currentEmoji);
        }
    }

    public EmojiVo getCurrentEmoji() {

        return this.currentEmoji;
    }

    /**
     * Gives 0 when the edit text exists and holds only whitespace, and 1 otherwise, including when
     * the edit text is null. The result is also stored in textFlag.
     */
    public int getTextFlag() {
        if (!(emojiText == null) && TextUtils.isEmpty(emojiText.getText().toString().trim())) {
            textFlag = 0;
        } else {
            textFlag = 1;
        }
        return textFlag;
    }


    /**
     * Records eventId, then records keyEventId with a key built from the group name, a resource
     * path and the text flag. Nothing is recorded when either adapter or the emoji is null.
     * Example: group "cute", path "emojiStickers/cat", flag 1 gives "cute|emojiStickers/cat|1",
     * sent as "cute|cat|1".
     */
    public void logEvent(EmojiVo emojiVo, int eventId, int keyEventId, int textFlag, Object[] extra) {
        if (groupAdapter == null || childAdapter == null) {
            return;
        }
        if (emojiVo == null) {
            return;
        }
        StatisticSender.recordEvent(eventId);
        int groupPosition = groupAdapter.getSelectedPosition();
        int childPosition = childAdapter.getSelectedPosition();
        String resPath;
        if (currentGroupName.equals("diy")) {
            // In DIY mode the path is made relative to the DIY groups. NET emojis are logged by
            // description instead of their local path.
            resPath = EmojiPathUtils.toRelativePath(EmojiDataManager.getInstance().getDiyGroups(), emojiVo.getPath());
        } else {
            if (emojiVo.getType() == EmojiVo.TYPE_NET) {
                resPath = "sticker/" + emojiVo.getDescription();
            } else {
                resPath = emojiVo.getPath();
            }
        }

        // 文本推荐插桩
        String finalKey = buildLogKey(resPath, textFlag, groupPosition, childPosition, extra);
        String replaceKey = finalKey.replace("emojiStickers/", "");
        StatisticSender.recordEvent(keyEventId, replaceKey);

    }

    /**
     * A null path gives an empty key. Only flags 0 and 1 add a segment, so the -1 from
     * logSelection adds none. Example: group "cute", path "p", flag 0 and extra {"a", 2} give
     * "cute|p|0|a|2".
     */
    private String buildLogKey(String resPath, int textFlag, int groupPosition, int childPosition, Object[] extra) {
        if (resPath == null) {
            return "";
        }
        String result = "";
        if (extra != null) {
            for (Object s : extra) {
                result += "|" + s;
            }
        }
        String textFlagStr = "";
        switch (textFlag) {
            case 0:
                textFlagStr = "|0";
                break;
            case 1:
                textFlagStr = "|1";
                break;
        }
        return currentGroupName + "|" + resPath + textFlagStr + result;
    }

    /**
     * The null checks let callers run before initViews has found the buttons.
     */
    public void setButtonsEnabled(boolean enabled) {
        if (saveButton != null) {
            saveButton.setEnabled(enabled);
        }
        if (shareButton != null) {
            shareButton.setEnabled(enabled);
        }
    }

    /**
     * The data listener is registered before initData asks for a group refresh, so the
     * onGroupChanged that the refresh triggers is not missed.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.info(TAG + ".onCreate");
        setContentView(R.layout.activity_emoji);
        EmojiDataManager.getInstance().addListener(this);

        initViews();
        initData();
        // bindListeners must follow initData, since it attaches listeners to the adapters initData
        // creates; recommendAdapter is used without a null check.
        bindListeners();
        readCallerExtra();
    }


    /**
     * Stops item animations and detaches from the data and download managers, then closes open
     * dialogs and clears the sticker reader and loader caches.
     */
    @Override
    protected void onDestroy() {
        // The child adapter stays null when no groups loaded.
        if (childAdapter != null) {
            childAdapter.stopVisibleAnimations(childRecycler);
        }
        super.onDestroy();
        Logger.info(TAG + ".onDestroy");
        EmojiDataManager.getInstance().removeListener(this);

        DownloadManager.getInstance().removeListener(childAdapter);

        ProgressDialogHelper.getInstance().dismiss();

        dismissPreview();
        dismissAccessDialog();
        stickerReader.clearAll();
        stickerLoader.releaseCache();
        if (progressDialog != null) {
            progressDialog.hideLoading();
        }
    }

    /**
     * Stops preview rendering while the screen is not in front.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Logger.info(TAG + ".onPause");
        if (emojiView != null) {
            emojiView.stop();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.info(TAG + ".onResume");
        if (emojiView != null) {
            // The preview is not restarted while the DIY list is selected.
            if (!"diy".equals(currentGroupName)) {
                emojiView.start();
            }
        }
    }

    /**
     * Records where the screen was opened from; a missing caller extra is recorded as "other".
     */
    private void readCallerExtra() {
        Intent intent = getIntent();
        if (intent != null) {
            String caller = intent.getStringExtra("caller");
            if (caller == null) {
                caller = "other";
            }
            StatisticSender.recordEvent(200025, caller);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // From the DIY editor with no data, the DIY list is refreshed. When a built-in path is
        // returned, the matching index in emojis is selected through the group's child adapter.
        if (resultCode == RESULT_OK) {
            if (requestCode == DIYActivity.REQUEST_CODE) {

                if (data != null) {
                    if (data.hasExtra("extra_diy_built_in_res_path")) {
                        String resPath = data.getStringExtra("extra_diy_built_in_res_path");
                        Logger.info("resPath:" + resPath);
                        // Every matching item is selected in turn, so when several share the path
                        // the last one is selected.
                        for (int i = 0; i < emojis.size(); i++) {
                            EmojiVo myEmojiVo = emojis.get(i);
                            if (myEmojiVo != null) {
                                String path = myEmojiVo.getPath();
                                if (!TextUtils.isEmpty(path)) {
                                    if (path.equals(resPath)) {
                                        Logger.info("position:" + i);
                                        selectChild(childRecycler, childAdapter, i);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    refreshChildList();
                }
            }
            // Runs for any successful result, so the create button and DIY list match the DAO
            // after the editor returns.
            updateDiyVisibility();
        }

        // Runs for every result, including cancelled ones. With no DIY emojis the preview is
        // reset; otherwise rendering restarts after coming back.
        if (buildEmojiList().size() == 1) {
            if (currentEmoji != null && currentEmoji.getCutoutBackground() != null) {
                emojiView.setImage(backgroundBitmap);
            }
            resetPreview();

        } else {
            emojiView.start();
        }
    }

    /**
     * Stores the points and forwards them to the current filter, if one exists.
     */
    private void setPoints(PointF[] points) {
        this.points = points;
        if (stickerFilter != null) {
            stickerFilter.setLandmarks(this.points);
        }
    }

    /**
     * Share path. The GIF name is startTime, "_", the operation seed, the image name, "_", the res
     * name or md5, and the sanitized text. Example: 1000, seed 7, "face", "cat", "hi" give
     * "1000_7face_cathi". If that .gif already exists it is shown at once; otherwise it is encoded
     * first. currentEmoji and textSticker must be non-null.
     */
    public void saveGif() {
        String sTag = AppUtils.sanitizeName(textSticker.getText().toString().trim());
        String curResName = currentEmoji.getResName();
        String gifName = startTime + "_" + stickerView.getOperationSeed() + imageName + "_"
                + (curResName != null ? curResName : currentEmoji.getMd5()) + (sTag == null ? "" : sTag);
        String gifPath = StorageUtils.getExternalFilesDir(this, "tmp") + File.separator + gifName;
        if (FileUtils.fileExists(gifPath + ".gif")) {
            showResult(currentEmoji, gifPath + ".gif");
            updateDbIfNeeded(currentEmoji);
        } else {
            makeGif(currentEmoji, gifPath, true);
        }
    }

    /**
     * Save path. It needs at least 20 * 1024 * 1024 = 20,971,520 bytes of free storage; otherwise
     * a toast is shown and the buttons come back. The name is built as in saveGif. An existing
     * file is copied at once with the progress shown as complete; otherwise it is encoded without
     * the share preview.
     */
    public void saveGifWithDialog() {
        long availableBytes = StorageUtils.getAvailableStorage();
        if (availableBytes < 20 * 1024 * 1024) {
            ProgressDialogHelper.getInstance().showToast(this, getString(R.string.storage_space_not_enough), Gravity.CENTER);
            setButtonsEnabled(true);
        } else {
            String sTag = AppUtils.sanitizeName(textSticker.getText().toString().trim());
            String curResName = currentEmoji.getResName();
            String gifName = startTime + "_" + stickerView.getOperationSeed() + imageName + "_"
                    + (curResName != null ? curResName : currentEmoji.getMd5()) + (sTag == null ? "" : sTag);
            String gifPath = StorageUtils.getExternalFilesDir(this, "tmp") + File.separator + gifName;
            if (FileUtils.fileExists(gifPath + ".gif")) {
                // The dialog is created once and kept, and its dismissal turns the buttons back
                // on. copyGifToGallery hides it and sets it to null three seconds later.
                if (progressDialog == null) {
                    progressDialog = new GifProgressDialog(this);
                    progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            setButtonsEnabled(true);
                        }
                    });
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.showLoading();
                    progressDialog.onSaveResult(100);
                }
                copyGifToGallery(gifPath + ".gif", this);
                updateDbIfNeeded(currentEmoji);
            } else {
                makeGif(currentEmoji, gifPath, false);
            }
        }
    }

    /**
     * Only user-made DIY emojis are touched. If the DAO finds the row for the split part paths it
     * is touched, and the saved child position is reset to 0.
     */
    private void updateDbIfNeeded(EmojiVo emojiVo) {
        String resPath = emojiVo.getPath();
        if (emojiVo.getType() == EmojiVo.TYPE_DIY_USER) {
            List<String> filePathList = DiyComposePartsManager.split(resPath);
            if (emojiDao.findByResPathList(filePathList) != null) {
                Logger.verbose("开始更新位置");
                emojiDao.touch(filePathList);
                PreferenceHelper.putInt(this, "key_last_selected_emoji_child_position", 0);
                buildEmojiList();
            }
        }
    }

    private void showResult(EmojiVo emojiVo, final String gifPath) {
        // Returns only when the activity is both destroyed and finishing.
        if (isDestroyed() && isFinishing()) {
            return;
        }
        StatisticSender.recordEvent(100010);
        // A new preview dialog is made for each result. Dismissing it turns save and share back
        // on, clears Glide's memory cache and restarts the preview, which is stopped while the
        // dialog is shown.
        previewDialog = new ShareDialog(this);
        previewDialog.setFilePath(gifPath);
        if (emojiVo != null) {
            previewDialog.setEmoji(emojiVo);
        }
        previewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                //是否能点击保存和分享
                setButtonsEnabled(true);
                com.bumptech.glide.Glide.get(BMojiApp.getInstance()).clearMemory();
                emojiView.start();
            }
        });
        previewDialog.show();
        emojiView.stop();
    }

    private void dismissPreview() {
        if (previewDialog != null && previewDialog.isShowing()) {
            previewDialog.dismiss();
        }
    }


    /**
     * Asks before continuing a save or share. Agreeing writes the access row and continues with
     * the action isCopy names; closing only turns the buttons back on. The dialog cannot be
     * cancelled, so one of those two buttons must end it.
     */
    private void showAccessDialog(final boolean isCopy) {
        if (isDestroyed() && isFinishing()) {
            return;
        }
        accessDialog = new AgreeDialog(this);
        accessDialog.setConfirmListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored gif_path is the absolute path of the same external directory that
                // copyGifToGallery fills.
                File pictureHaHaMoji = StorageUtils.getExternalDir(EmojiActivity.this, "HAHAmoji");
                ContentValues values = new ContentValues();
                Uri uri = Uri.parse("content://com.rennemex.bmoji.provider/gif");
                values.put("package_name", "com.simejikeyboard");
                values.put("gif_path", pictureHaHaMoji.getAbsolutePath());
                values.put("is_agree", 1);
                values.put("has_gifx", 1);
                // Granting access records a row that names the keyboard package, the HAHAmoji
                // directory and the agreed state, and then continues with the action the user
                // first chose.
                // package_name is the table's key: a row that is not yet agreed gives way to this one.
                EmojiActivity.this.getContentResolver().delete(uri, " package_name = ? ", new String[]{"com.simejikeyboard"});
                Uri newUri = EmojiActivity.this.getContentResolver().insert(uri, values);
                Logger.info("newUri:" + newUri);
                if (isCopy) {
                    saveGifWithDialog();
                } else {
                    saveGif();
                }

            }
        });
        accessDialog.setCloseListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setButtonsEnabled(true);
            }
        });
        accessDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                emojiView.start();
            }
        });
        accessDialog.setCancelable(false);
        accessDialog.show();
        emojiView.stop();
        //防止提醒弹窗的频繁出现
        PreferenceHelper.putBoolean(this, "key_is_agree_access_dialog_show", false);
        // The show counter starts from 3 when unset and goes down by one per showing, stopping at
        // 0. Example: first showing stores 2, the third stores 0, and later showings leave it at
        // 0.
        int showCount = PreferenceHelper.getInt(this, "key_count_agree_access_dialog_show", 3);
        if (showCount > 0) {
            showCount--;
            PreferenceHelper.putInt(this, "key_count_agree_access_dialog_show", showCount);
        }
        StatisticSender.recordEvent(100033);
    }

    private void dismissAccessDialog() {
        if (accessDialog != null && accessDialog.isShowing()) {
            accessDialog.dismiss();
        }
    }

    /**
     * Passes -1 as the text flag, so the logged key has no text segment.
     */
    private void logSelection() {
        logEvent(currentEmoji, 100041, 200026, -1, null);
    }

    /**
     * Turns on save and share, logs the selection and drops the previous package read. LOCAL and
     * NET emojis load one package through the reader; DIY emojis load their split parts through
     * the loader. A result is applied only if its listener is still the latest one and the emoji
     * is still current.
     */
    private void loadSticker(final EmojiVo emojiVo) {
        if (emojiVo != null) {
            setButtonsEnabled(true);
            logSelection();
            if (stickerReadCallback != null) {
                stickerReader.cancelRead(stickerReadCallback);
            }
            if (emojiVo.getType() == EmojiVo.TYPE_LOCAL || emojiVo.getType() == EmojiVo.TYPE_NET) {
                StickerPackageReader.ReadListener readListener = new StickerPackageReader.ReadListener() {
                    @Override
                    public void onPackageLoaded(StickerPackage stickerPackage) {
                        // Example: select A, then B before A loads. A's listener no longer equals
                        // stickerReadCallback, so A's package is dropped and cannot replace B's
                        // filter.
                        if (this.equals(stickerReadCallback) && currentEmoji.equals(emojiVo)) {
                            applySticker(stickerPackage);
                        }
                    }

                    @Override
                    public void onError(int error) {
                        Logger.warning(TAG, "readStickerPackageAsync error code" + error);
                    }
                };
                stickerReader.readPackageAsync(emojiVo.getPath(), emojiVo.getType() == EmojiVo.TYPE_LOCAL, readListener);
                stickerReadCallback = readListener;
            } else if (emojiVo.getType() == EmojiVo.TYPE_DIY_USER || emojiVo.getType() == EmojiVo.TYPE_DIY_APP) {
                if (stickerLoadCallback != null){
                    stickerLoader.cancelLoad(stickerLoadCallback);
                }
                PackageListener packageListener = new PackageListener() {
                    @Override
                    public void onPackageLoaded(StickerPackage stickerPackage) {
                        if (this.equals(stickerLoadCallback) && currentEmoji.equals(emojiVo)) {
                            applySticker(stickerPackage);
                        }
                    }

                    @Override
                    public void onError(int error) {

                    }
                };
                // The DIY path holds several part paths; split turns it into the list the loader
                // combines into one package.
                stickerLoader.loadPackages(DiyComposePartsManager.split(emojiVo.getPath()), packageListener);
                stickerLoadCallback = packageListener;
            }
        }
    }

    /**
     * Each applied package gets a new filter built with the current face points. Installing it
     * restarts rendering.
     */
    private void applySticker(StickerPackage stickerPackage) {
        stickerFilter = new StickerFilterGroup(stickerPackage, points, true);
        emojiView.setStickerFilter(stickerFilter);
        emojiView.start();
    }

    /**
     * Loads the package again for encoding, apart from the preview's load; these listeners are not
     * stored, so loadSticker does not cancel them. For DIY emojis the GIF is made only if the
     * emoji is still current. Load errors turn the buttons back on.
     */
    private void makeGif(final EmojiVo emojiVo, final String gifPath, final boolean showResult) {
        if (emojiVo.getType() == EmojiVo.TYPE_LOCAL || emojiVo.getType() == EmojiVo.TYPE_NET) {
            StickerPackageReader.ReadListener readListener = new StickerPackageReader.ReadListener() {
                @Override
                public void onPackageLoaded(StickerPackage stickerPackage) {
                    generateGif(stickerPackage, showResult, emojiVo, gifPath);
                }

                @Override
                public void onError(int error) {
                    Logger.error(TAG, "create local emoji gif onError:" + error);
                    setButtonsEnabled(true);
                }
            };
            stickerReader.readPackageAsync(emojiVo.getPath(), emojiVo.getType() == EmojiVo.TYPE_LOCAL, readListener);
        } else if (emojiVo.getType() == EmojiVo.TYPE_DIY_USER || emojiVo.getType() == EmojiVo.TYPE_DIY_APP) {
            PackageListener packageListener = new PackageListener() {
                @Override
                public void onPackageLoaded(StickerPackage stickerPackage) {
                    if (currentEmoji.equals(emojiVo)) {
                        generateGif(stickerPackage, showResult, emojiVo, gifPath);
                    }
                }

                @Override
                public void onError(int error) {
                    Logger.error(TAG, "create recommendDiy emoji gif onError:" + error);
                    setButtonsEnabled(true);
                }
            };
            stickerLoader.loadPackages(DiyComposePartsManager.split(emojiVo.getPath()), packageListener);
        }
    }

    /**
     * Encodes one GIF. It needs a usable previewBitmap; otherwise it only turns the buttons back
     * on. The frame is the preview bitmap, or the emoji's matting mask when it has a cutout and
     * matting has finished. A watermark and, when text exists, a tinted text layer are added.
     * Progress goes to ProgressDialogHelper for share and to GifProgressDialog for save.
     */
    private void generateGif(StickerPackage stickerPackage, final boolean showResult, final EmojiVo emojiVo, final String gifPath) {
        StickerFilterGroup stickerFilter = new StickerFilterGroup(stickerPackage, points, true, true);
        if (previewBitmap != null && !previewBitmap.isRecycled()) {
            int emojiType = emojiVo.getType();
            String resName = emojiVo.getResName();
            if (emojiType != EmojiVo.TYPE_LOCAL && emojiType != EmojiVo.TYPE_DIY_APP) {
                if (emojiType == EmojiVo.TYPE_NET) {
                    String thumbPath = emojiVo.getPath() + File.separator + "icon.png";
                    if (BitmapFactory.decodeFile(thumbPath) == null) {
                        BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher);
                    }
                } else {
                    BitmapFactory.decodeFile(resName);
                }
            } else {
                int id = ResourceUtils.getResourceId(EmojiActivity.this, "drawable", resName);
                BitmapFactory.decodeResource(getResources(), id);
            }

            // decodeBitmap keeps the watermark at its file's pixel size, not scaled for the screen
            // density.
            Bitmap watermark = decodeBitmap(getResources(), R.drawable.ic_watermask);
            stickerPackage.setWatermark(ViewUtils.scaleBitmap(watermark, 1f, 5, 360 - watermark.getHeight() - 3, 360, 360));
            Bitmap textBitmap = null;
            if (!TextUtils.isEmpty(textSticker.getText().trim())) {
                // The text layer is the sticker view's bitmap scaled to 240 by 240. It is made
                // only when the sticker's trimmed text is not empty.
                textBitmap = BitmapUtils.scaleBitmap(stickerView.getBitmap(), 240, 240);
                //这里需要上个色，然后用SRC_IN
                if (textBitmap != null) {
                    Canvas canvas = new Canvas(textBitmap);
                    Paint paint = BitmapUtils.createPaint();
                    paint.setColor(textColor);
                    // With SRC_IN the filled rectangle shows only where the text bitmap already
                    // has alpha, so the glyphs take textColor and transparent areas stay
                    // transparent.
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                    canvas.drawRect(0, 0, textBitmap.getWidth(), textBitmap.getHeight(), paint);
                }
            }
            Bitmap frameBitmap = previewBitmap;
            // Emojis that have a cutout background use their own matting mask as the frame instead
            // of the preview bitmap, once matting has given one.
            if (emojiVo.getCutoutBackground() != null && cutoutMaskBitmaps.get(emojiVo) != null) {
                frameBitmap = cutoutMaskBitmaps.get(emojiVo);
            }

            final GifMaker gifMaker = new GifMaker(stickerFilter, frameBitmap, textBitmap);
            // The frame count is refreshed before encoding starts; onFinished later reads it for
            // its timing log.
            gifMaker.refreshFrameCount();
            if (showResult) {
                // Cancelling the share progress turns the buttons back on, stops and releases the
                // maker, and restarts the preview.
                ProgressDialogHelper.getInstance().setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        StatisticSender.recordEvent(100054);
                        setButtonsEnabled(true);
                        gifMaker.cancel();
                        gifMaker.release();
                        emojiView.start();
                    }
                });
                ProgressDialogHelper.getInstance().showDialog(this);
            } else {
                if (progressDialog == null) {
                    progressDialog = new GifProgressDialog(this);
                    progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            setButtonsEnabled(true);
                        }
                    });
                }
                if (!progressDialog.isShowing()) {
                    progressDialog.showLoading();
                }
                // On the save path the buttons come back through the dialog's dismiss listener set
                // above, so this cancel handler only stops the maker and restarts the preview.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        StatisticSender.recordEvent(100054);
                        gifMaker.cancel();
                        gifMaker.release();
                        emojiView.start();
                    }
                });
            }
            // The preview stops for the whole encode. Cancel, error and the result dialogs start
            // it again.
            emojiView.stop();
            final long start = System.currentTimeMillis();
            Logger.debug(TAG, "makeGif begin:" + start);
            gifMaker.makeGif(gifPath, new GifMaker.GifCallback() {
                @Override
                public void onFinished(final String path) {
                    long end = System.currentTimeMillis();
                    Logger.debug(TAG, "makeGif end:" + end + ", total frames:" + gifMaker.getFrameCount() + ", total time:" + (end - start) + ", average frame time:" + (end - start) / gifMaker.getFrameCount());
                    Logger.debug(TAG, emojiVo.getResName() + ",makeGif save path:" + path);
                    // Share shows the result dialog; save marks progress complete and copies into
                    // the gallery folders. UI changes are posted with runOnUiThread.
                    if (showResult) {
                        ProgressDialogHelper.getInstance().dismiss();
                        EmojiActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showResult(emojiVo, path);
                            }
                        });
                    } else {
                        EmojiActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (progressDialog != null) {
                                    progressDialog.onSaveResult(100);
                                }
                            }
                        });
                        copyGifToGallery(path, EmojiActivity.this);
                    }
                    // The DB row is touched for currentEmoji as it is when encoding ends, which
                    // can differ from emojiVo if the selection changed meanwhile.
                    updateDbIfNeeded(currentEmoji);
                    gifMaker.release();
                }

                @Override
                public void onError(int error, String errorMessage) {
                    // Each failure path turns the buttons back on and restarts the preview. Share
                    // closes its progress dialog; save hides its loading view.
                    StatisticSender.recordEvent(100055);
                    if (showResult) {
                        ProgressDialogHelper.getInstance().dismiss();
                    } else {
                        if (progressDialog != null) {
                            EmojiActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    progressDialog.hideLoading();
                                }
                            });
                        }
                    }
                    EmojiActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setButtonsEnabled(true);
                        }
                    });
                    emojiView.start();
                    Logger.error(TAG, emojiVo.getResName() + ",makeGif errorcde:" + error);
                }
            });
        } else {
            setButtonsEnabled(true);
        }
    }

    /**
     * Opening the raw resource fills value with the resource's density. Setting that as the target
     * density gives a scale factor of 1, so the bitmap keeps the file's pixel size.
     */
    private Bitmap decodeBitmap(Resources r, int resId) {
        final TypedValue value = new TypedValue();
        r.openRawResource(resId, value);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inTargetDensity = value.density;
        return BitmapFactory.decodeResource(r, resId, opts);
    }

    /**
     * Copies the GIF into two external folders: one with "x" added to the name, so "a.gif" becomes
     * "a.gifx", and one with the plain name, which is media-scanned. Three seconds later the save
     * dialog is hidden and set to null and the preview restarts. Save statistics are then recorded
     * by emoji type.
     */
    private void copyGifToGallery(String srcPath, Context context) {
        File gifTmpFile = new File(srcPath);
        String destFileName = gifTmpFile.getName();
        String destFilePathX = StorageUtils.getExternalDir(this, "HAHAmoji") + File.separator + destFileName + "x";
        Logger.info("保存gif的路径:" + destFilePathX);
        FileUtils.copyFile(gifTmpFile, new File(destFilePathX));
        String destFilePath = StorageUtils.getExternalDir(this, "HAHAmojiGif") + File.separator + destFileName;
        Logger.info("保存gif的路径:" + destFilePath);
        File destFile = new File(destFilePath);
        final String parentFile = destFile.getParent();
        File f = new File(parentFile);
        // Only the folder for the plain copy is created here.
        if (!f.exists()) {
            f.mkdirs();
        }
        FileUtils.copyFile(gifTmpFile, destFile);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (EmojiActivity.this.progressDialog != null) {
                    progressDialog.hideLoading();
                    progressDialog = null;
                }
                emojiView.start();
            }
        }, 3000);

        AppUtils.scanFile(context, destFilePath);
        if (currentEmoji != null) {
            int type = currentEmoji.getType();
            String emojiPath = currentEmoji.getPath();
            if (type == EmojiVo.TYPE_LOCAL) {
                StatisticSender.recordEvent(200004, emojiPath);
            } else if (type == EmojiVo.TYPE_DIY_USER) {
                // For user DIY emojis each part path is recorded on its own, and then the combined
                // path.
                List<String> filePathList = DiyComposePartsManager.split(emojiPath);
                for (String e : filePathList) {
                    Logger.info("每个部位的保存名称:" + e);
                    StatisticSender.recordEvent(200013, e);
                }
                StatisticSender.recordEvent(200018, emojiPath);
                Logger.info("表情组合种类保存名称:" + emojiPath);
            } else {
                StatisticSender.recordEvent(200021, emojiPath);
            }
        }
    }


    /**
     * Closes the screen when the image path extra is missing or empty.
     */
    private void readIntent() {
        Intent intent = getIntent();
        imagePath = intent.getStringExtra("extra_key_image_path");
        if (TextUtils.isEmpty(imagePath)) {
            finish();
        }
    }

    /**
     * Finds the item equal to emojiVo: the same type and, for NET items, the same md5, otherwise
     * the same res name. Returns 0 when nothing matches, so callers cannot tell "not found" from
     * the first item.
     */
    private int indexOfEmoji(EmojiVo emojiVo, List<EmojiVo> emojis) {
        for (int i = 0; i < emojis.size(); i++) {
            EmojiVo e = emojis.get(i);
            if (e.getType() == emojiVo.getType()) {
                if (e.getType() != EmojiVo.TYPE_NET && e.getResName().equals(emojiVo.getResName())) {
                    return i;
                }
                if (e.getType() == EmojiVo.TYPE_NET) {
                    if (e.getMd5().equals(emojiVo.getMd5())) {
                        return i;
                    }
                }
            }
        }
        return 0;
    }

    /**
     * Detects the keyboard from how much of the root view the visible frame leaves out. A gap of
     * at most 100dp counts as closed. The listener stays registered, so the closed branch runs
     * again on every layout pass while the keyboard is hidden.
     */
    private void observeKeyboard() {
        final View contentView = getWindow().getDecorView().findViewById(android.R.id.content);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                contentView.getWindowVisibleDisplayFrame(r);
                int screenHeight = contentView.getRootView().getHeight();
                int h = screenHeight - r.height();
                // Example: root 1920px, visible 1100px gives h = 820. At 3px per dp the limit is
                // 300px, so the keyboard counts as open.
                if (h <= DisplayUtils.dpToPx(EmojiActivity.this, 100.0F)) {
                    userInputLayout.setVisibility(View.INVISIBLE);
                    // Copies the font, text, bounds and colour into the sticker. The sticker is
                    // added only for non-blank text and only when it has no content yet, so it is
                    // not added twice.
                    if (textSticker != null) {
                        Rect rect = new Rect();
                        emojiText.getDrawingRect(rect);
                        textSticker.setFontStyle(fontStyle);
                        textSticker.setText(emojiText.getText().toString());
                        textSticker.setBounds(rect);
                        textSticker.refresh();
                        textSticker.setTextColor(textColor);
                        if (!(emojiText.getText().toString().trim().length() == 0)) {
                            if (!textSticker.hasContent()) {
                                stickerView.addSticker(textSticker, 1);
                            }
                        }
                        stickerView.invalidate();
                    }
                    // Blank text shows the text button again and removes the sticker from the
                    // view.
                    if (emojiText.getText().toString().trim().length() == 0) {
                        textInputImage.setVisibility(View.VISIBLE);
                        emojiText.getText().clear();
                        stickerView.removeSticker(textSticker);
                    }
                    emojiText.clearFocus();
                    emojiText.setCursorVisible(false);

                } else {
                    RelativeLayout.LayoutParams params;
                    params = (RelativeLayout.LayoutParams) colorRecycler.getLayoutParams();
                    // Places the colour list 50dp above the keyboard's top and the font group 18dp
                    // above the colour list. Example: screen 1920, h 820, 50dp = 150px gives a top
                    // margin of 950.
                    int totalHeight = DisplayUtils.getScreenHeight() - h - DisplayUtils.dpToPx(EmojiActivity.this, 50.0F);
                    params.topMargin = totalHeight;
                    colorRecycler.setLayoutParams(params);

                    RelativeLayout.LayoutParams paramsGroup;
                    paramsGroup = (RelativeLayout.LayoutParams) fontRadioGroup.getLayoutParams();
                    paramsGroup.topMargin = totalHeight - fontRadioGroup.getHeight() - DisplayUtils.dpToPx(EmojiActivity.this, 18.0F);
                    fontRadioGroup.setLayoutParams(paramsGroup);
                    colorRecycler.setVisibility(View.VISIBLE);
                    fontRadioGroup.setVisibility(View.VISIBLE);
                    userInputLayout.setVisibility(View.VISIBLE);
                    emojiText.setVisibility(View.VISIBLE);
                    emojiText.setCursorVisible(true);
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // When the rating dialog is shown, back returns false without calling super, so the
            // activity stays open.
            if (FeedbackGuide.getInstance().maybeShowRatingDialog(EmojiActivity.this)) {
                return false;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows the DIY list when the DAO has items and the create button when it has none, never
     * both.
     */
    private void updateDiyVisibility() {
        if (emojiDao.loadAllEmojis().size() > 0) {
            createDiyEmoji.setVisibility(View.INVISIBLE);
            recommendRecycler.setVisibility(View.VISIBLE);
        } else {
            createDiyEmoji.setVisibility(View.VISIBLE);
            recommendRecycler.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Asks before deleting a DIY item. One manufacturer on API 22 or higher gets a different
     * dialog theme. Confirming deletes by path with a new DAO and, if the deleted position is the
     * child selection and not 1, moves pendingChildPosition back by one; then it refreshes
     * visibility and the DIY list.
     */
    private void confirmDelete(final int position, final String resPath) {
        if (isDestroyed() && isFinishing()) {
            return;
        }
        int theme = android.R.style.Theme_DeviceDefault_Light_Dialog;
        if ("smartisan".equalsIgnoreCase(Build.MANUFACTURER) && Build.VERSION.SDK_INT >= 22) {
            theme = android.R.style.Theme_DeviceDefault_Dialog_Alert;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this,
                theme);
        builder.setMessage(R.string.delete_diy_item_msg)
                .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DiyComposePartsManager emojiDao = new DiyComposePartsManager(BMojiApp.getInstance());
                        emojiDao.delete(resPath);
                        if (position == childAdapter.getSelectedPosition() && position != 1) {
                            pendingChildPosition = position - 1;
                        }
                        updateDiyVisibility();
                        refreshChildList();
                        if (!(isDestroyed() && isFinishing())) {
                            dialog.dismiss();
                        }
                        StatisticSender.recordEvent(100057);

                    }
                }).setNegativeButton(R.string.common_no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (!(isDestroyed() && isFinishing())) {
                    dialog.dismiss();
                }
            }
        });
        AlertDialog dlg = builder.create();
        dlg.show();
        Window window = dlg.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = Gravity.CENTER;
            // The dialog is as wide as the screen minus the margin dimension on both sides.
            int width = DisplayUtils.getScreenWidth() - (int) getResources().getDimension(R.dimen.reco_fail_dialog_margin) * 2;
            lp.width = width;
            window.setAttributes(lp);
        }
    }

    @Override
    public void onItemLongClick(RecyclerView.Adapter a, View view, int position) {
        if (position >= 0 && a instanceof ChildEmojiAdapter) {
            ChildEmojiAdapter adapter = (ChildEmojiAdapter) a;
            // Item 0 is the add tile and cannot be deleted; positions past the end are ignored.
            if (position != 0 && position < adapter.getItemCount()) {
                StatisticSender.recordEvent(100056);
                EmojiVo emojiVo = adapter.getItem(position);
                String emojiPath = emojiVo.getPath();
                confirmDelete(position, emojiPath);
            }
        }
    }

    /**
     * The DIY icon is one group cell wide, and the group list shows at most four cells. Example:
     * item width 90 with 3 groups gives 270, with 6 groups gives 360.
     */
    private void layoutSizes() {
        if (groupAdapter == null) {
            return;
        }
        diyIcon.getLayoutParams().width = groupAdapter.getItemWidth();
        if (groupAdapter.getItemCount() < 4) {
            groupRecycler.getLayoutParams().width = groupAdapter.getItemWidth() * groupAdapter.getItemCount();
        } else {
            groupRecycler.getLayoutParams().width = groupAdapter.getItemWidth() * 4;
        }

    }

    @Override
    public void onDataChanged() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The groups field is updated even when there is no adapter to refresh.
                groups = EmojiDataManager.getInstance().getMergedEmojiGroups();

                if (groupAdapter == null) {
                    return;
                }
                groupAdapter.setGroups(groups);
                layoutSizes();
            }
        });
    }

    @Override
    public void onGroupChanged(final GroupVo group) {
        // Only changes to the group now shown are applied. The check runs before posting, and
        // currentEmoji and the selection are left as they are.
        if (currentGroupName == null) {
            return;
        }
        String groupName = group.getGroupName();
        if (!currentGroupName.equals(groupName)) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                emojis = EmojiDataManager.getInstance().getEmojis(group);
                if (childAdapter != null) {
                    childAdapter.setEmojis(emojis);
                }
            }
        });
    }
}
