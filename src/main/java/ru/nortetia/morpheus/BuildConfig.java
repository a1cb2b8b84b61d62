package ru.nortetia.morpheus;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
