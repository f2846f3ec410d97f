package com.lanlara.b2c;

/** Automatically generated file. DO NOT MODIFY */
public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.lanlara.b2c.broadspire";
    public static final String BUILD_TYPE = "release";
    public static final String FLAVOR = "Broadspire";
    public static final int VERSION_CODE = 143;
    public static final String VERSION_NAME = "v1.2.43";
}
