/*
 * Shows a dialog with a confirm text and a close icon. Each click runs the optional caller
 * listener, dismisses the dialog and records a statistic event. A close also updates a persisted
 * close counter and records one extra event on a particular close. Listeners are read only at
 * click time, so they can be set before or after the dialog is shown.
 */
package com.rennemex.bmoji.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.bmoji.R;
import com.rennemex.bmoji.common.prefs.PreferenceHelper;
import com.rennemex.bmoji.common.statistic.StatisticSender;

public class AgreeDialog extends Dialog {

    private TextView confirmText;
    private ImageView closeButton;

    private View.OnClickListener confirmListener;
    private View.OnClickListener closeListener;

    public AgreeDialog(Context context) {
        super(context, R.style.DialogTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_agree);
        initViews();
        bindListeners();
    }

    private void initViews() {
        // The window exists only after the dialog is created, so the animation is set here rather
        // than in the constructor.
        getWindow().setWindowAnimations(R.style.dlg_enter_style);
        confirmText = (TextView) findViewById(R.id.agree_sure_tv);
        closeButton = (ImageView) findViewById(R.id.agree_close_iv);
    }

    private void bindListeners() {
        confirmText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no listener set, a click simply dismisses the dialog and records the event.
                if (confirmListener != null) {
                    confirmListener.onClick(view);
                }
                dismiss();
                StatisticSender.recordEvent(100034);
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (closeListener != null) {
                    closeListener.onClick(view);
                }
                dismiss();
                StatisticSender.recordEvent(100035);
                // The counter defaults to 1. The first close reads 1 and stores 2, and the second
                // reads 2 and stores 3. The third reads 3, records the extra event and stores 4,
                // so that event fires only once.
                int count = PreferenceHelper.getInt(getContext(), "key_count_agree_access_dialog_close", 1);
                if(count == 3) {
                    StatisticSender.recordEvent(100036);
                }
                // Pre-increment stores count plus one, which the next close will read.
                PreferenceHelper.putInt(getContext(), "key_count_agree_access_dialog_close", ++count);
            }
        });
    }

    public void setConfirmListener(View.OnClickListener confirmListener) {
        this.confirmListener = confirmListener;
    }

    public void setCloseListener(View.OnClickListener closeListener) {
        this.closeListener = closeListener;
    }
}
