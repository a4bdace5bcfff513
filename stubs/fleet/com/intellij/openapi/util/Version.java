// Stand-in for the host platform: a major.minor.bugfix version.
package fleet.com.intellij.openapi.util;

public final class Version {
  public final int major;
  public final int minor;
  public final int bugfix;

  public Version(int major, int minor, int bugfix) {
    this.major = major;
    this.minor = minor;
    this.bugfix = bugfix;
  }

  public boolean isOrGreaterThan(int major, int minor) {
    return isOrGreaterThan(major, minor, 0);
  }

  public boolean isOrGreaterThan(int major, int minor, int bugfix) {
    if (this.major != major) return this.major > major;
    if (this.minor != minor) return this.minor > minor;
    return this.bugfix >= bugfix;
  }

  @Override
  public String toString() {
    return major + "." + minor + "." + bugfix;
  }
}
