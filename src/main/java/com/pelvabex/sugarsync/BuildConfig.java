package com.pelvabex.sugarsync;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
