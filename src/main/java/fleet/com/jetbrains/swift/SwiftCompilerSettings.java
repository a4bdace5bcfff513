/*
 * Holds the Swift compiler version in one static slot shared by every caller, and answers version
 * checks against it. A caller can swap the provider at any time, and each later lookup calls the
 * new supplier again rather than caching its result.
 */
package fleet.com.jetbrains.swift;

import fleet.com.intellij.openapi.util.Version;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;

/**
 * Gets information from Swift compiler settings.
 */
public class SwiftCompilerSettings {

    // Default version reported until another provider is installed.
    private static final Version latest = new Version(5, 8, 0);
    /**
     * Until setSwiftVersionProvider is called, every lookup yields 5.8.0.
     */
    private static Supplier<Version> swiftVersionProvider = () -> latest;

    /**
     * Replaces the shared provider for all later callers; a null supplier makes getCompilerVersion
     * throw NullPointerException.
     */
    public static void setSwiftVersionProvider(Supplier<Version> newVersionStrategy) {
        swiftVersionProvider = newVersionStrategy;
    }

    /**
     * True when the current version is at least major.minor, e.g. 5.8.0 passes a (5, 7) check.
     */
    public static boolean isCompilerVersion(int major, int minor) {
        return getCompilerVersion().isOrGreaterThan(major, minor);
    }

    @NotNull
    public static Version getCompilerVersion() {
        return swiftVersionProvider.get();
    }

    /**
     * Checks the given version, not the installed provider, so callers may test any version.
     */
    public static boolean supportsBareSlashRegex(Version swiftVersion) {
        return swiftVersion.isOrGreaterThan(5, 7);
    }
}
