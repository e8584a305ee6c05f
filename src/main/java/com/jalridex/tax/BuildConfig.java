package com.jalridex.tax;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
