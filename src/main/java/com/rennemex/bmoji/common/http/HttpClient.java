/*
 * Shared static OkHttp client with a disk cache, 15-second timeouts and an interceptor that, in
 * debug mode, logs responses and records per-request traffic. init must run first: it stores the
 * Config and builds the client, and get, post and recordTraffic read both without null checks. get
 * and post make blocking calls through execute, which turns any failure into IOException, and both
 * close the response body in finally. Traffic records are built as JSON and appended to files on a
 * background executor under a write lock.
 */
package com.rennemex.bmoji.common.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.rennemex.bmoji.common.AppHolder;
import com.rennemex.bmoji.util.FileUtils;
import com.rennemex.bmoji.util.StorageUtils;
import com.rennemex.bmoji.util.TaskExecutor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.internal.http.RealResponseBody;

import org.json.JSONObject;

public class HttpClient {
    public static final String TAG = HttpClient.class.getName();

    private static final ReentrantReadWriteLock cacheLock = new ReentrantReadWriteLock();
    private static final ReentrantReadWriteLock trafficLock = new ReentrantReadWriteLock();

    private static final List<Object> pendingRecords = new ArrayList<Object>();
    private static Config config;

    private static Cache cache;

    private static OkHttpClient client;
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * 100 << 20 is 104857600 bytes, the size limit passed to the OkHttp disk cache.
     */
    private static long maxCacheSize = 100 << 20;

