// Stand-in for the script-runner host's connection identifier: holds the connection.
package oracle.dbtools.db;

import java.sql.Connection;

public class DefaultConnectionIdentifier {
    private final Connection conn;

    private DefaultConnectionIdentifier(Connection conn) {
        this.conn = conn;
    }

    public static DefaultConnectionIdentifier createIdentifier(Connection conn) {
        return new DefaultConnectionIdentifier(conn);
    }

    public Connection getConnection() {
        return conn;
    }
}
