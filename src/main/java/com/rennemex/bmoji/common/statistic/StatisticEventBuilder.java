/*
 * Records statistic events as Base64-encoded JSON records in a local file, moves full files into
 * an "actions" directory, and uploads each archived file to the configured endpoint. recordAction
 * and importActions append tab-terminated records to das_action_file.data__1.7.0. archiveFile
 * moves that file into actions/ once it reaches 20 KB, or when a send is forced or overdue.
 * sendActions queues one background job on config.executor that posts every archived file and
 * deletes each one that uploads. Moves, deletes and appends happen under the class lock, and most
 * paths read ReportSender.config without a null check, so it must be set first.
 */
package com.rennemex.bmoji.common.statistic;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.rennemex.bmimage.util.TextFiles;
import com.rennemex.bmoji.common.http.HttpClient;
import com.rennemex.bmoji.util.FileUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatisticEventBuilder {
    // build json format event

    /**
     * To be invoke in any thread. Write action data into local file.
     *
     * @param action action
     * @param extra  extra
     */
    public static void recordAction(Context context, int action, String extra, boolean ignoreTime) {
        // A record that fails to build comes back null, and appendAction drops it without writing
        // anything.
        appendAction(context, buildAction(action, extra, ignoreTime));
    }

    /**
     * Get action data with current time.
     *
     * @param action action
     * @param extra  extra
     */
    public static JSONObject buildAction(int action, String extra, boolean ignoreTime) {
        // A null extra leaves "v" out of the object, and parseActions later reads the missing "v"
        // as an empty string.
        JSONObject object = new JSONObject();
        try {
            object.put("tm", System.currentTimeMillis());
            object.put("i", action);
            object.put("ignore_time", ignoreTime);
            object.put("v", extra);
        } catch (JSONException e) {
            // On any JSONException the whole record is discarded by returning null.
            object = null;
        }
        return object;
    }

    /**
     * 复制到新目录,再删除老目录的文件
     */
    public static void rotateOldFiles(Context context) {
        // Moves each leftover file whose name contains "das_action_file.data" but lacks the
        // current "__1.7.0" suffix into actions/, so it gets uploaded instead of lingering.
        // StatisticService calls this on APP_UPDATE. The synchronized block inside archiveFile
        // re-enters this same lock.
        synchronized (StatisticEventBuilder.class) {
            File actionFile = context.getFileStreamPath("das_action_file.data__1.7.0");
            File parent = actionFile.getParentFile();
            if (parent != null && parent.isDirectory()) {
                for (File file : parent.listFiles()) {
                    if (file.getName() != null
                            && !file.getName().endsWith("das_action_file.data__1.7.0")
                            && file.getName().contains("das_action_file.data")) {
                        archiveFile(context, file);
                    }
                }
            }
        }
    }

    private static void appendAction(Context context, JSONObject actionData) {
        if (null != actionData) {
            // Base64.DEFAULT may insert line breaks inside a record. Records are split on tab, not
            // newline, so those breaks stay within one record. Android's default charset is UTF-8,
            // which matches the decoding in parseActions.
            String encodedValue = Base64.encodeToString(actionData.toString().getBytes(), Base64.DEFAULT);
            File fromfile = context.getFileStreamPath("das_action_file.data__1.7.0");
            File toFile = context.getFileStreamPath("actions");

            // 10 MB
            if (FileUtils.getFileSize(toFile.getAbsolutePath()) > 10485760L) {
                synchronized (StatisticEventBuilder.class) {
                    FileUtils.deleteFile(toFile);
                }
            }


            // 20 KB
            if (FileUtils.getFileSize(fromfile.getAbsolutePath()) >= 20480L) {
                if (ReportSender.config.debug) {
                    Log.d("Statistic", "more than limit");
                }
                archiveFile(context, fromfile);
            }
            synchronized (StatisticEventBuilder.class) {
                // The tab ends each record. parseActions splits on it, and the empty piece after
                // the last tab is skipped there.
                FileUtils.appendToFile(fromfile.getAbsolutePath(), encodedValue + "\t");
            }
        }
    }

    /**
     * 复制到新目录之后再删除
     *
     * @param fromfile
     */
    private static void archiveFile(Context context, File fromfile) {

        // The archived name is actions/<millis><original name>, for example
        // actions/123das_action_file.data__1.7.0. uploadFile splits this name on
        // "das_action_file.data__" to get the version, so the marker must survive in the name.
        File tofile = new File(context.getFilesDir() + File.separator + "actions"
                + File.separator + System.currentTimeMillis() + fromfile.getName());
        synchronized (StatisticEventBuilder.class) {
            FileUtils.moveFile(fromfile.getAbsolutePath(), tofile.getAbsolutePath());
            FileUtils.deleteFile(fromfile);
        }
    }

    /**
     * Import data string to local file for later send.
     *
     * @param jsonString data
     */
    public static void importActions(Context context, String jsonString) {
        // Each array element that is a JSON object is stored as one record with whatever keys it
        // carries. Non-object elements give null from optJSONObject and are dropped by
        // appendAction. Any exception stops the loop at that element, leaving earlier records in
        // place, and sendActions still runs afterwards.
        JSONArray jsonActions = null;
        JSONObject jsonAction = null;
        try {
            jsonActions = new JSONArray(jsonString);
            int length = jsonActions.length();
            for (int i = 0; i < length; i++) {
                jsonAction = jsonActions.optJSONObject(i);

                appendAction(context, jsonAction);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        sendActions(context, false);
    }

    /**
     * Set before an upload task is queued and cleared when it ends; further calls do nothing while
     * it is set. sendActions tests and sets it under the class lock.
     */
    private static volatile boolean sending = false;// 发送资源到服务器端

    /**
     * Send local file data to server on the configured executor.
     */
    public static synchronized void sendActions(final Context context, boolean forceSend) {
        // Every call made while no job is pending queues an upload of the archived files. The time
        // gap only decides whether the current file is archived first. The limit is 1 minute in
        // debug and 3 hours otherwise: a release build whose last upload was 4 hours ago has a gap
        // above 10,800,000 ms, so forceSend becomes true.
        if (!sending) {
            final StatisticSettings config = ReportSender.config;
            if (!forceSend) {
                long lastUploadTime = ReportSender.getLastUploadTime(context);
                long uploadGap = System.currentTimeMillis() - lastUploadTime;
                if (uploadGap > (config.debug ? 1 * 60 * 1000 : 3 * 60 * 60 * 1000)) {
                    forceSend = true;
                }
            }
            if (forceSend) {
                if (config.debug) {
                    Log.d("Statistic", "forceSend");
                }
                // This archives the current file even when it holds few or no records. uploadFile
                // later deletes empty files without sending them.
                archiveFile(context, context.getFileStreamPath("das_action_file.data__1.7.0"));
            }
            // The flag is set before the job is queued. The finally block clears it even if an
            // upload throws, so one failure does not block later sends.
            sending = true;
            config.executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        sendPendingFiles(context);
                    } finally {
                        sending = false;
                    }
                }
            });
        }
    }

    private static void sendPendingFiles(final Context context) {
        StatisticSettings config = ReportSender.config;
        // This is the same files/actions directory that archiveFile builds from getFilesDir.
        File dir = context.getFileStreamPath("actions");
        if (dir == null || !dir.exists()) {
            if (config.debug) {
                Log.d("Statistic", "not Exist:" + dir);
            }
            return;
        }
        // A plain file named "actions" would stand where the archive directory belongs, so it is
        // removed.
        if (!dir.isDirectory()) {
            Log.d("Statistic", "not Dir:" + dir);
            //文件存在但不是文件夹就删除他
            FileUtils.deleteFile(dir);
            return;
        }


        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            if (config.debug) {
                Log.d("Statistic", "no file:" + dir);
            }
        } else {
            // Files are uploaded one after another on the executor thread. A file that fails to
            // upload stays in place for the next run.
            for (File file : files) {
                uploadFile(context, file);
            }
        }
    }

    static void uploadFile(Context context, File file) {
        if (file == null || !file.exists()) {
            return;
        }
        String actions = TextFiles.readFile(file.getAbsolutePath());
        String fileName = file.getName();
        String asVersion = null;
        if (fileName != null) {
            // "123das_action_file.data__1.7.0" splits into "123" and "1.7.0", so the version is
            // "1.7.0". A name without the marker yields one part, and the file is deleted unsent.
            String[] asStrings = fileName.split("das_action_file.data__");
            if (asStrings.length == 2) {
                asVersion = asStrings[1];
            }
        }

        if (TextUtils.isEmpty(actions) || asVersion == null) {//如果该文件为空文件,则直接删
            synchronized (StatisticEventBuilder.class) {
                FileUtils.deleteFile(file);
            }
            return;
        }
        StatisticSettings config = ReportSender.config;
        JSONArray mActions = parseActions(actions);// 解析actions文件
        JSONObject jsonObj = new JSONObject();
        // This timestamp is the upload time, formatted in the Asia/Shanghai zone. The time of each
        // event stays in its action's "tm".
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Shanghai"));
        String time = format.format(new Date());
        try {
            jsonObj.put("time", time);
            jsonObj.put("uuid", config.uuid);
            jsonObj.put("production", config.production);
            jsonObj.put("packet", config.packet);
            jsonObj.put("version", asVersion);
            jsonObj.put("channel", config.channel);
            jsonObj.put("action", mActions);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // NO_WRAP keeps the whole encoded payload on one line with no line breaks.
        String content = Base64.encodeToString(jsonObj.toString().getBytes(), Base64.NO_WRAP);
        if (!TextUtils.isEmpty(content)) {
            // Only a true result from HttpClient.post deletes the file and records the upload
            // time, which restarts the gap checked in sendActions.
            if (HttpClient.post(config.endpoint, content)) {
                if (config.debug) {
                    Log.d("Statistic", "send file success:" + file);
                }
                synchronized (StatisticEventBuilder.class) {
                    FileUtils.deleteFile(file);
                    ReportSender.setLastUploadTime(context, System.currentTimeMillis());
                }
            } else {
                if (config.debug) {
                    Log.d("Statistic", "send file failed:" + file);
                }
            }
        }
    }

    /**
     * Decodes the tab-separated records. Those with ignore_time false are kept one by one with i,
     * tm and v. Those with ignore_time true are merged after them: ids below 200000 are counted
     * per id, and ids from 200000 up are counted per v value. For example, three merged records
     * with i=5 become {"i":5,"v":"3"}. Two with i=200001 and v "a" plus one with v "b" become
     * {"i":200001,"v":"{\"a\":2,\"b\":1}"}.
     */
    static JSONArray parseActions(String actions) {
        String[] as = actions.split("\t");
        SparseIntArray copies = new SparseIntArray();
        SparseArray<JSONObject> extras = new SparseArray<>();
        JSONArray result = new JSONArray();
        for (String action : as) {
            try {
                byte[] bytes = Base64.decode(action, Base64.DEFAULT);
                String oneAction = new String(bytes, "UTF-8");
                // The empty piece after the final tab decodes to an empty string and is skipped
                // here.
                if (TextUtils.isEmpty(oneAction)) {
                    continue;
                }
                JSONObject obj = new JSONObject(oneAction);
                boolean ignoreTime = obj.optBoolean("ignore_time", false);
                if (ignoreTime) {
                    int i = obj.optInt("i");
                    if (i >= 200000) {//if custom id(数字近乎无限), 则收集类别和值
                        JSONObject customExtras = extras.get(i);
                        if (customExtras == null) {
                            customExtras = new JSONObject();
                            extras.put(i, customExtras);
                        }
                        String v = obj.optString("v");
                        customExtras.put(v, customExtras.optInt(v, 0) + 1);
                    } else {//如果是非自定义数字id，累加其次数
                        // SparseIntArray.get returns 0 for a missing key, so the first occurrence
                        // of an id stores 1.
                        copies.put(i, copies.get(i) + 1);
                    }
                } else {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("i", obj.optInt("i"));
                    jsonObject.put("tm", obj.optLong("tm"));
                    jsonObject.put("v", obj.optString("v"));
                    result.put(jsonObject);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        int count = copies.size();
        for (int i = 0; i < count; i++) {
            try {
                JSONObject json = new JSONObject();
                json.put("i", copies.keyAt(i));
                // Merged entries carry the time of this parse, not the time of any original event.
                json.put("tm", System.currentTimeMillis());
                json.put("v", String.valueOf(copies.valueAt(i)));
                result.put(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        int vcount = extras.size();
        for (int i = 0; i < vcount; i++) {
            try {
                JSONObject json = new JSONObject();
                json.put("i", extras.keyAt(i));
                json.put("tm", System.currentTimeMillis());
                // For custom ids, v holds the JSON text of the per-value counts.
                json.put("v", extras.valueAt(i).toString());
                result.put(json);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return result;
    }
}
