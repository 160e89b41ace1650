/*
 * A process-wide cache of emoji groups, DIY groups, share apps, animoji and scene groups, which
 * loadCache reads from locally cached JSON. It merges these with groups and per-group emoji
 * resources fetched through EmojiApi. getMergedEmojiGroups and getEmojis return merged copies, and
 * when API data is absent they start a load whose result lands in emojiIndexResMap and is
 * announced to weakly held DataListeners. Group loads and refreshes each run on their own
 * single-thread executor, and each cancels its previous task before submitting a new one. The
 * instance also registers with DownloadManager so that finished downloads can mark matching
 * network emojis as downloaded.
 */
package com.rennemex.bmoji.data;

import android.text.TextUtils;
import android.util.SparseArray;

import com.rennemex.bmoji.BMojiApp;
import com.rennemex.bmoji.common.prefs.PreferenceHelper;
import com.rennemex.bmoji.dao.DiyComposeParts;
import com.rennemex.bmoji.entity.AppVo;
import com.rennemex.bmoji.entity.EmojiVo;
import com.rennemex.bmoji.entity.GroupVo;
import com.rennemex.bmoji.entity.SceneGroupVo;
import com.rennemex.bmoji.entity.SceneVo;
import com.rennemex.bmoji.entity.ShareVo;
import com.rennemex.bmoji.util.FeatureFlags;
import com.rennemex.bmoji.util.StorageUtils;
import com.rennemex.bmoji.facetrack.DownloadManager;
import com.rennemex.bmoji.network.EmojiApi;
import com.rennemex.bmoji.response.DiyResponse;
import com.rennemex.bmoji.response.EmojiResResponse;
import com.rennemex.bmoji.response.EmojiResponse;
import com.rennemex.bmoji.response.SceneResponse;
import com.rennemex.bmoji.utils.BitmapUtils;
import com.rennemex.bmoji.utils.JsonUtils;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class EmojiDataManager implements DownloadManager.DownloadListener {

    private static final String TAG = EmojiDataManager.class.getSimpleName();

    // 单例实例
    private static EmojiDataManager sInstance;

    // 缓存的数据
    private List<AppVo> mAppList = new ArrayList<>();
    /**
     * Each list starts empty and is replaced, not filled, by loadCache; a cached response whose
     * getData returns null leaves the field null.
     */
    private List<GroupVo> mDiyList = new ArrayList<>();
    private List<GroupVo> mEmojiList = new ArrayList<>();
    private List<GroupVo> mAnimojiList = new ArrayList<>();
    private List<SceneGroupVo> mSceneList = new ArrayList<>();

    /**
     * API groups, replaced wholesale by loadApiGroups; getMergedEmojiGroups treats an empty list
     * as "not fetched yet" and starts a fetch.
     */
    private List<GroupVo> mApiGroupList = new ArrayList<>();
    /**
     * Maps a group id to its API emoji list; a missing key means the group has not been loaded.
     * Writes from both executors lock on this map.
     */
    private SparseArray<List<EmojiVo>> emojiIndexResMap = new SparseArray<>();

    private BMojiApp app;

    // 数据监听器列表，使用弱引用避免内存泄漏
    private final List<WeakReference<DataListener>> mListeners = new ArrayList<>();

    /**
     * The latest group-load task; it is cancelled before the next submit, so an older group load
     * is interrupted when the user moves to another group.
     */
    private Future future;
    private ExecutorService executorService = Executors.newSingleThreadExecutor();

    /**
     * The latest refresh task, cancelled in the same way by refreshGroupEmojis.
     */
    private Future refreshFuture;
    private ExecutorService refreshExecutor = Executors.newSingleThreadExecutor();

    // 单例构造函数
    private EmojiDataManager() {
        // Registering here means onDownloaded receives completed downloads for as long as the
        // instance exists.
        DownloadManager.getInstance().addListener(this);
    }

    /**
     * 获取单例实例
     */
    public static EmojiDataManager getInstance() {
        // The lock is taken only while the instance is still null; the second check stops two
        // threads that both passed the first check from each constructing one.
        if (sInstance == null) {
            synchronized (EmojiDataManager.class) {
                if (sInstance == null) {
                    sInstance = new EmojiDataManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 加载缓存数据
     */
    public void loadCache(BMojiApp app) {
        this.app = app;
        // Only JsonSyntaxException is caught, so one malformed section stops the sections after it
        // from loading, while sections already parsed stay in place.
        try {
            // 加载表情数据
            String emojiJson = BitmapUtils.readCache(BMojiApp.instance, "cache_emoji");
            Gson gson = new Gson();
            // A missing or empty cache leaves the current list untouched.
            if (!TextUtils.isEmpty(emojiJson)) {
                EmojiResponse emojiResponse = gson.fromJson(emojiJson, EmojiResponse.class);
                if (null != emojiResponse)
                    mEmojiList = emojiResponse.getData();
            }
            // 加载DIY数据
            String diyJson = BitmapUtils.readCache(BMojiApp.instance, "cache_diy");
            if (!TextUtils.isEmpty(diyJson)) {
                DiyResponse diyResponse = gson.fromJson(diyJson, DiyResponse.class);
                if (null != diyResponse)
                    mDiyList = diyResponse.getData();
            }
            // 加载分享列表
            String shareJson = BitmapUtils.readCache(BMojiApp.instance, "cache_share");
            if (!TextUtils.isEmpty(shareJson)) {
                ShareVo shareVo = gson.fromJson(shareJson, ShareVo.class);
                if (null != shareVo) {
                    // The old list object is cleared before the field is pointed at the list for
                    // the device language.
                    mAppList.clear();
                    if (FeatureFlags.isChinese()) {
                        mAppList = shareVo.getChinesecSnsList();
                    } else if (FeatureFlags.isJapanese()) {
                        mAppList = shareVo.getJapaneseSnsList();
                    } else {
                        mAppList = shareVo.getOtherSnsList();
                    }
                }
            }
            // 加载Animatar列表
            String animojiJson = BitmapUtils.readCache(BMojiApp.instance, "cache_animoji");
            if (!TextUtils.isEmpty(animojiJson)) {
                EmojiResponse animojiResponse = gson.fromJson(animojiJson, EmojiResponse.class);
                if (null != animojiResponse)
                    mAnimojiList = animojiResponse.getData();
            }
            // 加载Scene列表
            String sceneJson = BitmapUtils.readCache(BMojiApp.instance, "cache_scene");
            if (!TextUtils.isEmpty(sceneJson)) {
                SceneResponse sceneResponse = gson.fromJson(sceneJson, SceneResponse.class);
                if (null != sceneResponse) {
                    mSceneList = sceneResponse.getData();
                    if (null != mSceneList) {
                        // Each scene group gets SceneVo.NONE at index 0, so the first choice in
                        // every group means no scene; fresh objects are parsed on each call, so
                        // repeated loads do not stack entries.
                        for (SceneGroupVo group : mSceneList) {
                            //添加无
                            group.getCompList().add(0, SceneVo.NONE);
                        }
                    }
                }
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取Animoji 背景列表
     */
    public List<GroupVo> getAnimojiGroups() {
        // Returns the live list, not a copy, unlike getDiyGroups and getAppList, so callers see
        // later replacements only if they fetch again.
        return mAnimojiList;
    }

    /**
     * 获取Scene 背景列表
     */
    public List<SceneGroupVo> getSceneGroups() {
        return mSceneList;
    }

    /**
     * 获取合并后的表情组列表
     */
    public List<GroupVo> getMergedEmojiGroups() {
        // Only the list is copied; the GroupVo objects are shared, so the icon updates below
        // change the cached default groups themselves.
        List<GroupVo> merged = new ArrayList<>(mEmojiList);

        // When the fetch has not filled mApiGroupList yet, this call merges nothing; onDataChanged
        // later tells listeners to ask again. Each call made while the list is empty starts
        // another fetch.
        if (mApiGroupList.isEmpty())
            loadApiGroups();
        // API groups whose id matches a default group overwrite its icons;
        // the others are appended
        for (GroupVo apiGroup : mApiGroupList) {
            boolean overwritten = false;
            int index = -1;
            // Linear search by id. For example, defaults 1 and 2 with API groups 2 and 5 give 1, 2
            // and 5, with group 2 now carrying the icons from the API.
            for (int i = 0; i < merged.size(); i++) {
                if (merged.get(i).getId() == apiGroup.getId()) {
                    overwritten = true;
                    index = i;
                    break;
                }
            }
            if (!overwritten) {
                merged.add(apiGroup);

            } else {
                merged.get(index).setIconSel(apiGroup.getIconSel());
                merged.get(index).setIconUnSel(apiGroup.getIconUnSel());
            }

        }
        return merged;
    }

    public List<EmojiVo> getEmojis(GroupVo groupVo) {
        // The group's own emojis come first and any loaded API emojis are appended after them.
        List<EmojiVo> mergedEmojis = groupVo.getCompList() != null ?
                new ArrayList<>(groupVo.getCompList()) : new ArrayList<>();
        int groupId = groupVo.getId();

        // Id -1 marks a group that has no API resources, so nothing is added or loaded for it.
        if (groupId != -1) {
            List<EmojiVo> apiEmojis = emojiIndexResMap.get(groupId);
            if (apiEmojis != null) {
                mergedEmojis.addAll(apiEmojis);
            } else {
                // When the group is not loaded yet, only the local emojis are returned now;
                // onGroupChanged fires once the background load finishes.
                loadGroupEmojis(groupVo);
            }
        }

        return mergedEmojis;
    }


    /**
     * Rechecks a loaded group's emojis against files on disk and active downloads, and only stores
     * the result and notifies listeners when something changed.
     */
    public void refreshGroupEmojis(final GroupVo groupVo) {
        final int groupId = groupVo.getId();
        if (groupId == -1) {
            return;
        }
        if (refreshFuture != null && !refreshFuture.isCancelled()) {
            refreshFuture.cancel(true);
        }
        // 执行异步任务刷新表情
        refreshFuture = refreshExecutor.submit(new Runnable() {
            @Override
            public void run() {
                List<EmojiVo> emojis = emojiIndexResMap.get(groupId);
                boolean changed = false;
                if (emojis != null) {
                    // A fresh list replaces the map entry so that readers keep their old list
                    // structure, but the EmojiVo objects inside are shared and are updated in
                    // place.
                    emojis = new ArrayList<>(emojis);
                    changed = checkStickerFiles(emojis);
                    // The call is placed before the || so it runs even when the file check already
                    // reported a change.
                    changed = markDownloadedEmojis(emojis.toArray(new EmojiVo[0])) || changed;
                    // 如果表情数据有变化，通知监听器
                    if (changed) {
                        synchronized (emojiIndexResMap) {
                            emojiIndexResMap.put(groupId, emojis);
                        }
                        notifyGroupChanged(groupVo);
                    }
                }
            }
        });
    }

    /**
     * 检查是否包含指定的贴纸路径
     *
     * @param selectedElementsForDiy 选中的DIY元素路径列表
     * @return 如果包含指定路径返回true，否则返回false
     */
    public boolean containsStickerPath(List<String> selectedElementsForDiy) {
        // The selected parts are joined into one path, which is compared with the paths of
        // TYPE_DIY_APP stickers in the first emoji group only; an empty mEmojiList makes get(0)
        // throw.
        String path = DiyComposeParts.join(selectedElementsForDiy);
        for (EmojiVo sticker : mEmojiList.get(0).getCompList()) {
            if (sticker.getType() == EmojiVo.TYPE_DIY_APP) {
                if (sticker.getPath() != null && path.equals(sticker.getPath())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 获取DIY应用列表
     */
    public List<GroupVo> getDiyGroups() {
        // A shallow copy, so callers can reorder or trim the list without touching the cache.
        return new ArrayList<>(mDiyList);
    }

    /**
     * 获取应用分享列表
     */
    public List<AppVo> getAppList() {
        return new ArrayList<>(mAppList);
    }

    /**
     * 注册数据监听器
     */
    public void addListener(DataListener listener) {
        synchronized (mListeners) {
            // Only a weak reference is kept, so the caller must hold the listener itself or it is
            // silently dropped. Registering the same listener twice makes it receive each
            // notification twice.
            mListeners.add(new WeakReference<>(listener));
        }
    }

    /**
     * 移除数据监听器
     */
    public void removeListener(DataListener listener) {
        // Removes only the first matching entry; cleared references stay in the list.
        synchronized (mListeners) {
            for (int i = 0; i < mListeners.size(); i++) {
                WeakReference<DataListener> ref = mListeners.get(i);
                if (ref != null && ref.get() == listener) {
                    mListeners.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * 通知所有监听器数据已变化
     */
    private void notifyDataChanged() {
        synchronized (mListeners) {
            // Listeners are called while holding the lock, on whichever thread triggered the
            // change; for group changes, that is an executor thread.
            for (int i = mListeners.size() - 1; i >= 0; i--) {
                WeakReference<DataListener> ref = mListeners.get(i);
                if (ref != null) {
                    DataListener listener = ref.get();
                    if (listener != null) {
                        listener.onDataChanged();
                    }
                }
            }
        }
    }

    /**
     * 通知所有监听器组数据已变更
     *
     * @param group 已变更的表情组
     */
    private void notifyGroupChanged(GroupVo group) {
        synchronized (mListeners) {
            // Same walk as notifyDataChanged; cleared references are skipped, not removed.
            for (int i = mListeners.size() - 1; i >= 0; i--) {
                WeakReference<DataListener> ref = mListeners.get(i);
                if (ref != null) {
                    DataListener listener = ref.get();
                    if (listener != null) {
                        listener.onGroupChanged(group);
                    }
                }
            }
        }
    }

    /**
     * 加载API表情组数据
     */
    private void loadApiGroups() {
        EmojiApi.getEmojiGroups(new EmojiApi.ApiCallback<EmojiResponse>() {
            @Override
            public void onSuccess(EmojiResponse response, String rawJson) {
                // An empty or null response keeps the previous groups and sends no notification.
                if (null == response || null == response.getData() || response.getData().isEmpty()) {
                    return;
                }
                mApiGroupList = response.getData();
                // The raw JSON is saved so that onFailure can fall back to the last good response.
                PreferenceHelper.putString(BMojiApp.getInstance(), "key_api_response_emoji_group", rawJson);
                // API数据加载完成后通知监听器刷新UI
                notifyDataChanged();
            }

            @Override
            public void onFailure() {
                // On failure the saved response, if any, is used, so the app still shows API
                // groups while offline.
                String str = PreferenceHelper.getString(BMojiApp.getInstance(), "key_api_response_emoji_group", "");
                if (!TextUtils.isEmpty(str)) {
                    EmojiResponse response = JsonUtils.fromJson(str, EmojiResponse.class);
                    if (null == response || null == response.getData() || response.getData().isEmpty()) {
                        return;
                    }
                    mApiGroupList = response.getData();
                    // API数据加载完成后通知监听器刷新UI
                    notifyDataChanged();
                }
            }
        });
    }

    private void loadGroupEmojis(GroupVo groupVo) {
        // 加载指定组的API表情资源
        final int groupId = groupVo.getId();
        // 执行异步任务处理表情资源
        if (null != future && !future.isCancelled()) {
            future.cancel(true);
        }
        future = executorService.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // The cache key ends with the group id; for group 7 it is
                    // "key_api_response_emoji_group_res7".
                    String str = PreferenceHelper.getString(BMojiApp.getInstance(), "key_api_response_emoji_group_res" + groupId, "");
                    if (!TextUtils.isEmpty(str)) {
                        EmojiResResponse cache = JsonUtils.fromJson(str, EmojiResResponse.class);
                        // Cached data is applied first with cache set to false, so listeners get a
                        // quick result without the preference being rewritten; the network result
                        // then overwrites it.
                        handleGroupResponse(groupVo, cache, false);
                    }
                    // 从API获取表情资源
                    EmojiResResponse response = EmojiApi.getEmojiResources(String.valueOf(groupId), null);
                    handleGroupResponse(groupVo, response, true);
                } catch (Exception ignored) {
                }
            }
        });
    }

    /**
     * cache being true means the response is saved to preferences; only the network result passes
     * true.
     */
    private void handleGroupResponse(GroupVo group, EmojiResResponse response, boolean cache) {
        if (null == response || null == response.getData()
                || null == response.getData().getList()) {
            // API返回数据为空
            return;
        }
        // 初始化表情贴纸路径
        initStickerPaths(response.getData().getList());
        // 标记已下载的表情
        markDownloadedEmojis(response.getData().getList().toArray(new EmojiVo[0]));
        // 按组ID缓存表情数据 (locked: the refresh executor writes to the same map)
        synchronized (emojiIndexResMap) {
            emojiIndexResMap.put(group.getId(), response.getData().getList());
        }
        // 通知监听器组数据已变更
        notifyGroupChanged(group);
        if (cache) {
            PreferenceHelper.putString(BMojiApp.getInstance(), "key_api_response_emoji_group_res" + group.getId(), JsonUtils.toJson(response));
        }
    }

    /**
     * Marks an emoji as downloading when an active download task has the same URL, and registers
     * the emoji under that task's id. Each task marks at most one emoji because of the break. It
     * returns true if any emoji was marked.
     */
    private static boolean markDownloadedEmojis(EmojiVo[] emojiVOs) {
        DownloadManager downloadManager = DownloadManager.getInstance();
        List<DownloadManager.DownloadTask> activeTasks = downloadManager.queryByStatus(new int[]{1, 2});

        if (!activeTasks.isEmpty()) {
            boolean changed = false;
            for (DownloadManager.DownloadTask task : activeTasks) {
                for (EmojiVo emoji : emojiVOs) {
                    if (emoji.getType() == EmojiVo.TYPE_NET
                            && emoji.getDownloadStatus() == EmojiVo.STATUS_NOT_DOWNLOADED
                            && task.uri.equals(emoji.getDownloadUrl())) {
                        emoji.setDownloadStatus(EmojiVo.STATUS_DOWNLOADING);
                        downloadManager.registerEmoji(Long.valueOf(task.id), emoji);
                        changed = true;
                        break;
                    }
                }
            }
            return changed;
        }
        return false;
    }

    /**
     * Every API emoji is forced to TYPE_NET before its file is checked.
     */
    private static void initStickerPaths(List<EmojiVo> emojis) {
        if (null != emojis && !emojis.isEmpty()) {
            File stickerDir = StorageUtils.getExternalFilesDir(BMojiApp.getInstance(), "sticker");
            for (EmojiVo emoji : emojis) {
                if (emoji != null) {
                    emoji.setType(EmojiVo.TYPE_NET); // 标记为贴纸
                    updateEmojiFileState(emoji, stickerDir);
                }
            }
        }
    }

    private static boolean checkStickerFiles(List<EmojiVo> emojis) {
        if (null != emojis && !emojis.isEmpty()) {
            File stickerDir = StorageUtils.getExternalFilesDir(BMojiApp.getInstance(), "sticker");
            boolean changed = false;
            for (EmojiVo emoji : emojis) {
                if (emoji != null) {
                    // The call comes first, so every emoji is checked even after one has changed.
                    changed = updateEmojiFileState(emoji, stickerDir) || changed;
                }
            }
            return changed;
        }
        return false;
    }

    /**
     * The path is always set for a network emoji, so it points where the file lands even before
     * the download. The method returns true whenever the file exists, even if the status was
     * already DOWNLOADED.
     */
    private static boolean updateEmojiFileState(EmojiVo emoji, File stickerDir) {
        if (emoji.getType() == EmojiVo.TYPE_NET) {
            // Sticker files are stored under the emoji's md5 in the "sticker" directory.
            File stickerFile = new File(stickerDir, emoji.getMd5());
            emoji.setPath(stickerFile.getAbsolutePath());
            if (stickerFile.exists()) {
                emoji.setDownloadStatus(EmojiVo.STATUS_DOWNLOADED);
                return true;
            }
        }
        return false;
    }

    @Override
    public void onDownloaded(EmojiVo downloadEmoji) {
        // Scans every loaded group without taking the map lock, and stops at the first match. An
        // exception in one group is ignored and the scan moves on. Only the status is changed; no
        // listener is notified.
        for (int i = 0; i < emojiIndexResMap.size(); i++) {
            try {
                int key = emojiIndexResMap.keyAt(i);
                List<EmojiVo> value = emojiIndexResMap.get(key);
                // 在每个值列表中查找匹配的表情
                boolean found = false;
                if (value != null) {
                    for (EmojiVo emoji : value) {
                        if (emoji.getType() == EmojiVo.TYPE_NET
                                && emoji.getDownloadStatus() != EmojiVo.STATUS_DOWNLOADED) {
                            // A match needs the same type, md5 and download URL; emojis that are
                            // already downloaded are skipped.
                            if (emoji.getType() == downloadEmoji.getType()
                                    && emoji.getMd5().equals(downloadEmoji.getMd5())
                                    && emoji.getDownloadUrl().equals(downloadEmoji.getDownloadUrl())) {
                                // 找到匹配的表情并更新其下载状态
                                found = true;
                                emoji.setDownloadStatus(EmojiVo.STATUS_DOWNLOADED);
                                break;
                            }
                        }
                    }
                }
                if (found) {
                    return;
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * 数据监听器接口，用于通知数据变化
     */
    public interface DataListener {

        /**
         * 数据已更新
         */
        void onDataChanged();

        /**
         * Called with the group whose emoji list was just loaded or refreshed, on the thread that
         * did the work.
         */
        void onGroupChanged(GroupVo group);
    }
}
