package com.priridor.cloudedog;

public final class BuildConfig {
    public final static boolean DEBUG = true;

}
