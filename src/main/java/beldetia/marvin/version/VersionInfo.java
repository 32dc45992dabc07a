/*
 * Exposes the version string as one public compile-time constant.
 */
package beldetia.marvin.version;

public class VersionInfo {
    public static final String MARVIN_VERSION = "1.0.0";
}
