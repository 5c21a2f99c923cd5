// Stand-in for the Oracle JDBC driver's prepared statement: only the member this extension calls.
package oracle.jdbc;

import java.sql.PreparedStatement;
import java.sql.SQLException;

public interface OraclePreparedStatement extends PreparedStatement {

    void setStringForClob(int index, String value) throws SQLException;
}
