/*
 * The application object, which brings up the app's services once per process in a fixed order
 * inside onCreate. Some services start there on the main thread, while others are handed to
 * TaskExecutor and catch their own exceptions, so one failure does not stop the others. It also
 * exposes a static instance, a lazily opened database session and a foreground/background flag.
 * That flag is derived from counting started activities through lifecycle callbacks registered
 * near the end of onCreate.
 */
package com.rennemex.bmoji;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;

import com.baidu.crabsdk.CrabSDK;
import com.rennemex.bmimage.sticker.StickerPackageReader;
import com.rennemex.bmoji.common.AppHolder;
import com.rennemex.bmoji.common.http.HttpClient;
import com.rennemex.bmoji.common.prefs.PreferenceHelper;
import com.rennemex.bmoji.common.statistic.ReportSender;
import com.rennemex.bmoji.common.statistic.StatisticSender;
import com.rennemex.bmoji.common.statistic.StatisticSettings;
import com.rennemex.bmoji.common.statistic.StatisticsInitializer;
import com.rennemex.bmoji.common.statistic.UuUploader;
import com.rennemex.bmoji.facetrack.ComponentInitializer;
import com.rennemex.bmoji.core.ConfigLoader;
import com.rennemex.bmoji.network.EmojiApi;
import com.rennemex.bmoji.dao.DiyComposeDaoMaster;
import com.rennemex.bmoji.dao.DiyComposeDaoSession;
import com.rennemex.bmoji.dao.DiyComposeOpenHelper;
import com.rennemex.bmoji.data.EmojiDataManager;
import com.rennemex.bmoji.encoder.FfmpegHelper;
import com.rennemex.bmoji.response.EmojiResponse;
import com.rennemex.bmoji.util.Config;
import com.rennemex.bmoji.util.Logger;
import com.rennemex.bmoji.util.TaskExecutor;
import com.rennemex.bmoji.util.UserIdManager;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.dianxinos.a.a.d;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import org.greenrobot.greendao.database.Database;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.services.concurrency.PriorityThreadPoolExecutor;

public class BMojiApp extends Application {
    /**
     * Assigned in onCreate just after Firebase starts, so getInstance returns null before that
     * point.
     */
    public static BMojiApp instance;
    /**
     * Stays true until the first activity starts.
     */
    private boolean inBackground = true;
    /**
     * Activities started and not yet stopped, never allowed below zero.
     */
    private int startedActivityCount;
    /**
     * Opened lazily and only through getDaoSession.
     */
    private DiyComposeDaoSession daoSession;

    /**
     * Class.forName loads and initialises AsyncTask on the calling thread, which is the main
     * thread when called from onCreate. Any failure is only printed.
     */
    private static void preloadAsyncTask() {
        try {
            Class.forName("android.os.AsyncTask");
        } catch (Throwable ignored) {
            ignored.printStackTrace();
        }
    }

    public static BMojiApp getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        // Set before the later steps so code they run, such as the emoji-group success callback
        // calling getInstance, finds the instance.
        instance = this;
        preloadAsyncTask();
        // The face components are set up ahead of the network, settings and loading steps that
        // come after them.
        initFaceComponents();
        jp.live2d.i.a.a.a(this);

        // 初始化网络配置
        if (!HttpClient.isInitialized()) {
            // The HTTP client is configured only if nothing has initialised it yet, so this step
            // never reconfigures it.
            initNetworkConfig();
        }

        initSettings();

        loadEmojiGroups();
        initAppHolder();
        // 初始化Crab
        initCrabSdk();
        // 初始化Fabric
        initCrashlytics();
        // 初始化统计
        initStatistics();
        initReporting();
        // 初始化跟踪
        initTracking();
        // 初始化StickerSdk
        initStickers();

        // Overwrites the stored process id each time the process starts.
        saveCurrentProcessId();
        registerActivityCallbacks();

        // Runs after FirebaseApp was initialised at the start of onCreate.
        FirebaseMessaging.getInstance().subscribeToTopic("default");

