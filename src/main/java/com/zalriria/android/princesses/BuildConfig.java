package com.zalriria.android.princesses;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
