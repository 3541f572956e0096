package com.lorrotix.nativeapp;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.strig.lorrotix";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "0.5.10";
    public static final int VERSION_CODE = 22;
    public static final String EU_BASE_URL = "https://call.voicehub.example";
    public static final String RF_BASE_URL = "https://call2.voicehub.example";
}
