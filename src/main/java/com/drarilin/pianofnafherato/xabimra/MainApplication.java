/*
 * Fills AppConfig's static fields at process start, before any screen runs. It decodes the bundled
 * raw sound resource, five string resources and one literal through ResourceDecoder. It then sets
 * fixed request headers and turns ad test mode off. attachBaseContext installs MultiDex.
 */
package com.drarilin.pianofnafherato.xabimra;

import android.content.Context;
import android.support.multidex.MultiDex;

import com.drarilin.pianofnafherato.xabimra.config.AppConfig;
import com.drarilin.pianofnafherato.xabimra.config.BaseApplication;
import com.drarilin.pianofnafherato.xabimra.playback.ResourceDecoder;

import java.util.HashMap;

import smartapps.ads.config.AdsConfig;

public class MainApplication extends BaseApplication {
    @Override
    public void onCreate() {
        // Runs the base setup first, so anything it prepares exists before the decoding below.
        super.onCreate();
        // readRawSound returns null when the resource cannot be read, and that null is passed on
        // to decodeString.
        AppConfig.soundConfig = ResourceDecoder.decodeString(ResourceDecoder.readRawSound(this));

        AppConfig.fu1 = ResourceDecoder.decodeString(getString(R.string.fu_1).getBytes());
        AppConfig.fu2 = ResourceDecoder.decodeString(getString(R.string.fu_2).getBytes());
        AppConfig.fu3 = ResourceDecoder.decodeString(getString(R.string.fu_3).getBytes());
        AppConfig.fu4 = ResourceDecoder.decodeString(getString(R.string.fu_4).getBytes());
        AppConfig.fu5 = ResourceDecoder.decodeString(getString(R.string.fu_5).getBytes());
        AppConfig.defaultConfig = ResourceDecoder.decodeString("AVMSZxFSUQhZX1JHbhBWAAsM".getBytes());

        // A fresh map on every onCreate, holding only the User-Agent entry below.
        AppConfig.headers = new HashMap<String, String>();
        AppConfig.headers.put("User-Agent", "Mozilla/5.0 (Windows NT 6.1; rv:14.0) Gecko/20100101 Firefox/14.0.1");

        AdsConfig.testMode = false;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must run in attachBaseContext so classes from secondary dex files are loadable before
        // onCreate.
        MultiDex.install(this);
    }
}
