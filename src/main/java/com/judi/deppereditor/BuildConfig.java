package com.judi.deppereditor;

/** The build's constants, as Android's build would generate them. */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.judi.deppereditor";
}
