package dev.dravanex.easy_pdf_viewer;

/**
 * BuildConfig class to define build-related constants.
 */
public final class BuildConfig {
    /**
     * Indicates whether the build is in debug mode.
     */
    public static final boolean DEBUG = false;

    /**
     * Defines the package name for the library.
     */
    public static final String LIBRARY_PACKAGE_NAME = "dev.dravanex.easy_pdf_viewer";

    /**
     * Defines the build type.
     */
    public static final String BUILD_TYPE = "production";
}
