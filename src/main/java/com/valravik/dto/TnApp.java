/*
 * Plain holder for an app entry's name, icon resource, package name, version code, intro text and
 * apk, all public and mutable.
 */
package com.valravik.dto;

public class TnApp {
    public TnApp() {
    }

    public TnApp(String name, String icon, String packageName, int versionCode, String intro, String apk) {
        this.name = name;
        this.iconRes = icon;
        this.packageName = packageName;
        this.versionCode = versionCode;
        this.intro = intro;
        this.apk = apk;
    }

    /**
     * Delegates to the six-argument constructor and then sets dev, which otherwise stays false.
     */
    public TnApp(String name, String icon, String packageName, int versionCode, boolean dev, String intro, String apk) {
        this(name, icon, packageName, versionCode, intro,apk);
        this.dev = dev;
    }

    /**
     * 是否是开发中的应用
     */
    public boolean dev = false;
    public String name;
    public String iconRes;
    public String packageName;
    public int versionCode;
    public String intro;
    public String apk;
}
