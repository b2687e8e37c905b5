package com.pf.inktera;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
