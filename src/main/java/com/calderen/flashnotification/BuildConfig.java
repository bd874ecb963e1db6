package com.calderen.flashnotification;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
