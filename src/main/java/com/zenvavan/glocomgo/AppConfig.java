/*
 * Holds compile-time constants that the rest of the app reads directly; nothing here changes at
 * run time.
 */
package com.zenvavan.glocomgo;

/**
 * Build constants of this app (the values a build flavour would set).
 */
public final class AppConfig {
    /**
     * The branding flavour this build is for. Flavour 7 starts in the night theme; this build is
     * the default flavour.
     */
    public static final int FLAVOR_ID = 1;

    /**
     * Version of the stored navigation layout (the NAV_SETTINGS preference). Raising it makes App
     * drop a stored layout written under a lower version and rebuild the default one.
     */
    public static final int NAV_SETTINGS_VERSION = 1;

    /**
     * Private, so the class is never instantiated.
     */
    private AppConfig() {
    }
}
