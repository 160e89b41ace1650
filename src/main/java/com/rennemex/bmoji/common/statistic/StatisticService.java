/*
 * Does all statistic work on the IntentService worker thread, one intent at a time in arrival
 * order. Each action selects one task: record an event, import a batch, force an upload, save UU
 * or referrer data, rotate old files, or retry uploads when connectivity changes. checkConfig runs
 * first, so without a ReportSender config every non-null intent fails with a RuntimeException.
 */
package com.rennemex.bmoji.common.statistic;

import android.app.IntentService;
import android.content.Intent;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/**
 * IntentService used for statistic.
 */
public class StatisticService extends IntentService {

    public static final String TAG = StatisticService.class.getSimpleName();

    public StatisticService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null == intent) {
            return;
        }

        //make sure ReportSender is configured
        ReportSender.checkConfig();

        switch (intent.getAction()) {
            case "com.rennemex.bmoji.ACTION.WRITE_STATISTIC": {
                // A missing id reads as -1. Only ids above 0 are recorded, so 0 and missing ids
                // are dropped without sending anything.
                int statisticId = intent.getIntExtra("statistic_id", -1);
                String statisticExtra = intent.getStringExtra("statistic_extra");
                boolean ignoreTime = intent.getBooleanExtra("ignore_time", false);
                if (statisticId > 0) {
                    StatisticEventBuilder.recordAction(this, statisticId, statisticExtra, ignoreTime);
                    StatisticEventBuilder.sendActions(this, false);
                    UuUploader.uploadPending(this);
                }
            }
            break;
            case "com.rennemex.bmoji.ACTION.WRITE_BATCH_STATISTIC": {
                // The extra holds a JSON array of action objects in the same shape buildAction
                // produces.
                String statisticBatchJSONString = intent.getStringExtra("statistic_extra");
                StatisticEventBuilder.importActions(this, statisticBatchJSONString);
                StatisticEventBuilder.sendActions(this, false);
                UuUploader.uploadPending(this);
            }
            break;
            case "com.rennemex.bmoji.SEND_ACTION_STATISTIC": {
                // Passing true archives the current file no matter how long ago the last upload
                // was.
                StatisticEventBuilder.sendActions(this, true);
            }
            break;
            case "com.rennemex.bmoji.SEND_UU_STATISTIC": {
                String uuLog = intent.getStringExtra("statistic_extra");
                ReportSender.setUuExtra(this, uuLog);
                UuUploader.uploadWithExtra(this, uuLog);
            }
            break;
            case "com.rennemex.bmoji.SAVE_APPSFLYER_REFERRER": {
                //Appsflyer
                String af_referrer = intent.getStringExtra("extra_referrer");
                String af_campaign = intent.getStringExtra("extra_campaign");
                // When both values are empty nothing is saved. Each non-empty value is saved on
                // its own, so an empty campaign keeps the one stored before.
                if (TextUtils.isEmpty(af_referrer) && TextUtils.isEmpty(af_campaign)) {
                    break;
                }
                //setAppsflyerReferrer
                if (!(TextUtils.isEmpty(af_referrer))) {
                    ReportSender.setAppsflyerReferrer(this, af_referrer);
                }
                //setAppsflyerCampaign
                if (!(TextUtils.isEmpty(af_campaign))) {
                    ReportSender.setAppsflyerCampaign(this, af_campaign);
                }
            }
            break;
            case "com.rennemex.bmoji.INSTALL_REFERRER": {
                String referrer = null;
                SimpleDateFormat format = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss", Locale.US);
                format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
                referrer = intent.getStringExtra("referrer");
                // A missing or empty referrer is stored as "unknown", the same value getReferrer
                // returns when nothing was stored.
                referrer = TextUtils.isEmpty(referrer) ? "unknown" : referrer;
                ReportSender.setReferrer(this, referrer);
                UuUploader.uploadPending(this);
            }
            break;
            case "com.rennemex.bmoji.APP_UPDATE": {
                StatisticEventBuilder.rotateOldFiles(this);
            }
            break;
            case "com.rennemex.bmoji.CONNECTIVITY_CHANGE": {
                // Connectivity changes retry uploads left pending after earlier failures.
                StatisticEventBuilder.sendActions(this, false);
                UuUploader.uploadPending(this);
            }
            break;
            default:
                break;
        }
    }
}
