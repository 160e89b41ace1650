/*
 * Loads emoji sticker packages from app assets on background tasks and merges them into one
 * StickerPackage, whose fragment shader is each package's shader code placed inside a shared
 * template. Each call starts an AsyncTask that reads package metadata through readMeta, builds the
 * merged package with buildPackage, stores it as the current package and hands it to the listener
 * on the main thread. Single loads and unloads edit the shared packages map, so their results
 * accumulate, while loadPackages merges only the folders it is given. Tasks are tracked per
 * listener so cancelLoad and reset can stop delivery.
 */
package com.rennemex.bmimage.sticker;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.rennemex.bmimage.gpuimage.ImageFilter;
import com.rennemex.bmimage.gpuimage.gl.TextReader;
import com.rennemex.bmimage.util.Logger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;

public class StickerLoader {
    private Context context;
    /**
     * Metadata added by loadPackage, keyed by asset folder; it is written from background tasks,
     * and every single-package build merges all entries left in it.
     */
    private ConcurrentHashMap<String, EmojiStickerPackage> packages;
    private StickerPackageMerger packageMerger;
    /**
     * Latest merged package, set from background threads by the tasks and cleared by releaseCache
     * and reset.
     */
    private StickerPackage currentPackage;
    private String template;
    /**
     * One tracked task per listener; a new call for the same listener replaces the entry without
     * stopping the earlier task, and weak keys let an entry vanish once its listener is otherwise
     * unreachable.
     */
    private WeakHashMap<PackageListener, LoadTask> tasks;

    public StickerLoader(Context context) {
        this.context = context;
        this.packages = new ConcurrentHashMap<>();
        this.packageMerger = new StickerPackageMerger();
        this.tasks = new WeakHashMap<>();
    }

    public StickerPackage getCurrentPackage() {
        return currentPackage;
    }

    private void setCurrentPackage(StickerPackage currentPackage) {
        this.currentPackage = currentPackage;
    }

    /**
     * Reads the asset template once and keeps it; a null read is tried again on the next call.
     */
    private String getTemplate() {
        if (template == null) {
            template = TextReader.readAssetText(context, "emojiStickers/template.glsl");
        }
        return template;
    }

    /**
     * Frames and totalDuration take the largest value among the items, e.g. frames 12 and 30 with
     * durations 1.5 and 0.8 give 30 and 1.5. Fragment code is appended in the map's iteration
     * order, which ConcurrentHashMap leaves unspecified. Only the first "//content" in the
     * template is replaced, and replaceFirst reads the inserted code as a replacement pattern, so
     * any '$' or '\' in it is treated specially. Each item also gets its folder key as root path
     * and loads its sticker items.
     */
    private StickerPackage buildPackage(ConcurrentHashMap<String, EmojiStickerPackage> items) {
        StringBuilder fragmentCode = new StringBuilder();
        int frames = 0;
        double totalDuration = 0;
        if (items != null && !items.isEmpty()) {
            Set<Map.Entry<String, EmojiStickerPackage>> entrySet = items.entrySet();
            for (Map.Entry<String, EmojiStickerPackage> entry : entrySet) {
                EmojiStickerPackage item = entry.getValue();
                String key = entry.getKey();
                if (item == null || key == null) continue;
                item.setRootPath(key);
                String content = item.fshContent;
                if (item.frames > frames)
                    frames = item.frames;
                if (item.totalDuration > totalDuration)
                    totalDuration = item.totalDuration;
                if (content != null)
                    fragmentCode.append(content);
                item.loadStickerItems(context, key, true);
            }
        }
        // Without any fragment code fall back to a pass-through shader; otherwise insert the collected code into the template
        String content = fragmentCode.toString().equals("") ? ImageFilter.NO_FILTER_FRAGMENT_SHADER
                : getTemplate().replaceFirst("//content", fragmentCode.toString());
        // The frames and duration computed above overwrite whatever the merged package holds.
        StickerPackage pkg = packageMerger.mergePackages(items, content);
        pkg.totalDuration = totalDuration;
        pkg.frames = frames;
        return pkg;
    }

    /**
     * Task params are [load flag, folder, listener, weak loader reference], the order
     * loadInBackground casts them in. Loading "a" and then "b" yields a merge of both, because
     * each build uses the whole shared map.
     */
    public void loadPackage(String packageName, PackageListener listener) {
        ReadPackageTask task = new ReadPackageTask();
        task.execute(true, packageName, listener, new WeakReference<>(this));
        if (tasks != null)
            tasks.put(listener, task);
    }

