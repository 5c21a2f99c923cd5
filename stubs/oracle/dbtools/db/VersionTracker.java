// Stand-in for the script-runner host's database version check: only the member this extension calls.
package oracle.dbtools.db;

import java.sql.DatabaseMetaData;
import java.sql.SQLException;

import oracle.dbtools.common.utils.Version;

public final class VersionTracker {

    private VersionTracker() {
    }

    /** True when the database's major.minor version lies between min and max, both included. */
    public static boolean checkVersion(DefaultConnectionIdentifier id, Version max, Version min) {
        try {
            DatabaseMetaData meta = id.getConnection().getMetaData();
            Version version = new Version(meta.getDatabaseMajorVersion() + "." + meta.getDatabaseMinorVersion());
            return version.compareTo(min) >= 0 && version.compareTo(max) <= 0;
        } catch (SQLException e) {
            return false;
        }
    }
}
