package com.pelnotra.jumjum;

// 此类自动产生，但也可以自行修改
public final class BuildConfig {
    public final static boolean DEBUG = false;
}