    /**
     * Merges exactly the listed folders from a fresh map; the shared map is cleared after the task
     * starts and is not used for this merge.
     */
    public void loadPackages(List<String> packageNames, PackageListener listener) {
        ReadPackagesTask task = new ReadPackagesTask();
        task.execute(true, packageNames, listener, new WeakReference<>(this));
        packages.clear();
        if (tasks != null)
            tasks.put(listener, task);
    }

    /**
     * Removes the folder from the shared map and rebuilds from the rest. The folder's metadata is
     * still read first, and a failed read only sets the error code.
     */
    public void unloadPackage(String packageName, PackageListener listener) {
        ReadPackageTask task = new ReadPackageTask();
        task.execute(false, packageName, listener, new WeakReference<>(this));
        if (tasks != null)
            tasks.put(listener, task);
    }

    /**
     * Running tasks are left alone, so a pending load can still set a new current package
     * afterwards.
     */
    public void releaseCache() {
        if (packages != null) packages.clear();
        if (currentPackage != null) {
            currentPackage.clearStickerItems();
            currentPackage = null;
        }
    }

    public void reset() {
        if (tasks != null) {
            // Pending tasks are dropped through cancelLoad, so none delivers or refills the loader
            // after the reset.
            for (PackageListener listener : new ArrayList<>(tasks.keySet())) {
                cancelLoad(listener);
            }
        }
        if (currentPackage != null) {
            currentPackage.clearStickerItems();
            currentPackage = null;
        }
        if (packages != null) packages.clear();
    }

    /**
     * Does nothing when the listener has no tracked task; otherwise the task is discarded,
     * cancelled with interruption and forgotten.
     */
    public void cancelLoad(PackageListener listener) {
        if (tasks.containsKey(listener)) {
            Logger.logDebug("cancelReadStickerPackage:" + listener.hashCode());
            LoadTask task = tasks.get(listener);
            // Clearing the listener first means even a task already past its background work
            // cannot call back.
            task.discard();
            task.cancel(true);
            tasks.remove(listener);
        }
    }

    private EmojiStickerPackage parseMeta(String json) throws JSONException {
        com.google.gson.Gson gson = new com.google.gson.Gson();
        Log.i("PB", "JSONString" + json);
        return gson.fromJson(json, EmojiStickerPackage.class);
    }

    /**
     * Returns null when "<packageName>/meta.json" is missing, fails to parse or parses to null.
     * Shader names are resolved inside the same folder, e.g. package "hearts" with fsh
     * "effect.glsl" reads "hearts/effect.glsl".
     */
    private EmojiStickerPackage readMeta(String packageName) throws JSONException {
        String meta = TextReader.readAssetText(context, String.format("%s/meta.json", packageName));
        EmojiStickerPackage emojiPackage = null;
        if (meta == null) return null;
        try {
            emojiPackage = parseMeta(meta);
        }catch (JSONException | com.google.gson.JsonParseException e){
            e.printStackTrace();
            return null;
        }
        if (emojiPackage == null) return null;
        if (emojiPackage.fsh != null)
            emojiPackage.fshContent = TextReader.readAssetText(context, String.format("%s/%s", packageName, emojiPackage.fsh));
        if (emojiPackage.vsh != null)
            emojiPackage.vshContent = TextReader.readAssetText(context, String.format("%s/%s", packageName, emojiPackage.vsh));
        return emojiPackage;
    }

    /**
     * The owner is held weakly so a running task does not keep the loader alive. errorCode is -1
     * when metadata could not be read and -2 when a JSONException was caught, and it reaches the
     * listener only when no package is returned.
     */
    private static abstract class LoadTask extends AsyncTask<Object, Void, StickerPackage> {
        WeakReference<StickerLoader> owner;
        PackageListener listener;
        boolean cancelled;
        String folder;
        int errorCode;

        public void discard() {
            cancelled = true;
            listener = null;
        }

        /**
         * AsyncTask calls this after cancel, leaving the task in the same state discard does.
         */
        @Override
        protected void onCancelled() {
            cancelled = true;
            listener = null;
        }
    }

    private static class ReadPackagesTask extends LoadTask {
        List<String> folders;

        @Override
        protected StickerPackage doInBackground(Object... objects) {
            return loadInBackground(objects);
        }

        @Override
        protected void onPostExecute(StickerPackage item) {
            deliverResult(item);
        }

