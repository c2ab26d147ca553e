/*
 * Singleton holding one constant minimum version, assigned in the static initializer and readable
 * statically or through getMinVersion.
 */
package org.rennodor.scanshop.support;

public final class PlayServicesChecker {
    public static final PlayServicesChecker INSTANCE = new PlayServicesChecker();
    public static final int minVersion;

    static {
        minVersion = 9000;
    }

    private PlayServicesChecker() {}

    public  final int getMinVersion() { return minVersion; }
}
