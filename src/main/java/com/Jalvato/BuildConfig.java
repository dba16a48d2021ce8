package com.Jalvato;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
