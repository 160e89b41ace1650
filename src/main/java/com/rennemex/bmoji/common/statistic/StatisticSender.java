/*
 * Records numbered statistic events and hands them to other app components by broadcast, either as
 * one broadcast per event or, while batch mode is on, as a JSON array sent in a single broadcast.
 * Batch mode is a nesting counter, so enableBatchMode and disableBatchMode calls must be paired,
 * and the pending batch is flushed when the depth returns to zero. The pending array is static
 * state guarded by batchLock. flushBatch detaches it under the lock and broadcasts it outside the
 * lock. sendOnLaunch flushes whatever is queued and may then broadcast an upload request.
 */
package com.rennemex.bmoji.common.statistic;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.rennemex.bmoji.common.AppHolder;
import com.rennemex.bmoji.common.prefs.PreferenceHelper;
import com.rennemex.bmoji.util.Logger;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatisticSender {

	/**
	 * Guards pendingBatch. Because the lock is reentrant, addToBatch can call flushBatch while
	 * already holding it.
	 */
	private final static ReentrantLock batchLock = new ReentrantLock();

	public static long lastSentTime = 0;

	public static int batchSize = 10;

	/**
	 * Null whenever nothing is queued. addToBatch creates it on demand and flushBatch detaches it.
	 */
	private static JSONArray pendingBatch;

	/**
	 * Nesting depth of batch mode. For example, two enables followed by one disable leave the
	 * depth at 1, so events are still batched.
	 */
	private static final AtomicInteger batchModeDepth = new AtomicInteger();

	public static void recordEvent(int event) {
		recordEvent(event, null);
	}

	public static void recordWithValue(int event, int value) {
		// The number travels as the text description, so a value of 5 becomes the string "5".
		String desc = String.valueOf(value);
		recordEvent(event, desc);
	}

	/**
	 * Events below 100000 are dropped before anything is stored or broadcast. Every accepted event
	 * goes to StatisticStore first, which logs its name in debug, whether or not batch mode
	 * is on.
	 */
	public static void recordEvent(int event, String desc) {
		if (event < 100000) {
			return;
		}

		StatisticStore.logEvent(event, desc);

		if (isBatchMode()) {
			addToBatch(event, desc);
		} else {
			writeStatistic(event, desc);
		}
	}

	private static void addToBatch(int event, String desc) {

		// A null result drops the event from the batch, although StatisticStore has already logged
		// it.
		JSONObject jsonObject = StatisticEventBuilder.buildAction(event, desc,
				shouldIgnoreTime(event));
		if (jsonObject != null) {
			Logger.info("Statistic", jsonObject.toString());
			batchLock.lock();
			try {
				// Caps a batch at 100 entries: the 101st event first sends the existing 100 and
				// then starts a new array.
				if (pendingBatch != null
						&& pendingBatch.length() >= 100) {
					flushBatch();
				}
				if (pendingBatch == null) {
					pendingBatch = new JSONArray();
				}
				pendingBatch.put(jsonObject);
			} finally {
				batchLock.unlock();
			}
			// Batch mode may have ended since recordEvent checked it, after its flush: send now.
			if (!isBatchMode()) {
				flushBatch();
			}
		}
	}

	private static void flushBatch() {
		batchLock.lock();
		// The array is swapped for null under the lock, so concurrent adds go into a fresh array
		// and no event is sent twice.
		JSONArray oldBatch = pendingBatch;
		pendingBatch = null;

		batchLock.unlock();
		if (null != oldBatch) {
			// The broadcast happens after the lock is released, so a send never blocks other
			// callers of addToBatch.
			sendBatch(oldBatch);
		}
	}

	private static void sendBatch(JSONArray oldBatch) {
		Logger.info("Statistic", "send batches");
		Intent serviceIntent = new Intent(
				"com.rennemex.bmoji.ACTION.WRITE_BATCH_STATISTIC");
		serviceIntent.putExtra("statistic_extra", oldBatch.toString());
		AppHolder.application.sendBroadcast(serviceIntent);
	}

	private static void writeStatistic(int event, String desc) {
		Logger.info("Statistic", "event:" + event + ",desc:" + desc);
		Intent serviceIntent = new Intent(
				"com.rennemex.bmoji.ACTION.WRITE_STATISTIC");
		serviceIntent.putExtra("statistic_id", event);
		// A null or empty description is omitted from the intent rather than sent as an empty
		// extra.
		if (!TextUtils.isEmpty(desc)) {
			serviceIntent.putExtra("statistic_extra", desc);
		}
		if (shouldIgnoreTime(event)) {
			serviceIntent.putExtra("ignore_time", true);
		}
		AppHolder.application.sendBroadcast(serviceIntent);
	}

	private static boolean shouldIgnoreTime(int event) {
		return false;
	}

	public static void requestSend(Context context) {
		// Only broadcasts the request; whichever receiver handles this action performs the actual
		// upload.
		Intent intent = new Intent("com.rennemex.bmoji.SEND_ACTION_STATISTIC");
		context.sendBroadcast(intent);
	}

	public static void enableBatchMode() {
		Logger.info("Statistic",
				"enable batch mode:" + batchModeDepth.incrementAndGet());
	}

	public static void disableBatchMode() {
		int newDepth = batchModeDepth.decrementAndGet();
		Logger.info("Statistic", "disable batch mode:" + newDepth);
		// Only the outermost disable flushes, so nested batch sections are sent together as one
		// broadcast.
		if (newDepth == 0) {
			flushBatch();
		}
	}

	private static boolean isBatchMode() {
		return batchModeDepth.get() > 0;
	}

	public static void sendOnLaunch(Context context, boolean openWifi) {
		// Queued events are broadcast first, so they are handed off before any upload is
		// requested.
		flushBatch();
		if (openWifi) {
			requestSend(context);
		} else {
			// A missing install time defaults to now, which makes timePassed about 0 and triggers
			// the request. Math.abs also treats a clock that was set back as elapsed time.
			long installTime = PreferenceHelper.getLong(context,
					"key_install_time",
					System.currentTimeMillis());
			long timePassed = Math.abs(System.currentTimeMillis() - installTime);
			// within 30 minutes of install
			if (timePassed < 1800000L) {
				requestSend(context);
			}
		}
	}
}
