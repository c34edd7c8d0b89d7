package ua.renvato;

public final class BuildConfig {
    public static final boolean DEBUG = true;
}