        initBackgroundServices();
    }

    private void initBackgroundServices() {
        // The four steps run one after another on a pooled thread, each in its own try so a
        // failure is printed and the next still runs.
        TaskExecutor.getInstance().executeCached(new Runnable() {
            @Override
            public void run() {
                try {
                    EmojiDataManager.getInstance().loadCache(instance);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    FfmpegHelper.prepareFfmpeg(BMojiApp.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // This runs off the main thread; getDaoSession() is synchronised, so the
                    // database is opened once, by whichever caller comes first.
                    getDaoSession();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    // Records network availability and whether notifications are enabled as one
                    // combined string.
                    StatisticSender.recordEvent(200039, "network : " + HttpClient.isNetworkAvailable(instance) + "| notification:" + NotificationManagerCompat.from(instance).areNotificationsEnabled());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Logger.info("onLowMemory");
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        Logger.info("onTrimMemory:" + level);
    }

    private void saveCurrentProcessId() {
        int currentProcessId = android.os.Process.myPid();
        // The application context is used so the stored value outlives any activity.
        PreferenceHelper.putInt(getApplicationContext(), "key_current_process_id", currentProcessId);
    }

    private void initStickers() {
        StickerPackageReader.setContext(getApplicationContext());
    }

    private void initNetworkConfig() {
        HttpClient.Config httpConfig = new HttpClient.Config();
        httpConfig.context = this;
        // The same user id from UserIdManager is also given to CrabSDK, Crashlytics and report
        // settings.
        httpConfig.deviceId = UserIdManager.getUserId(this);
        httpConfig.cacheDirName = "traffic";
        httpConfig.debug = false;
        // Debug is off and the version is a fixed constant rather than one read from the package.
        httpConfig.appVersion = 17112909;
        HttpClient.init(httpConfig);
    }

    private void initAppHolder() {
        AppHolder.setApplication(this);
    }

    private void initCrabSdk() {
        // Runs off the main thread; elapsed setup time is logged, and exceptions are printed and
        // ignored.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    long startTime = System.currentTimeMillis();
                    CrabSDK.init(instance, getString(R.string.crab_app_key));
                    CrabSDK.openNativeCrashHandler();

                    CrabSDK.setDebugMode(Config.debug);

                    CrabSDK.setUid(UserIdManager.getUserId(BMojiApp.this.getApplicationContext()));
                    Logger.debug("初始化crab耗时:" + (System.currentTimeMillis() - startTime));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initCrashlytics() {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    long startTime = System.currentTimeMillis();
                    // Kits are set up only if Fabric is not yet initialised, and the thread pool
                    // uses TaskExecutor.CORE_POOL_SIZE for both core and maximum size. Throwable
                    // is caught, so errors are swallowed as well as exceptions.
                    if (!Fabric.isInitialized()) {
                        Fabric.with(getApplicationContext(), new Crashlytics());
                        Fabric.Builder builder = new Fabric.Builder(getApplicationContext());
                        builder.kits(new Crashlytics(), new CrashlyticsNdk())
                                .threadPoolExecutor(PriorityThreadPoolExecutor.create(TaskExecutor.CORE_POOL_SIZE, TaskExecutor.CORE_POOL_SIZE));
                        Fabric.with(builder.build());
                        Crashlytics.setUserIdentifier(UserIdManager.getUserId(getApplicationContext()));
                    }
                    Logger.debug("初始化fabric耗时:" + (System.currentTimeMillis() - startTime));
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void initStatistics() {
        StatisticsInitializer.init(this);
    }

    private void initReporting() {
        try {
            // Metadata is read from the fixed package name; if that package is not found,
            // reporting is left uninitialised. Without a meta-data bundle, production and channel
            // stay unset.
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo("com.rennemex.bmoji", PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData != null ? appInfo.metaData : Bundle.EMPTY;
            StatisticSettings.ReportConfigBuilder configBuilder = new StatisticSettings.ReportConfigBuilder();
            // 设备id
            configBuilder.setUuid(UserIdManager.getUserId(this))
                    // 产品
                    .setProduction(metaData.getString("Production"))
                    // 渠道号
                    .setChannel(metaData.getString("Channel"))
                    // 版本号
                    .setVersionName("1.7.0")
                    // 包名
                    .setPacket("com.rennemex.bmoji")
                    // 线程池执行器
                    .setExecutor(TaskExecutor.getInstance())
                    // 是否debug模式
                    .setDebug(false)
                    // uu路径
                    .setUuUrl(getString(R.string.server_url) + "/report/c/bmoji/android/uu")
                    // 普通上报路径
                    .setEndpoint(getString(R.string.server_url) + "/report/c/bmoji/android/normal")
                    .setDxId(d.a(this));
            // Report settings are installed only if the metadata lookup above succeeded.
            ReportSender.setConfig(configBuilder.build());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    private void initDatabase() {
        // Opens the database "dbmoji-db" for writing; getDaoSession is its only caller.
        DiyComposeOpenHelper helper = new DiyComposeOpenHelper(this,
                "dbmoji-db");
        Database db = helper.getWritableDb();
        DiyComposeDaoMaster daoMaster = new DiyComposeDaoMaster(db);
        daoSession = daoMaster.newSession();
    }

    public synchronized DiyComposeDaoSession getDaoSession() {
        // Synchronised on the application object, so the first caller opens the database and later
        // callers get the cached session. If opening throws, the session stays null and the next
        // call tries again.
        if (daoSession == null) {
            initDatabase();
        }
        return daoSession;
    }

    private void initTracking() {
        // Uploads without extra data.
        UuUploader.uploadWithExtra(this, null);
    }

    private void initFaceComponents() {
        ComponentInitializer.getInstance().init(this);
    }

    private void initSettings() {
        ConfigLoader loader = ConfigLoader.getInstance();
        // Runs synchronously inside onCreate, before the emoji groups are requested.
        loader.load();
    }

    public boolean isInBackground() {
        // Reports true until the first activity starts and again whenever the last started
        // activity stops.
        return this.inBackground;
    }

    private void registerActivityCallbacks() {
        this.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            public void onActivityStarted(Activity activity) {
                // Any start moves the app to the foreground.
                ++startedActivityCount;
                if (inBackground) {
                    inBackground = false;
                }
            }

            public void onActivityResumed(Activity activity) {
            }

            public void onActivityPaused(Activity activity) {
            }

            public void onActivityStopped(Activity activity) {
                --startedActivityCount;
                // The clamp keeps the count from going negative. For example, start A (1), start B
                // (2), stop A (1) and stop B (0) marks the app as in the background.
                if (startedActivityCount <= 0) {
                    startedActivityCount = 0;
                    inBackground = true;
                }
            }

            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    private void loadEmojiGroups() {
        EmojiApi.getEmojiGroups(new EmojiApi.ApiCallback<EmojiResponse>() {
            @Override
            public void onSuccess(EmojiResponse groupResponse, String result) {
                // Only the raw response string is stored, under a fixed preference key, and only
                // on success.
                PreferenceHelper.putString(BMojiApp.getInstance(), "key_api_response_emoji_group", result);
            }
        });
    }
}
