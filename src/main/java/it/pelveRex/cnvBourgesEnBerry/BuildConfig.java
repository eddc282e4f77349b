package it.pelveRex.cnvBourgesEnBerry;

public final class BuildConfig {
    public static final boolean DEBUG = false;
}
