/*
 * Reads a single sticker package from assets or the file system on an AsyncTask and reports it to
 * a ReadListener on the main thread. readPackageAsync starts a StickerReadTask that calls
 * loadPackage, which parses the package JSON with Gson, fills in the shader sources and loads the
 * sticker items. Tasks are kept per listener so cancelRead can stop delivery. The singleton and
 * every read use the static appContext, so setContext has to come before the first getInstance.
 */
package com.rennemex.bmimage.sticker;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.JsonParseException;
import com.rennemex.bmimage.gpuimage.ImageFilter;
import com.rennemex.bmimage.gpuimage.gl.TextReader;
import com.rennemex.bmimage.util.Logger;
import com.rennemex.bmimage.util.TextFiles;

import java.util.WeakHashMap;

import org.json.JSONException;

public class StickerPackageReader {
    /**
     * Written by both the constructor and setContext; a later setContext changes the context the
     * existing instance reads with.
     */
    public static Context appContext;
    private static StickerPackageReader instance = null;
    private WeakHashMap<ReadListener, StickerReadTask> tasks;
    private StickerPackageReader(Context context) {
        this.appContext = context;
        tasks = new WeakHashMap<>();
    }

    public static void setContext(Context context){
        appContext =context;
    }
    /**
     * Creates the instance with whatever appContext holds at that moment, which is null if
     * setContext was never called.
     */
    public static StickerPackageReader getInstance() {
        if (instance == null) {
            instance = new StickerPackageReader(appContext);
        }
        return instance;
    }

    private StickerPackage loadPackage(String folder, boolean loadItems,boolean fromAssets) throws JSONException {
        return loadPackageFile(folder, "meta", fromAssets,loadItems);

    }

    /**
     * Reads "<folder>/<jsonName>.json", falling back to "<folder>/meta.json" when that read gives
     * null, and returns null when neither is found. An empty fsh or vsh name gets a built-in
     * shader, the no-filter fragment shader or a vertex shader passing position and texture
     * coordinate through; otherwise the named file in the same folder is read from the same source
     * as the JSON.
     */
    private StickerPackage loadPackageFile(String folder, String jsonName, boolean isFromAssets,boolean loadItems) {
        String json = isFromAssets?TextReader.readAssetText(appContext, String.format("%s/%s.json", folder, jsonName)):TextFiles.readFile(String.format("%s/%s.json", folder, jsonName));
        if (json == null) {
            json =  isFromAssets? TextReader.readAssetText(appContext, String.format("%s/meta.json", folder)):TextFiles.readFile(String.format("%s/meta.json", folder));
        }
        if (json == null) return null;
        // Parsing an empty or blank file gives null, which is reported like a missing file.
        StickerPackage emojiPackage = parsePackage(json);
        if (emojiPackage == null) return null;


        String fsh = emojiPackage.fsh;
        if (fsh == null || fsh.equals("")) {
            fsh = ImageFilter.NO_FILTER_FRAGMENT_SHADER;
            emojiPackage.fshContent = fsh;
        } else {
            if (isFromAssets) {
                emojiPackage.fshContent = TextReader.readAssetText(appContext, String.format("%s/%s", folder, emojiPackage.fsh));
            } else
                emojiPackage.fshContent =TextFiles.readFile(String.format("%s/%s", folder, emojiPackage.fsh));

        }
        String vsh = emojiPackage.vsh;
        if (vsh == null || vsh.equals("")) {
            vsh = "attribute vec4 position;\n" +
                    "attribute vec4 inputTextureCoordinate;\n" +
                    "uniform lowp  float threshold;\n" +
                    "varying vec2 textureCoordinate;\n" +
                    "void main()\n" +
                    "{\n" +
                    "    gl_Position = position;\n" +
                    "    textureCoordinate = inputTextureCoordinate.xy;\n" +
                    "}";
            emojiPackage.vshContent = vsh;
        } else {
            if (isFromAssets)
                emojiPackage.vshContent = TextReader.readAssetText(appContext, String.format("%s/%s", folder, emojiPackage.vsh));
            else
                emojiPackage.vshContent = TextFiles.readFile(String.format("%s/%s", folder, emojiPackage.vsh));

        }
        // Sticker items load last, from the same source as the JSON.
        emojiPackage.loadStickerItems(appContext,folder,isFromAssets);
        return emojiPackage;
    }

    private StickerPackage parsePackage(String json) {
        return new com.google.gson.Gson().fromJson(json, StickerPackage.class);
    }

    public interface ReadListener {
        void onPackageLoaded(StickerPackage emojiPackageItem);

        void onError(int errorCode);
    }

    /**
     * Task params are [folder, true, fromAssets, listener]; a second read for the same listener
     * replaces its entry without stopping the first.
     */
    public void readPackageAsync(String packageName, boolean fromAssets, ReadListener listener) {
        StickerReadTask task = new StickerReadTask();
        task.execute(packageName,true,fromAssets, listener);
        tasks.put(listener, task);
        Logger.logDebug("readStickerPackageAsync:" + packageName + " listener.hashCode():" + listener.hashCode());
    }

    /**
     * Only marks the task discarded: the read still finishes, and its package's sticker items are
     * then cleared instead of delivered.
     */
    public void cancelRead(ReadListener listener) {
        if (tasks.containsKey(listener)) {
            Logger.logDebug("cancelReadStickerPackage:" + listener.hashCode());
            StickerReadTask task = tasks.get(listener);
            task.discard();
            tasks.remove(listener);
        }
    }

    /**
     * Forgets tracked tasks without discarding them, so reads already running still reach their
     * listeners.
     */
    public void clearAll() {
        tasks.clear();
    }

    /**
     * Inner class, so deliverResult can remove its own entry from the reader's tasks. errorCode is
     * -1 when no package was found or parsed and -2 when parsing threw.
     */
    private class StickerReadTask extends AsyncTask {
        ReadListener listener;
        String folder;
        int errorCode;
        boolean cancelled;

        @Override
        protected StickerPackage doInBackground(Object[] objects) {
            return loadInBackground(objects);
        }

        @Override
        protected void onPostExecute(Object item) {
            deliverResult((StickerPackage) item);
        }

        protected StickerPackage loadInBackground(Object... params) {
            if(cancelled) return null;
            this.folder = (String) params[0];
            boolean loadItems = (boolean)params[1];
            boolean loadFromAssets = (boolean)params[2];
            listener = (ReadListener) params[3];
            try {
                StickerPackage emojiPackage = loadPackage(folder, loadItems,loadFromAssets);
                if (emojiPackage == null) {
                    errorCode = -1;
                }
                return emojiPackage;
            } catch (JSONException | JsonParseException e) {
                errorCode = -2;
                e.printStackTrace();
            }
            return null;

        }

        protected void deliverResult(StickerPackage data) {
            if(cancelled&&data!=null){
                Logger.logDebug("task was canceled");
                data.clearStickerItems();
            }else if (!cancelled&&listener != null) {
            if (data != null) {
                listener.onPackageLoaded(data);
            } else {
                listener.onError(errorCode);
            }
            Logger.logDebug("onPostExecute: listener.hashCode():" + listener.hashCode());
            tasks.remove(listener);
            }
        }

        public void discard() {
            cancelled = true;
            this.listener = null;
        }

    }
}
