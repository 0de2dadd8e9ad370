package com.jalrino.tangthuvien;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean("true");
}
