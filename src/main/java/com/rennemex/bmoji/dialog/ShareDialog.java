/*
 * Previews the file to be shared, looping it in a VideoView for ".mp4" and showing an image
 * otherwise, beside a horizontal list of target apps from EmojiDataManager. Clicking an app
 * records statistic events that depend on the host activity and on the emoji's type. It then
 * either shares the file through ShareUtils and dismisses, or shows a toast when the package is
 * not installed. The context must be an Activity. setFilePath must be called before the dialog is
 * shown, because onCreate calls updatePreview, which reads filePath. setEmoji only needs to be
 * called before a click.
 */
package com.rennemex.bmoji.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.rennemex.bmoji.BMojiApp;
import com.rennemex.bmoji.R;
import com.rennemex.bmoji.activity.album.MyEmojiActivity;
import com.rennemex.bmoji.activity.gif.EmojiActivity;
import com.rennemex.bmoji.adapter.AppAdapter;
import com.rennemex.bmoji.common.statistic.StatisticSender;
import com.rennemex.bmoji.dao.DiyComposePartsManager;
import com.rennemex.bmoji.data.EmojiDataManager;
import com.rennemex.bmoji.entity.AppVo;
import com.rennemex.bmoji.entity.EmojiVo;
import com.rennemex.bmoji.listener.ItemClickListener;
import com.rennemex.bmoji.util.FeatureFlags;
import com.rennemex.bmoji.util.Logger;
import com.rennemex.bmoji.util.ProgressDialogHelper;
import com.rennemex.bmoji.utils.PackageUtils;
import com.rennemex.bmoji.utils.ShareUtils;
import com.rennemex.bmoji.view.GlideImageView;

import java.util.List;

/**
 * 选择分享的目标应用对话框
 */
public class ShareDialog extends Dialog {

    private TextView tipsText;
    private GlideImageView previewImage;
    private RecyclerView appList;
    private AppAdapter appAdapter;
    private VideoView videoView;

    private EmojiVo emoji;
    private List<AppVo> apps;
    private String filePath;

    private Activity activity;


    public ShareDialog(Context context) {
        super(context, R.style.DialogTheme);
        // The cast throws ClassCastException if the dialog is built from a context that is not an
        // Activity.
        activity = (Activity)context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_share);
        // Views and listeners are bound only while the host activity is alive. Otherwise the
        // layout is inflated but left unbound.
        if(!activity.isDestroyed() && !activity.isFinishing()) {
            initViews();
            setupAppList();
            setupItemClick();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops playback when the dialog leaves the window. videoView is null if initViews never
        // ran.
        if(videoView != null) {
            videoView.pause();
            videoView.stopPlayback();
        }
    }

    private void initViews() {
        getWindow().setWindowAnimations(R.style.dlg_enter_style);
        previewImage = (GlideImageView) findViewById(R.id.dialog_share_sdv);
        appList = (RecyclerView) findViewById(R.id.dialog_share_rv);
        tipsText = (TextView) findViewById(R.id.dialog_tips_tv);
        videoView = (VideoView) findViewById(R.id.video_play);
        // Puts the video surface above the dialog window so the video is actually visible.
        videoView.setZOrderOnTop(true);
    }

    private void setupAppList() {
        boolean tipsVisible = FeatureFlags.isTipsVisible();
        if (tipsVisible) {
            tipsText.setVisibility(View.VISIBLE);
        } else {
            tipsText.setVisibility(View.GONE);
        }

        updatePreview();
        appList.setHasFixedSize(true);
        // Lays out the app icons in a single horizontal row.
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        appList.setLayoutManager(layoutManager);
        apps = EmojiDataManager.getInstance().getAppList();
        appAdapter = new AppAdapter(getContext(), apps);
        appList.setAdapter(appAdapter);
    }

    /*
   更新预览图
    */
    private void updatePreview() {
        // The suffix check is case-sensitive, so "clip.MP4" falls through to the image branch.
        if(filePath.endsWith(".mp4")) {
            if(videoView != null) {
                videoView.setVideoPath(filePath);
                videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        videoView.start(); //循环播放
                    }
                });

                //准备就绪
                videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        videoView.start();
                    }
                });

                //播放失败
                videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Returning true marks the error as handled. VideoView then shows no error
                        // dialog and does not call the completion listener, so the loop does not
                        // restart.
                        return true;
                    }
                });

                // INVISIBLE keeps the image's layout space while the video plays; the image branch
                // uses GONE for the video instead.
                previewImage.setVisibility(View.INVISIBLE);
                videoView.setVisibility(View.VISIBLE);
            }
        } else {
            // When setFilePath runs before onCreate the views are still null, so nothing happens
            // here; onCreate's later call then applies the preview.
            if(previewImage != null && videoView != null) {
                previewImage.loadImage(filePath,true, ImageView.ScaleType.CENTER_CROP);
                videoView.setVisibility(View.GONE);
                previewImage.setVisibility(View.VISIBLE);
            }
        }
    }

    /*
   列表项点击监听
    */
    private void setupItemClick() {
        appAdapter.setItemClickListener(new ItemClickListener() {
            @Override
            public void onItemClick(RecyclerView.Adapter adapter, View convertView, int position) {
                AppVo app = appAdapter.getApp(position);
                String title = app.getAppName();
                String packageName = app.getPackageName();
                //统计选择分享渠道的
                if(activity instanceof EmojiActivity) {
                    EmojiActivity emojiActivity = (EmojiActivity) activity;
                    emojiActivity.logEvent(emoji, 100045, 200030, emojiActivity.getTextFlag(), new String[]{title});
                }
                else if(activity instanceof MyEmojiActivity) {
                    StatisticSender.recordEvent(200033, title);
                }
                // Recorded on every click with the app title, whatever the host activity is.
                StatisticSender.recordEvent(200002, title);
                // Without an emoji, none of the type-specific events are recorded.
                if(emoji != null) {
                    int type = emoji.getType();
                    String path = emoji.getPath();
                    Logger.debug("表情信息:" + emoji.toString());
                    if(type == 1) {
                        StatisticSender.recordEvent(200005, path);
                    } else if (type == 2) { //表情组合
                        // A type 2 path is split into its parts: one event is recorded per part,
                        // followed by one event for the whole path.
                        for(String partName : DiyComposePartsManager.split(path)) {
                            Logger.info("每个部位的分享名称:" + partName);
                            StatisticSender.recordEvent(200012, partName);
                        }
                        StatisticSender.recordEvent(200017, path);
                        Logger.info("表情组合种类分享名称:" + path);
                    } else {
                        StatisticSender.recordEvent(200020, path);
                    }
                }

                // "more" is always treated as shareable. For an uninstalled app the dialog stays
                // open so the user can pick another.
                if(!PackageUtils.isPackageInstalled(BMojiApp.instance, packageName) && !packageName.equals("more")) { //未安装
                    // The app title is substituted into the localized tip text.
                    String tips = String.format(activity.getString(R.string.not_install_app_tips), title);
                    ProgressDialogHelper.getInstance().showToast(activity, tips, Gravity.CENTER);
                } else {
                    ShareUtils.share(activity, packageName, filePath, "");
                    // The dialog is dismissed only after the share call has been made.
                    dismiss();
                }
            }
        });
    }

    /**
     * 设置分享文件路径并刷新预览
     */
    public void setFilePath(String imagePath) {
        // When the views already exist, the preview switches to the new file straight away.
        filePath = imagePath;
        updatePreview();
    }

    public void setEmoji(EmojiVo emoji) {
        // Read only when an app item is clicked.
        this.emoji = emoji;
    }

}
