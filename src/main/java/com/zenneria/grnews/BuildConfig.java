package com.zenneria.grnews;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
