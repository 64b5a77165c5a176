package net.melvanor.samegame;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