    private static void setupClient(Interceptor... interceptors) {

        // The cache is created once and reused if init runs again, so a repeated init rebuilds the
        // client over the same cache; its directory comes from config.context, so config must be
        // set first.
        if (cache == null) {
            cache = new Cache(StorageUtils.getExternalFilesDir(config.context, "okhttp_cache"), maxCacheSize);
        }

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        // Caller interceptors are added before the counting one, so they sit outside it in the
        // chain and receive the response after it has been buffered.
        if (interceptors != null) {
            for (Interceptor interceptor : interceptors) {
                builder.addInterceptor(interceptor);
            }
        }
        builder.cache(cache).addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Interceptor.Chain chain) throws IOException {
                Request request = chain.request();
                Response response = chain.proceed(request);

                // The total is the request body length plus the response body length; a GET with
                // no body adds nothing for the request.
                long totalLength = 0L;
                RequestBody body = request.body();
                if (body != null) {
                    totalLength += body.contentLength();
                }

                ResponseBody responseBody = response.body();
                // Only RealResponseBody bodies are measured; other body types pass through
                // uncounted.
                if (responseBody instanceof RealResponseBody) {
                    long contentLength = responseBody.contentLength();
                    // Buffer bodies of unknown length so their size can be counted
                    if (contentLength < 0) {
                        // bytes() consumes the original stream, so the response is rebuilt around
                        // CachedResponseBody to stay readable; a chunked 2048-byte reply, for
                        // example, yields contentLength 2048.
                        byte[] bs = responseBody.bytes();
                        contentLength = bs.length;
                        responseBody = new CachedResponseBody(responseBody, bs);
                        response = response.newBuilder().body(responseBody).build();
                    }
                    totalLength += contentLength;

                    // Traffic is recorded only in debug mode, and recordTraffic drops totals of
                    // zero or less.
                    if (config.debug) {
                        recordTraffic(request.url().toString(), totalLength);
                    }
                }
                if (config.debug) {
                    Log.d(TAG, "Response 1 response:          " + response);
                    Log.d(TAG, "Response 1 response body:          " + response.body().toString());
                    Log.d(TAG, "Response 1 cache response:    " + response.cacheResponse());
                    Log.d(TAG, "Response 1 network response:  " + response.networkResponse());

                }
                return response;
            }
        }).connectTimeout(15, TimeUnit.SECONDS).
                readTimeout(15, TimeUnit.SECONDS).
                writeTimeout(15, TimeUnit.SECONDS);
        client = builder.build();

    }

    public static OkHttpClient getClient() {
        return client;
    }

    public static boolean isInitialized() {
        return getClient() != null;
    }

    /**
     * Must run before any request; get and post use client and config without null checks.
     */
    public static void init(Config config, Interceptor... interceptors) {
        HttpClient.config = config;
        setupClient(interceptors);
    }

    private HttpClient() {
    }

    /**
     * Wraps any exception from the blocking call, runtime ones included, in IOException carrying
     * the original message, or a fixed fallback text when there is none.
     */
    private static Response execute(Request request) throws IOException {

        Response response;
        try {

            response = client.newCall(request).execute();

        } catch (Exception e) {
            throw new IOException(e != null && e.getMessage() != null ? e.getMessage() : "unknow");
        }
        return response;
    }

    public static void recordTraffic(final String url, final long length) {
        // Zero or negative lengths return here before anything is queued.
        if (length <= 0) {
            return;
        }
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The write lock keeps concurrent executor tasks from interleaving appends to the
                // same files.
                trafficLock.writeLock().lock();
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("id", config.deviceId);
                    jsonObject.put("app_version", config.appVersion);
                    jsonObject.put("system_version", Build.VERSION.SDK_INT);
                    jsonObject.put("time", System.currentTimeMillis());
                    jsonObject.put("url", url);
                    jsonObject.put("length", length);
                    jsonObject.put("wifi", isWifiEnabled(config.context) ? 1 : 0);
                    // The file-name suffix is the hash of the package name, so
                    // AppHolder.application must be set before any traffic is recorded.
                    String fileNameSuffix = String.valueOf(AppHolder.application.getPackageName().hashCode());
                    // The record is Base64 without line wrapping; cacheDirName is appended
                    // directly to the files-directory path with no separator added, and 100 << 10
                    // (102400) is passed as the last argument.
                    FileUtils.appendToFile(config.context.getFilesDir().getAbsolutePath() + config.cacheDirName,
                            Base64.encodeToString(jsonObject.toString().getBytes(), Base64.NO_WRAP),
                            fileNameSuffix, ".dat", 100 << 10);
                    // In debug mode a plain JSON copy also goes under the external files directory
                    // with a .txt extension.
                    if (config.debug) {
                        FileUtils.appendToFile(String.valueOf(StorageUtils.getExternalFilesDir(config.context, config.cacheDirName)),
                                jsonObject.toString(), fileNameSuffix, ".txt", 100 << 10);
                    }
                } catch (Exception e) {
                    // Failures are only printed, and the finally block still releases the lock.
                    e.printStackTrace();
                } finally {
                    trafficLock.writeLock().unlock();
                }
            }
        });
    }

    public static String get(String url) {
        Request request = new Request.Builder().
                url(url).build();
        Response response = null;
        try {
            response = execute(request);
            // Non-2xx statuses and any exception both return null; whenever a response came back,
            // its body is closed in finally.
            if (response.isSuccessful()) {
                String body = response.body().string();
                if (config.debug) {
                    Log.d(TAG, body);
                }
                return body;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (response != null) {
                response.body().close();
            }
        }
        return null;
    }

    /**
     * Sends content as a text/plain POST and returns true only for a 2xx status; the response text
     * is read only to log it in debug mode.
     */
    public static boolean post(String url, String content) {
        MediaType mediaType = MediaType.parse("text/plain");

        RequestBody body = RequestBody.create(mediaType, content);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();
        Response response = null;
        try {
            response = execute(request);
            if (response.isSuccessful()) {
                String result = response.body().string();
                if (config.debug) {
                    Log.d(TAG, result);
                }
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (response != null) {
                response.body().close();
            }
        }
        return false;
    }

    /**
     * Settings that init stores; context locates the disk cache and files, and deviceId,
     * appVersion and cacheDirName feed every traffic record.
     */
    public static class Config {
        public Context context;
        public boolean debug;
        public String cacheDirName;
        public String deviceId;
        public int appVersion;

    }

    /**
     * True only when an active network exists that is available and connected or connecting.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetInfo != null && activeNetInfo.isAvailable() &&
                activeNetInfo.isConnectedOrConnecting();
    }

    /**
     * Reports the Wi-Fi radio state, enabled or enabling, not whether a network is connected; a
     * null WifiManager gives false.
     */
    public static boolean isWifiEnabled(Context context) {
        WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        return wifiManager != null &&
                (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING
                        || wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED);
    }

}