        /**
         * Params must be [Boolean load flag, List<String> folders, listener,
         * WeakReference<StickerLoader>]; any other count yields null. A folder whose metadata
         * fails sets errorCode -1 and the rest still merge, e.g. ["a","b"] with b missing gives a
         * package of a alone.
         */
        protected StickerPackage loadInBackground(Object... params) {
            if (cancelled) return null;
            if (params.length == 4) {
                boolean loadMode = (boolean) params[0];
                this.folders = (List<String>) params[1];
                listener = (PackageListener) params[2];
                owner = (WeakReference<StickerLoader>) params[3];
                StickerLoader target = owner.get();
                if (target == null) return null;
                ConcurrentHashMap<String, EmojiStickerPackage> items = new ConcurrentHashMap<>();
                try {
                    EmojiStickerPackage meta;
                    for (String folder : folders) {
                        meta = target.readMeta(folder);
                        if (meta == null) {
                            errorCode = -1;
                        }
                        if (loadMode) {
                            if (meta != null) {
                                items.put(folder, meta);
                            }
                        } else {
                            items.remove(folder);
                        }
                    }
                } catch (JSONException e) {
                    errorCode = -2;
                    e.printStackTrace();
                }
                // Checked again after the reads so a task cancelled meanwhile does not replace the
                // current package.
                if (cancelled) return null;
                target.setCurrentPackage(target.buildPackage(items));
                return target.getCurrentPackage();
            } else
                return null;
        }

        /**
         * Runs on the main thread. A result arriving after discard has its sticker items cleared
         * instead of being delivered.
         */
        protected void deliverResult(StickerPackage data) {
            if (cancelled && data != null) {
                Logger.logDebug("task was canceled");
                data.clearStickerItems();
            } else if (!cancelled && listener != null) {
                if (data != null) {
                    listener.onPackageLoaded(data);
                } else {
                    listener.onError(errorCode);
                }
                Logger.logDebug("onPostExecute: listener.hashCode():" + listener.hashCode());
                StickerLoader loader = owner.get();
                // A later task for the same listener keeps its entry.
                if (loader != null && loader.tasks != null && loader.tasks.get(listener) == this)
                    loader.tasks.remove(listener);
            }
        }

    }

    private static class ReadPackageTask extends LoadTask {
        @Override
        protected StickerPackage doInBackground(Object... objects) {
            return loadInBackground(objects);
        }

        @Override
        protected void onPostExecute(StickerPackage item) {
            deliverResult(item);
        }

        /**
         * Four params [load flag, folder, listener, weak loader reference] add or remove one
         * folder; two params [listener, weak loader reference] only rebuild from the current map;
         * other counts yield null.
         */
        protected StickerPackage loadInBackground(Object... params) {
            if (cancelled) return null;
            if (params.length == 4) {
                boolean loadMode = (boolean) params[0];
                this.folder = (String) params[1];
                listener = (PackageListener) params[2];
                owner = (WeakReference<StickerLoader>) params[3];
                StickerLoader target = owner.get();
                if (target == null) return null;
                try {
                    EmojiStickerPackage meta = target.readMeta(folder);
                    // Checked before the shared map is touched, so a cancelled task leaves
                    // packages unchanged.
                    if (cancelled) return null;
                    if (meta == null) {
                        errorCode = -1;
                    }
                    if (loadMode) {
                        if (meta != null) target.packages.put(folder, meta);
                    } else
                        target.packages.remove(folder);
                } catch (JSONException e) {
                    errorCode = -2;
                    e.printStackTrace();
                }
                // Rebuilt even when the metadata read failed, so the listener still gets the
                // package of folders loaded earlier.
                target.setCurrentPackage(target.buildPackage(target.packages));
                return target.getCurrentPackage();
            } else if (params.length == 2) {
                listener = (PackageListener) params[0];
                owner = (WeakReference<StickerLoader>) params[1];
                StickerLoader target = owner.get();
                target.setCurrentPackage(target.buildPackage(target.packages));
                return target.getCurrentPackage();
            }
            return null;
        }


        protected void deliverResult(StickerPackage data) {
            if (cancelled && data != null) {
                Logger.logDebug("task was canceled");
                data.clearStickerItems();
            } else if (!cancelled && listener != null) {
                if (data != null) {
                    listener.onPackageLoaded(data);
                } else {
                    listener.onError(errorCode);
                }
                Logger.logDebug("onPostExecute: listener.hashCode():" + listener.hashCode());
                StickerLoader loader = owner.get();
                // A later task for the same listener keeps its entry.
                if (loader != null && loader.tasks != null && loader.tasks.get(listener) == this)
                    loader.tasks.remove(listener);
            }
        }
    }

}
