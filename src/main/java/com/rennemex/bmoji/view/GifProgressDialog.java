/*
 * Shows a save progress dialog: a spinning loading image, a saving title and a label cycling one
 * to three dots, which a result of 100 turns into a check mark, a success title and a bottom panel
 * that opens MyEmojiActivity. A Timer thread runs DotsTimerTask, which posts each dot index to
 * DotsHandler so the label changes on the handler's thread. showLoading starts the spinner and
 * dots, onSaveResult stops them, and hideLoading dismisses; both show and hide call resetViews.
 */
package com.rennemex.bmoji.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rennemex.bmoji.BMojiApp;
import com.rennemex.bmoji.R;
import com.rennemex.bmoji.activity.album.MyEmojiActivity;
import com.rennemex.bmoji.activity.gif.EmojiActivity;
import com.rennemex.bmoji.common.statistic.StatisticSender;
import com.rennemex.bmoji.entity.EmojiVo;

import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;

public class GifProgressDialog extends Dialog {

    private ImageView loadingImage;
    private ImageView checkImage;
    private TextView titleText;
    private TextView dotsText;
    private LinearLayout bottomPanel;

    private String savingText;
    private String successText;
    /**
     * Bound to the looper of the thread that builds the dialog, so the dialog must be built on the
     * main thread for the label to be changed there.
     */
    private DotsHandler dotsHandler;
    /**
     * The scheduled task or null; a cancelled TimerTask cannot be scheduled again, so showLoading
     * always creates a new one.
     */
    private DotsTimerTask dotsTask;
    private Timer timer;

    private Context context;

    /**
     * Written only by the Timer thread and kept across showings, so a new showing resumes the dots
     * where the last one stopped.
     */
    private int dotIndex; //当前显示的点数序号

    public GifProgressDialog(Context context) {
        this(context, R.style.RoundProgressDialog);
    }

    public GifProgressDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        initViews();
    }

    private void initViews() {
        setContentView(R.layout.layout_round_progress);
        setCancelable(true);
        setCanceledOnTouchOutside(false);
        loadingImage = (ImageView) findViewById(R.id.loading);
        //先从资源文件获取文字
        savingText = getContext().getResources().getString(R.string.save_ing);
        successText = getContext().getResources().getString(R.string.save_success);

        titleText = (TextView) findViewById(R.id.round_dialog_title);
        dotsText = (TextView) findViewById(R.id.round_dialog_loading);

        titleText.setText(savingText);
        checkImage = (ImageView) findViewById(R.id.check_ok_iv);

        bottomPanel = (LinearLayout)findViewById(R.id.save_gif_bottom_panel);

        //没完成前， 整个板子设灰色， 且不支持链接
        bottomPanel.setBackgroundResource(R.drawable.save_gif_gray);
        bottomPanel.setEnabled(false);

        // setOnClickListener also makes the panel clickable, but a disabled view does not perform
        // clicks, so the listener fires only after onSaveResult enables it.
        bottomPanel.setOnClickListener(onClickListener);

        timer = new Timer();
        dotsHandler = new DotsHandler(this);
    }

    //点击事件
    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With a context that is not an Activity the click records nothing and opens nothing.
            if (context instanceof Activity) {
                StatisticSender.recordEvent(100064);
                MyEmojiActivity.start((Activity) context);
            }
        }
    };

    /**
     * Starts the view's drawable when it is Animatable, then shows checkImage; the view must be an
     * ImageView or the cast throws.
     */
    private void animateCheck(View view) {
        Drawable drawable = ((ImageView) view).getDrawable();
        if (drawable instanceof Animatable) {
            ((Animatable) drawable).start();
        }
        checkImage.setVisibility(View.VISIBLE);
    }

    public void showLoading() {
        StatisticSender.recordEvent(100063);

        // onSaveResult cleared this image with setImageBitmap(null), so the spinner drawable is
        // set again before the rotation starts.
        loadingImage.setImageResource(R.drawable.ic_loading);
        loadingImage.startAnimation(AnimationUtils.loadAnimation(BMojiApp.getInstance()
                , R.anim.loading));
        resetViews();
        show();

        // 开始点的动画
        dotsText.setVisibility(View.VISIBLE);
        if (dotsTask != null) {
            dotsTask.cancel();
        }
        dotsTask = new DotsTimerTask();
        // First tick after 100 ms, then every 500 ms: from dotIndex 0 the label shows one dot at
        // 100 ms, two at 600 ms, three at 1100 ms and one again at 1600 ms.
        timer.schedule(dotsTask, 100, 500);
    }

    public void hideLoading() {
        loadingImage.clearAnimation();
        dismiss();
        resetViews();
    }

    private void resetViews() {

        checkImage.setVisibility(View.INVISIBLE);

        // 标题文字
        titleText.setText(savingText);

        // 三个点点
        dotsText.setVisibility(View.INVISIBLE);
        if (dotsTask != null) {
            dotsTask.cancel();
            dotsTask = null;
        }
    }


    public void onSaveResult(int result){
        // Any other result leaves the saving state in place.
        if (result == 100) {
            loadingImage.clearAnimation();
            loadingImage.setImageBitmap(null);
            animateCheck(checkImage);

            if (dotsTask != null) {
                dotsTask.cancel();
                dotsTask = null;
            }

            //保存成功以后，面板变黄，且可以点击
            bottomPanel.setEnabled(true);
            bottomPanel.setBackgroundResource(R.drawable.save_gif_yellow);
            titleText.setText(successText);

            dotsText.setVisibility(View.INVISIBLE);

            notifyActivity();
        }
    }

    private void notifyActivity() {
        // Only an EmojiActivity host gets the event logged, with its current emoji and text flag;
        // other contexts skip it.
        if (context instanceof EmojiActivity) {
            EmojiActivity emojiActivity = (EmojiActivity) context;
            EmojiVo currentEmoji = emojiActivity.getCurrentEmoji();
            emojiActivity.logEvent(currentEmoji, 100043,
                    200028, emojiActivity.getTextFlag(), null);
        }
    }

    private static class DotsHandler extends Handler{

        /**
         * Weak so a queued message does not keep the dialog alive; updates are skipped once it is
         * cleared.
         */
        WeakReference<GifProgressDialog> dialogWeakReference;

        DotsHandler(GifProgressDialog dialog) {
            dialogWeakReference = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            GifProgressDialog dialog = dialogWeakReference.get();
            switch (msg.what){
                case 0:
                    if (dialog != null) {
                        dialog.dotsText.setText(".");
                    }
                    break;
                case 1:
                    if (dialog != null) {
                        dialog.dotsText.setText("..");
                    }
                    break;
                case 2:
                    if (dialog != null) {
                        dialog.dotsText.setText("...");
                    }
                    break;
            }
        }
    }


    private class DotsTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer thread, so the label change is handed to dotsHandler rather than
            // made here.
            Message message = dotsHandler.obtainMessage();
            message.what = dotIndex;
            dotsHandler.sendMessage(message);
            ++dotIndex;
            if (dotIndex > 2) {
                dotIndex = 0;
            }
        }
    }
}
