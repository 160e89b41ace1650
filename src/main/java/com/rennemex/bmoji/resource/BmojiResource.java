/*
 * Base for resources built from JSON entries, holding a path, frame count, type, frame rate and
 * z-order. Each instance takes a unique id from a shared atomic counter. The JSON constructor
 * fills the common fields first and then calls the subclass's parseExtra. That call runs before
 * subclass field initialisers, so any field set there must have no initialiser, or the initialiser
 * would overwrite it.
 */
package com.rennemex.bmoji.resource;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

public abstract class BmojiResource {
    private static AtomicInteger idCounter = new AtomicInteger(0);
    private int id;
    private String path;
    private int frame;
    private int type;
    private int zIndex;
    private int frameRate;

    public BmojiResource() {
        frame = 1;
        type = 1;
        frameRate = 24;
        id = idCounter.incrementAndGet();
        path = "";
        zIndex = 0;
    }

    public BmojiResource(String rootDir, JSONObject json) {
        frame = 1;
        type = 1;
        frameRate = 24;
        try {
            id = idCounter.incrementAndGet();
            type = json.optInt("type", 1);
            // getString throws when "path" is missing. The catch then logs the error, leaves path
            // null and frame, frame rate and z-index at their defaults, and skips parseExtra.
            path = rootDir + File.separator + json.getString("path");
            frame = json.optInt("frame", 1);
            frameRate = json.optInt("frameRate", 24);
            zIndex = json.optInt("zIndex", 0);
            parseExtra(rootDir, json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public abstract void parseExtra(String rootDir, JSONObject json);

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public int getFrame() {
        return frame;
    }

    public int getZIndex() {
        return zIndex;
    }

    public int getId() {
        return id;
    }

    public int getFrameRate() {
        return frameRate;
    }
}
