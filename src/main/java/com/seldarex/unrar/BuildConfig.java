package com.seldarex.unrar;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
