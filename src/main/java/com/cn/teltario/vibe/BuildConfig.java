package com.cn.teltario.vibe;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
