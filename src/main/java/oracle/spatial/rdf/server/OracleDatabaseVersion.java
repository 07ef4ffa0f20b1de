package oracle.spatial.rdf.server;

/**
 * A database release, as major and minor version numbers; V_19c is 19.0.
 */
public class OracleDatabaseVersion {

  public static final OracleDatabaseVersion V_19c = new OracleDatabaseVersion(19, 0);

  private final int major;
  private final int minor;

  public OracleDatabaseVersion(int major, int minor) {
    this.major = major;
    this.minor = minor;
  }

  /**
   * True when this release is the given one or a later one.
   */
  public boolean isCompatible(OracleDatabaseVersion version) {
    return major > version.major || (major == version.major && minor >= version.minor);
  }
}
