/*
 * Gives each Liquibase test a fresh environment. Before each test JUnit creates the temporary
 * folder through the rule, and open() then connects to a newly named database and points the
 * context and LiquibaseActions at the buffer and folder. The helpers for typing a line, writing
 * and reading files, and querying the database all work on that same folder and connection, so
 * relative paths in commands and in assertions refer to the same files.
 */
package oracle.dbtools.raptor.scriptrunner.commands.liquibase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * An in-memory H2 database, a context writing into a buffer and working in a temporary folder, and
 * lines sent to the listener as the host sends them.
 */
public abstract class LbTestBase {

    /**
     * Two change sets, labeled a and b, each create a one-column table (T1 and T2), so tests can
     * apply them and filter them by label.
     */
    static final String TWO_TABLES = changelog(
            "<changeSet id=\"1\" author=\"t\" labels=\"a\"><createTable tableName=\"T1\"><column name=\"ID\" type=\"int\"/></createTable></changeSet>"
            + "<changeSet id=\"2\" author=\"t\" labels=\"b\"><createTable tableName=\"T2\"><column name=\"ID\" type=\"int\"/></createTable></changeSet>");

    /**
     * Counts up for the whole JVM so that each test gets its own database name (db0, db1 and so
     * on); with DB_CLOSE_DELAY=-1 a reused name would still hold the previous test's tables.
     */
    private static int databases;

    /**
     * JUnit 4 needs a rule field to be public; the folder is new before each test and removed
     * after it.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Opened in open() and closed in close(), and subclasses also pass it directly to APIs.
     */
    protected Connection conn;
    protected ScriptRunnerContext ctx;
    /**
     * One buffer serves all lb calls of a test, and lb() empties it first.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * JUnit creates a new test object for each test, so this listener lasts for one test and is
     * shared by all of that test's lb calls.
     */
    private final liquibaseCommand command = new liquibaseCommand();

    /**
     * Wraps raw changeSet elements in a databaseChangeLog root with the namespace and schema
     * location of Liquibase XML change logs.
     */
    static String changelog(String changeSets) {
        return "<databaseChangeLog xmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
                + " xsi:schemaLocation=\"http://www.liquibase.org/xml/ns/dbchangelog"
                + " http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-4.3.xsd\">" + changeSets
                + "</databaseChangeLog>";
    }

    @Before
    public void open() throws Exception {
        conn = DriverManager.getConnection("jdbc:h2:mem:db" + databases++ + ";DB_CLOSE_DELAY=-1", "sa", "");
        ctx = new ScriptRunnerContext();
        // Everything the commands write lands in the buffer, which lb() returns.
        ctx.setOutputStream(out);
        // Relative names in a command, such as f.xml or ./docs, then point into the same folder
        // that file() and read() use.
        ctx.setCWD(dir.getRoot().getPath());
        // Set through a static method, so it is set again for each test's own context, folder and
        // buffer.
        LiquibaseActions.setContext(ctx);
    }

    @After
    public void close() throws SQLException {
        // Because of DB_CLOSE_DELAY=-1 the database stays in memory after this, and the next test
        // uses a new name instead.
        conn.close();
    }

    /** Sends one typed line to the listener and returns what it wrote. */
    protected String lb(String line) {
        // Reset first, so the result holds only this line's output.
        out.reset();
        // The boolean that handleEvent returns is dropped, so tests judge by the text written.
        command.handleEvent(conn, ctx, new ISQLCommand() {
            public String getSql() {
                return line;
            }

            public String getLoweredTrimmedSQL() {
                return line.trim().toLowerCase();
            }
        });
        return out.toString(StandardCharsets.UTF_8);
    }

    /**
     * Everything written since the last lb call, returned without clearing the buffer.
     */
    protected String written() {
        return out.toString(StandardCharsets.UTF_8);
    }

    protected File file(String name, String text) throws Exception {
        File f = new File(dir.getRoot(), name);
        // Creates any missing parent folders, so a name may include subfolders.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    protected String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(dir.getRoot(), name).toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Binds each value as a string to the question marks in order, and returns the first column of
     * the first row, or null when there is no row.
     */
    protected String one(String sql, String... values) throws SQLException {
        try (PreparedStatement st = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                st.setString(i + 1, values[i]);
            }
            try (ResultSet rs = st.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    protected void sql(String sql) throws SQLException {
        try (Statement st = conn.createStatement()) {
            st.execute(sql);
        }
    }

    protected boolean table(String name) throws SQLException {
        // count(*) always returns one row, so this is true when at least one table has exactly
        // this name; H2 stores unquoted names in upper case, so callers pass T1, not t1.
        return !"0".equals(one("select count(*) from information_schema.tables where table_name = ?", name));
    }
}
