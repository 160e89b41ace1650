/*
 * Builds a JSON report from device properties, the shared ReportSender settings, referrer values
 * and an optional extra string, Base64-encodes it and posts it to settings.uploadUrl. The work
 * runs as a task on the executor from the ReportSender config rather than on the caller's thread.
 * uploadPending uploads only when ReportSender holds a non-empty stored extra. A successful post
 * clears that stored value; a failed post leaves it in place, so a later uploadPending sends it
 * again.
 */
package com.rennemex.bmoji.common.statistic;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.rennemex.bmoji.common.http.HttpClient;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class UuUploader {

	public static void uploadPending(Context ctx) {
		String extra = ReportSender.getUuExtra(ctx);
		if (!TextUtils.isEmpty(extra)) {
			uploadWithExtra(ctx, extra);
		}
	}

	public static void uploadWithExtra(final Context ctx, final String extra) {
		// Runs before ReportSender.config is dereferenced, both here and inside the task.
		ReportSender.checkConfig();
		ReportSender.config.executor.execute(new Runnable() {
			@Override
			public void run() {
				postUuInfo(ctx, extra);
			}
		});
	}

	private static void postUuInfo(final Context context, final String extra) {
		StatisticSettings settings = ReportSender.config;
		JSONObject json = new JSONObject();
		try {
			// The timestamp is formatted with underscores between every field and always uses the
			// Asia/Shanghai zone, whatever zone the device is set to.
			SimpleDateFormat format = new SimpleDateFormat(
					"yyyy_MM_dd_HH_mm_ss", Locale.US);
			format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
			// putOpt skips null values, so settings or referrers that are missing are left out of
			// the report rather than written as null.
			json.putOpt("Tm", format.format(new Date()));
			json.putOpt("Referrer", ReportSender.getReferrer(context));
			json.putOpt("GUID", settings.guid);
			json.putOpt("Gaid", settings.gaid);
			json.putOpt("ProName", settings.production);
			json.putOpt("Packet", settings.packet);
			json.putOpt("Ver", settings.version);
			json.putOpt("Cha", settings.channel);
			json.putOpt("OsVersion", Build.VERSION.RELEASE);
			json.putOpt("SDKVersion", String.valueOf(Build.VERSION.SDK_INT));
			json.putOpt("Brand", Build.BRAND);
			json.putOpt("Model", Build.MODEL);
			json.putOpt("Locale", Locale.getDefault().toString());
			json.putOpt("AppsflyerReferrer",
					ReportSender.getAppsflyerReferrer(context));
			json.putOpt("AppsflyerCampaign",
					ReportSender.getAppsflyerCampaign(context));
			json.putOpt("ptoken", settings.ptoken);
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			// Height comes first, so a portrait 1080x1920 screen is sent as "1920*1080".
			json.putOpt("Screen", dm.heightPixels + "*" + dm.widthPixels);
			if (!TextUtils.isEmpty(extra)) {
				json.putOpt("Extra", extra);
			}
		} catch (JSONException e) {
			// Fields added before the exception stay in the JSON, and that partial report is still
			// uploaded.
			e.printStackTrace();
		}
		if (settings.debug)
			Log.d("Statistic", "UU string : " + json.toString());

		// NO_WRAP keeps the encoded body on a single line with no line breaks.
		String base64String = Base64.encodeToString(json.toString().getBytes(),
				Base64.NO_WRAP);
		if (!TextUtils.isEmpty(base64String)) {
			boolean postSuccess = HttpClient.post(settings.uploadUrl,
					base64String);
			if (postSuccess) {
				if (settings.debug)
					Log.d("Statistic", "upload uu success.");
				// Clearing the stored extra stops uploadPending from sending this report again.
				ReportSender.setUuExtra(context, "");
			} else {
				if (settings.debug)
					Log.d("Statistic", "upload uu failed.");
			}
		}
	}
}
