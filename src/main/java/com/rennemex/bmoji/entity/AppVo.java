/*
 * Serializable holder for an app's package name, resource name and display name.
 */
package com.rennemex.bmoji.entity;

import java.io.Serializable;

/**
 * APP信息
 */

public class AppVo implements Serializable {
    private String packageName;
    private String resName;
    private String appName;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getResName() {
        return resName;
    }

    public void setResName(String resName) {
        this.resName = resName;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
