/*
 * Gates the playback service's features on the running SDK level: remote control needs API 14 or
 * later, and expanded notifications need API 16 or later.
 */
package com.drarilin.pianofnafherato.xabimra.service;

import android.os.Build;

/**
 * What the running Android version offers the playback service.
 */
public class DeviceSupport {

    public static boolean isRemoteControlSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static boolean supportsBigNotification() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }
}
