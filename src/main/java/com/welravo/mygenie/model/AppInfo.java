/*
 * Name and package of an app installed on or removed from the phone, reported to the server.
 */
package com.welravo.mygenie.model;

import java.io.Serializable;

public class AppInfo implements Serializable {

    private String appName;
    private String packageName;

    public AppInfo(String appName, String packageName) {
        this.appName = appName;
        this.packageName = packageName;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }
}
