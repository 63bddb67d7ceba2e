package com.obvara.android.speed;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.obvara.android.speed";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "estonia";
    public static final int VERSION_CODE = 28;
    public static final String VERSION_NAME = "2016.07.19.r4";
    public static final boolean ALLOW_ANALYTICS = true;
}
