package it.velreria.vimar.domotics;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
