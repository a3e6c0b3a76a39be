package com.taldaro.lwpbmwcarszox;

// Don't modify this!
public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
