package com.prinonor.disneykaraokefrozen_goo;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
