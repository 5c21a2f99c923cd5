// Stand-in for the script-runner host's JDBC helper: only the members this extension calls.
package oracle.dbtools.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBUtil {
    // Quoted text is matched first so that a :NAME inside quotes is left alone.
    private static final Pattern BIND = Pattern.compile("'[^']*'|\"[^\"]*\"|:(\\w+)");

    private final Connection conn;

    private DBUtil(Connection conn) {
        this.conn = conn;
    }

    public static DBUtil getInstance(Connection conn) {
        return new DBUtil(conn);
    }

    public String executeReturnOneCol(String sql) {
        return executeReturnOneCol(sql, Collections.emptyMap());
    }

    /** The first column of the first row, or null when there is no row or on an error. */
    public String executeReturnOneCol(String sql, Map<String, String> binds) {
        try (PreparedStatement stmt = prepare(sql, binds); ResultSet rs = stmt.executeQuery()) {
            return rs.next() ? rs.getString(1) : null;
        } catch (SQLException e) {
            return null;
        }
    }

    /** Runs the statement; false on an error. */
    public boolean execute(String sql, Map<String, String> binds) {
        try (PreparedStatement stmt = prepare(sql, binds)) {
            stmt.execute();
            return true;
        } catch (SQLException e) {
            return false;
        }
    }

    /** Replaces each :NAME that is a key of binds by ? and binds its value. */
    private PreparedStatement prepare(String sql, Map<String, String> binds) throws SQLException {
        List<String> values = new ArrayList<>();
        StringBuilder jdbcSql = new StringBuilder();
        Matcher m = BIND.matcher(sql);
        while (m.find()) {
            if (m.group(1) != null && binds.containsKey(m.group(1))) {
                values.add(binds.get(m.group(1)));
                m.appendReplacement(jdbcSql, "?");
            } else {
                m.appendReplacement(jdbcSql, Matcher.quoteReplacement(m.group()));
            }
        }
        m.appendTail(jdbcSql);
        PreparedStatement stmt = conn.prepareStatement(jdbcSql.toString());
        try {
            for (int i = 0; i < values.size(); i++) {
                stmt.setString(i + 1, values.get(i));
            }
        } catch (SQLException e) {
            stmt.close();
            throw e;
        }
        return stmt;
    }
}
