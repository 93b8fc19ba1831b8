/*
 * App-wide values kept in public static fields with no defaults, so each stays null until startup
 * code assigns it; BaseApplication sets baseUrl, commentUrl and MUSIC_FOLDER.
 */
package com.drarilin.pianofnafherato.xabimra.config;

import java.util.HashMap;

/**
 * Settings shared by the whole app; BaseApplication and MainApplication fill them at start.
 */
public class AppConfig {
    public static String baseUrl, commentUrl, trackUrlTemplate, defaultCover, MUSIC_FOLDER;
    public static String soundConfig, fu1, fu2, fu3, fu4, fu5, defaultConfig;
    public static HashMap<String, String> headers;
}
