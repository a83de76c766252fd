/*
 * Serializable holder of a package name fixed at construction, plus a path and app name that start
 * as empty strings rather than null and can be set later.
 */
package com.lorronor.security;

import java.io.Serializable;

public class AppSharedInfo implements Serializable {
    private String packageName;
    private String path;
    private String appName;

    public AppSharedInfo(String packageName) {
        this.packageName = packageName;
        this.path="";
        this.appName="";
    }

    public String getPackageName() {
        return packageName;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }
}
