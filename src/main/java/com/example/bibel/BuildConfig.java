package com.example.bibel;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
