// Stand-in for the script-runner host's script executor: runs a script's statements over JDBC.
package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class ScriptExecutor {
    private static final Pattern PLSQL = Pattern.compile(
            "\\s*(BEGIN|DECLARE|CREATE\\s+(OR\\s+REPLACE\\s+)?((NON)?EDITIONABLE\\s+)?"
                    + "(FUNCTION|PROCEDURE|PACKAGE|TRIGGER|TYPE))\\b",
            Pattern.CASE_INSENSITIVE);
    private static final Pattern COMMENT = Pattern.compile("(--|(?i:rem)(\\s|$)).*");

    private final Connection conn;
    private Reader reader;
    private BufferedOutputStream out;
    private ScriptRunnerContext ctx;

    public ScriptExecutor(Reader reader, Connection conn) {
        this.reader = reader;
        this.conn = conn;
    }

    public ScriptExecutor(Connection conn) {
        this(null, conn);
    }

    public void setStmt(String script) {
        reader = new StringReader(script);
    }

    public void setOut(BufferedOutputStream out) {
        this.out = out;
    }

    public void setScriptRunnerContext(ScriptRunnerContext ctx) {
        this.ctx = ctx;
    }

    public ScriptRunnerContext getScriptRunnerContext() {
        if (ctx == null) {
            ctx = new ScriptRunnerContext();
        }
        return ctx;
    }

    /**
     * Runs each statement and writes a result line for it. Stops at the first failure; the
     * property "sqldev.error" tells whether one happened.
     */
    public void run() {
        ScriptRunnerContext context = getScriptRunnerContext();
        OutputStream target = out != null ? out : context.getOutputStream();
        PrintStream print = new PrintStream(target != null ? target : OutputStream.nullOutputStream(),
                true, StandardCharsets.UTF_8);
        context.putProperty("sqldev.error", Boolean.FALSE);
        try {
            for (String sql : split(readScript())) {
                try (Statement stmt = conn.createStatement()) {
                    stmt.setEscapeProcessing(false);
                    print.println(result(stmt, stmt.execute(sql)));
                }
            }
        } catch (SQLException | IOException e) {
            context.putProperty("sqldev.error", Boolean.TRUE);
            context.putProperty("sqldev.last.err.message.forsqlcode", e.getMessage());
            print.println("Error: " + e.getMessage());
        }
        print.flush();
    }

    private String readScript() throws IOException {
        StringWriter text = new StringWriter();
        if (reader != null) {
            reader.transferTo(text);
        }
        return text.toString();
    }

    /**
     * A line holding only "/" ends a statement, the only way a PL/SQL block ends; any other
     * statement also ends at a ';' at the end of a line. Comment lines before a statement are
     * skipped.
     */
    private static List<String> split(String script) {
        List<String> statements = new ArrayList<>();
        StringBuilder stmt = new StringBuilder();
        for (String line : script.split("\\R")) {
            String trimmed = line.trim();
            if (stmt.length() == 0 && (trimmed.isEmpty() || COMMENT.matcher(trimmed).matches())) {
                continue;
            }
            if (trimmed.equals("/")) {
                if (stmt.length() > 0) {
                    statements.add(stmt.toString());
                    stmt.setLength(0);
                }
                continue;
            }
            stmt.append(line).append('\n');
            if (trimmed.endsWith(";") && !PLSQL.matcher(stmt).lookingAt()) {
                statements.add(stmt.substring(0, stmt.lastIndexOf(";")));
                stmt.setLength(0);
            }
        }
        if (stmt.length() > 0) {
            statements.add(stmt.toString());
        }
        return statements;
    }

    private static String result(Statement stmt, boolean hasRows) throws SQLException {
        if (hasRows) {
            int rows = 0;
            try (ResultSet rs = stmt.getResultSet()) {
                while (rs.next()) {
                    rows++;
                }
            }
            return rows + " row(s) selected.";
        }
        int count = stmt.getUpdateCount();
        return count > 0 ? count + " row(s) affected." : "Statement processed.";
    }
}
