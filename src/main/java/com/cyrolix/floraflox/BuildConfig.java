package com.cyrolix.floraflox;

public final class BuildConfig {
    public static final String MODULE_VERSION = "1.5.0";
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.example.floraflox";
    public static final String BUILD_TYPE = "release";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
}
